/*
 * Response model for a price list tied to a category and a price rounding rule, holding a formula
 * and its converted form as strings.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class ProductPriceList {

	@SerializedName("id")
	public String id;
	@SerializedName("shop_id")
	public String shopId;
	@SerializedName("name")
	public String name;
	@SerializedName("category_id")
	public String categoryId;
	@SerializedName("price_rounding_id")
	public String priceRoundingId;
	@SerializedName("formula")
	public String formula;
	@SerializedName("converted_formula")
	public String convertedFormula;
	@SerializedName("start_date")
	public String startDate;
	/**
	 * Unlike the other models here, the active flag is a string and needs parsing to act as a
	 * boolean.
	 */
	@SerializedName("is_active")
	public String isActive;
	@SerializedName("created_at")
	public String createdAt;
	@SerializedName("updated_at")
	public String updatedAt;

	/**
	 * Only id is checked.
	 */
	public boolean isValid() {
		return id != null;
	}
}
