/*
 * Gson wrapper for the all_pay_types list of PayType entries in Data.
 */
package com.lorletor.cashbox.websocket.marketing.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PayTypes {

    @SerializedName("all_pay_types")
    public List<PayType> payTypes;

}
