/*
 * Starts the backend at the URL in the cashbox.api.url system property, starts the tax server,
 * then walks the app from its launcher intent. Each screen is built and set up and the main looper
 * is idled. Its title and visible texts are then printed before following the next activity it
 * started. The walk stops after five screens or when a screen starts no other.
 */
package com.lorletor.cashbox;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import backend.Backend;

/**
 * Starts the backend and tax server stand-ins and, beside them, the app from its launcher under
 * Robolectric, and prints each screen it opens and what the screen says. Run it with the README's
 * start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.startAt(System.getProperty("cashbox.api.url"));
        taxserver.TaxServer.start();
        JowiShopApp app = (JowiShopApp) RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cap of five stops a screen that starts itself, or screens that start each other,
        // from looping forever.
        for (int screens = 0; intent != null && screens < 5; screens++) {
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Idling runs the work each screen posts while starting, so its texts and its next
            // intent exist before they are read.
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            System.out.println("Screen: " + cls.getSimpleName() + " (" + activity.getTitle() + ")");
            StringBuilder texts = new StringBuilder();
            describe(activity.getWindow().getDecorView(), texts);
            System.out.print(texts);
            // Null when the screen started nothing, which ends the loop.
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
        }
    }

    static void describe(View view, StringBuilder out) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText shows its hint; any other TextView shows its text even when empty,
            // which the length check below then drops.
            CharSequence shown = text.getText().length() > 0 || !(text instanceof EditText) ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                // Each line is indented two spaces, and inputs are marked so that typed fields
                // stand apart from labels.
                out.append("  ").append(view instanceof EditText ? "[input] " : "").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth-first in layout order, so the printed lines follow the
            // view tree.
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        }
    }
}
