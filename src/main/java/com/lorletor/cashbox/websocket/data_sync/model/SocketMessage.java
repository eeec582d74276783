package com.lorletor.cashbox.websocket.data_sync.model;

import com.google.gson.annotations.SerializedName;

/**
 * Action - действие над записью
 * Table - определяет таблицу, в которой создали новую запись. Может быть равна например products.
 * Data - набор данных новой созданной/измененной записи
 */
public class SocketMessage
{

    @SerializedName("action")
    public String action;

    @SerializedName("table")
    public String table;

    /**
     * Declared as Object, so Gson fills it with maps, lists, strings and Double numbers rather
     * than a typed model.
     */
    @SerializedName("data")
    public Object data;
}
