/*
 * Gson model of one order line, mapping each JSON key to a public field, its nested unit included.
 * Quantities, prices and loyalty or offer values are doubles.
 */
package com.lorletor.cashbox.ui.bill_history_detail.model;

import com.google.gson.annotations.SerializedName;

public class OrderProduct {

    @SerializedName("id")
    public String id;

    @SerializedName("shop_tax_id")
    public String shopTaxId;

    @SerializedName("unit_id")
    public String unitId;

    @SerializedName("price_list_id")
    public String priceListId;

    @SerializedName("special_offers")
    public String specialOffers;

    @SerializedName("name")
    public String name;

    /**
     * May be fractional; the adapter shows three decimals.
     */
    @SerializedName("count")
    public double count;

    @SerializedName("unit")
    public Unit unit;

    /**
     * Shown as given; the adapter doesn't recompute total from count and price.
     */
    @SerializedName("price")
    public double price;

    @SerializedName("total")
    public double total;

    @SerializedName("tax")
    public double tax;

    @SerializedName("only_tax_total")
    public double onlyTaxTotal;

    @SerializedName("cost_price")
    public double costPrice;

    @SerializedName("cost_price_total")
    public double costPriceTotal;

    @SerializedName("count_in_units")
    public double countInUnits;

    @SerializedName("price_per_pack")
    public double pricePerPack;

    @SerializedName("loyalty_accruals")
    public double loyaltyAccruals;

    /**
     * The adapter shows a discount line for the product only when this is above 0, alongside
     * loyaltyDiscountPercent.
     */
    @SerializedName("loyalty_discount")
    public double loyaltyDiscount;

    /**
     * Shown with at most two decimals, so 7.5 becomes "7.5" and 10.0 becomes "10".
     */
    @SerializedName("loyalty_discount_percent")
    public double loyaltyDiscountPercent;

    @SerializedName("loyalty_bonus_percent")
    public double loyaltyBonusPercent;

    @SerializedName("special_offers_accruals")
    public double specialOffersAccruals;

    @SerializedName("special_offers_discount")
    public double specialOffersDiscount;

    @SerializedName("special_offers_discount_percent")
    public double specialOffersDiscountPercent;

    @SerializedName("special_offers_bonus_percent")
    public double specialOffersBonusPercent;

    @SerializedName("variant_id")
    public String variantId;
}
