/*
 * Gson-mapped stock of a shop, with name, address, description, a write-off type string, country
 * and city ids and an active flag.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class Stock {
	@SerializedName("id")
	public String id;
	@SerializedName("shop_id")
	public String shopId;
	@SerializedName("name")
	public String name;
	@SerializedName("address")
	public String address;
	@SerializedName("description")
	public String description;
	@SerializedName("write_off_type")
	public String writeOffType;
	@SerializedName("country_id")
	public String countryId;
	@SerializedName("city_id")
	public String cityId;
	@SerializedName("is_active")
	public boolean isActive;
	@SerializedName("created_at")
	public String createdAt;
	@SerializedName("updated_at")
	public String updatedAt;

	/**
	 * Only id is checked, so every other field may still be null.
	 */
	public boolean isValid() {
		return id != null;
	}
}
