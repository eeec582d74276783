/*
 * Response model for an invoice document read by Gson, holding shop, user, stock and contractor
 * ids, links to a relocation or inventory, document number, date, type and status, and cost totals
 * as doubles.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class Invoice {
    @SerializedName("id")
    public String id;
    @SerializedName("shop_id")
    public String shopId;
    @SerializedName("user_id")
    public String userId;
    @SerializedName("document_number")
    public String documentNumber;
    @SerializedName("document_date")
    public String documentDate;
    @SerializedName("document_type")
    public String documentType;
    @SerializedName("status")
    public String status;
    /**
     * Cost, tax and cost with tax arrive as separate numbers; nothing in this class ties
     * costWithTax to cost plus costTax.
     */
    @SerializedName("cost")
    public double cost;
    @SerializedName("cost_tax")
    public double costTax;
    @SerializedName("cost_with_tax")
    public double costWithTax;
    @SerializedName("additional_cost")
    public double additionalCost;
    @SerializedName("currency_id")
    public String currencyId;
    @SerializedName("stock_id")
    public String stockId;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;
    @SerializedName("note")
    public String note;
    @SerializedName("relocation_id")
    public String relocationId;
    @SerializedName("inventory_id")
    public String inventoryId;
    @SerializedName("contractor_id")
    public String contractorId;

    /**
     * Requires id, shopId, userId and stockId; relocation, inventory and contractor ids may be
     * null and still pass.
     */
    public boolean isValid() {
        return id != null && shopId != null && userId != null && stockId != null;
    }
}
