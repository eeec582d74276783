/*
 * Gson target for the bill history response: the orders, a Meta block and the totals per currency.
 */
package com.lorletor.cashbox.ui.bill_history.model;

import com.google.gson.annotations.SerializedName;
import com.lorletor.cashbox.data.response_model.Meta;

import java.util.List;

public class BillHistoryResult {

    @SerializedName("orders") public List<Order> orders;
    @SerializedName("meta") public Meta meta;
    @SerializedName("totals") public List<Total> totals;

}
