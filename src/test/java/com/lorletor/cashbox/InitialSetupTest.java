/*
 * Checks the choice of company, shop and trade point in two places. One is right after login,
 * where rule.enter receives the three names. The other is the drawer's settings, where a new
 * choice reloads the shop's content through the splash screen and a failed shop load closes the
 * main screen. The assertions read the ids the AuthController keeps and the drawer's profile line.
 */
package com.lorletor.cashbox;

import android.app.AlertDialog;

import com.lorletor.cashbox.ui.initial_setup.InitialSetupActivity;
import com.lorletor.cashbox.ui.main.MainActivity;
import com.lorletor.cashbox.ui.splash.SplashScreenActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 3: choosing the company, shop and trade point after the first login, and changing them
 * later from the drawer's settings item.
 */
@RunWith(RobolectricTestRunner.class)
public class InitialSetupTest {

    @Rule
    public AppRule rule = new AppRule();

    @Test
    public void choosesCompanyShopAndTradePointAfterLogin() {
        MainActivity main = rule.enter("Lorletor Trade", "Yunusobod store", "Cash desk");

        // The chosen names map to c1, s2 and tp3 on the backend.
        assertEquals("c1", rule.app.getAuthController().getCompanyId());
        assertEquals("s2", rule.app.getAuthController().getShopId());
        assertEquals("tp3", rule.app.getAuthController().getTradePointId());
        assertEquals("Cash desk\n" + Backend.LOGIN, ContentDownloadTest.profile(main));
    }

    @Test
    public void settingsInTheDrawerChangeTheShopAndReloadItsContent() {
        MainActivity main = rule.enter();
        rule.openMenu(main, R.id.nav_settings);
        InitialSetupActivity setup = rule.next(InitialSetupActivity.class);
        rule.choose(setup, "Lorletor Trade", "Yunusobod store", "Cash desk");

        SplashScreenActivity splash = rule.next(SplashScreenActivity.class);
        // The splash finishing marks the new shop's content as downloaded; only then is the
        // setup's result handed back to the main screen.
        rule.waitUntil("content of the new shop downloaded", splash::isFinishing);
        rule.returnResult(setup, main);

        assertEquals("c1", rule.app.getAuthController().getCompanyId());
        assertEquals("s2", rule.app.getAuthController().getShopId());
        // The chosen trade point must now be in the local store.
        assertNotNull(rule.app.getDataManager().getLocalStore().getTradePoint("tp3"));
        assertEquals("Cash desk\n" + Backend.LOGIN, ContentDownloadTest.profile(main));
        // One subscriber on s2 means the data sync moved to the new shop.
        rule.waitUntil("data sync of the new shop", () -> rule.server.subscribers("s2") == 1);
    }

    @Test
    public void aShopLoadErrorClosedFromSettingsClosesTheMainScreen() {
        MainActivity main = rule.enter();
        rule.openMenu(main, R.id.nav_settings);
        InitialSetupActivity setup = rule.next(InitialSetupActivity.class);
        rule.shown(setup, "Lorletor Cafe");
        // The company is removed after the list shows it, so choosing it fails on load.
        rule.server.removeCompany("c2");
        rule.click(setup, "Lorletor Cafe");

        AlertDialog error = rule.dialog();
        assertEquals("Company not found", rule.message(error));
        // Dismissing with the negative button ends the main screen as well.
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        rule.returnResult(setup, main);

        assertTrue(main.isFinishing());
    }
}
