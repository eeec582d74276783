/*
 * Gson wrapper that serializes the order list under the JSON key orders.
 */
package com.lorletor.cashbox.websocket.data_sync.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OfflineSales
{

    @SerializedName("orders")
    public List< OfflineOrderData.Order > orders;

    public OfflineSales()
    {
    }
}
