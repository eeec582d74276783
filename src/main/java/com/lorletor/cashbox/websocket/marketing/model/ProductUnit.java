/*
 * Gson model of one unit option for an order line: id, name, unit type and per-unit factor.
 */
package com.lorletor.cashbox.websocket.marketing.model;

import com.google.gson.annotations.SerializedName;

public class ProductUnit {

    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("unit_type")
    public String unitType;

    @SerializedName("per_unit")
    public double perUnit;

}
