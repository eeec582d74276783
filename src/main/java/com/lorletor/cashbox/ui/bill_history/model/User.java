/*
 * Gson model of a user in history data: the id plus last and first name.
 */
package com.lorletor.cashbox.ui.bill_history.model;

import com.google.gson.annotations.SerializedName;

public class User {

    @SerializedName("id") public String id;
    @SerializedName("last_name") public String lastName;
    @SerializedName("first_name") public String firstName;

}
