/*
 * Response model linking a product to an option type within a shop.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class ProductOptionType {
    @SerializedName("id")
    public String id;
    @SerializedName("shop_id")
    public String shopId;
    @SerializedName("product_id")
    public String productId;
    @SerializedName("option_type_id")
    public String optionTypeId;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;

    /**
     * Checks only id and shopId, so a null productId or optionTypeId still passes.
     */
    public boolean isValid() {
        return id != null && shopId != null;
    }
}
