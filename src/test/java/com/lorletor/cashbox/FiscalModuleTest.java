package com.lorletor.cashbox;

import android.app.Dialog;
import android.device.PrinterManager;

import com.lorletor.cashbox.data.response_model.Currency;
import com.lorletor.cashbox.data.response_model.PayType;
import com.lorletor.cashbox.data.response_model.ShopCurrency;
import com.lorletor.cashbox.data.response_model.ShopPayType;
import com.lorletor.cashbox.data.response_model.Unit;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.ofd_data.ofd.SamCardController;
import com.lorletor.cashbox.ui.main.MainActivity;
import com.lorletor.cashbox.ui.payment.PaymentActivity;
import com.lorletor.cashbox.ui.sam_card_ui.SamCardUIActivity;
import com.lorletor.cashbox.ui.splash.SplashScreenActivity;
import com.lorletor.cashbox.ui.tax_officer.ZReportPrintActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import taxserver.TaxServer;

import static com.lorletor.cashbox.FiscalSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FiscalModuleTest {

    private JowiShopApp mApp;

    @Before
    public void setUp() throws Exception {
        mApp = loggedInOnTerminal();
    }

    @Test
    public void fiscalModuleOpensAndClosesTheZReportAndLogsOut() throws Exception {
        SamCardUIActivity fiscal = openFromDrawer(openMain(), "Fiscal module", SamCardUIActivity.class);
        waitFor("the card read", () -> text(fiscal, R.id.zReportStatus).equals("--"));

        click(fiscal.findViewById(android.R.id.content), "Open");
        click(dialog("The Z report was opened"), "Close");
        waitFor("the open report", () -> text(fiscal, R.id.zReportStatus).equals("The Z report is open"));
        assertEquals("1", text(fiscal, R.id.zReportNumber));
        assertEquals("0.00", text(fiscal, R.id.totalCash));

        click(fiscal.findViewById(android.R.id.content), "Close");
        click(dialog("The Z report was closed"), "Close");
        waitFor("the closed report", () -> text(fiscal, R.id.zReportStatus).equals("The Z report is closed"));
        List<TaxServer.Document> sent = TaxServer.start().documents();
        assertEquals(1, sent.size());
        assertEquals("zreport", sent.get(0).kind);
        assertEquals(1, sent.get(0).number);
        assertEquals("ST000000000001", sent.get(0).terminalId);

        click(fiscal.findViewById(android.R.id.content), "Logout");
        click(dialog("Are you sure you want to log out?"), "Log out");
        next(fiscal, SplashScreenActivity.class);
        assertNull(mApp.getAuthController().getAuthToken());
    }

    @Test
    public void salesOpenOnlyWithAnOpenZReport() {
        SamCardUIActivity fiscal = openFromDrawer(openMain(), "Fiscal module", SamCardUIActivity.class);
        click(fiscal.findViewById(android.R.id.content), "Sales");
        Dialog notOpen = dialog("The Z report is not open");
        assertNull(Shadows.shadowOf(fiscal).peekNextStartedActivity());

        click(notOpen, "Open the Z report");
        click(dialog("The Z report was opened"), "Close");
        click(fiscal.findViewById(android.R.id.content), "Sales");
        waitFor("sales", () -> Shadows.shadowOf(fiscal).peekNextStartedActivity() != null);
        next(fiscal, MainActivity.class);
        assertTrue(fiscal.isFinishing());
    }

    @Test
    public void aZReportTheTaxServerMissedIsSentWithTheUnsentData() throws Exception {
        SamCardUIActivity fiscal = openFromDrawer(openMain(), "Fiscal module", SamCardUIActivity.class);
        TaxServer.stop();
        click(fiscal.findViewById(android.R.id.content), "Open");
        click(dialog("The Z report was opened"), "Close");
        click(fiscal.findViewById(android.R.id.content), "Close");
        click(dialog("The Z report was closed"), "Close");

        click(fiscal.findViewById(android.R.id.content), "Send");
        Dialog failed = dialog("The data cannot be sent");
        TaxServer server = TaxServer.start();
        click(failed, "Repeat");
        dialog("The data was sent");
        assertEquals(1, server.documents().size());
        assertEquals(1, server.documents().get(0).number);
    }

    @Test
    public void taxOfficerPrintsTheZReport() throws Exception {
        SamCardUIActivity fiscal = openFromDrawer(openMain(), "Fiscal module", SamCardUIActivity.class);
        click(fiscal.findViewById(android.R.id.content), "Open");
        click(dialog("The Z report was opened"), "Close");
        click(fiscal.findViewById(android.R.id.content), "Sales");
        waitFor("sales", () -> Shadows.shadowOf(fiscal).peekNextStartedActivity() != null);
        MainActivity main = next(fiscal, MainActivity.class);

        ZReportPrintActivity report = openFromDrawer(main, "Tax officer", ZReportPrintActivity.class);
        waitFor("the card read", () -> text(report, R.id.zReportStatus).equals("The Z report is open"));
        click(report.findViewById(android.R.id.content), "Print");
        dialog("Printed successfully");
        String printed = new String(Files.readAllBytes(PrinterManager.getOutputFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(printed, printed.contains("Lorletor LLC"));
        assertTrue(printed, printed.contains("ST000000000001"));
        assertTrue(printed, printed.matches("(?s).*НОМЕР\\s+1\\n.*"));
    }

    @Test
    public void payingWithoutAnOpenZReportOffersToOpenOne() throws Exception {
        putATeaInTheBasketAndCashInTheShop();
        MainActivity main = openMain();
        click(main.findViewById(android.R.id.content), "Pay");
        PaymentActivity payment = next(main, PaymentActivity.class);
        click(payment.findViewById(android.R.id.content), "Pay");
        click(dialog("Cash"), "Cash");
        click(dialog("OK"), "OK");

        click(payment.findViewById(android.R.id.content), "Pay");
        click(dialog("Open a new Z report?"), "OK");
        click(dialog("The Z report was opened"), "OK");
        assertTrue(new SamCardController(mApp.getDataManager(), null).getCurrentReportInfo().isReportOpen());
    }

    /** A tea of 1500 in the basket, and cash in the shop's currency. */
    private void putATeaInTheBasketAndCashInTheShop() {
        UIProduct tea = new UIProduct();
        tea.productName = "Tea";
        tea.price = 1500;
        tea.addedToBasket = 1;
        tea.productUnit = new Unit();
        tea.productUnit.id = "u1";
        tea.productUnit.symbol = "pcs";
        tea.productPackList = new ArrayList<>();
        tea.invoiceBalances = new ArrayList<>();
        mApp.getDataManager().getCartManager().add("b1", tea);

        PayType cash = new PayType();
        cash.id = "pt1";
        cash.name = "cash";
        mApp.getDataManager().getLocalStore().cachePayTypes(Collections.singletonList(cash));
        ShopPayType shopCash = new ShopPayType();
        shopCash.id = "spt1";
        shopCash.shopId = "s1";
        shopCash.payTypeId = "pt1";
        shopCash.altName = "Cash";
        shopCash.isActive = true;
        shopCash.createdAt = shopCash.updatedAt = "2024-01-01T00:00:00Z";
        mApp.getDataManager().getLocalStore().cacheShopPayTypes(Collections.singletonList(shopCash));
        Currency sum = new Currency();
        sum.id = "cur1";
        sum.symbol = "UZS";
        sum.isActive = true;
        sum.createdAt = sum.updatedAt = "2024-01-01T00:00:00Z";
        mApp.getDataManager().getLocalStore().cacheCurrencies(Collections.singletonList(sum));
        ShopCurrency shopSum = new ShopCurrency();
        shopSum.id = "sc1";
        shopSum.shopId = "s1";
        shopSum.currencyId = "cur1";
        shopSum.isActive = true;
        shopSum.isDefault = true;
        shopSum.createdAt = shopSum.updatedAt = "2024-01-01T00:00:00Z";
        mApp.getDataManager().getLocalStore().cacheShopCurrencies(Collections.singletonList(shopSum));
    }
}
