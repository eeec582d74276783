/*
 * Response model for a shop read by Gson, with company and city links, tax and active flags, a
 * timezone and a prefix for weight products.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class Shop {

	@SerializedName("id")
	public String id;
	@SerializedName("city_id")
	public String cityId;
	@SerializedName("company_id")
	public String companyId;
	@SerializedName("name")
	public String name;
	@SerializedName("shop_type")
	public String shopType;
	@SerializedName("is_tax_use")
	public boolean isTaxUse;
	@SerializedName("is_active")
	public boolean isActive;
	@SerializedName("timezone")
	public String timezone;
	@SerializedName("weight_products_prefix")
	public String weightProductsPrefix;
	@SerializedName("created_at")
	public String createdAt;
	@SerializedName("updated_at")
	public String updatedAt;

	/**
	 * Same rule as in Company: trim, upper-case in the default locale and take the first
	 * character, or return an empty string for a null or blank name.
	 */
	public String getStartLetter() {
		return (name != null && !name.trim().isEmpty()) ? name.trim().toUpperCase().substring(0, 1) : "";
	}

	/**
	 * Only id is checked.
	 */
	public boolean isValid() {
		return id != null;
	}

}
