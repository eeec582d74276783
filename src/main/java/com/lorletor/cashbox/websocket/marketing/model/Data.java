/*
 * Gson payload of Message holding the order, payments, client, defaults and errors, plus two
 * helpers that read them.
 */
package com.lorletor.cashbox.websocket.marketing.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Data {

    @SerializedName("order")
    public Order order;

    @SerializedName("pay_types")
    public PayTypes payTypes;

    @SerializedName("payments")
    public Payments payments;

    @SerializedName("client")
    public Client client;

    @SerializedName("defaults")
    public Defaults defaults;

    @SerializedName("errors")
    public List<CalculationError> errors;

    /**
     * Returns false when there is no order. A null status also gives false, because equals is
     * called on the constant.
     */
    public boolean isValid() {
        if (order == null) return false;
        return Status.APPLIED.equals(order.loyaltyProgramStatus);
    }

    /**
     * Returns the first error's title, or an empty string for a null or empty list.
     */
    public String getError() {
        if (errors == null) return "";
        if (errors.isEmpty()) return "";
        return errors.get(0).title;
    }

}
