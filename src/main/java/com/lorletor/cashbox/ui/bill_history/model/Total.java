/*
 * Gson model of one total from the history response, given per currency id with its symbol.
 */
package com.lorletor.cashbox.ui.bill_history.model;

import com.google.gson.annotations.SerializedName;

public class Total {

    @SerializedName("currency_symbol") public String symbol;
    @SerializedName("currency_id") public String currencyId;
    @SerializedName("amount") public double amount;

}
