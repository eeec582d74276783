/*
 * Gson model of one payment or change entry of an order.
 */
package com.lorletor.cashbox.ui.bill_history_detail.model;

import com.google.gson.annotations.SerializedName;

public class OrderPayment {

    @SerializedName("id")
    public String id;

    @SerializedName("currency_id")
    public String currencyId;

    @SerializedName("pay_type_id")
    public String payTypeId;

    /**
     * Printed before the amount in the summary row.
     */
    @SerializedName("pay_type_alt_name")
    public String altName;

    /**
     * Printed with this entry's own symbol; entries equal to 0 are skipped.
     */
    @SerializedName("amount")
    public double amount;

    /**
     * Summed across change entries to form the change line.
     */
    @SerializedName("converted_amount")
    public double convertedAmount;

    @SerializedName("currency_symbol")
    public String symbol;

    @SerializedName("pay_type")
    public String payType;
}
