/*
 * Plain mutable holder for an order line: count, price and costPrice are doubles, and the other
 * public fields, billId included, are Strings.
 */
package com.lorletor.cashbox.data.db.offline_tables.models;

public class OfflineOrder {
    public String id;

    public double count;

    public double price;

    public double costPrice;

    public String unitType;

    public String unitId;

    public String batchObjectId;

    public String expirationDate;

    public String shopTaxId;

    public String priceListId;

    public String variantId;

    public String billId;
}
