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
        rule.waitUntil("the card read", () -> text(fiscal, R.id.zReportStatus).equals("--"));

        rule.click(fiscal, "Open");
        rule.click(rule.dialog("The Z report was opened"), "Close");
        rule.waitUntil("the open report", () -> text(fiscal, R.id.zReportStatus).equals("The Z report is open"));
        assertEquals("1", text(fiscal, R.id.zReportNumber));
        assertEquals("0.00", text(fiscal, R.id.totalCash));

        rule.click(fiscal, "Close");
        rule.click(rule.dialog("The Z report was closed"), "Close");
        rule.waitUntil("the closed report", () -> text(fiscal, R.id.zReportStatus).equals("The Z report is closed"));
        List<TaxServer.Document> sent = mTaxServer.documents();
        assertEquals(1, sent.size());
        assertEquals("zreport", sent.get(0).kind);
        assertEquals(1, sent.get(0).number);
        assertEquals("ST000000000001", sent.get(0).terminalId);

        rule.click(fiscal, "Logout");
        rule.click(rule.dialog("Are you sure you want to log out?"), "Log out");
        rule.next(SplashScreenActivity.class);
        assertNull(rule.app.getAuthController().getAuthToken());
    }

    @Test
    public void salesOpenOnlyWithAnOpenZReport() {
        SamCardUIActivity fiscal = fiscalModule();
        rule.click(fiscal, "Sales");
        Dialog notOpen = rule.dialog("The Z report is not open");
        assertNull(Shadows.shadowOf(rule.app).peekNextStartedActivity());

        rule.click(notOpen, "Open the Z report");
        rule.click(rule.dialog("The Z report was opened"), "Close");
        rule.click(fiscal, "Sales");
        rule.next(MainActivity.class);
        assertTrue(fiscal.isFinishing());
    }

    @Test
    public void receiptsAndAZReportTheTaxServerMissedAreSentWithTheUnsentData() throws Exception {
        MainActivity main = rule.toSales(fiscalModule());
        TaxServer.stop();
        sell(main, WATER);
        sell(main, BREAD);
        sell(main, WATER);
        SamCardUIActivity fiscal = rule.fiscalModule(main);
        rule.click(fiscal, "Close");
        rule.click(rule.dialog("The Z report was closed"), "Close");

        rule.click(fiscal, "Send");
        Dialog failed = rule.dialog("The data cannot be sent");
        TaxServer server = TaxServer.start();
        rule.click(failed, "Repeat");
        rule.dialog("The data was sent");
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
        rule.waitUntil("the card read", () -> text(report, R.id.zReportStatus).equals("The Z report is open"));
        rule.click(report, "Print");
        rule.dialog("Printed successfully");
        String printed = rule.printed();
        assertTrue(printed, printed.contains("Lorletor Trade LLC"));
        assertTrue(printed, printed.contains("ST000000000001"));
        assertTrue(printed, printed.matches("(?s).*НОМЕР\\s+1\\n.*"));
    }

    @Test
    public void payingWithoutAnOpenZReportOffersToOpenOne() {
        rule.payInCash(rule.enter(), WATER);

        rule.click(rule.dialog("Open a new Z report?"), "OK");
        rule.click(rule.dialog("The Z report was opened"), "OK");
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
        sell(main, BREAD);

        rule.payInCash(main, BREAD);
        withoutAssistant();
        rule.click(rule.dialog("The current Z report must be closed. Close it now?"), "OK");
        rule.click(rule.dialog("The Z report was closed.\nOpen a new Z report?"), "OK");
        rule.click(rule.dialog("The Z report was opened"), "OK");
        TaxServer.Document closed = mTaxServer.documents().get(1);
        assertEquals("zreport", closed.kind);
        assertEquals(1, closed.number);
        assertEquals(500_000_000_000L, closed.cash);
        assertEquals(2, Integer.parseInt(rule.currentReport().number));
        assertTrue(rule.currentReport().isReportOpen());
    }

    @Test
    public void aCardFullOfUnsentReceiptsOffersToSendThem() throws Exception {
        // a card with room for two receipts the tax server has not acknowledged
        IccManager.insertNewCard(2);
        MainActivity main = rule.toSales(fiscalModule());
        TaxServer.stop();
        sell(main, WATER);
        sell(main, BREAD);

        rule.payInCash(main, WATER);
        withoutAssistant();
        Dialog unsent = rule.dialog("There is data not sent to the tax server. Send it now?");
        TaxServer server = TaxServer.start();
        rule.click(unsent, "OK");
        rule.click(rule.dialog("Reports and receipts were sent.\nOpen a new Z report?"), "OK");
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
        rule.click(rule.dialog("New bill"), "New bill");
        rule.returnResult(payment, main);
    }

    private void withoutAssistant() {
        rule.click(rule.dialog("Without assistant"), "Without assistant");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
