/*
 * Request body carrying a login and a password, serialized by Gson under keys of the same names;
 * the constructor sets both.
 */
package com.lorletor.cashbox.data.request_model;

import com.google.gson.annotations.SerializedName;

public class LoginUser {
    @SerializedName("login")
    public String  login;
    @SerializedName("password")
    public String password;

    public LoginUser(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
