/*
 * Gson model of one payment on an order, as listed in RefundOrder.orderPayments. amount and
 * convertedAmount are doubles and read as 0 when absent. Ids, types and date stay as raw strings.
 */
package com.lorletor.cashbox.ui.returns.model;

import com.google.gson.annotations.SerializedName;

public class OrderPayment {
    @SerializedName("id")
    public String id;
    @SerializedName("pay_type")
    public String payType;
    @SerializedName("operation_type")
    public String operationType;
    @SerializedName("transaction_type")
    public String transactionType;
    @SerializedName("amount")
    public double amount;
    @SerializedName("converted_amount")
    public double convertedAmount;
    @SerializedName("currency_id")
    public String currencyId;
    @SerializedName("date")
    public String date;
}
