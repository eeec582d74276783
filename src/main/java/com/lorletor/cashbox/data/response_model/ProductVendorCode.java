/*
 * Response model attaching a vendor code to a product within a shop; the modifiers sit on their
 * own lines, but each field is an ordinary public field.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class ProductVendorCode {
    @SerializedName("id")
    public
    String id;
    @SerializedName("shop_id")
    public
    String shopId;
    @SerializedName("product_id")
    public
    String productId;
    @SerializedName("vendor_code")
    public
    String vendorCode;
    @SerializedName("is_active")
    public
    boolean isActive;
    @SerializedName("created_at")
    public
    String createdAt;
    @SerializedName("updated_at")
    public
    String updatedAt;

    /**
     * Valid whenever id is non-null.
     */
    public boolean isValid() {
        return id != null;
    }
}
