/*
 * Gson model of one product line in a refund order. Most quantities and prices arrive as strings,
 * and the getters parse them with Double.parseDouble. That call throws NullPointerException for
 * null text and NumberFormatException for non-numeric text. The loyalty, special-offer and cost
 * price fields are doubles instead, and they read as 0 when absent from the JSON.
 */
package com.lorletor.cashbox.ui.returns.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderProduct {
    @SerializedName("id")
    public String id;
    @SerializedName("variant_id")
    public String variantId;
    @SerializedName("name")
    public String name;
    @SerializedName("shop_tax_id")
    public String shopTaxId;
    @SerializedName("batch_object_id")
    public String batchObjectId;
    @SerializedName("unit_type")
    public String unitType;
    @SerializedName("price_per_pack")
    public String pricePerPack;
    @SerializedName("is_fractionary")
    public boolean isFractionary;
    @SerializedName("unit_id")
    public String unitId;
    @SerializedName("unit_name")
    public String unitName;
    @SerializedName("price_list_id")
    public String priceListId;
    @SerializedName("tax")
    public String tax;
    @SerializedName("count")
    public String count;
    @SerializedName("count_in_units")
    public String countInUnits;
    @SerializedName("refunded_count")
    public String refundedCount;
    @SerializedName("price")
    public String price;
    @SerializedName("loyalty_discount_percent")
    public double loyaltyDiscountPercent;
    @SerializedName("loyalty_discount")
    public double loyaltyDiscount;
    @SerializedName("loyalty_bonus_percent")
    public double loyaltyBonusPercent;
    @SerializedName("loyalty_accruals")
    public double loyaltyAccruals;
    @SerializedName("special_offers_discount_percent")
    public double specialOffersDiscountPercent;
    @SerializedName("special_offers_discount")
    public double specialOffersDiscount;
    @SerializedName("special_offers_bonus_percent")
    public double specialOffersBonusPercent;
    @SerializedName("special_offers_accruals")
    public double specialOffersAccruals;
    @SerializedName("total")
    public String total;
    @SerializedName("only_tax_total")
    public String onlyTaxTotal;
    @SerializedName("cost_price")
    public double costPrice;
    @SerializedName("cost_price_total")
    public String costPriceTotal;
    @SerializedName("special_offers")
    public String specialOffers;
    /**
     * These lists stay null when their keys are absent from the JSON.
     */
    @SerializedName("barcodes")
    public List<String> barcodes;
    @SerializedName("vendor_codes")
    public List<String> vendorCodes;

    public double countLeft;

    /**
     * Parses count; for example, "2.500" gives 2.5.
     */
    public double getCount() {
        return Double.parseDouble(count);
    }

    /**
     * Parses refundedCount and has the same failure cases as getCount.
     */
    public double getRefundCount() {
        return Double.parseDouble(refundedCount);
    }

    public double getPrice() {
        return Double.parseDouble(price);
    }

    /**
     * Parses countInUnits, which comes from the separate count_in_units key, not from count.
     */
    public double getCountUsingUnit() {
        return Double.parseDouble(countInUnits);
    }

    public double getPricePerPack() {
        return Double.parseDouble(pricePerPack);
    }
}
