/*
 * Gson-mapped link between a shop and a unit id, with timestamps kept as raw strings; isValid
 * checks only that id is non-null.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class ShopUnit {
	@SerializedName("id")
	public String id;
	@SerializedName("shop_id")
	public String shopId;
	@SerializedName("unit_id")
	public String unitId;
	@SerializedName("created_at")
	public String createdAt;
	@SerializedName("updated_at")
	public String updatedAt;

	public boolean isValid() {
		return id != null;
	}
}
