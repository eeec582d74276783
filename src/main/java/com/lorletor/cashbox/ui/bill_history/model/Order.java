/*
 * One bill in the history list as Gson maps it from JSON, with its payments and a lazily parsed
 * form of its date string.
 */
package com.lorletor.cashbox.ui.bill_history.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.joda.time.DateTime;

public class Order {

    @SerializedName("id") public String id;
    @SerializedName("date") public String date;
    @SerializedName("number") public String billNumber;
    @SerializedName("order_payments") public List<OrderPayment> payments;

    private DateTime dateTime;

    public DateTime getDate() {
        // The date is parsed on first use and cached, so later changes to date are not seen.
        if (dateTime == null) {
            dateTime = new DateTime(date);
        }
        return dateTime;
    }
}
