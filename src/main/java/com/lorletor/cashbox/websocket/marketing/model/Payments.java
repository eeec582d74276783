/*
 * Gson model holding payment entries under pays and change entries under change.
 */
package com.lorletor.cashbox.websocket.marketing.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Payments {

    @SerializedName("pays")
    public List<Payment> pays;

    @SerializedName("change")
    public List<Payment> changes;

}
