/*
 * Gson-mapped trade point tying a cashbox id to a stock id within a shop, with a name plus active
 * and default flags.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class TradePoint {
	@SerializedName("id")
	public String id;

	@SerializedName("cashbox_id")
	public String cashboxId;

	@SerializedName("stock_id")
	public String stockId;

	@SerializedName("name")
	public String name;

	@SerializedName("is_active")
	public boolean isActive;

	@SerializedName("is_default")
	public boolean isDefault;

	@SerializedName("shop_id")
	public String shopId;

	@SerializedName("created_at")
	public String createdAt;

	@SerializedName("updated_at")
	public String updatedAt;

	/**
	 * The other ids may still be null when this returns true.
	 */
	public boolean isValid() {
		return id != null;
	}
}
