/*
 * Holds a new client's details as plain strings, which Gson maps to and from the snake_case keys
 * named by each SerializedName, such as trade_point_id and first_name.
 */
package com.lorletor.cashbox.ui.clients.client_new.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body of a new client.
 */
public class ClientAdd {

    @SerializedName("trade_point_id")
    public String tradePointId;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("patronymic")
    public String patronymic;
    @SerializedName("email")
    public String email;
    @SerializedName("phone")
    public String phone;
    @SerializedName("sex")
    public String sex;
    @SerializedName("birthday")
    public String birthday;
}
