/*
 * Gson model of one payment or change entry in a calculation response, with amount, converted
 * amount, currency and pay type naming. It is a separate class from RecalculateOrder.Payment,
 * which is used in requests.
 */
package com.lorletor.cashbox.websocket.marketing.model;

import com.google.gson.annotations.SerializedName;

public class Payment {

    @SerializedName("amount")
    public double amount;

    @SerializedName("converted_amount")
    public double convertedAmount;

    @SerializedName("currency_id")
    public String currencyId;

    @SerializedName("currency_symbol")
    public String currencySymbol;

    @SerializedName("pay_type")
    public String payType;

    @SerializedName("pay_type_alt_name")
    public String payTypeAltName;

    @SerializedName("pay_type_id")
    public String payTypeId;

}
