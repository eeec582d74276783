/*
 * Response model for one variant of a product, with its own sku, vendor code, string prices,
 * position and flags for active, default and published.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class ProductVariant {

	@SerializedName("id")
	public String id;
	@SerializedName("shop_id")
	public String shopId;
	@SerializedName("sku")
	public String sku;
	@SerializedName("vendor_code")
	public String vendorCode;
	/**
	 * Prices are strings here, as in Product, and need parsing before arithmetic.
	 */
	@SerializedName("retail_price")
	public String retailPrice;
	@SerializedName("wholesale_price")
	public String wholesalePrice;
	@SerializedName("product_id")
	public String productId;
	@SerializedName("position")
	public int position;
	@SerializedName("is_active")
	public boolean isActive;
	@SerializedName("is_default")
	public boolean isDefault;
	@SerializedName("is_published")
	public boolean isPublished;
	@SerializedName("created_at")
	public String createdAt;
	@SerializedName("updated_at")
	public String updatedAt;

	/**
	 * Requires id and shopId; productId is not checked.
	 */
	public boolean isValid() {
		return id != null && shopId != null;
	}
}
