/*
 * Gson model of the response returned when a debt bill is paid. The top-level "order" key holds
 * the updated Order, and both of its payment lists use the nested OrderPayment type. Every field
 * is bound by @SerializedName, so a Java field can be renamed freely, but changing an annotation
 * string changes which JSON key is read.
 */
package com.lorletor.cashbox.ui.debt_bill_pay.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DebtPayOrderResult {

    @SerializedName("order")
    public Order order;

    public static final class Order {

        @SerializedName("id")
        public String id;

        @SerializedName("number")
        public int number ;

        @SerializedName("date")
        public String date;

        @SerializedName("order_type")
        public String orderType;

        @SerializedName("variants_total")
        public double variantsTotal;

        @SerializedName("user_id")
        public String userId;

        @SerializedName("stock_id")
        public String stockId;

        @SerializedName("total")
        public double total;

        @SerializedName("only_tax_total")
        public double onlyTaxTotal;

        /**
         * Debt left on the order, as reported in this response.
         */
        @SerializedName("debt_sum")
        public double debtSum;

        @SerializedName("description")
        public String description;

        @SerializedName("order_payments")
        public List<OrderPayment> orderPayments;

        /**
         * Same OrderPayment shape as orderPayments, but read from its own key, so the two lists
         * are never merged here.
         */
        @SerializedName("change_payments")
        public List<OrderPayment> changePayments;
    }

    public static final class OrderPayment {

        @SerializedName("id")
        public String id;

        @SerializedName("pay_type_id")
        public String payTypeId;

        @SerializedName("pay_type")
        public String payType;

        @SerializedName("pay_type_alt_name")
        public String payTypeAltName;

        @SerializedName("date")
        public String date;

        @SerializedName("amount")
        public double amount; //сумма в валюте, которой указали

        @SerializedName("converted_amount")
        public double convertedAmount;

        @SerializedName("currency_id")
        public String currencyId;

        /**
         * The Java name differs from its JSON key currency_symbol.
         */
        @SerializedName("currency_symbol")
        public String symbol;
    }
}
