/*
 * Carries one search hit's ids; variant search also fills variantId.
 */
package com.lorletor.cashbox.data.db.virtual_search_tables;

public class SearchItem {
    public String productId;
    public String variantId;
}
