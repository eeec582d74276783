/*
 * Response model for a category read by Gson, carrying its ancestry as a string plus its depth as
 * an integer.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class Category {

    @SerializedName("id")
    public String id;
    @SerializedName("shop_id")
    public String shopId;
    @SerializedName("name")
    public String name;
    @SerializedName("ancestry")
    public String ancestry;
    /**
     * Stays 0 when the key is absent, since Gson leaves unset primitives at their Java default.
     */
    @SerializedName("ancestry_depth")
    public int ancestryDepth;
    @SerializedName("is_active")
    public boolean isActive;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;


    /**
     * Valid only with non-null id and shopId.
     */
    public boolean isValid() {
        return id != null && shopId != null;
    }
}
