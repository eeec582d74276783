/*
 * Covers the debt bills list and the pay screen it opens. The list test feeds the server through
 * the offline queue: sales paid with the debt pay type are created offline and sent before the
 * list is opened. The paying tests start on a terminal with the seeded bill No. 2. They add
 * payments through the pay-type and amount dialogs, then return to the list. openBill2AndPayInCash
 * sets mBills, and the later steps read it.
 */
package com.lorletor.cashbox;

import android.app.Dialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.data.offline.OfflineManager;
import com.lorletor.cashbox.ui.debt_bill_pay.DebtBillPayActivity;
import com.lorletor.cashbox.ui.debt_bills.DebtBillsActivity;
import com.lorletor.cashbox.ui.main.MainActivity;
import com.lorletor.cashbox.utils.DateUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 4 and 5 of "after the sale": the sales on debt, listed page by page, and paying one off.
 */
@RunWith(RobolectricTestRunner.class)
public class DebtBillsTest {

    @Rule
    public AppRule rule = new AppRule();

    private DebtBillsActivity mBills;

    @Test
    public void theDebtBillsAreListedPageByPage() {
        MainActivity main = rule.enter();
        OfflineManager offline = rule.app.getDataManager().getOfflineManager();
        // Entries are created only once offline mode is ready; the later wait for a null
        // getSyncData means all twenty reached the server before the list loads.
        rule.waitUntil("offline mode ready", offline::isOfflineModeAvailable);
        AuthController auth = rule.app.getAuthController();
        // Twenty sales of one unit at 4000, each paid fully with the debt pay type, so each
        // becomes a debt bill.
        for (int i = 0; i < 20; i++) {
            offline.createOfflineEntry(auth.getCompanyId(), auth.getShopId(), auth.getTradePointId(),
                    DateUtils.getDateTimeWithTimestamp(), AppRule.order("s1-v3", 1, 4000, null, "s1-tax0"),
                    AppRule.paid("pt-debt", "4000.00"));
        }
        rule.waitUntil("offline sales sent", () -> offline.getSyncData() == null);

        rule.openMenu(main, R.id.nav_debt_bills);
        DebtBillsActivity bills = rule.next(DebtBillsActivity.class);
        RecyclerView list = bills.findViewById(R.id.recyclerView);
        // The first page holds twenty bills.
        rule.waitUntil("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);

        // Scrolling to the twentieth row, the last one loaded, asks for the next page, which adds
        // the seeded bill: 21 in all.
        list.scrollToPosition(19);
        rule.waitUntil("the second page", () -> list.getAdapter().getItemCount() == 21);
    }

    @Test
    public void aDebtPaidOffWithTwoPaymentsIsPrintedAsADuplicateAndLeavesTheList() throws Exception {
        DebtBillPayActivity pay = openBill2AndPayInCash("1000");
        // A null amount keeps the rest the dialog offers: 4000 total, minus an earlier 1000 cash,
        // minus this 1000 cash, leaves 2000 for the card.
        addPayment(pay, "Card", null);
        payAndGoBack(pay, "Чек напечатан");

        // Once fully paid, the bill leaves the list, which held only it.
        assertEquals(0, ((RecyclerView) mBills.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        String printed = rule.printed();
        assertTrue(printed, printed.contains("ДУБЛИКАТ чека № 2\n"));
        assertTrue(printed, printed.contains("ИТОГО              4000 sum\nCash               1000 sum\n"
                + "Cash               1000 sum\nCard               2000 sum\n"));
        // The second order of s1 on the server is this bill, now closed.
        assertEquals("closed", rule.server.orders("s1").get(1).get("status").getAsString());
    }

    @Test
    public void aDebtPaidInPartIsNotPrintedAndKeepsItsRestOnTheList() throws Exception {
        DebtBillPayActivity pay = openBill2AndPayInCash("1000");
        // With 1000 more paid, the rest shown is 2000.
        rule.shown(pay, "2 000.00");
        payAndGoBack(pay, "Оплата прошла");

        rule.shown(mBills, "2 000.00 sum");
        // A partial payment prints nothing and leaves the rest as the order's debt_sum.
        assertEquals("", rule.printed());
        assertEquals(2000, rule.server.orders("s1").get(1).get("debt_sum").getAsDouble(), 0.001);
    }

    /** On a terminal, opens the seeded debt bill (No. 2) from the list and adds a cash payment. */
    private DebtBillPayActivity openBill2AndPayInCash(String amount) throws Exception {
        rule.terminal();
        rule.openMenu(rule.enter(), R.id.nav_debt_bills);
        mBills = rule.next(DebtBillsActivity.class);
        rule.click(mBills, "№ 2");
        DebtBillPayActivity pay = rule.next(DebtBillPayActivity.class);
        addPayment(pay, "Cash", amount);
        return pay;
    }

    /** Pays, leaves the success sheet with the title and goes back to the list. */
    private void payAndGoBack(DebtBillPayActivity pay, String title) {
        rule.click(pay, "Оплатить");
        // The sheet's title tells a full payment (Чек напечатан) from a partial one (Оплата
        // прошла).
        rule.click(rule.dialog(title), "Вернуться к списку");
        rule.returnResult(pay, mBills);
    }

    /** Adds a payment of the pay type: the amount typed, or what is left when it is null. */
    private void addPayment(DebtBillPayActivity pay, String payType, String amount) {
        rule.click(pay, "Добавить оплату");
        // The pay-type list is found by the pay type's own text, and then that entry is clicked.
        rule.click(rule.dialog(payType), payType);
        Dialog input = rule.dialog("ОК");
        if (amount != null) ((EditText) input.findViewById(R.id.input)).setText(amount);
        rule.click(input, "ОК");
    }
}
