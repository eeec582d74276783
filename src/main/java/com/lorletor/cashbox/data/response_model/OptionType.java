/*
 * Response model for an option type with a name and an active flag; isValid accepts it once id and
 * shopId are both non-null.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class OptionType {
	@SerializedName("id")
	public String id;
	@SerializedName("shop_id")
	public String shopId;
	@SerializedName("name")
	public String name;
	@SerializedName("is_active")
	public boolean isActive;
	@SerializedName("created_at")
	public String createdAt;
	@SerializedName("updated_at")
	public String updatedAt;

	public boolean isValid() {
		return id != null && shopId != null;
	}
}
