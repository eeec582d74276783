/*
 * Checks live sync against the in-memory backend: a product edited on the server must reach the
 * app's SQLite, and a sale recorded offline must be posted to the server with the device's order
 * prefix.
 */
package com.lorletor.cashbox;

import android.content.Context;

import com.google.gson.JsonObject;
import com.lorletor.cashbox.data.offline.OfflineManager;
import com.lorletor.cashbox.utils.DateUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Job 5: sync while the main screen is open: rows and the order prefix come in on the data-sync
 * socket, and sales made offline go out to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public AppRule rule = new AppRule();

    @Test
    public void aPushedRowLandsInSqliteAndTheOrderPrefixIsStored() {
        rule.enter();
        // The server pushes a saved row only to devices already subscribed to the shop, so saving
        // before this wait could reach no one.
        rule.waitUntil("subscribed to the shop's data", () -> rule.server.subscribers("s1") == 1);
        // Edits a copy of the third seeded product; save replaces the row with that id and stamps
        // updated_at.
        JsonObject bread = rule.server.rows("s1", "products").get(2);
        bread.addProperty("name", "Rye bread");
        rule.server.save("s1", "products", bread);

        rule.waitUntil("pushed row stored", () -> rule.count("product WHERE name = 'Rye bread'") == 1);
        // The server gives out the prefix on the device's first data-sync subscription, so it
        // exists by now.
        String prefix = rule.server.prefixOf(rule.app.getAuthController().getDeviceId());
        assertEquals(prefix, rule.app.getSharedPreferences("offline_settings", Context.MODE_PRIVATE)
                .getString("prefix", null));
    }

    @Test
    public void salesMadeOfflineArePostedWhenOnline() {
        rule.enter();
        OfflineManager offline = rule.app.getDataManager().getOfflineManager();
        rule.waitUntil("offline mode ready", offline::isOfflineModeAvailable);
        AuthController auth = rule.app.getAuthController();

        String number = offline.createOfflineEntry(auth.getCompanyId(), auth.getShopId(), auth.getTradePointId(),
                DateUtils.getDateTimeWithTimestamp(), AppRule.order("s1-v1", 2, 3000, "s1-pl-cat1", "s1-tax1"),
                AppRule.paid("pt-cash", "6000.00"));

        rule.waitUntil("offline sale sent", () -> offline.getSyncData() == null);
        List<JsonObject> orders = rule.server.orders("s1");
        // Orders come back in the order they were stored, so the last is the sale just posted.
        JsonObject sale = orders.get(orders.size() - 1);
        // The first offline sale on a freshly seeded device takes its prefix followed by 1.
        assertEquals(rule.server.prefixOf(auth.getDeviceId()) + "1", number);
        assertEquals(number, sale.get("number").getAsString());
        assertEquals("closed", sale.get("status").getAsString());
        assertEquals(6000, sale.get("amount_payable").getAsDouble(), 0.001);
        // the seed sold 2 of the 100 in stock, this sale 2 more
        assertEquals(96, rule.server.rows("s1", "invoice_products").get(0).get("balance").getAsDouble(), 0.001);
    }
}
