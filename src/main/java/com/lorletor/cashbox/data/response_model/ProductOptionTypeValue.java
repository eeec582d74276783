/*
 * Response model for a named value under a product option type, linked through
 * productOptionTypeId.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class ProductOptionTypeValue {

    @SerializedName("id")
    public String id;
    @SerializedName("shop_id")
    public String shopId;
    @SerializedName("product_option_type_id")
    public String productOptionTypeId;
    @SerializedName("name")
    public String name;
    @SerializedName("is_active")
    public boolean isActive;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;


    /**
     * Only id is checked; shopId and the parent link may be null.
     */
    public boolean isValid() {
        return id != null;
    }
}
