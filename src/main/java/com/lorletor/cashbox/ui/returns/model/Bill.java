/*
 * Gson wrapper that holds only the order found under the JSON key "order".
 */
package com.lorletor.cashbox.ui.returns.model;

import com.google.gson.annotations.SerializedName;

public class Bill {
    @SerializedName("order")
    public RefundOrder order;
}
