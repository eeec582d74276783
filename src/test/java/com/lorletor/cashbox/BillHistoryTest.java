/*
 * Drives the bill history screen and the bill detail it opens, through the shared AppRule that
 * enters the app, clicks by visible text and reads what was printed. The setup fixes the default
 * time zone and opens the history from the drawer, so each test starts on that screen with the
 * current day's bills. The first test filters by a picked range and checks the list and total. The
 * second opens one bill, reads its lines and payments, and prints its duplicate first without a
 * terminal and then with one.
 */
package com.lorletor.cashbox;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.cashbox.ui.bill_history.BillHistoryActivity;
import com.lorletor.cashbox.ui.bill_history_detail.BillHistoryDetailActivity;

import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 2 and 3 of "after the sale": the bills of a date range, and a bill's detail with its
 * duplicate receipt.
 */
@RunWith(RobolectricTestRunner.class)
public class BillHistoryTest {

    @Rule
    public AppRule rule = new AppRule();

    private BillHistoryActivity mHistory;

    @Before
    public void openTheHistory() {
        // the shop's clock, so that "today" is the server's day at any hour
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        // Joda-Time keeps its own default zone, so it is set as well; otherwise code using Joda
        // and code using java.util could disagree about which day is today.
        DateTimeZone.setDefault(DateTimeZone.forOffsetHours(5));
        rule.openMenu(rule.enter(), R.id.nav_bills);
        mHistory = rule.next(BillHistoryActivity.class);
    }

    @Test
    public void theBillsOfTheRangePickedAreListed() {
        RecyclerView bills = mHistory.findViewById(R.id.recyclerView);
        rule.waitUntil("today's bills", () -> bills.getAdapter() != null && bills.getAdapter().getItemCount() == 2);
        assertEquals("10 000 sum", text(R.id.totalSum));
        // After the reset, the count is read only once the date field is enabled again, so it
        // reflects the reloaded list and still holds today's two bills.
        rule.click(mHistory, "Сбросить");
        waitForTheLoad();
        assertEquals(2, bills.getAdapter().getItemCount());

        mHistory.findViewById(R.id.date).performClick();
        Dialog picker = rule.dialog("С");
        List<DatePicker> dates = new ArrayList<>();
        // The range dialog holds two DatePickers, and collect visits views depth first, so index 0
        // is the first in the layout (the start) and index 1 the end.
        collect(picker.getWindow().getDecorView(), dates);
        // DatePicker months start at zero, so 0 here is January, which matches the label asserted
        // below.
        dates.get(0).updateDate(2024, 0, 1);
        dates.get(1).updateDate(2024, 0, 31);
        rule.click(picker, "OK");
        waitForTheLoad();
        assertEquals("1 Jan, 2024 - 31 Jan, 2024", text(R.id.date));
        // No bill falls in that range, so the list empties and the total reads a bare 0 with no
        // currency.
        assertEquals(0, bills.getAdapter().getItemCount());
        assertEquals("0", text(R.id.totalSum));
    }

    @Test
    public void aBillsDetailShowsItsProductsAndPaymentsAndOnlyATerminalPrintsItsDuplicate() throws Exception {
        rule.click(mHistory, "№ 2");
        BillHistoryDetailActivity detail = rule.next(BillHistoryDetailActivity.class);
        rule.shown(detail, "Чек № 1");
        rule.shown(detail, "Mineral water 0.5 l");
        rule.shown(detail, "2.000 x 3 000.00 = 6 000.00");
        ((RecyclerView) detail.findViewById(R.id.recyclerView)).scrollToPosition(1);
        rule.waitUntil("the payments shown", () -> detail.findViewById(R.id.payment) != null);
        assertEquals("Сумма: sum 6 000.00\nИтого: sum 6 000.00\nCash: sum 6 000.00",
                ((TextView) detail.findViewById(R.id.payment)).getText().toString());

        // Before rule.terminal() the device cannot print: the unsupported dialog appears and
        // nothing reaches the printer.
        rule.click(detail, "Печать");
        rule.click(rule.dialog("Это устройство не поддерживается"), "Закрыть");
        assertEquals("", rule.printed());

        rule.terminal();
        rule.click(detail, "Печать");
        rule.dialog("Чек напечатан");
        String printed = rule.printed();
        assertTrue(printed, printed.contains("ДУБЛИКАТ чека № 1\n"));
        // The duplicate prints price times quantity as 3000x2, without decimals, where the screen
        // showed 2.000 x 3 000.00.
        assertTrue(printed, printed.contains("Mineral water 0.5 l       3000x2\n"));
        assertTrue(printed, printed.contains("Cash               6000 sum\n"));
    }

    /**
     * The date field is disabled while bills load, so its being enabled again is taken as the end
     * of the load.
     */
    private void waitForTheLoad() {
        rule.waitUntil("the bills loaded", () -> mHistory.findViewById(R.id.date).isEnabled());
    }

    private String text(int id) {
        return ((TextView) mHistory.findViewById(id)).getText().toString();
    }

    /**
     * Collects every DatePicker under the view in pre-order, recursing into each ViewGroup's
     * children in index order.
     */
    private static void collect(View view, List<DatePicker> pickers) {
        if (view instanceof DatePicker) pickers.add((DatePicker) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), pickers);
        }
    }
}
