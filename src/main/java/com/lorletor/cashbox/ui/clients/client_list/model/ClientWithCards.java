/*
 * Gson model pairing one client with that client's loyalty cards, read from the client and
 * loyalty_cards keys.
 */
package com.lorletor.cashbox.ui.clients.client_list.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ClientWithCards {

    @SerializedName("client")
    public Client client;
    @SerializedName("loyalty_cards")
    public List<LoyaltyCard> list;
}
