/*
 * Gson model of the order carried in a Bill: who sold it and where, its number and date, its
 * totals and discounts, and its product lines and payments. Some money fields are strings and
 * others are doubles. Callers must parse total and variantsTotal before doing arithmetic, while
 * absent double fields read as 0.
 */
package com.lorletor.cashbox.ui.returns.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RefundOrder {
    @SerializedName("id")
    public String id;
    @SerializedName("trade_point_id")
    public String tradePointId;
    @SerializedName("trade_point_name")
    public String tradePointName;
    @SerializedName("cashbox_id")
    public String cashboxId;
    @SerializedName("cashbox_name")
    public String cashboxName;
    @SerializedName("user_id")
    public String userId;
    @SerializedName("user_name")
    public String userName;
    @SerializedName("stock_id")
    public String stockId;
    @SerializedName("stock_name")
    public String stockName;
    @SerializedName("number")
    public String number;
    @SerializedName("description")
    public String description;
    @SerializedName("date")
    public String date;
    @SerializedName("ofd_terminal_id")
    public String ofdTerminalId;
    @SerializedName("ofd_bill_number")
    public String ofdBillNumber;
    @SerializedName("order_type")
    public String orderType;
    @SerializedName("total")
    public String total;
    @SerializedName("amount_payable")
    public double amountPayable;
    @SerializedName("loyalty_discount")
    public double loyaltyDiscount;
    @SerializedName("loyalty_accruals")
    public double loyaltyAccruals;
    @SerializedName("special_offers_discount")
    public double specialOffersDiscount;
    @SerializedName("special_offers_accruals")
    public double specialOffersAccruals;
    @SerializedName("variants_total")
    public String variantsTotal;
    @SerializedName("only_tax_total")
    public double onlyTaxTotal;
    @SerializedName("debt_sum")
    public double debtSum;
    @SerializedName("loyalty_program_status")
    public String loyaltyProgramStatus;
    /**
     * Uses the full top-level OrderProduct with its parsing getters, not ReturnOrder.OrderProduct.
     */
    @SerializedName("order_products")
    public List<OrderProduct> orderProducts;
    /**
     * Read from "order_payments", while ReturnOrder sends payments under "payments".
     */
    @SerializedName("order_payments")
    public List<OrderPayment> orderPayments;
}
