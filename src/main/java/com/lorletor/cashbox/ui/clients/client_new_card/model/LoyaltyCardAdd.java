/*
 * Gson request body that nests the trade point, client and card number under a loyalty_card
 * object. The same body is sent for both add and replace.
 */
package com.lorletor.cashbox.ui.clients.client_new_card.model;

import com.google.gson.annotations.SerializedName;

public class LoyaltyCardAdd
{
    @SerializedName("loyalty_card")
    public Data data;

    public static final class Data
    {
        @SerializedName("trade_point_id")
        public String tradePointId;

        @SerializedName("client_id")
        public String clientId;

        @SerializedName("card_number")
        public String cardNumber;
    }
}
