/*
 * Paging counters read by Gson from current_page, total_pages, total_items and limit_value;
 * missing keys leave them at 0.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class Meta {
	@SerializedName("current_page")
	public int currentPage;
	@SerializedName("total_pages")
	public int totalPages;
	@SerializedName("total_items")
	public int totalItems;
	@SerializedName("limit_value")
	public int limitValue;
}
