/*
 * Gson model of an order's client, holding a name and a balance.
 */
package com.lorletor.cashbox.ui.debt_bill_pay.model;

import com.google.gson.annotations.SerializedName;

public class Client {

    @SerializedName("name")
    public String name;

    @SerializedName("balance")
    public double balance;
}
