/*
 * Checks that the launcher entry points at the splash screen, which leads on to login when no
 * session is stored, and that each activity declared in the manifest can be built and set up with
 * something inside its content view. The second test logs in first through the shared rule, so
 * screens that need a session have one, and gives every activity the same intent.
 */
package com.lorletor.cashbox;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.lorletor.cashbox.ui.debt_bills.model.DebtBill;
import com.lorletor.cashbox.ui.login.LoginActivity;
import com.lorletor.cashbox.ui.splash.SplashScreenActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Rule
    public AppRule rule = new AppRule();

    @Test
    public void launcherOpensLoginWithoutStoredSession() {
        Intent launch = rule.app.getPackageManager().getLaunchIntentForPackage(rule.app.getPackageName());
        // The launch intent's component must name the splash screen; launching then has to reach
        // LoginActivity.
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());

        rule.launch();
        rule.next(LoginActivity.class);
    }

    @Test
    public void everyActivityOfTheManifestOpensWithItsLayout() throws Exception {
        rule.enter();

        ActivityInfo[] activities = rule.app.getPackageManager()
                .getPackageInfo(rule.app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The count pins the manifest: adding or removing an activity fails here until this number
        // is changed.
        assertEquals(21, activities.length);
        for (ActivityInfo info : activities) {
            Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
            // Each activity gets a "bill" extra holding an empty DebtBill, so a screen that reads
            // that extra finds one.
            Intent intent = new Intent(rule.app, cls).putExtra("bill", new DebtBill());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // Children under android.R.id.content mean a layout was attached; the class name is
            // the failure message, so a failure names the activity.
            assertTrue(info.name, content.getChildCount() > 0);
        }
    }
}
