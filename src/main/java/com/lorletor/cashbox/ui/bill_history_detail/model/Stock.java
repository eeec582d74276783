/*
 * Gson model of the stock an order refers to, holding its id and name.
 */
package com.lorletor.cashbox.ui.bill_history_detail.model;

import com.google.gson.annotations.SerializedName;

public class Stock {
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;
}
