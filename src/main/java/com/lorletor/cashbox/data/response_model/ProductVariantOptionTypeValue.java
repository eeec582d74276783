/*
 * Response model linking a product variant, through variantId, to a product option type value,
 * with an active flag and timestamps.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class ProductVariantOptionTypeValue {

	@SerializedName("id")
	public String id;
	@SerializedName("shop_id")
	public String shopId;
	@SerializedName("product_option_type_value_id")
	public String productOptionTypeValueId;
	@SerializedName("variant_id")
	public String variantId;
	@SerializedName("is_active")
	public boolean isActive;
	@SerializedName("created_at")
	public String createdAt;
	@SerializedName("updated_at")
	public String updatedAt;

	/**
	 * Only id is checked; either link may be null.
	 */
	public boolean isValid() {
		return id != null;
	}

}
