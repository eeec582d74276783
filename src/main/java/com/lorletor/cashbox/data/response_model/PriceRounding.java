/*
 * Response model for a rounding rule holding a mask string, a name and a default flag.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class PriceRounding {
    @SerializedName("id")
    public String id;
    @SerializedName("mask")
    public String mask;
    @SerializedName("name")
    public String name;
    @SerializedName("is_default")
    public boolean isDefault;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;

    /**
     * Valid only when both id and mask are non-null.
     */
    public boolean isValid() {
        return id != null && mask != null;
    }
}
