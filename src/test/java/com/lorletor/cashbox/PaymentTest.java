/*
 * Sells through the payment screen and checks the order the server stores. The cases are: split
 * payments with change; a terminal sale registered with the tax server and printed; a reprint
 * after the printer runs out of paper; a loyalty card discount; a partial payment that keeps the
 * sale open; and a sale made offline and sent once the network returns. pay adds one payment
 * through the type and amount sheets. finish presses pay, picks the assistant and waits for the
 * success sheet. lastSale reads the last of the server's orders for "s1".
 */
package com.lorletor.cashbox;

import android.app.Dialog;
import android.content.Context;
import android.device.PrinterManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.lorletor.cashbox.data.offline.OfflineManager;
import com.lorletor.cashbox.ui.clients.client_list.ClientsActivity;
import com.lorletor.cashbox.ui.main.MainActivity;
import com.lorletor.cashbox.ui.payment.PaymentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import taxserver.TaxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 5 to 7 of selling: the payment, the receipt and the marketing recalculation.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    @Rule
    public AppRule rule = new AppRule();

    @Test
    public void aSaleIsPaidOnTheServerByCardCashAndDollarsWithTheAssistantsName() {
        MainActivity main = rule.enter();
        PaymentActivity payment = rule.payment(main, "4780000000011", "4780000000035");
        // The two scanned products total 7 000.00.
        rule.shown(payment, "7 000.00");

        pay(payment, null, "Card", "2000");
        // Of 7 000, 2 000 is paid by card, so the 0.2 dollars must count as 2 500 sum for the rest
        // shown next to be 2 500.00.
        pay(payment, "$", "Cash", "0.2");
        rule.shown(payment, "2 500.00");
        // Paying 3 000 in cash against the 2 500 left overpays by 500, which the sale stores as
        // its first change payment.
        pay(payment, null, "Cash", "3000");
        rule.shown(payment, "Сдача");
        finish(payment, "Dilnoza Yusupova\n+998901234500");

        JsonObject sale = lastSale();
        assertEquals("closed", sale.get("status").getAsString());
        assertEquals(7000, sale.get("amount_payable").getAsDouble(), 0.001);
        assertEquals("s1-a1", sale.get("shop_assistant_id").getAsString());
        // Three payments: the card, the dollars and the cash.
        assertEquals(3, sale.getAsJsonArray("order_payments").size());
        assertEquals(500, sale.getAsJsonArray("change_payments").get(0).getAsJsonObject()
                .get("amount").getAsDouble(), 0.001);

        rule.click(rule.sheet(), "Новый чек");
        rule.returnResult(payment, main);
        rule.shown(main, "Позиций: 0");
    }

    @Test
    public void onTheTerminalTheReceiptIsRegisteredSentToTheTaxServerAndPrinted() throws Exception {
        TaxServer taxServer = rule.terminal();
        MainActivity main = rule.enter();
        MainActivity sales = rule.toSales(rule.fiscalModule(main));
        rule.scan(sales, "4780000000011");
        rule.click(sales, "Mineral water 0.5 l");
        Dialog product = rule.sheet();
        product.findViewById(R.id.plusBtn).performClick();
        // Two presses raise the water to three at 3 000 each, 9 000 in all, which the cash and VAT
        // figures below depend on.
        product.findViewById(R.id.plusBtn).performClick();
        rule.click(product, "Сохранить");
        PaymentActivity payment = rule.payment(sales);
        pay(payment, null, "Cash", "10000");
        finish(payment, "Без консультанта");

        String printed = rule.printed();
        assertTrue(printed, printed.contains("Mineral water 0.5 l"));
        assertTrue(printed, printed.contains("Lorletor Trade LLC"));
        // The (?s) flag lets the dot cross line breaks, so a QR marker with some content between
        // its brackets may sit anywhere in the printout.
        assertTrue(printed, printed.matches("(?s).*\\[QR:[^\\]]+].*"));
        assertEquals(1, taxServer.documents().size());
        assertEquals("sale", taxServer.documents().get(0).kind);
        // 10 000 in cash less 1 000 change, in tiyin; the card counts the 12% VAT in the 9 000 once
        assertEquals(900000, taxServer.documents().get(0).cash);
        // 964.28 is 9 000 × 12 / 112, the 12% VAT contained in the 9 000.
        assertEquals(964.28, rule.currentReport().getSaleVAT(), 0.001);
    }

    @Test
    public void afterThePaperRanOutRepeatPrintsTheReceiptWithoutRegisteringItAgain() throws Exception {
        rule.terminal();
        PaymentActivity payment = rule.payment(rule.toSales(rule.fiscalModule(rule.enter())), "4780000000011");
        pay(payment, null, "Cash", "3000");
        // In this test, status -1 makes paying end in the no-paper dialog; setting 0 before
        // retrying lets the receipt print.
        PrinterManager.setStatus(-1);
        rule.click(payment, "Оплатить");
        rule.click(rule.sheet(), "Без консультанта");
        Dialog noPaper = rule.dialog("В принтере закончилась бумага");

        PrinterManager.setStatus(0);
        rule.click(noPaper, "Повторить");
        rule.shown(rule.sheet(), "Оплата прошла");
        assertTrue(rule.printed().contains("Mineral water 0.5 l"));
        // The current report still counts one sale, so the retry printed again without registering
        // the sale again.
        assertEquals(1, rule.currentReport().totalSaleCount);
    }

    @Test
    public void theCardsDiscountIsRecalculatedByTheServerAndTheSaleIsPaidAtIt() {
        PaymentActivity payment = rule.payment(rule.enter(), "4780000000011");
        rule.click(payment, "Клиент");
        rule.useCard(rule.next(ClientsActivity.class), "+998901112233", "1000000001", payment);
        // 5% off the 3 000
        rule.shown(payment, "2 850.00");

        pay(payment, null, "Cash", "2850");
        finish(payment, "Без консультанта");
        JsonObject sale = lastSale();
        assertEquals("card1-c1", sale.get("loyalty_card_id").getAsString());
        assertEquals(2850, sale.get("amount_payable").getAsDouble(), 0.001);
        assertEquals("closed", sale.get("status").getAsString());
    }

    @Test
    public void anUnpaidRestIsShownAndPayAsksForAnotherPayment() {
        PaymentActivity payment = rule.payment(rule.enter(), "4780000000011");
        // Orders are counted before paying, so the equality after pressing pay shows no order was
        // sent while 2 000 was unpaid.
        int orders = rule.server.orders("s1").size();
        pay(payment, null, "Cash", "1000");
        rule.shown(payment, "Осталось оплатить");
        rule.shown(payment, "2 000.00");

        rule.click(payment, "Оплатить");
        // With a rest left, pressing pay shows the payment type sheet again instead of closing the
        // sale.
        rule.shown(rule.sheet(), "Card");
        assertEquals(orders, rule.server.orders("s1").size());
    }

    @Test
    public void withoutNetworkTheSaleGoesToTheOfflineTablesAndIsSentLater() {
        MainActivity main = rule.enter();
        OfflineManager offline = rule.app.getDataManager().getOfflineManager();
        // Offline mode must be ready before the network is cut, so the sale can go to the offline
        // tables.
        rule.waitUntil("offline mode ready", offline::isOfflineModeAvailable);
        PaymentActivity payment = rule.payment(main, "4780000000011");
        pay(payment, null, "Cash", "3000");
        ConnectivityManager connectivity = (ConnectivityManager) rule.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network info is kept and restored later, and restoring it is what lets the
        // stored sale be sent.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The network is cut only after the payment is added, so only the final pay step runs
        // offline.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        finish(payment, "Без консультанта");
        // The expected bill number is the server's prefix for this device id followed by 1.
        String number = rule.server.prefixOf(rule.app.getAuthController().getDeviceId()) + "1";
        assertEquals(1, rule.count("offline_bill WHERE _number = '" + number + "'"));

        Shadows.shadowOf(connectivity).setActiveNetworkInfo(online);
        // getSyncData returning null is taken to mean nothing is left to send.
        rule.waitUntil("the offline sale sent", () -> offline.getSyncData() == null);
        JsonObject sale = lastSale();
        assertEquals(number, sale.get("number").getAsString());
        assertEquals(3000, sale.get("amount_payable").getAsDouble(), 0.001);
    }

    /** Pays with the assistant chosen (or none) and waits for the success sheet. */
    private void finish(PaymentActivity payment, String assistant) {
        rule.click(payment, "Оплатить");
        rule.click(rule.sheet(), assistant);
        rule.shown(rule.sheet(), "Оплата прошла");
    }

    private JsonObject lastSale() {
        List<JsonObject> orders = rule.server.orders("s1");
        return orders.get(orders.size() - 1);
    }

    /** Adds a payment of the type in the currency (the default one when null). */
    private void pay(PaymentActivity payment, String currency, String type, String amount) {
        rule.click(payment, "Оплатить");
        Dialog types = rule.sheet();
        // With a null currency no currency is clicked, so the default one stays.
        if (currency != null) rule.click(types, currency);
        rule.click(types, type);
        Dialog input = rule.sheet();
        rule.type(input, R.id.input, amount);
        rule.click(input, "ОК");
    }
}
