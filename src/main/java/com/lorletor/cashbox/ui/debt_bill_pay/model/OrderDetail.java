/*
 * Gson model of a single order as returned by the debt bill detail request, nested under
 * DebtBillDetailResult.orderDetail. It mixes plain ids with display names for the user, stock and
 * trade point. It also holds money totals and discounts as doubles, the client with its balance,
 * and lists of products and payments.
 */
package com.lorletor.cashbox.ui.debt_bill_pay.model;

import com.google.gson.annotations.SerializedName;
import com.lorletor.cashbox.ui.bill_history_detail.model.OrderPayment;
import com.lorletor.cashbox.ui.bill_history_detail.model.OrderProduct;

import java.util.List;

public class OrderDetail {

    @SerializedName("id")
    public String id;

    /**
     * Read as a String here, whereas DebtPayOrderResult.Order.number is an int, so moving a number
     * between the two needs an explicit parse or format.
     */
    @SerializedName("number")
    public String number;

    /**
     * This OrderPayment, like OrderProduct, comes from the bill history detail package and not
     * from the nested class in DebtPayOrderResult, so payment objects from the two responses are
     * different types.
     */
    @SerializedName("order_payments")
    public List<OrderPayment> orderPayments;

    @SerializedName("date")
    public String date;

    @SerializedName("ofd_terminal_id")
    public String ofdTerminalId;

    @SerializedName("ofd_bill_number")
    public String ofdBillNumber;

    @SerializedName("order_type")
    public String orderType;

    @SerializedName("variants_total")
    public double variantsTotal;

    @SerializedName("user_id")
    public String userId;

    @SerializedName("user_name")
    public String userName;

    @SerializedName("stock_id")
    public String stockId;

    @SerializedName("stock_name")
    public String stockName;

    @SerializedName("trade_point_id")
    public String tradePointId;

    @SerializedName("trade_point_name")
    public String tradePointName;

    @SerializedName("currency_symbol")
    public String currencySymbol;

    @SerializedName("total")
    public double total;

    @SerializedName("only_tax_total")
    public double onlyTaxTotal;

    @SerializedName("amount_payable")
    public double amountPayable;

    @SerializedName("description")
    public String description;

    @SerializedName("client")
    public Client client;

    @SerializedName("special_offers_discount")
    public double specialOffersDiscount;

    @SerializedName("loyalty_discount")
    public double loyaltyDiscount;

    @SerializedName("special_offers_accruals")
    public double specialOffersAccruals;

    @SerializedName("loyalty_accruals")
    public double loyaltyAccruals;

    @SerializedName("debt_sum")
    public double debtSum;

    @SerializedName("loyalty_program_status")
    public String loyaltyProgramStatus;

    @SerializedName("order_products")
    public List<OrderProduct> orderProducts;

    @SerializedName("change_payments")
    public List<OrderPayment> changePayments;

}
