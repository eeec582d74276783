/*
 * Gson wrapper for the debt bill detail response, with the order under "order".
 */
package com.lorletor.cashbox.ui.debt_bill_pay.model;

import com.google.gson.annotations.SerializedName;

public class  DebtBillDetailResult {

    @SerializedName("order")
    public OrderDetail orderDetail;
}
