/*
 * Plain record of one receipt's ids and hash, stored as Gson lists by OfdCacheManager.
 */
package com.lorletor.cashbox.data.ofd.model;

public class ReceiptCache {

    public String receiptId;
    public String companyId;
    public String shopId;
    public String tradePointId;
    public String receiptHash;
}
