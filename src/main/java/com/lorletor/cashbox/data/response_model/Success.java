/*
 * Gson wrapper for a single success flag, false when absent.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class Success {
	@SerializedName("success")
	public boolean success;
}
