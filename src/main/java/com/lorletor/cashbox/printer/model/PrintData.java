/*
 * Holds the data for printing one receipt and derives totals from it. Payment helpers match
 * payment types by the fixed names "cash", "card" and "debt" and sum amountInDefaultCurrency.
 * Product helpers sum line totals and compute VAT per rate through CalculationUtils. The lists are
 * read without null checks, so products, payments and changePayments must be set before any helper
 * that reads them is called.
 */
package com.lorletor.cashbox.printer.model;

import android.text.TextUtils;

import com.lorletor.cashbox.data.response_model.CashReceiptSettings;
import com.lorletor.cashbox.data.response_model.CompanyRequisite;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.ui.clients.client_list.model.Client;
import com.lorletor.cashbox.ui.clients.client_list.model.LoyaltyCard;
import com.lorletor.cashbox.utils.CalculationUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class PrintData {
    public List<ProductItem>    products;
    public List<PaymentItem>    payments;
    public List<PaymentItem>    changePayments;
    public CompanyRequisite     companyRequisite;
    public boolean              isDuplicate;
    public boolean              isRefund;
    public CashReceiptSettings  cashReceiptSettings;
    public UIShopCurrencyDetail defaultCurrency;
    public String cashierName;
    public String reportNumber;
    public String billId;
    public DateTime billCloseDate;
    public String billNumber;
    public Client client;
    public LoyaltyCard loyaltyCard;

    /**
     * Requires defaultCurrency to be set; a null value throws NullPointerException.
     */
    public String getDefaultCurrencySymbol() {
        return defaultCurrency.symbol;
    }

    /**
     * True only when every payment is "cash" or "card". An empty payment list also returns true,
     * and a null paymentTypeName throws.
     */
    public boolean isValidPaymentTypesForOFD() {
        for (PaymentItem paymentItem : payments) {
            if (!paymentItem.paymentTypeName.equals("cash") && !paymentItem.paymentTypeName.equals("card")) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when any "debt" payment has a positive amount; debt entries of zero are ignored.
     */
    public boolean isDebtPayment() {
        for (PaymentItem paymentItem : payments) {
            if (paymentItem.paymentTypeName.equals("debt") && paymentItem.amount > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the list to print. If the change payments sum to a non-zero value in the default
     * currency, one change row with that total, the default currency symbol and the given alt name
     * comes first, followed by all regular payments. For example, change of 5000 and 2000 yields
     * one row of 7000 before the payments. The change row has no paymentTypeName.
     */
    public List<PaymentItem> getPayments(String changePaymentAltName) {
        List<PaymentItem> payments = new ArrayList<>();

        double totalExtraPayment = 0;
        for (PaymentItem item : this.changePayments) {
            totalExtraPayment += item.amountInDefaultCurrency;
        }

        if (totalExtraPayment != 0d) {
            PaymentItem change = new PaymentItem();
            change.amount = totalExtraPayment;
            change.currencySymbol = this.defaultCurrency.symbol;
            change.paymentAltName = changePaymentAltName;
            payments.add(change);
        }

        payments.addAll(this.payments);

        return payments;
    }

    /**
     * Sums each product's total field as given, not price times count.
     */
    public double getTotalPrice() {
        double totalPrice = 0;
        for (ProductItem productItem : products) {
            totalPrice += productItem.total;
        }

        return totalPrice;
    }

    public String getCashierName() {
        return cashierName == null ? "" : cashierName;
    }

    /**
     * Sums only "card" payments, in the default currency.
     */
    public double getCardPayment() {
        double cardPayment = 0;
        for (PaymentItem paymentItem : payments) {
            if (!paymentItem.paymentTypeName.equals("card")) {
                continue;
            }

            cardPayment += paymentItem.amountInDefaultCurrency;
        }

        return cardPayment;
    }

    /**
     * Sums "cash" payments in the default currency. With justPriceWithoutDiscount, any overpayment
     * across all payment types is taken out of cash: total 100, cash 80 and card 50 give 130 paid
     * and 80 - 30 = 50 cash. The result is clamped at 0, so cash 10 and card 120 give 0 rather
     * than -20.
     */
    public double getCashPayment(boolean justPriceWithoutDiscount) {
        double totalPrice = getTotalPrice();
        double totalPayment = 0;
        double cashPayment = 0;
        for (PaymentItem paymentItem : payments) {
            totalPayment += paymentItem.amountInDefaultCurrency;

            if (!paymentItem.paymentTypeName.equals("cash")) {
                continue;
            }

            cashPayment += paymentItem.amountInDefaultCurrency;
        }

        if (justPriceWithoutDiscount && totalPrice < totalPayment) {
            cashPayment -= totalPayment - totalPrice;
        }

        return cashPayment < 0 ? 0 : cashPayment;
    }

    /**
     * Sums VAT over all products from price, count and rate via CalculationUtils.
     */
    public double getTotalVat() {
        double totalVat = 0;

        for (ProductItem productItem : products) {
            totalVat += CalculationUtils.calculateVAT(productItem.price, productItem.count, productItem.vat);
        }

        return totalVat;
    }

    /**
     * Strips leading zeros from a digits-only number and stores the result back in the field, so
     * "0042" becomes "42". Null or non-digit strings are returned unchanged.
     */
    public String getReportNumber() {
        if (reportNumber != null && TextUtils.isDigitsOnly(reportNumber)) {
            reportNumber = String.valueOf(Integer.parseInt(reportNumber));
        }

        return reportNumber;
    }

    /**
     * Like getTotalVat(), but only for products whose rate equals forVat exactly, so a rate of
     * 12.5 never matches.
     */
    public double calculateTotalVat(int forVat) {
        double totalVat = 0;

        for (ProductItem productItem : products) {
            if (productItem.vat != forVat) {
                continue;
            }

            totalVat += CalculationUtils.calculateVAT(productItem.price, productItem.count, productItem.vat);
        }

        return totalVat;
    }

    /**
     * Collects distinct non-zero VAT rates in first-seen order after truncating to int, so rates
     * 12, 15, 12 and 0 give [12, 15], and 0.5 is dropped as 0.
     */
    public List<Integer> getVATs() {
        List<Integer> vats = new ArrayList<>();

        for (ProductItem productItem : products) {
            int vat = (int) productItem.vat;
            if (vat == 0) {
                continue;
            }

            if (!vats.contains(vat)) {
                vats.add(vat);
            }
        }

        return vats;
    }
}
