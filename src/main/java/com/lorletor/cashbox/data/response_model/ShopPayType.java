/*
 * Gson-mapped link between a shop and a pay type, holding an optional alternative name and an
 * active flag.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class ShopPayType {
	@SerializedName("id")
	public String id;
	@SerializedName("shop_id")
	public String shopId;
	@SerializedName("pay_type_id")
	public String payTypeId;
	@SerializedName("alt_name")
	public String altName;
	@SerializedName("is_active")
	public boolean isActive;
	@SerializedName("created_at")
	public String createdAt;
	@SerializedName("updated_at")
	public String updatedAt;

	/**
	 * True only when the response carried a non-null id.
	 */
	public boolean isValid() {
		return id != null;
	}
}
