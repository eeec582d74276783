/*
 * Response model for a cashbox record read by Gson, with default and active flags and a check that
 * the identifying fields arrived.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class Cashbox {

	@SerializedName("id")
	public String id;
	@SerializedName("shop_id")
	public String shopId;
	@SerializedName("name")
	public String name;
	@SerializedName("is_default")
	public boolean isDefault;
	@SerializedName("status")
	public String status;
	@SerializedName("contractor_checking_account_id")
	public String contractorCheckingAccountId;
	@SerializedName("is_active")
	public boolean isActive;
	@SerializedName("created_at")
	public String createdAt;
	@SerializedName("updated_at")
	public String updatedAt;

	/**
	 * Requires non-null id and shopId; absent boolean keys leave isDefault and isActive false and
	 * do not affect the result.
	 */
	public boolean isValid() {
		return id != null && shopId != null;
	}
}
