/*
 * Checks the download that the splash screen runs after entering. Every local table must end with
 * as many rows as the fake backend holds for the shop, a relaunch must fetch what changed, and a
 * rejected session must send the user back to login. Backend rows are changed before the app
 * starts. rule.count takes a table name, or a table with a WHERE clause, so each assertion
 * compares the two sides of one table. profile is shared with InitialSetupTest.
 */
package com.lorletor.cashbox;

import android.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.lorletor.cashbox.ui.login.LoginActivity;
import com.lorletor.cashbox.ui.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 4: the content download on the splash screen, and what it does when the session is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentDownloadTest {

    @Rule
    public AppRule rule = new AppRule();

    @Test
    public void everyLoadersDataLandsInSqliteAndTheMainScreenOpens() {
        // more than a page of assistants (25 a page) and of requisites (100 a page)
        for (String table : new String[]{"shop_assistants", "requisites_for_mobile"}) {
            // The first row serves as a template: a new id before each save adds 100 rows. With
            // the existing row(s), assistants then span at least five pages of 25 (101/25 rounds
            // up to 5) and requisites at least two pages of 100.
            JsonObject row = rule.server.rows("s1", table).get(0);
            for (int i = 1; i <= 100; i++) {
                row.addProperty("id", table + i);
                rule.server.save("s1", table, row);
            }
        }
        MainActivity main = rule.enter();

        Map<String, String> tables = new LinkedHashMap<>();
        // Pairs of a local table name and the backend table it is loaded from, flattened as name,
        // source, name, source.
        String[] pairs = {"barcode", "product_barcodes", "cashbox", "cashboxes", "category", "categories",
                "currency", "currencies", "invoice", "invoices", "invoice_product", "invoice_products",
                "option_type", "option_types", "option_type_value", "option_type_values", "pay_type", "pay_types",
                "product", "products", "product_option_type", "product_option_types",
                "product_option_type_value", "product_option_type_values", "product_pack", "product_packs",
                "product_price_list", "prices", "product_variant", "variants",
                "product_variant_option_type_value", "variant_option_type_values",
                "product_vendor_code", "product_vendor_codes", "shop_currency", "shop_currencies",
                "shop_currency_rate", "shop_currency_rates", "shop_pay_type", "shop_pay_types", "shop_tax", "taxes",
                "shop_unit", "shop_units", "stock", "stocks", "tag", "tags", "tagging", "taggings",
                "trade_point", "trade_points", "unit", "units", "favorites", "favorites",
                "price_rounding", "price_roundings", "assistant", "shop_assistants",
                "cash_receipt_setting", "cash_receipt_settings", "company_requisite", "requisites_for_mobile"};
        // The LinkedHashMap keeps the listed order, so a failure names the first table that
        // differs; the local name is each assertion's message.
        for (int i = 0; i < pairs.length; i += 2) tables.put(pairs[i], pairs[i + 1]);
        for (Map.Entry<String, String> table : tables.entrySet()) {
            assertEquals(table.getKey(), rule.server.rows("s1", table.getValue()).size(), rule.count(table.getKey()));
        }
        // Companies and shops are checked outside the pairs, because their counts come from the
        // company list and the shops of c1, not from the rows of s1.
        assertEquals(rule.server.companies().size(), rule.count("company"));
        assertEquals(rule.server.shopsOf("c1").size(), rule.count("shop"));

        ProgressBar progress = rule.splash.findViewById(R.id.progress);
        // A full progress bar shows that every loader reported its end.
        assertEquals(progress.getMax(), progress.getProgress());
        // The drawer header shows the trade point's name above the login.
        assertEquals("Cash desk 1\n" + Backend.LOGIN, profile(main));
    }

    @Test
    public void aRestartDownloadsWhatChangedSince() {
        rule.destroy(rule.enter());
        // Renaming an existing product and adding a category while the app is down gives the
        // relaunch one change and one addition to fetch.
        JsonObject water = rule.server.rows("s1", "products").get(0);
        water.addProperty("name", "Sparkling water 0.5 l");
        rule.server.save("s1", "products", water);
        JsonObject category = rule.server.rows("s1", "categories").get(0);
        // A new id makes the saved copy a new row rather than an update of the first category.
        category.addProperty("id", "s1-cat4");
        category.addProperty("name", "Snacks");
        rule.server.save("s1", "categories", category);

        rule.launch();
        rule.next(MainActivity.class);

        // Exactly one row with the new name, and a product count still equal to the backend's,
        // mean the change replaced the old row instead of adding one; the categories go from three
        // to four.
        assertEquals(1, rule.count("product WHERE name = 'Sparkling water 0.5 l'"));
        assertEquals(rule.server.rows("s1", "products").size(), rule.count("product"));
        assertEquals(4, rule.count("category"));
    }

    @Test
    public void aTokenErrorLogsOut() {
        rule.destroy(rule.enter());
        rule.server.reset(); // the server forgets the session

        rule.launch();
        AlertDialog error = rule.dialog();
        // The splash reports the rejected token with the app's own message, and confirming it
        // leads to login.
        assertEquals(rule.app.getString(R.string.error_token_issue), rule.message(error));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        rule.next(LoginActivity.class);
        // Logging out clears the token and the company but keeps the device id.
        assertNull(rule.app.getAuthController().getAuthToken());
        assertNull(rule.app.getAuthController().getCompanyId());
        assertTrue(rule.app.getAuthController().getDeviceId() != null);
    }

    /**
     * Reads the profile text from the drawer's first header view; it is package-private so
     * InitialSetupTest can reuse it.
     */
    static String profile(MainActivity main) {
        NavigationView navigation = main.findViewById(R.id.nav_view);
        return ((TextView) navigation.getHeaderView(0).findViewById(R.id.profile)).getText().toString();
    }
}
