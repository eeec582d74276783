/*
 * Drives the login screen from the launcher. The right phone and password finish the screen with
 * RESULT_OK, store the login and a token in the AuthController and lead on to initial setup. A
 * wrong password leaves the screen open, shows the server's message in a dialog and stores no
 * token.
 */
package com.lorletor.cashbox;

import android.app.Activity;
import android.app.AlertDialog;

import com.lorletor.cashbox.ui.initial_setup.InitialSetupActivity;
import com.lorletor.cashbox.ui.login.LoginActivity;
import com.lorletor.cashbox.ui.splash.SplashScreenActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Job 1: logging in from the launcher with the phone (typed through its mask) and the password.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public AppRule rule = new AppRule();

    @Test
    public void logsInAndGoesOnToSetup() {
        SplashScreenActivity splash = rule.launch();
        LoginActivity login = rule.next(LoginActivity.class);

        // The phone is typed as bare digits, and the stored login is then expected to equal
        // Backend.LOGIN.
        rule.logIn(login, "998901234567", Backend.PASSWORD);
        // The login result is handed back to the splash screen, which is what then opens
        // InitialSetupActivity.
        rule.returnResult(login, splash);

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(login).getResultCode());
        assertEquals(Backend.LOGIN, rule.app.getAuthController().getLogin());
        assertNotNull(rule.app.getAuthController().getAuthToken());
        rule.next(InitialSetupActivity.class);
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        rule.launch();
        LoginActivity login = rule.next(LoginActivity.class);

        rule.logIn(login, Backend.LOGIN, "not-the-password");

        AlertDialog error = rule.dialog();
        // The dialog shows the server's error text as sent.
        assertEquals("Invalid login or password", rule.message(error));
        assertFalse(login.isFinishing());
        assertNull(rule.app.getAuthController().getAuthToken());
    }
}
