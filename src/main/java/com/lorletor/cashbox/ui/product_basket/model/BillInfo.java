/*
 * Carries a bill's subtotal, tax, total, position count and currency symbol, and is always typed
 * as TOTAL.
 */
package com.lorletor.cashbox.ui.product_basket.model;

public class BillInfo {

    public double subTotal;
    public double total;
    public double tax;
    public int numberOfPositions;
    public String currencySymbol;

    public int getItemTypes() {
        return InfoTypes.TOTAL;
    }
}
