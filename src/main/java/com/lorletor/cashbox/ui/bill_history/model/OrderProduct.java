/*
 * Gson model of one product line of a history order. It holds ids linking the line to a variant,
 * unit, price list and shop tax, plus prices, counts, totals and tax exactly as the server sends
 * them. Nothing is computed or cross-checked here, and numeric fields missing from the JSON stay
 * 0.
 */
package com.lorletor.cashbox.ui.bill_history.model;

import com.google.gson.annotations.SerializedName;

public class OrderProduct {

    @SerializedName("id") public String id;
    @SerializedName("variant_id") public String variantId;
    @SerializedName("unit_id") public String unitId;
    @SerializedName("price_list_id") public String priceListId;
    @SerializedName("name") public String name;
    @SerializedName("price") public double price;
    @SerializedName("cost_price") public double costPrice;
    @SerializedName("count") public double count;
    @SerializedName("total") public double total;
    @SerializedName("cost_price_total") public double costPriceTotal;
    @SerializedName("price_per_pack") public double pricePerPack;
    @SerializedName("count_in_units") public double countInUnits;
    @SerializedName("only_tax_total") public double onlyTaxTotal;
    @SerializedName("tax") public double tax;
    @SerializedName("shop_tax_id") public String shopTaxId;

}
