/*
 * Exercises the fiscal module on a terminal. The tests cover opening and closing the Z report on
 * its screen, allowing sales only with an open report, sending receipts and reports the tax server
 * missed, and the tax officer's print. They also cover the dialogs that paying raises when no
 * report is open, when the report's totals would overflow, or when the card is full. setUp puts
 * every test on a terminal and keeps the TaxServer it returns to read the documents sent. The
 * static TaxServer.stop and TaxServer.start take the server down and bring up a new one, whose
 * documents are then read. sell completes a cash sale and returns to a new bill, so sales can be
 * chained.
 */
package com.lorletor.cashbox;

import android.app.Activity;
import android.app.Dialog;
import android.device.IccManager;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lorletor.cashbox.ui.main.MainActivity;
import com.lorletor.cashbox.ui.payment.PaymentActivity;
import com.lorletor.cashbox.ui.sam_card_ui.SamCardUIActivity;
import com.lorletor.cashbox.ui.splash.SplashScreenActivity;
import com.lorletor.cashbox.ui.tax_officer.ZReportPrintActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

import taxserver.TaxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 1-3 of the fiscal module on a terminal: the fiscal module screen, the tax officer's Z
 * report print and the OFD problem dialog that paying shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FiscalModuleTest {

    private static final String WATER = "4780000000011";
    private static final String BREAD = "4780000000035";

    @Rule
    public AppRule rule = new AppRule();

    private TaxServer mTaxServer;

    @Before
    public void setUp() throws Exception {
        mTaxServer = rule.terminal();
    }

    @Test
    public void fiscalModuleOpensAndClosesTheZReportAndLogsOut() {
        SamCardUIActivity fiscal = fiscalModule();
        // "--" in the status marks the card as read with no report on it yet.
        rule.waitUntil("the card read", () -> text(fiscal, R.id.zReportStatus).equals("--"));

        rule.click(fiscal, "Открыть");
        rule.click(rule.dialog("Смена успешно открыта"), "Закрыть");
        rule.waitUntil("the open report", () -> text(fiscal, R.id.zReportStatus).equals("Смена открыта"));
        // The first report opened is number 1, with no cash.
        assertEquals("1", text(fiscal, R.id.zReportNumber));
        assertEquals("0.00", text(fiscal, R.id.totalCash));

        rule.click(fiscal, "Закрыть");
        rule.click(rule.dialog("Смена успешно закрыта"), "Закрыть");
        rule.waitUntil("the closed report", () -> text(fiscal, R.id.zReportStatus).equals("Смена закрыта"));
        // Opening sends nothing; closing sends exactly one zreport, number 1, tagged with the
        // terminal's id.
        List<TaxServer.Document> sent = mTaxServer.documents();
        assertEquals(1, sent.size());
        assertEquals("zreport", sent.get(0).kind);
        assertEquals(1, sent.get(0).number);
        assertEquals("ST000000000001", sent.get(0).terminalId);

        // Leaving from the fiscal module asks for confirmation, then logs out to the splash screen
        // with the token cleared.
        rule.click(fiscal, "Выйти");
        rule.click(rule.dialog("Вы действительно хотите выйти?"), "Выйти");
        rule.next(SplashScreenActivity.class);
        assertNull(rule.app.getAuthController().getAuthToken());
    }

    @Test
    public void salesOpenOnlyWithAnOpenZReport() {
        SamCardUIActivity fiscal = fiscalModule();
        // With no open report, Продажи shows a dialog and starts no activity.
        rule.click(fiscal, "Продажи");
        Dialog notOpen = rule.dialog("Смена не открыта");
        assertNull(Shadows.shadowOf(rule.app).peekNextStartedActivity());

        rule.click(notOpen, "Открыть смену");
        rule.click(rule.dialog("Смена успешно открыта"), "Закрыть");
        rule.click(fiscal, "Продажи");
        rule.next(MainActivity.class);
        // Once a report is open, the main screen starts and the fiscal module finishes.
        assertTrue(fiscal.isFinishing());
    }

    @Test
    public void receiptsAndAZReportTheTaxServerMissedAreSentWithTheUnsentData() throws Exception {
        MainActivity main = rule.toSales(fiscalModule());
        // Sales made while the server is down are registered on the card but never acknowledged.
        TaxServer.stop();
        sell(main, WATER);
        sell(main, BREAD);
        sell(main, WATER);
        SamCardUIActivity fiscal = rule.fiscalModule(main);
        rule.click(fiscal, "Закрыть");
        rule.click(rule.dialog("Смена успешно закрыта"), "Закрыть");

        rule.click(fiscal, "Отправить");
        Dialog failed = rule.dialog("Не удалось отправить данные");
        TaxServer server = TaxServer.start();
        // The retry reaches the new server, which gets the three sales, numbered 1 to 3, before
        // the report.
        rule.click(failed, "Повторить");
        rule.dialog("Данные отправлены");
        List<TaxServer.Document> sent = server.documents();
        assertEquals(4, sent.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("sale", sent.get(i).kind);
            assertEquals(i + 1, sent.get(i).number);
        }
        assertEquals("zreport", sent.get(3).kind);
    }

    @Test
    public void taxOfficerPrintsTheZReport() throws Exception {
        MainActivity main = rule.toSales(fiscalModule());

        rule.openMenu(main, R.id.nav_tax_officer);
        ZReportPrintActivity report = rule.next(ZReportPrintActivity.class);
        // The print waits for the card read that shows the report as open.
        rule.waitUntil("the card read", () -> text(report, R.id.zReportStatus).equals("Смена открыта"));
        rule.click(report, "Печать");
        rule.dialog("Чек напечатан");
        String printed = rule.printed();
        assertTrue(printed, printed.contains("Lorletor Trade LLC"));
        assertTrue(printed, printed.contains("ST000000000001"));
        // (?s) lets .* cross lines; the report's number line is НОМЕР, then whitespace, then 1.
        assertTrue(printed, printed.matches("(?s).*НОМЕР\\s+1\\n.*"));
    }

    @Test
    public void payingWithoutAnOpenZReportOffersToOpenOne() {
        // Paying right after entering, with no report ever opened, asks to open one.
        rule.payInCash(rule.enter(), WATER);

        rule.click(rule.dialog("Открыть новую смену?"), "ОК");
        rule.click(rule.dialog("Смена успешно открыта"), "ОК");
        assertTrue(rule.currentReport().isReportOpen());
    }

    @Test
    public void aSaleTheZReportsTotalsCannotHoldOffersToCloseItAndOpenANewOne() {
        // a loaf at 5 billion: the cash of two overflows the twelve digits of the report's total
        JsonObject bread = rule.server.rows("s1", "variants").stream()
                .filter(variant -> variant.get("id").getAsString().equals("s1-v3")).findFirst().get();
        bread.addProperty("retail_price", "5000000000");
        rule.server.save("s1", "variants", bread);
        MainActivity main = rule.toSales(fiscalModule());
        // The first loaf still fits the open report.
        sell(main, BREAD);

        // A second loaf would push the cash total past what the report holds, so paying asks to
        // close the report and open a new one.
        rule.payInCash(main, BREAD);
        withoutAssistant();
        rule.click(rule.dialog("Нужно закрыть текущую смену. Закрыть сейчас?"), "ОК");
        rule.click(rule.dialog("Смена успешно закрыта.\nОткрыть новую смену?"), "ОК");
        rule.click(rule.dialog("Смена успешно открыта"), "ОК");
        // Document 0 is the first sale, and document 1 is the closed report. Its cash,
        // 500_000_000_000, is one loaf of 5000000000 times 100: twelve digits. Two loaves would
        // make thirteen.
        TaxServer.Document closed = mTaxServer.documents().get(1);
        assertEquals("zreport", closed.kind);
        assertEquals(1, closed.number);
        assertEquals(500_000_000_000L, closed.cash);
        // The new report is number 2, and it is open.
        assertEquals(2, Integer.parseInt(rule.currentReport().number));
        assertTrue(rule.currentReport().isReportOpen());
    }

    @Test
    public void aCardFullOfUnsentReceiptsOffersToSendThem() throws Exception {
        // a card with room for two receipts the tax server has not acknowledged
        IccManager.insertNewCard(2);
        MainActivity main = rule.toSales(fiscalModule());
        // With the server down, the two sales fill the card's room for unacknowledged receipts.
        TaxServer.stop();
        sell(main, WATER);
        sell(main, BREAD);

        // The third payment finds the card full and offers to send first.
        rule.payInCash(main, WATER);
        withoutAssistant();
        Dialog unsent = rule.dialog("Есть данные, не отправленные в налоговую. Отправить сейчас?");
        TaxServer server = TaxServer.start();
        rule.click(unsent, "ОК");
        rule.click(rule.dialog("Отчёты и чеки отправлены.\nОткрыть новую смену?"), "ОК");
        // Both receipts arrive, the second numbered 2, and the card's unsent count drops to zero.
        assertEquals(2, server.documents().size());
        assertEquals(2, server.documents().get(1).number);
        assertEquals(0, rule.currentReport().unsentReceiptsCount);
        // the sending closed no report: the card says the open one still runs
        rule.dialog("Смена уже открыта");
    }

    /** The fiscal module screen of a terminal, from the drawer of the main screen. */
    private SamCardUIActivity fiscalModule() {
        return rule.fiscalModule(rule.enter());
    }

    /** A sale paid in cash, registered and printed, back to a new bill. */
    private void sell(MainActivity main, String barcode) {
        PaymentActivity payment = rule.payInCash(main, barcode);
        withoutAssistant();
        // The Новый чек dialog ends the sale; its result is then handed back so the main screen
        // starts a new bill.
        rule.click(rule.dialog("Новый чек"), "Новый чек");
        rule.returnResult(payment, main);
    }

    private void withoutAssistant() {
        // Each cash payment here asks for a shop assistant; this picks none.
        rule.click(rule.dialog("Без консультанта"), "Без консультанта");
    }

    /**
     * Reads a TextView's text on either the fiscal module or the report screen.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
