/*
 * Response model linking a currency to a shop, with flags for active, default and automatic
 * update.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class ShopCurrency {

    @SerializedName("id")
    public String id;
    @SerializedName("shop_id")
    public String shopId;
    @SerializedName("currency_id")
    public String currencyId;
    @SerializedName("is_active")
    public boolean isActive;
    @SerializedName("is_default")
    public boolean isDefault;
    @SerializedName("auto_update")
    public boolean autoUpdate;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;

    /**
     * Only id is checked, so a record with a null shopId or currencyId still counts as valid.
     */
    public boolean isValid() {
        return id != null ;
    }
}
