/*
 * Gson model for a payment request: under "pay" it names the trade point and the order and carries
 * a list of payments, each with an amount, a currency and a pay type.
 */
package com.lorletor.cashbox.ui.payment.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PayOrder {
    @SerializedName("pay")
    public Pay pay;

    public static final class Pay {
        @SerializedName("trade_point_id")
        public String tradePointId;
        @SerializedName("order_id")
        public String orderId;
        @SerializedName("payments")
        public List<Payment> payments;
    }

    public static final class Payment {
        @SerializedName("amount")
        public String amount;
        @SerializedName("currency_id")
        public String currencyId;
        @SerializedName("pay_type_id")
        public String payTypeId;
        @Expose(serialize = false, deserialize = true)
        public String currencyRateId;
        @Expose(serialize = false, deserialize = true)
        public String convertedAmount;
    }
}
