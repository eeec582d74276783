/*
 * Gson target for the payment response: data.order describes the paid order with its recorded
 * payments, and errors holds problem entries. Fields missing from the JSON keep their Java
 * defaults, so data or errors may be null depending on which of them the server sent.
 */
package com.lorletor.cashbox.ui.payment.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PayOrderResult {
    @SerializedName("data")
    public Data data;
    @SerializedName("errors")
    public List<Error> errors;

    public static final class Error {
        @SerializedName("code")
        public int code;
        @SerializedName("title")
        public String title;
        /**
         * Declared as Object, so Gson fills it with whatever shape the JSON has, such as a map, a
         * list, a string or a number.
         */
        @SerializedName("data")
        public Object data;
        @SerializedName("id")
        public String message;
    }

    public static final class Data {
        @SerializedName("order")
        public Order order;
    }

    public static final class Order {
        @SerializedName("total")
        public double total;
        /**
         * Null when the key is absent, so check before iterating.
         */
        @SerializedName("order_payments")
        public List<OrderPayment> orderPayments;
        @SerializedName("date")
        public String date;
        @SerializedName("description")
        public String description;
        @SerializedName("order_type")
        public String orderType;
        @SerializedName("id")
        public String id;
        @SerializedName("number")
        public int number;
        @SerializedName("only_tax_total")
        public double onlyTaxTotal;
        @SerializedName("user_id")
        public String userId;
        @SerializedName("variants_total")
        public double variantsTotal;
        @SerializedName("debt_sum")
        public double debtSum;
        @SerializedName("stock_id")
        public String stockId;
    }

    /**
     * One recorded payment; amount and convertedAmount are parsed as doubles here, unlike the
     * String amount sent in PayOrder.Payment.
     */
    public static final class OrderPayment {
        @SerializedName("id")
        public String id;
        @SerializedName("amount")
        public double amount;
        @SerializedName("currency_id")
        public String currencyId;
        @SerializedName("converted_amount")
        public double convertedAmount;
        @SerializedName("pay_type_id")
        public String payTypeId;
        @SerializedName("date")
        public String date;
        @SerializedName("pay_type")
        public String payType;
        @SerializedName("pay_type_alt_name")
        public String payTypeAltName;
        /**
         * The currency_symbol key is read into a field named symbol.
         */
        @SerializedName("currency_symbol")
        public String symbol;
    }
}
