/*
 * Gson model of the default pay type id, currency id and currency symbol in the calculation
 * payload.
 */
package com.lorletor.cashbox.websocket.marketing.model;

import com.google.gson.annotations.SerializedName;

public class Defaults {


    @SerializedName("pay_type_id")
    public String payTypeId;

    @SerializedName("currency_id")
    public String currencyId;

    @SerializedName("currency_symbol")
    public String currencySymbol;

}
