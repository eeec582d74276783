/*
 * Response model for a value belonging to an option type, linked through optionTypeId; isValid
 * checks only id and shopId, so a null optionTypeId still passes.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class OptionTypeValue {
	@SerializedName("id")
	public String id;
	@SerializedName("shop_id")
	public String shopId;
	@SerializedName("option_type_id")
	public String optionTypeId;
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
