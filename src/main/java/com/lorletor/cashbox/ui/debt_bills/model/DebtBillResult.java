/*
 * One page of debt bills from the server together with its paging counters; the limit_value key
 * fills perPage.
 */
package com.lorletor.cashbox.ui.debt_bills.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DebtBillResult {

    @SerializedName("current_page")
    public int currentPage;

    @SerializedName("limit_value")
    public int perPage;

    @SerializedName("total_page")
    public int totalPage;

    @SerializedName("orders")
    public List<DebtBill> bills;

}
