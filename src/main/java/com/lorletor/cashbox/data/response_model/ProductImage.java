/*
 * Response model for a product image with position, name and url; it has no validity check.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class ProductImage {

	@SerializedName("id")
	public String id;
	@SerializedName("position")
	public int position;
	@SerializedName("name")
	public String name;
	@SerializedName("url")
	public String url;
}
