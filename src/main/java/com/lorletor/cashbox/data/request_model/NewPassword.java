/*
 * Request body pairing a token with a password and its confirmation, serialized as token, password
 * and password_confirmation; the constructor fills all three in argument order.
 */
package com.lorletor.cashbox.data.request_model;

import com.google.gson.annotations.SerializedName;

public class NewPassword {
    @SerializedName("token")
    public String token;
    @SerializedName("password")
    public String password;
    @SerializedName("password_confirmation")
    public String passwordConfirmation;

    public NewPassword(String token, String password, String passwordConfirmation) {
        this.token = token;
        this.password = password;
        this.passwordConfirmation = passwordConfirmation;
    }
}
