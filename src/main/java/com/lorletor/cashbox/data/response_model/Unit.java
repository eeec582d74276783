/*
 * Gson-mapped measurement unit with a name, symbol and kind string, plus metric, calculate and
 * default flags that read false when absent from the JSON.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class Unit {
	@SerializedName("id")
	public String id;
	@SerializedName("name")
	public String name;
	@SerializedName("symbol")
	public String symbol;
	@SerializedName("kind")
	public String kind;
	@SerializedName("is_metric")
	public boolean isMetric;
	@SerializedName("is_calculate")
	public boolean isCalculate;
	@SerializedName("is_default")
	public boolean isDefault;
	@SerializedName("created_at")
	public String createdAt;
	@SerializedName("updated_at")
	public String updatedAt;

	public boolean isValid() {
		return id != null;
	}
}
