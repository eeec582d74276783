/*
 * Response model for one product line of an invoice document, with quantities, unit data, several
 * cost figures and a balance, all amounts read by Gson as doubles.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InvoiceProduct {

    @SerializedName("received_product_id")
    public String receivedProductId;
    @SerializedName("id")
    public String id;
    @SerializedName("document_id")
    public String documentId;
    @SerializedName("product_type")
    public String productType;
    @SerializedName("product_id")
    public String productId;
    @SerializedName("shop_id")
    public String shopId;
    @SerializedName("unit_id")
    public String unitId;
    @SerializedName("count")
    public double count;
    @SerializedName("unit_count")
    public double unitCount;
    @SerializedName("unit_type")
    public String unitType;
    @SerializedName("cost_price")
    public double costPrice;
    @SerializedName("cost")
    public double cost;
    @SerializedName("cost_with_tax")
    public double costWithTax;
    @SerializedName("per_unit_cost_price")
    public double perUnitCostPrice;
    @SerializedName("additional_cost")
    public double additionalCost;
    @SerializedName("expiration_date")
    public String expirationDate;
    @SerializedName("is_active")
    public boolean isActive;
    @SerializedName("balance")
    public double balance;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;

    /**
     * Not annotated, so its JSON key follows Gson's field naming policy rather than an explicit
     * name.
     */
    public String currencyId;

    /**
     * Unannotated list of doubles that stays null unless the JSON carries a matching key or it is
     * assigned after parsing.
     */
    public List<Double> invoiceBalances;

    /**
     * Requires id, shopId and productId; documentId is not checked.
     */
    public boolean isValid() {
        return id != null && shopId != null && productId != null;
    }
}
