/*
 * Plain mutable holder for a bill record, with no logic: every field is a public String except the
 * isSynced boolean.
 */
package com.lorletor.cashbox.data.db.offline_tables.models;

public class OfflineBill {
    public String id;

    public String date;

    public String number;

    public String companyId;

    public String assistantId;

    public String tradePointId;

    public String shopId;

    public String description;

    public String loyaltyCardId;

    public boolean isSynced;
}
