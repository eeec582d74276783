/*
 * Three distinct int constants naming kinds of rows in payment lists.
 */
package com.lorletor.cashbox.ui.payment.model;

public class ItemTypes {
    public static final int TYPE_AMOUNT_TO_PAY = 1;
    public static final int TYPE_ITEM = 2;
    public static final int TYPE_LEFT_TO_PAY = 3;
}
