/*
 * Walks password recovery from the login screen. requestCode types the seeded phone and waits for
 * the code keypad; checkCode taps the digits and presses reset to reach ChangePasswordActivity.
 * The tests then set a new password and log in with it, try a wrong code, or try mismatched and
 * blank passwords. requestCode also sets mLogin, which newPasswordLogsIn reuses afterwards, so it
 * must run first. The server keeps the code it sent and the current password, and the tests read
 * both: the code to type it, the password to confirm nothing changed.
 */
package com.lorletor.cashbox;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lorletor.cashbox.ui.change_password.ChangePasswordActivity;
import com.lorletor.cashbox.ui.login.LoginActivity;
import com.lorletor.cashbox.ui.password_recover.RecoverAccessActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Job 2: recovering the password from the login screen: a code is asked for by phone, checked,
 * and a new password set, which then logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryTest {

    /**
     * The index equals the digit: KEYS[d] is the keypad button for d, which enter relies on when
     * it subtracts '0'.
     */
    private static final int[] KEYS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight, R.id.nine};

    @Rule
    public AppRule rule = new AppRule();

    private LoginActivity mLogin;

    @Test
    public void newPasswordLogsIn() {
        RecoverAccessActivity recover = requestCode();
        ChangePasswordActivity change = checkCode(recover, rule.server.smsCode(Backend.LOGIN));
        rule.type(change, R.id.passwordInput, "newSecret7");
        rule.type(change, R.id.passwordConfirmInput, "newSecret7");
        change.findViewById(R.id.changeBtn).performClick();
        // The change screen's result goes back to recovery, which then closes; the new password is
        // then tried on the login screen that requestCode opened.
        rule.returnResult(change, recover);
        rule.waitUntil("recovery closed", recover::isFinishing);

        rule.logIn(mLogin, Backend.LOGIN, "newSecret7");
        rule.waitUntil("logged in", mLogin::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(mLogin).getResultCode());
    }

    @Test
    public void wrongCodeShowsTheServersError() {
        RecoverAccessActivity recover = requestCode();
        String code = rule.server.smsCode(Backend.LOGIN);
        // Picks a code sure to differ from the real one: 2222 if the server sent 1111, otherwise
        // 1111.
        enter(recover, code.equals("1111") ? "2222" : "1111");
        recover.findViewById(R.id.resetPasswordBtn).performClick();

        assertEquals("Invalid confirmation code", rule.message(rule.dialog()));
        // No next activity means the wrong code did not open the change-password screen.
        assertNull(Shadows.shadowOf(rule.app).getNextStartedActivity());
    }

    @Test
    public void emptyOrMismatchedPasswordsShowErrorsAndSendNothing() {
        ChangePasswordActivity change = checkCode(requestCode(), rule.server.smsCode(Backend.LOGIN));
        View button = change.findViewById(R.id.changeBtn);

        rule.type(change, R.id.passwordInput, "newSecret7");
        rule.type(change, R.id.passwordConfirmInput, "newSecret8");
        assertEquals(change.getString(R.string.error_password_should_be_equal),
                text(change, R.id.passwordConfirmInputError));
        // With unequal fields, the error shows under the confirm field and the button stays
        // disabled.
        assertFalse(button.isEnabled());

        // blanks only: equal as typed, so the button is on, but empty once trimmed
        rule.type(change, R.id.passwordInput, "   ");
        rule.type(change, R.id.passwordConfirmInput, "   ");
        // The request count is taken before the click, so the equality below shows the blank
        // passwords sent nothing.
        int requests = rule.server.requests();
        button.performClick();
        // Idling runs any posted work, so a request, had one been made, would already be counted
        // at the check.
        rule.idle();

        assertEquals(change.getString(R.string.error_enter_password), text(change, R.id.passwordInputError));
        assertEquals(requests, rule.server.requests());
        assertFalse(change.isFinishing());
        // The server still holds the seeded password.
        assertEquals(Backend.PASSWORD, rule.server.password());
    }

    /** From the launcher's login screen to the code keypad, the code sent to the seeded phone. */
    private RecoverAccessActivity requestCode() {
        rule.launch();
        mLogin = rule.next(LoginActivity.class);
        mLogin.findViewById(R.id.recoverPasswordView).performClick();
        RecoverAccessActivity recover = rule.next(RecoverAccessActivity.class);
        rule.type(recover, R.id.phoneInput, "998901234567");
        recover.findViewById(R.id.nextBtn).performClick();
        rule.waitUntil("code keypad", () -> recover.findViewById(R.id.keyboard).getVisibility() == View.VISIBLE);
        return recover;
    }

    private ChangePasswordActivity checkCode(RecoverAccessActivity recover, String code) {
        enter(recover, code);
        recover.findViewById(R.id.resetPasswordBtn).performClick();
        return rule.next(ChangePasswordActivity.class);
    }

    private static void enter(RecoverAccessActivity recover, String code) {
        // Each character maps to its key by digit - '0'; for "5" that is KEYS[5], R.id.five. A
        // non-digit would index outside KEYS and throw.
        for (char digit : code.toCharArray()) recover.findViewById(KEYS[digit - '0']).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
