package com.lorletor.cashbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.device.IccManager;
import android.device.PrinterManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lorletor.cashbox.data.response_model.CompanyRequisite;
import com.lorletor.cashbox.data.response_model.TradePoint;
import com.lorletor.cashbox.ui.main.MainActivity;

import org.joda.time.DateTimeZone;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import taxserver.TaxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Puts the app in the state a logged-in, set-up cashier leaves it in (the login and the chosen
 * trade point in AuthController's preferences, the trade point and company requisites in the
 * local store), on a Urovo terminal with a new SAM card and its clock at UTC+5, with the
 * replacement tax server running; then follows the screens the user opens.
 */
final class FiscalSupport {

    private FiscalSupport() {
    }

    static JowiShopApp loggedInOnTerminal() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "CKT");
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        DateTimeZone.setDefault(DateTimeZone.forOffsetHours(5));
        IccManager.insertNewCard();
        TaxServer.stop();
        TaxServer.start();
        PrinterManager.getOutputFile().delete();
        return loggedIn();
    }

    static JowiShopApp loggedIn() {
        JowiShopApp app = (JowiShopApp) RuntimeEnvironment.getApplication();
        AuthController auth = app.getAuthController();
        auth.saveAuthToken("token");
        auth.saveLogin("+998900000000");
        auth.saveCompanyId("c1");
        auth.saveShopId("s1");
        auth.saveTradePointId("tp1");
        TradePoint tradePoint = new TradePoint();
        tradePoint.id = "tp1";
        tradePoint.name = "Shop 1";
        tradePoint.shopId = "s1";
        tradePoint.stockId = "st1";
        app.getDataManager().getLocalStore().cacheTradePoints(Collections.singletonList(tradePoint));
        CompanyRequisite requisite = new CompanyRequisite();
        requisite.id = "r1";
        requisite.companyName = "Lorletor LLC";
        requisite.inn = "301234567";
        requisite.juridicalAddress = "Tashkent";
        app.getDataManager().getLocalStore().cacheCompanyInfo(Collections.singletonList(requisite));
        return app;
    }

    static MainActivity openMain() {
        return open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), MainActivity.class);
    }

    /** Opens the drawer, taps the item and returns the screen it starts. */
    static <T extends Activity> T openFromDrawer(MainActivity main, String item, Class<T> screen) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        click(drawer, item);
        // the drawer's closing slide, which Robolectric does not draw, ends at once
        drawer.closeDrawer(GravityCompat.START, false);
        waitFor(item, () -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        return next(main, screen);
    }

    /** The screen the activity started, opened. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(intent, screen);
    }

    static <T extends Activity> T open(Intent intent, Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Waits for a dialog showing the text. */
    static Dialog dialog(String text) {
        Dialog[] found = new Dialog[1];
        waitFor("a dialog with \"" + text + "\"", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Taps the view showing the text, as a user taps it. */
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) fail("nothing shows \"" + text + "\"");
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static void click(Dialog dialog, String text) {
        click(dialog.getWindow().getDecorView(), text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
