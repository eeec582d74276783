/*
 * Gson envelope whose "order" key holds the OrderDetail the presenter unwraps.
 */
package com.lorletor.cashbox.ui.bill_history_detail.model;

import com.google.gson.annotations.SerializedName;

public class OrderDetailWrapper {
    @SerializedName("order")
    public OrderDetail orderDetail;
}
