/*
 * Gson response model with a success flag, which the presenter does not read.
 */
package com.lorletor.cashbox.ui.clients.client_new_card.model;

import com.google.gson.annotations.SerializedName;

/**
 * LoyaltyCardAdd result model.
 */

public class LoyaltyCardAddResult
{
    @SerializedName("success")
    public boolean success;
}
