/*
 * Logs out through the drawer header's profile view and its confirmation dialog. It checks that
 * the session fields in AuthController are cleared and that the server loses its data sync
 * subscriber. The second test logs in again after a logout, then cancels the socket of both the
 * data sync and the marketing manager and waits for each to get a new wrapper. logOut returns the
 * splash screen that opens next, so its result can be passed straight to rule.enter.
 */
package com.lorletor.cashbox;

import android.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.lorletor.cashbox.ui.login.LoginActivity;
import com.lorletor.cashbox.ui.main.MainActivity;
import com.lorletor.cashbox.ui.splash.SplashScreenActivity;

import okhttp3.WebSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 6: logging out from the drawer header.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Rule
    public AppRule rule = new AppRule();

    @Test
    public void logoutFromTheDrawerHeaderReturnsToLoginWithTheSessionGone() {
        MainActivity main = rule.enter();
        // Waiting for one subscriber first means the later drop to zero comes from logging out,
        // not from sync never having started.
        rule.waitUntil("data sync running", () -> rule.server.subscribers("s1") == 1);
        logOut(main);
        LoginActivity login = rule.next(LoginActivity.class);
        AuthController auth = rule.app.getAuthController();
        assertNull(auth.getAuthToken());
        assertNull(auth.getLogin());
        assertNull(auth.getTradePointId());
        rule.waitUntil("data sync stopped", () -> rule.server.subscribers("s1") == 0);

        // a wrong password then keeps what is stored
        rule.logIn(login, Backend.LOGIN, "not-the-password");
        rule.dialog();
        // Local products must still match the server's product rows after the refused login, so a
        // failed login clears no stored data.
        assertEquals(rule.server.rows("s1", "products").size(), rule.count("product"));
    }

    @Test
    public void afterLoggingInAgainTheSocketsReconnectWhenTheirConnectionsDrop() {
        // Logs in, logs out and logs in again as the same company, trade point and cash desk,
        // chained through the splash screen that logOut returns.
        rule.enter(logOut(rule.enter()), "Lorletor Trade", "Chilonzor market", "Cash desk 1");
        // the managers of the first login run again; then each connection fails
        for (Object manager : new Object[]{rule.app.getDataSyncManager(), rule.app.getMarketingManager()}) {
            // The wrapper is read before the socket is cancelled; a different object in that field
            // afterwards counts as the reconnect, so the wait compares by identity.
            Object failed = ReflectionHelpers.getField(manager, "mWebSocketWrapper");
            ((WebSocket) ReflectionHelpers.getField(manager, "mWebSocket")).cancel();
            rule.waitUntil("reconnected", () -> ReflectionHelpers.getField(manager, "mWebSocketWrapper") != failed);
        }
        rule.waitUntil("data sync running", () -> rule.server.subscribers("s1") == 1);
        assertTrue(rule.app.getMarketingManager().isActive());
    }

    /** Logs out from the drawer header, confirmed; returns the splash screen that opens next. */
    private SplashScreenActivity logOut(MainActivity main) {
        NavigationView navigation = main.findViewById(R.id.nav_view);
        navigation.getHeaderView(0).findViewById(R.id.profile).performClick();

        AlertDialog confirm = rule.dialog();
        assertEquals(main.getString(R.string.sure_to_logout), rule.message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The main screen may close after the click returns, so the helper waits for it instead of
        // asserting at once.
        rule.waitUntil("main screen closed", main::isFinishing);
        return rule.next(SplashScreenActivity.class);
    }
}
