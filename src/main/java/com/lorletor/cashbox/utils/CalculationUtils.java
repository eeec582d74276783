/*
 * Percentage helpers for sale lines: a discount on price times amount, and the VAT already
 * contained in a VAT-inclusive price.
 */
package com.lorletor.cashbox.utils;

public class CalculationUtils {

    public static double calculateDiscount(double basePrice, double amount, double discount) {
        return (basePrice * amount * discount) / 100;
    }

    public static double calculateVAT(double basePrice, double amount, double vat) {
        // Example: price 112 with vat 12 gives 112 - 100 = 12 per unit.
        double calculateVAT = basePrice - (basePrice / ((vat / 100) + 1));
        return calculateVAT * amount;
    }
}
