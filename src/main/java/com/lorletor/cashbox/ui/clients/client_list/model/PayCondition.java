package com.lorletor.cashbox.ui.clients.client_list.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of one entry in LoyaltyCard.payConditions. Serializable, so that the card's parcel
 * can hold the list.
 */
public class PayCondition implements Serializable {

    @SerializedName("condition_type")
    public String conditionType;
    @SerializedName("pay_type_id")
    public String payTypeId;
    @SerializedName("pay_type_name")
    public String payTypeName;
    @SerializedName("pay_type_alt_name")
    public String payTypeAltName;

}
