/*
 * Response model for a product pack with a count, ancestry data and a label helper that appends
 * the unit count to the name.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class ProductPack {

	@SerializedName("id")
	public String id;
	@SerializedName("shop_id")
	public String shopId;
	@SerializedName("ancestry")
	public String ancestry;
	@SerializedName("product_id")
	public String productId;
	@SerializedName("name")
	public String name;
	@SerializedName("count")
	public double count;
	/**
	 * The count is a double while countInUnits and ancestryDepth arrive as strings.
	 */
	@SerializedName("count_in_units")
	public String countInUnits;
	@SerializedName("is_active")
	public boolean isActive;
	@SerializedName("ancestry_depth")
	public String ancestryDepth;

	@SerializedName("created_at")
	public String createdAt;
	@SerializedName("updated_at")
	public String updatedAt;

	public boolean isValid() {
		return id != null;
	}

	/**
	 * Appends countInUnits in parentheses with no space, so name "Box" with "12" gives "Box(12)";
	 * a null countInUnits returns the name alone.
	 */
	public String getNameAndCount() {
		if (countInUnits != null) {
            return name + "(" + countInUnits + ")";
        }
		return name;
	}

}
