/*
 * Gson model of the recalculated order: money totals, loyalty discount and accruals, currency and
 * the per-line products. Numbers absent from the JSON deserialize as 0.0.
 */
package com.lorletor.cashbox.websocket.marketing.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Order {

    /**
     * Compared against the Status constants; Data.isValid accepts only Status.APPLIED.
     */
    @SerializedName("loyalty_program_status")
    public String loyaltyProgramStatus;

    @SerializedName("debt_sum")
    public double debtSum;

    @SerializedName("change_amount")
    public double changeAmount;

    @SerializedName("amount_payable")
    public double amountPayable;

    @SerializedName("currency_symbol")
    public String currencySymbol;

    @SerializedName("currency_id")
    public String currencyId;

    @SerializedName("total")
    public double total;

    @SerializedName("only_tax_total")
    public double onlyTaxTotal;

    @SerializedName("to_pay_amount")
    public double toPayAmount;

    @SerializedName("loyalty_discount")
    public double loyaltyDiscount;

    @SerializedName("loyalty_accruals")
    public double loyaltyAccruals;

    @SerializedName("loyalty_program_id")
    public String loyaltyProgramId;

    /**
     * Maps the JSON key order_products and stays null when that key is absent.
     */
    @SerializedName("order_products")
    public List<OrderProduct> products;

}
