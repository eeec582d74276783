/*
 * Gson-mapped tax entry of a shop, with a name, a numeric value kept as a double, an active flag
 * and a country tax link.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class ShopTax {
	@SerializedName("id")
	public String id;
	@SerializedName("shop_id")
	public String shopId;
	@SerializedName("tax_name")
	public String taxName;
	/**
	 * Left at 0.0 when the key is absent from the JSON.
	 */
	@SerializedName("value")
	public double value;
	@SerializedName("is_active")
	public boolean isActive;
	@SerializedName("country_tax_id")
	public String countryTaxId;
	@SerializedName("created_at")
	public String createdAt;
	@SerializedName("updated_at")
	public String updatedAt;

	public boolean isValid() {
		return id != null;
	}
}
