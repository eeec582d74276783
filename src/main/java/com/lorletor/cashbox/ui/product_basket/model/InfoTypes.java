/*
 * Integer codes one to four for the goods count, subtotal, tax and total entries.
 */
package com.lorletor.cashbox.ui.product_basket.model;

public class InfoTypes {
    public static final int NUMBER_OF_GOODS = 1;
    public static final int SUBTOTAL = 2;
    public static final int TAX = 3;
    public static final int TOTAL = 4;
}
