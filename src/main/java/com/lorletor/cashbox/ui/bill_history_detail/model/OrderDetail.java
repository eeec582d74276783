/*
 * Gson model of one order, taken from OrderDetailWrapper, mapping each snake_case JSON key to a
 * public field. Money values are doubles, and nested objects and lists map to the other model
 * classes here. The adapter reads total, loyaltyDiscount and amountPayable for its summary row.
 */
package com.lorletor.cashbox.ui.bill_history_detail.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderDetail {

    @SerializedName("id")
    public String id;

    @SerializedName("number")
    public String number;

    @SerializedName("date")
    public String date;

    @SerializedName("shop_assistant_id")
    public String shopAssistantId;

    @SerializedName("user_id")
    public String userId;

    /**
     * Shown as the first summary line.
     */
    @SerializedName("total")
    public double total;

    @SerializedName("stock_id")
    public String stockId;

    @SerializedName("only_tax_total")
    public double onlyTaxTotal;

    /**
     * Shown after any loyalty discount in the summary.
     */
    @SerializedName("amount_payable")
    public double amountPayable;

    @SerializedName("ofd_terminal_id")
    public String ofdTerminalId;

    @SerializedName("ofd_bill_number")
    public String ofdBillNumber;

    @SerializedName("variants_total")
    public double variantsTotal;

    @SerializedName("debt_sum")
    public double debtSum;

    @SerializedName("order_type")
    public String orderType;

    @SerializedName("description")
    public String description;

    @SerializedName("loyalty_accruals")
    public double loyaltyAccruals;

    /**
     * The summary includes a discount line only when this is above 0.
     */
    @SerializedName("loyalty_discount")
    public double loyaltyDiscount;

    @SerializedName("loyalty_program_status")
    public String loyaltyProgramStatus;

    @SerializedName("order_products")
    public List<OrderProduct> orderProducts;

    /**
     * Both payment lists use OrderPayment; the adapter lists each payment's amount but sums
     * convertedAmount for change entries.
     */
    @SerializedName("order_payments")
    public List<OrderPayment> orderPayments;

    /**
     * A missing JSON key leaves this null.
     */
    @SerializedName("change_payments")
    public List<OrderPayment> changePayments;

    @SerializedName("stock")
    public Stock stock;

    @SerializedName("shop_assistant")
    public ShopAssistant shopAssistant;

    @SerializedName("user")
    public User user;

    @SerializedName("client")
    public Client client;
}
