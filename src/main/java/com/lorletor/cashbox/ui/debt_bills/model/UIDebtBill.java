/*
 * Display row for one debt bill. getDate parses closeDate with Joda-Time once and caches the
 * result, so later changes to closeDate are not reflected.
 */
package com.lorletor.cashbox.ui.debt_bills.model;

import org.joda.time.DateTime;

public class UIDebtBill {

    public String billNumber;

    public String closeDate;

    public String currencySymbol;

    public double totalSum;

    public double debtSum;

    public double variantsTotal;


    private DateTime dateTime;

    public DateTime getDate() {
        if (dateTime == null) {
            dateTime = new DateTime(closeDate);
        }

        return dateTime;
    }
}
