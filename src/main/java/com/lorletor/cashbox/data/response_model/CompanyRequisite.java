/*
 * Response model with a company's name, inn and juridical address; isValid requires both id and
 * inn to be non-null.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

public class CompanyRequisite {
    @SerializedName("id")
    public String id;
    @SerializedName("company_name")
    public String companyName;
    @SerializedName("inn")
    public String inn;
    @SerializedName("juridical_address")
    public String juridicalAddress;

    public boolean isValid() {
        return id != null && inn != null;
    }
}
