/*
 * Gson wrapper whose stocks array is read into a list of Stock.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StockList {
	@SerializedName("stocks")
	public List<Stock> stockList;
}
