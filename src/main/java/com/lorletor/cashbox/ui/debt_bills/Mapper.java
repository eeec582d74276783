/*
 * Turns server debt bills into the UIDebtBill rows the debt-bill list shows, copying the number,
 * date and three sums and stamping each row with the default currency symbol.
 */
package com.lorletor.cashbox.ui.debt_bills;

import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.ui.debt_bills.model.DebtBill;
import com.lorletor.cashbox.ui.debt_bills.model.UIDebtBill;

import java.util.ArrayList;
import java.util.List;

public class Mapper {

    /**
     * Keeps input order with one row per bill, so an empty list gives an empty list.
     */
    public static List<UIDebtBill> toUIModel(List<DebtBill> debtBills, UIShopCurrencyDetail defaultCurrency) {
        List<UIDebtBill> debtBillsUI = new ArrayList<>();

        for (DebtBill bill : debtBills) {
            debtBillsUI.add(toUIModel(bill, defaultCurrency));
        }

        return debtBillsUI;
    }

    public static UIDebtBill toUIModel(DebtBill debtBill, UIShopCurrencyDetail defaultCurrency) {
        UIDebtBill uiDebtBill = new UIDebtBill();

        uiDebtBill.billNumber = debtBill.number;
        uiDebtBill.closeDate = debtBill.date;
        // With no default currency the row's symbol stays null.
        if (defaultCurrency != null) {
            uiDebtBill.currencySymbol = defaultCurrency.symbol;
        }

        uiDebtBill.debtSum = debtBill.debtSum;
        uiDebtBill.totalSum = debtBill.total;
        uiDebtBill.variantsTotal = debtBill.variantsTotal;

        return uiDebtBill;
    }

}
