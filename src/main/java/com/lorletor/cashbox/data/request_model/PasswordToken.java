/*
 * Request body holding a single token string, sent under the JSON key token.
 */
package com.lorletor.cashbox.data.request_model;

import com.google.gson.annotations.SerializedName;

public class PasswordToken {
	@SerializedName("token")
	public String token;

	public PasswordToken(String token) {
		this.token = token;
	}
}
