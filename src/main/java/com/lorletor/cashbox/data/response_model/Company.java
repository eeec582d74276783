/*
 * Response model for a company read by Gson, plus a helper giving the first letter of its name.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class Company {
    @SerializedName("id")
    public String id;
    @SerializedName("country_id")
    public String countryId;
    @SerializedName("city_id")
    public String cityId;
    @SerializedName("name")
    public String name;
    @SerializedName("is_active")
    public boolean isActive;
    @SerializedName("created_at")
    public String createdAt;
    /**
     * Bound to the camel-case key updatedAt rather than updated_at.
     */
    @SerializedName("updatedAt")
    public String updatedAt;

    /**
     * Trims and upper-cases the name, then takes its first character, so "  shop" gives "S"; a
     * null or blank name gives an empty string.
     */
    public String getStartLetter() {
        return ( name != null && !name.trim().isEmpty()) ? name.trim().toUpperCase().substring(0, 1 ) : "";
    }

    /**
     * Requires id and name to be non-null.
     */
    public boolean isValid() {
        return id != null && name != null;
    }
}
