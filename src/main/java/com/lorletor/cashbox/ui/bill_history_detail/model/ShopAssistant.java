/*
 * Gson model of an order's shop assistant, with a helper for the display name.
 */
package com.lorletor.cashbox.ui.bill_history_detail.model;

import com.google.gson.annotations.SerializedName;

public class ShopAssistant {
    @SerializedName("id")
    public String id;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    /**
     * Joins the names with a space; first name "Ann" with no last name gives "Ann ", and both
     * missing give "".
     */
    public String getName() {
        String name = "";
        if (firstName != null) {
            name = firstName + " ";
        }
        if (lastName != null) {
            name += lastName;
        }
        return name;
    }
}
