/*
 * Refunds earlier sales through the returns screen. find types a bill number and fires the search
 * action, choose opens a product's sheet and presses plus a given number of times, and the refund
 * is then confirmed in the refund dialog. The terminal test checks the printed refund, the tax
 * server's refund document and the server order that points back at the sale. The second test runs
 * off the terminal, with an unknown number first and then a card refund. The third meets a refund
 * larger than the shift's cash, then a missing SAM card.
 */
package com.lorletor.cashbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.device.IccManager;
import android.device.PrinterManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lorletor.cashbox.ui.main.MainActivity;
import com.lorletor.cashbox.ui.payment.PaymentActivity;
import com.lorletor.cashbox.ui.returns.ReturnsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import taxserver.TaxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 1 of "after the sale": a bill found by its number, its products chosen and refunded in cash
 * or by card; on a terminal the refund passes the fiscal checks, is registered on the SAM card,
 * sent to the tax server and printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnsTest {

    @Rule
    public AppRule rule = new AppRule();

    @Test
    public void aBillSoldOnTheTerminalIsRefundedRegisteredAndPrinted() throws Exception {
        TaxServer taxServer = rule.terminal();
        MainActivity main = rule.toSales(rule.fiscalModule(rule.enter()));
        rule.payInCash(main, "4780000000011");
        rule.click(rule.dialog("Без консультанта"), "Без консультанта");
        rule.dialog("Новый чек");
        // Deleting the printer's output file drops the sale's receipt, so printed() afterwards
        // holds only the refund.
        PrinterManager.getOutputFile().delete();

        ReturnsActivity returns = openReturns(main);
        find(returns, "3");
        choose(returns, "Mineral water 0.5 l", 1);
        rule.click(returns, "Оформить возврат");
        // Pressing Вернуть without picking a method keeps the default one, which the receipt below
        // shows as Cash.
        rule.click(rule.dialog("Карта"), "Вернуть");

        assertEquals("Чек 4 возвращён", rule.message(rule.dialog()));
        String printed = rule.printed();
        assertTrue(printed, printed.contains("ВОЗВРАТ\n"));
        assertTrue(printed, printed.contains("Mineral water 0.5 l       3000x1\n"));
        assertTrue(printed, printed.contains("Cash               3000 sum\n"));
        assertTrue(printed, printed.contains("[QR:https://ofd.soliq.uz/check?t=ST000000000001&r=2&"));
        List<TaxServer.Document> sent = taxServer.documents();
        TaxServer.Document refund = sent.get(sent.size() - 1);
        assertEquals("refund", refund.kind);
        // The refund's number 2 matches r=2 in the printed QR link.
        assertEquals(2, refund.number);
        // 300 000 is the 3 000 sum refunded, counted in hundredths.
        assertEquals(300000, refund.cash);
        List<JsonObject> orders = rule.server.orders("s1");
        // The server holds two orders before this test, so index 2 is the sale made here and index
        // 3 the refund, whose refund_of must be the sale's id.
        assertEquals(orders.get(2).get("id"), orders.get(3).get("refund_of"));
    }

    @Test
    public void elsewhereARefundByCardGoesOnWithoutPrintingAndAnUnknownNumberIsSaidSo() throws Exception {
        MainActivity main = rule.enter();
        rule.scan(main, "4780000000011");
        rule.click(main, "Mineral water 0.5 l");
        rule.sheet().findViewById(R.id.plusBtn).performClick();
        rule.click(rule.sheet(), "Сохранить");
        PaymentActivity sale = rule.payInCash(main, "4780000000035");
        rule.click(rule.dialog("Без консультанта"), "Без консультанта");
        rule.click(rule.dialog("Новый чек"), "Новый чек");
        rule.returnResult(sale, main);
        ReturnsActivity returns = openReturns(main);
        // No bill has number 99, so the server's message is shown and dismissed with the negative
        // button.
        find(returns, "99");
        AlertDialog unknown = rule.dialog();
        assertEquals("No sale with number 99", rule.message(unknown));
        unknown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        find(returns, "3");
        choose(returns, "Mineral water 0.5 l", 2);
        // the sheet, shown for the bread's 1 in between, starts at the water's 2 again
        choose(returns, "Bread", 0);
        rule.click(returns, "Mineral water 0.5 l");
        assertEquals("2", ((EditText) rule.dialog("Вернуть").findViewById(R.id.counter)).getText().toString());
        rule.click(rule.dialog("Вернуть"), "Вернуть");
        rule.click(returns, "Оформить возврат");
        Dialog refund = rule.dialog("Карта");
        rule.click(refund, "Карта");
        rule.click(refund, "Вернуть");

        assertEquals("Чек 4 возвращён", rule.message(rule.dialog()));
        JsonObject stored = lastOrder();
        // The stored refund's first product line has count 2, the waters chosen.
        assertEquals(2, stored.getAsJsonArray("order_products").get(0).getAsJsonObject().get("count").getAsDouble(), 0);
        JsonObject payment = stored.getAsJsonArray("order_payments").get(0).getAsJsonObject();
        assertEquals("card", payment.get("pay_type").getAsString());
        // 6 000 is the two waters at 3 000 each, refunded by card.
        assertEquals(6000, payment.get("amount").getAsDouble(), 0.001);
        // Off the terminal nothing is printed, so the output is the empty string.
        assertEquals("", rule.printed());
    }

    @Test
    public void onTheTerminalARefundBeyondTheZReportsCashIsRefusedAndWithoutTheCardTheAppCloses() throws Exception {
        rule.terminal();
        MainActivity main = rule.toSales(rule.fiscalModule(rule.enter()));
        ReturnsActivity returns = openReturns(main);
        find(returns, "1");
        choose(returns, "Mineral water 0.5 l", 1);
        rule.click(returns, "Оформить возврат");
        rule.click(rule.dialog("Карта"), "Вернуть");
        // The shift's cash cannot cover this refund; retrying brings the refund dialog back.
        rule.click(rule.dialog("В смене недостаточно наличных для этого возврата"), "Повторить");

        // With the SAM card removed, the next try ends in the card-not-found dialog, whose close
        // finishes ReturnsActivity and then the main screen.
        IccManager.removeCard();
        rule.click(rule.dialog("Карта"), "Вернуть");
        rule.click(rule.dialog("SAM-карта не найдена"), "Закрыть");
        rule.returnResult(returns, main);
        assertTrue(main.isFinishing());
        // The server still has only its two orders, so neither attempt stored a refund.
        assertEquals(2, rule.server.orders("s1").size());
    }

    private ReturnsActivity openReturns(MainActivity main) {
        rule.openMenu(main, R.id.nav_returns);
        return rule.next(ReturnsActivity.class);
    }

    private void find(ReturnsActivity returns, String number) {
        rule.type(returns, R.id.searchView, number);
        ((EditText) returns.findViewById(R.id.searchView)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Chooses to return the product, counted up with the plus button. */
    private void choose(ReturnsActivity returns, String product, int count) {
        rule.click(returns, product);
        Dialog sheet = rule.dialog("Вернуть");
        // count is the number of plus presses, not the final count; 0 presses confirms the sheet
        // as it opened.
        for (int i = 0; i < count; i++) sheet.findViewById(R.id.plusBtn).performClick();
        rule.click(sheet, "Вернуть");
    }

    private JsonObject lastOrder() {
        List<JsonObject> orders = rule.server.orders("s1");
        return orders.get(orders.size() - 1);
    }
}
