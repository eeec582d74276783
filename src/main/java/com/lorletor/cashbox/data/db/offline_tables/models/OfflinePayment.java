/*
 * Plain mutable holder for a payment, with no logic; every field is a public String, amount and
 * convertedAmount included.
 */
package com.lorletor.cashbox.data.db.offline_tables.models;

public class OfflinePayment {
    public String id;

    public String date;

    public String amount;

    public String convertedAmount;

    public String payTypeId;

    public String currencyId;

    public String billId;

    public String shopCurrencyRateId;
}
