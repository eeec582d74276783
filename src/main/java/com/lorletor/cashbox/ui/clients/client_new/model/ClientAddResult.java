/*
 * Gson model holding the id returned after a client is created.
 */
package com.lorletor.cashbox.ui.clients.client_new.model;

import com.google.gson.annotations.SerializedName;

public class ClientAddResult
{
    @SerializedName("id")
    public String id;
}
