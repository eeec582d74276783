/*
 * Gson model of one error entry; Data.getError returns the first entry's title.
 */
package com.lorletor.cashbox.websocket.marketing.model;

import com.google.gson.annotations.SerializedName;

public class CalculationError {

    @SerializedName("code")
    public int code;

    @SerializedName("id")
    public String id;

    @SerializedName("title")
    public String title;

}
