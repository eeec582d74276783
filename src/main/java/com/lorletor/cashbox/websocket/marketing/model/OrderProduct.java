/*
 * Gson model of one priced order line returned after recalculation. It combines the item's
 * identity (variant, batch, price list, unit) with its quantities, prices and tax, the line's
 * loyalty discount and accrual values, and the unit options in productUnits.
 */
package com.lorletor.cashbox.websocket.marketing.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderProduct {

    @SerializedName("variant_id")
    public String variantId;

    /**
     * Gson binds this field through its annotation; a missing key leaves it false.
     */
    @SerializedName("is_fractionary")
    public boolean isFractionary;

    @SerializedName("batch_object_id")
    public String batchObjectId;

    @SerializedName("expiration_date")
    public String expirationDate;

    /**
     * count and countInUnits arrive under separate keys, and nothing here converts one into the
     * other.
     */
    @SerializedName("count")
    public double count;

    @SerializedName("loyalty_discount")
    public double loyaltyDiscount;

    @SerializedName("price_list_id")
    public String priceListId;

    @SerializedName("unit_type")
    public String unitType;

    @SerializedName("price")
    public double price;

    @SerializedName("count_in_units")
    public double countInUnits;

    @SerializedName("name")
    public String name;

    @SerializedName("loyalty_accruals")
    public double loyaltyAccruals;

    @SerializedName("total")
    public double total;

    @SerializedName("only_tax_total")
    public double onlyTaxTotal;

    @SerializedName("unit_id")
    public String unitId;

    @SerializedName("loyalty_discount_percent")
    public double loyaltyDiscountPercent;

    @SerializedName("loyalty_bonus_percent")
    public double loyaltyBonusPercent;

    @SerializedName("tax")
    public double tax;

    @SerializedName("price_per_pack")
    public double pricePerPack;

    /**
     * Unit options for this line, each with its own per-unit factor; null when the key is absent.
     */
    @SerializedName("product_units")
    public List<ProductUnit> productUnits;

}
