/*
 * Gson target for the order-creation response, read as data.order: the order header with
 * server-side totals, names and numbering, plus its product lines with per-line cost, tax and
 * totals. A key absent from the JSON leaves the field at its Java default, null for strings and
 * lists and 0 for numbers, so callers cannot tell a missing total from a zero one.
 */
package com.lorletor.cashbox.ui.payment.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CreateOrderResult {
    @SerializedName("data")
    public Data data;

    public static final class Data {
        @SerializedName("order")
        public Order order;
    }

    /**
     * A separate type from CreateOrder.Order; the response adds identifiers, display names and
     * totals that the request does not carry.
     */
    public static final class Order {

        @SerializedName("user_id")
        public String userId;
        @SerializedName("order_products")
        public List<OrderProduct> orderProducts;
        @SerializedName("user_name")
        public String userName;
        @SerializedName("date")
        public String date;
        @SerializedName("cashbox_name")
        public String cashboxName;
        @SerializedName("trade_point_name")
        public String tradePointName;
        @SerializedName("only_taxt_total")
        public double onlyTaxTotal;
        /**
         * Parsed as int, so a fractional JSON value here makes Gson fail to read the response.
         */
        @SerializedName("number")
        public int number;
        @SerializedName("cashbox_id")
        public String cashboxId;
        @SerializedName("variants_total")
        public double variantsTotal;
        @SerializedName("trade_point_id")
        public String tradePointId;
        @SerializedName("order_type")
        public String orderType;
        @SerializedName("stock_id")
        public String stockId;
        @SerializedName("debt_sum")
        public double debtSum;
        @SerializedName("description")
        public String description;
        @SerializedName("id")
        public String id;
        @SerializedName("total")
        public double total;
        @SerializedName("stock_name")
        public String stockName;
    }

    /**
     * Separate from the request's OrderProduct: besides the echoed variant, price and count, it
     * holds the server-assigned id, the product name, cost price, tax and line totals.
     */
    public static final class OrderProduct {
        @SerializedName("batch_object_id")
        public String batchObjectId;
        @SerializedName("variant_id")
        public String variantId;
        @SerializedName("cost_price")
        public double costPrice;
        @SerializedName("cost_price_total")
        public double costPriceTotal;
        @SerializedName("count")
        public double count;
        @SerializedName("tax")
        public double tax;
        @SerializedName("price")
        public double price;
        @SerializedName("id")
        public String id;
        @SerializedName("total")
        public double total;
        @SerializedName("only_tax_total")
        public double onlyTaxTotal;
        @SerializedName("price_list_id")
        public String priceListId;
        @SerializedName("name")
        public String name;
    }
}
