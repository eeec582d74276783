/*
 * Gson wrapper whose data field carries the calculation payload (Data).
 */
package com.lorletor.cashbox.websocket.marketing.model;

import com.google.gson.annotations.SerializedName;

public class Message {

    @SerializedName("data")
    public Data data;

}
