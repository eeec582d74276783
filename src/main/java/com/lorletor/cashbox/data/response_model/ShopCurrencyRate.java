/*
 * Response model for a rate value of a shop currency, with the moment it applies from and a
 * source, both kept as strings.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class ShopCurrencyRate {

    @SerializedName("id")
    public String id;
    @SerializedName("shop_currency_id")
    public String shopCurrencyId;
    @SerializedName("value")
    public double value;
    @SerializedName("apply_at")
    public String applyAt;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;
    @SerializedName("source")
    public String source;

    /**
     * Only id is checked; a missing value key leaves the rate at 0.0.
     */
    public boolean isValid() {
        return id != null ;
    }
}
