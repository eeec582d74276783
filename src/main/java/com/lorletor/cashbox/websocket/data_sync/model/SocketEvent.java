package com.lorletor.cashbox.websocket.data_sync.model;

import com.google.gson.annotations.SerializedName;

/**
 * В message.action и message.table информация о самом эвенте
 */
public class SocketEvent
{

    /**
     * identifier is kept as the raw string the server sent.
     */
    @SerializedName("identifier")
    public String identifier;

    @SerializedName("message")
    public SocketMessage message;
}
