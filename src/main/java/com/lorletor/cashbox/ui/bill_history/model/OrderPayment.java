/*
 * Gson model of one payment on a history order. convertedAmount comes from the JSON next to amount
 * rather than being computed here.
 */
package com.lorletor.cashbox.ui.bill_history.model;

import com.google.gson.annotations.SerializedName;

public class OrderPayment {

    @SerializedName("id") public String id;
    @SerializedName("pay_type_id") public String payTypeId;
    @SerializedName("pay_type_alt_name") public String altName;
    @SerializedName("amount") public double amount;
    @SerializedName("currency_symbol") public String symbol;
    @SerializedName("currency_id") public String currencyId;
    @SerializedName("converted_amount") public double convertedAmount;

}
