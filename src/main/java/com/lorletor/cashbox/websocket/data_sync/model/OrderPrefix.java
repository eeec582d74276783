/*
 * Gson model reading one order prefix string from the order_prefix key.
 */
package com.lorletor.cashbox.websocket.data_sync.model;

import com.google.gson.annotations.SerializedName;

public class OrderPrefix
{

    @SerializedName("order_prefix")
    public String prefix;
}
