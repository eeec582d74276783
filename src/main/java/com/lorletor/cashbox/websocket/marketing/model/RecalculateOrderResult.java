/*
 * Gson envelope of a recalculation event: identifier, event type and Message payload, with a copy
 * helper.
 */
package com.lorletor.cashbox.websocket.marketing.model;

import com.google.gson.annotations.SerializedName;

public class RecalculateOrderResult {

    @SerializedName("identifier")
    public String identifier;

    @SerializedName("event")
    public String eventType;

    @SerializedName("message")
    public Message message;

    /**
     * Makes a shallow copy, so the new object shares the same Message instance and changes to its
     * data show in both.
     */
    public RecalculateOrderResult copy() {

        RecalculateOrderResult result = new RecalculateOrderResult();

        result.eventType = eventType;
        result.identifier = identifier;
        result.message = message;

        return result;
    }

}
