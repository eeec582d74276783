/*
 * Gson model of the client block in a calculation response: loyalty name and type, full name,
 * loyalty percent and balance. Numeric fields missing from the JSON stay 0.0.
 */
package com.lorletor.cashbox.websocket.marketing.model;

import com.google.gson.annotations.SerializedName;

public class Client {

    @SerializedName("loyalty_name")
    public String loyaltyName;

    @SerializedName("loyalty_type")
    public String loyaltyType;

    @SerializedName("loyalty_type_alt_name")
    public String loyaltyTypeAltName;

    @SerializedName("full_name")
    public String fullName;

    @SerializedName("loyalty_percent")
    public double loyaltyPercent;

    @SerializedName("balance")
    public double balance;

}
