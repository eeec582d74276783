/*
 * Runs Robolectric tests that drive the app through AppRule the way a cashier would. Each test
 * enters the main screen with the seeded account and adds products by scanning, searching, the
 * camera or favorites. It then checks the basket's lines and totals as shown text and in the cart
 * manager. The rule gives every test a freshly installed app and a freshly seeded backend, so the
 * tests share no state.
 */
package com.lorletor.cashbox;

import android.Manifest;
import android.app.Dialog;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import com.google.gson.JsonObject;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.ui.favorites.FavoritesActivity;
import com.lorletor.cashbox.ui.main.MainActivity;
import com.lorletor.cashbox.ui.scan.BarCodeScannerActivity;
import com.lorletor.cashbox.ui.search.SearchActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Jobs 1 to 4 of selling: the basket, search, scan and favorites put products in the basket.
 */
@RunWith(RobolectricTestRunner.class)
public class BasketTest {

    /**
     * JUnit creates a new rule for each test and runs its before and after around that test.
     */
    @Rule
    public AppRule rule = new AppRule();

    @Test
    public void aProductsQuantityAndPackChangeInTheBasketWithItsTotalsAndItIsDeleted() {
        MainActivity main = rule.enter();
        // This is the barcode of Mineral water 0.5 l. One scan adds one piece, so the total equals
        // its price of 3 000.
        rule.scan(main, "4780000000011");
        rule.shown(main, "Итого: 3 000.00 sum");

        rule.click(main, "Mineral water 0.5 l");
        Dialog product = rule.sheet();
        // The sheet's plus raises the count from 1 to 2 before saving.
        product.findViewById(R.id.plusBtn).performClick();
        rule.click(product, "Сохранить");
        rule.shown(main, "2.000 x 3 000.00");
        // The tax is part of the 6 000, not added on top: the total stays exactly twice the price.
        rule.shown(main, "Налог: 642.86 sum");
        rule.shown(main, "Итого: 6 000.00 sum");

        // a box of 12 in place of the pieces; 100 in stock hold 8 boxes and no more
        rule.click(main, "Mineral water 0.5 l");
        // product is still used after the row is clicked again, so the test relies on the same
        // sheet showing again. fakeClickView opens the pack chooser as a second sheet.
        product.findViewById(R.id.fakeClickView).performClick();
        rule.click(rule.sheet(), "Box of 12(12)");
        for (int i = 0; i < 8; i++) product.findViewById(R.id.plusBtn).performClick();
        assertEquals("8", ((android.widget.EditText) product.findViewById(R.id.counter)).getText().toString());
        rule.click(product, "Сохранить");
        // The line counts pieces, not boxes: 8 × 12 = 96, and 96 × 3 000 gives the 288 000 total.
        rule.shown(main, "96.000 x 3 000.00");
        rule.shown(main, "Итого: 288 000.00 sum");

        rule.click(main, "Mineral water 0.5 l");
        // Eight minus clicks take the 8 boxes down to zero. Saving at zero removes the line, both
        // on screen and in the cart manager.
        for (int i = 0; i < 8; i++) rule.click(product, "Минус");
        rule.click(product, "Сохранить");
        rule.shown(main, "Позиций: 0");
        assertEquals(0, rule.app.getDataManager().getCartManager().getProducts().size());
    }

    @Test
    public void searchFindsByNameVendorCodeAndBarcodeAndThePicksLandInTheBasket() {
        MainActivity main = rule.enter();
        rule.click(main, "Поиск");
        SearchActivity search = rule.next(SearchActivity.class);
        rule.type(search, R.id.searchView, "juice");
        rule.shown(search, "Apple juice (1 l)");
        rule.click(search, "Apple juice (2 l)");
        rule.click(rule.sheet(), "Добавить в чек");
        // picked, then lowered to none: it stays out of the basket
        rule.type(search, R.id.searchView, "juice");
        rule.click(search, "Apple juice (1 l)");
        rule.click(rule.sheet(), "Добавить в чек");
        // Each add returns to the list, so the query is typed again before the next pick.
        rule.type(search, R.id.searchView, "juice");
        rule.click(search, "Apple juice (1 l)");
        rule.sheet().findViewById(R.id.minusBtn).performClick();
        rule.click(rule.sheet(), "Добавить в чек");
        rule.type(search, R.id.searchView, "VC1003");
        RecyclerView found = search.findViewById(R.id.recyclerView);
        // Waiting for a single row keeps the click from hitting a row left over from the previous
        // query.
        rule.waitUntil("only the vendor code's product", () -> found.getAdapter().getItemCount() == 1);
        rule.click(search, "Bread");
        rule.click(rule.sheet(), "Добавить в чек");
        rule.type(search, R.id.searchView, "4780000000042");
        rule.click(search, "Cheese");
        rule.click(rule.sheet(), "Добавить в чек");
        // Back closes search, and returnResult hands its result to the main screen, which is where
        // the basket fills.
        search.onBackPressed();
        rule.returnResult(search, main);

        // juice 16 000 and cheese 60 000 at cost + 30%, bread at its fixed 4 000
        rule.shown(main, "Позиций: 3");
        // 16 000 × 1.3 = 20 800 and 60 000 × 1.3 = 78 000; adding 4 000 for bread gives 102 800.
        rule.shown(main, "Итого: 102 800.00 sum");
        List<String> names = new ArrayList<>();
        for (UIProduct product : rule.app.getDataManager().getCartManager().getProducts()) names.add(product.getName());
        // The assertion also fixes the order of the lines, which matches the order of the picks.
        assertEquals(Arrays.asList("Apple juice (2 l)", "Bread", "Cheese"), names);
    }

    @Test
    public void theCameraAndTheHardwareScannerAddWhatTheyRead() {
        MainActivity main = rule.enter();
        Shadows.shadowOf(rule.app).grantPermissions(Manifest.permission.CAMERA);
        // the scanner's beep plays on the device's media player
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        rule.click(main, "Сканировать");
        BarCodeScannerActivity camera = rule.next(BarCodeScannerActivity.class);
        decoded(camera, "4780000000011");
        // The same code read twice adds the water twice, giving the 2 pieces counted below.
        decoded(camera, "4780000000011");
        // both volumes of the juice carry its barcode
        decoded(camera, "4780000000028");
        rule.click(rule.sheet(), "Apple juice (2 l)");
        // a weight barcode: product code 00004 (cheese), 1.250 kg
        decoded(camera, "2000004012500");
        rule.shown(camera, "Товаров: 3.000");
        rule.click(camera, "Готово");
        rule.returnResult(camera, main);

        rule.scan(main, "4780000000035");
        // water 2 x 3 000, juice 20 800, cheese 1.25 x 78 000, bread 4 000
        rule.shown(main, "Позиций: 4");
        // 1.25 × 78 000 = 97 500, and 6 000 + 20 800 + 97 500 + 4 000 = 128 300.
        rule.shown(main, "Итого: 128 300.00 sum");
    }

    private void decoded(BarCodeScannerActivity camera, String code) {
        // Calls the scanner's decode callback directly, as the camera library would. The raw
        // bytes, result points and source image are all null.
        camera.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.EAN_13), null));
        // Runs what the callback posted to the main thread before the next code is fed in.
        rule.idle();
    }

    @Test
    public void favoritesGoToTheBasketAndMarkingThemReachesTheServer() {
        MainActivity main = rule.enter();
        main.findViewById(R.id.favoritesBtn).performClick();
        FavoritesActivity favorites = rule.next(FavoritesActivity.class);
        rule.click(favorites, "Mineral water 0.5 l");
        rule.click(rule.sheet(), "Добавить в чек");
        // changed on the page before leaving it: 2 in place of 1
        rule.click(favorites, "Mineral water 0.5 l");
        // Raising the count on the reopened sheet replaces the earlier 1 rather than adding to it,
        // which is why 2.000 shows later.
        rule.sheet().findViewById(R.id.plusBtn).performClick();
        rule.click(rule.sheet(), "Добавить в чек");
        // added, then lowered to none before leaving: it stays out of the basket
        rule.click(favorites, "Bread");
        rule.click(rule.sheet(), "Добавить в чек");
        rule.click(favorites, "Bread");
        rule.sheet().findViewById(R.id.minusBtn).performClick();
        rule.click(rule.sheet(), "Добавить в чек");
        rule.click(favorites, "Bread");
        rule.click(rule.sheet(), "Удалить из избранного");
        // The test polls the backend's stored favorites because the app's change reaches the
        // server only after some delay.
        rule.waitUntil("bread unmarked on the server", () -> !favoriteOnServer("s1-v3"));
        favorites.onBackPressed();
        rule.returnResult(favorites, main);
        rule.shown(main, "2.000 x 3 000.00");
        rule.shown(main, "Позиций: 1");

        rule.scan(main, "4780000000042");
        rule.click(main, "Cheese");
        rule.click(rule.sheet(), "Добавить в избранное");
        rule.waitUntil("cheese marked on the server", () -> favoriteOnServer("s1-v4"));
    }

    private boolean favoriteOnServer(String variantId) {
        // Scans shop s1's stored favorites rows; a row counts when its variant_id equals the given
        // id.
        for (JsonObject favorite : rule.server.rows("s1", "favorites")) {
            if (variantId.equals(favorite.get("variant_id").getAsString())) return true;
        }
        return false;
    }

    @Test
    public void stockThatIsAllInTheBasketIsRefusedByScanAndSearch() {
        MainActivity main = rule.enter();
        // 12 kg of the 12.5 kg of cheese, then one more kilogram
        rule.scan(main, "2000004120000");
        // Same layout as the camera test's weight code: 12000 reads as 12.000 kg and 01000 as
        // 1.000 kg. 13 kg would exceed the 12.5 kg in stock, so this scan is refused and the line
        // stays at 12.000.
        rule.scan(main, "2000004010000");
        rule.shown(main, "Позиций: 1");
        rule.shown(main, "12.000 x 78 000.00");

        rule.click(main, "Поиск");
        SearchActivity search = rule.next(SearchActivity.class);
        rule.type(search, R.id.searchView, "chee");
        // Picking cheese again from search is refused the same way, and the alert's message is
        // checked.
        rule.click(search, "Cheese");
        assertEquals("Недостаточно товара на складе", rule.message(rule.dialog()));
    }
}
