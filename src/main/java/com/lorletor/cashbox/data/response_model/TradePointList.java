/*
 * Gson wrapper pairing a list of trade points with the response's meta block.
 */
package com.lorletor.cashbox.data.response_model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TradePointList {
    @SerializedName("meta")
    public Meta meta;
    @SerializedName("trade_points")
    public List<TradePoint> tradePointList;
}
