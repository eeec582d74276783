/*
 * Response model linking a barcode string and its type to a product within a shop.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class ProductBarcode {

    @SerializedName("shop_id")
    public String shopId;
    @SerializedName("product_id")
    public String productId;
    @SerializedName("barcode")
    public String barcode;
    @SerializedName("barcode_type")
    public String barcodeType;
    @SerializedName("is_active")
    public boolean isActive;
    @SerializedName("id")
    public String id;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;

    /**
     * Requires id, shopId, productId and barcode to be non-null; barcodeType may be absent.
     */
    public boolean isValid() {
        return id != null && shopId != null && productId != null && barcode != null;
    }
}
