/*
 * Wrapper that Gson fills from the shops array of a response.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ShopList {

	@SerializedName("shops")
	public List<Shop> shopList;
}
