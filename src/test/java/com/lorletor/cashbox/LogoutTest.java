package com.lorletor.cashbox;

import android.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.lorletor.cashbox.ui.login.LoginActivity;
import com.lorletor.cashbox.ui.main.MainActivity;
import com.lorletor.cashbox.ui.splash.SplashScreenActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
        rule.waitUntil("data sync running", () -> rule.server.subscribers("s1") == 1);
        NavigationView navigation = main.findViewById(R.id.nav_view);
        navigation.getHeaderView(0).findViewById(R.id.profile).performClick();

        AlertDialog confirm = rule.dialog();
        assertEquals(main.getString(R.string.sure_to_logout), rule.message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        rule.waitUntil("main screen closed", main::isFinishing);
        rule.next(SplashScreenActivity.class);
        rule.next(LoginActivity.class);
        AuthController auth = rule.app.getAuthController();
        assertNull(auth.getAuthToken());
        assertNull(auth.getLogin());
        assertNull(auth.getTradePointId());
        rule.waitUntil("data sync stopped", () -> rule.server.subscribers("s1") == 0);
    }
}
