/*
 * Gson model of an order's client, whose JSON "name" fills clientFullName.
 */
package com.lorletor.cashbox.ui.bill_history_detail.model;

import com.google.gson.annotations.SerializedName;

public class Client {
    @SerializedName("name")
    public String clientFullName;

    /**
     * Returns "" instead of null when the name is missing.
     */
    public String getFullName() {
        return clientFullName == null ? "" : clientFullName;
    }
}
