/*
 * Plain holder for one receipt line: name, barcode, price, discount, VAT rate, count and line
 * total.
 */
package com.lorletor.cashbox.printer.model;

public class ProductItem {
    public String   name;
    public String   barcode;
    public double   price;
    public double   discount;
    public double   vat;
    public double   count;
    public double   total;
}
