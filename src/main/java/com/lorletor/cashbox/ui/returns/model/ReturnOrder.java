/*
 * Request body for ReturnsRepo.returnBill. An Order wraps the original order id, trade point and
 * description, together with the product counts and payments to refund.
 */
package com.lorletor.cashbox.ui.returns.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReturnOrder {
    @SerializedName("order")
    public Order order;

    public static final class Order {
        @SerializedName("order_id")
        public String orderId;

        @SerializedName("trade_point_id")
        public String tradePointId;

        @SerializedName("description")
        public String description;

        @SerializedName("order_products")
        public List<OrderProduct> orderProducts;

        @SerializedName("payments")
        public List<OrderPayment> orderPayments;
    }

    /**
     * Shadows the top-level OrderProduct of this package within ReturnOrder. It carries only the
     * line id and a double count.
     */
    public static final class OrderProduct {
        @SerializedName("id")
        public String id;
        @SerializedName("count")
        public double count;
    }

    public static final class OrderPayment {
        @SerializedName("currency_id")
        public String currencyId;
        @SerializedName("pay_type_id")
        public String payTypeId;
        @SerializedName("amount")
        public double amount;
    }
}
