/*
 * Response model for a currency read by Gson, holding name, iso code, symbol, unit and an active
 * flag, with timestamps kept as raw strings.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class Currency {

    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;
    @SerializedName("iso_code")
    public String isoCode;
    @SerializedName("symbol")
    public String symbol;
    @SerializedName("unit")
    public String unit;
    @SerializedName("is_active")
    public boolean isActive;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;

    /**
     * Only id is checked, so a currency with a null name or symbol still counts as valid.
     */
    public boolean isValid() {
        return id != null ;
    }
}
