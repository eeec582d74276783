/*
 * Wrapper that Gson fills from the companies array of a response.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CompanyList {
	@SerializedName("companies")
	public List<Company> companyList;
}
