/*
 * Plain holder for one payment line: the amount in its own and in the default currency, and its
 * names.
 */
package com.lorletor.cashbox.printer.model;

public class PaymentItem {
    public double   amountInDefaultCurrency;
    public double   amount;
    public String   currencySymbol;
    public String   paymentTypeName;
    public String   paymentAltName;
}
