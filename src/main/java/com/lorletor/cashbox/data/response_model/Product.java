/*
 * Response model for a catalog product read by Gson, with links to category, shop, tax and unit,
 * identifiers such as sku and vendor code, prices and several boolean flags.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class Product {

	@SerializedName("id")
	public String id;
	@SerializedName("category_id")
	public String categoryId;
	@SerializedName("shop_id")
	public String shopId;
	@SerializedName("shop_tax_id")
	public String shopTaxId;
	@SerializedName("unit_id")
	public String unitId;
	@SerializedName("sku")
	public String sku;
	@SerializedName("vendor_code")
	public String vendorCode;
	@SerializedName("name")
	public String name;
	@SerializedName("text")
	public String text;
	/**
	 * Prices are kept as strings, so callers must parse them before doing arithmetic.
	 */
	@SerializedName("retail_price")
	public String retailPrice;
	@SerializedName("wholesale_price")
	public String wholesalePrice;

	@SerializedName("is_fractionary")
	public boolean isFractionary;
	@SerializedName("is_fix_price")
	public boolean isFixPrice;
	@SerializedName("is_active")
	public boolean isActive;
	@SerializedName("is_published")
    public boolean isPublished;
    @SerializedName("weight_code")
	public String weightCode;
	/**
	 * Held as an int, unlike the double counts used by invoice lines and packs.
	 */
	@SerializedName("count")
	public int count;
	@SerializedName("created_at")
	public String createdAt;
	@SerializedName("updated_at")
	public String updatedAt;

	/**
	 * Requires id and sku; a product missing shopId or categoryId still passes.
	 */
	public boolean isValid() {
		return id != null && sku != null;
	}
}
