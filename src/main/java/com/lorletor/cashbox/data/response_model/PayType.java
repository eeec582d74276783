/*
 * Response model for a payment type with a name and timestamps; only a non-null id is needed for
 * validity.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class PayType {

	@SerializedName("id")
	public String id;
	@SerializedName("name")
	public String name;
	@SerializedName("created_at")
	public String createdAt;
	@SerializedName("updated_at")
	public String updatedAt;

	public boolean isValid() {
		return id != null;
	}
}
