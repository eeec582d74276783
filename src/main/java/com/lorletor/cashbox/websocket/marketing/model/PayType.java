/*
 * Gson model of one available payment type: id, name and alternative name.
 */
package com.lorletor.cashbox.websocket.marketing.model;

import com.google.gson.annotations.SerializedName;

public class PayType {

    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("alt_name")
    public String altName;

}
