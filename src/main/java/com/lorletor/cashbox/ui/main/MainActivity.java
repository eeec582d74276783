/*
 * Runs the main cashier screen: it hosts the product basket fragment, a navigation drawer, a
 * profile header and a hardware barcode reader. A drawer pick only sets a flag, and the matching
 * screen is opened later, when the drawer-closed callback runs, which also clears that flag. Key
 * events are gathered character by character into a barcode buffer and passed to the basket
 * fragment when Enter arrives. The data, offline and marketing sync managers are started in
 * onCreate, restarted after settings return, and released in onDestroy or on logout.
 */
package com.lorletor.cashbox.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.base.BaseFragment;
import com.lorletor.cashbox.data.response_model.TradePoint;
import com.lorletor.cashbox.ofd_data.ofd.SamCardController;
import com.lorletor.cashbox.ui.administration.KeyManagementActivity;
import com.lorletor.cashbox.ui.bill_history.BillHistoryActivity;
import com.lorletor.cashbox.ui.debt_bills.DebtBillsActivity;
import com.lorletor.cashbox.ui.initial_setup.InitialSetupActivity;
import com.lorletor.cashbox.ui.product_basket.ProductBasketFragment;
import com.lorletor.cashbox.ui.returns.ReturnsActivity;
import com.lorletor.cashbox.ui.sam_card_ui.SamCardUIActivity;
import com.lorletor.cashbox.ui.splash.SplashScreenActivity;
import com.lorletor.cashbox.ui.tax_officer.ZReportPrintActivity;
import com.lorletor.cashbox.utils.LogManager;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "MainActivity";

    private TextView mProfileView;

    /**
     * Characters typed by the barcode reader so far; attemptToSearch empties it when a line ends.
     */
    private String mBarcode = "";

    /**
     * Pending drawer choices, set by onNavigationItemSelected and read when the drawer has closed;
     * each show or open method clears its own flag before acting, so a later close does not open
     * the screen again.
     */
    private boolean mIsAdministrationSelected;
    private boolean mIsSettingsSelected;
    private boolean mIsDebtPaymentsSelected;
    private boolean mIsReturnsSelected;
    private boolean mIsFavoriteSelected;
    private boolean mIsBillHistorySelected;
    private boolean mIsZReportCloseSelected;
    private boolean mIsZReportPrintSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogManager.printLog(TAG, "onCreate");

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        JowiShopApp app = (JowiShopApp) getApplication();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // Second listener, after the toggle, so the chosen screen opens only once the drawer has
        // fully closed.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The else-if chain acts on only the first flag that is set, in this order; any
                // other set flag waits for a later close.
                if (mIsAdministrationSelected) {
                    openAdministration();
                }
                else if (mIsSettingsSelected) {
                    showSettings();
                }
                else if (mIsDebtPaymentsSelected) {
                    showDebtPayments();
                }
                else if (mIsReturnsSelected) {
                    showReturns();
                }
                else if (mIsFavoriteSelected) {
                    showFavorites();
                }
                else if (mIsBillHistorySelected) {
                    showBillsHistory();
                }
                else if (mIsZReportCloseSelected) {
                    showFiscalModule();
                }
                else if (mIsZReportPrintSelected) {
                    showXReportModule();
                }
            }
        });

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mProfileView = navigationView.getHeaderView(0).findViewById(R.id.profile);
        // The header shows the trade point name and the login on two lines, for example "Shop
        // A\ncashier"; with no trade point or an empty name it shows just "cashier".
        TradePoint tradePoint = app.getDataManager().getLocalStore()
                .getTradePoint(app.getAuthController().getTradePointId());
        String profileText = (tradePoint != null && !TextUtils.isEmpty(tradePoint.name) ?
                                      (tradePoint.name + "\n") : "")
                + app.getAuthController().getLogin();
        mProfileView.setText(profileText);
        mProfileView.setOnClickListener(v -> showLogoutAlert());

        showMainFragment();

        // Started here and released in onDestroy and logout; marketing runs only here, not after
        // settings return.
        app.getDataSyncManager().run();
        app.getOfflineSyncManager().run();
        app.getMarketingManager().run();
    }

    @Override
    public void onBackPressed() {

        LogManager.printLog(TAG, "onBackPressed");

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        // Order matters: an open drawer takes the back press first, then the basket fragment,
        // whose onBackPressed returns true when it used the press itself.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {

            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else if (isFragmentShown()) {
            if (!getCurrentFragment().onBackPressed()) {
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        LogManager.printLog(TAG, "onNavigationItemSelected");

        int id = item.getItemId();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The item's action is not run here; closing the drawer leads to onDrawerClosed, which
        // reads the flag set below. An id not listed sets no flag, so nothing opens.
        drawer.closeDrawer(GravityCompat.START);

        if (id == R.id.nav_administration) {
            mIsAdministrationSelected = true;
        }
        else
        if (id == R.id.nav_settings) {
            mIsSettingsSelected = true;
        }
        else
        if (id == R.id.nav_debt_bills) {
            mIsDebtPaymentsSelected = true;
        }
        else
        if (id == R.id.nav_returns) {
            mIsReturnsSelected = true;
        }
        else
        if (id == R.id.nav_favorites) {
            mIsFavoriteSelected = true;
        }
        else
        if (id == R.id.nav_bills) {
            mIsBillHistorySelected = true;
        }
        else
        if (id == R.id.nav_fiscal_module) {
            mIsZReportCloseSelected = true;
        }
        else
        if (id == R.id.nav_tax_officer) {
            mIsZReportPrintSelected = true;
        }

        // Returning true for every id, listed or not, marks the item as handled.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager.printLog(TAG, "onDestroy");
        JowiShopApp app = (JowiShopApp) getApplication();
        app.getDataSyncManager().release();
        app.getMarketingManager().release();
        app.getOfflineSyncManager().release();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        LogManager.printLog(TAG, "dispatchKeyEvent -> " + event.getUnicodeChar());

        LogManager.printLog(TAG, "result barcode -> " + mBarcode);
        LogManager.printLog(TAG, "actionCode -> " + event.getAction());

        // Keys without a printable character give 0 here, which neither matches the pattern nor is
        // a line end, so they go to super untouched.
        char pressedKey = (char) event.getUnicodeChar();
        String pressedStringKey = "" + pressedKey;
        // Only ASCII letters, digits, '\n' and '\r' are treated as reader input. For example,
        // key-downs for '4', '7', '0' and then Enter build "470" and search for it.
        if (pressedStringKey.matches("[A-Za-z0-9]+") || ("\n\r".contains(pressedStringKey))) {

            // Key-down events for these keys are consumed and never reach the focused view;
            // key-ups fall through to super.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (!"\n\r".contains(pressedStringKey)) {
                    mBarcode += pressedKey;
                }
                else {
                    attemptToSearch(mBarcode);
                }
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.printLog(TAG, "onActivityResult -> " + requestCode);
        // Returns (request 10) asks with close_app to close the app, as the payment screen does.
        if (requestCode == 10 && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("close_app", false)) {
            finish();
            return;
        }
        // Request 8 comes from showSettings. Unless the result reports error_in_load, the profile
        // text is built again as in onCreate and the two sync managers run again.
        if (requestCode == 8) {
            if (data!= null && data.getBooleanExtra("error_in_load", false)) {
                finish();
                return;
            }
            JowiShopApp app = (JowiShopApp) getApplication();
            TradePoint tradePoint = app.getDataManager().getLocalStore()
                    .getTradePoint(app.getAuthController().getTradePointId());
            String profileText = (tradePoint != null && !TextUtils.isEmpty(tradePoint.name) ?
                                          (tradePoint.name + "\n") : "")
                    + app.getAuthController().getLogin();
            mProfileView.setText(profileText);
            app.getDataSyncManager().run();
            app.getOfflineSyncManager().run();
        }
    }

    private void showMainFragment() {

        LogManager.printLog(TAG, "showMainFragment");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.cashbox);
        }

        // The tag set here is the one showFavorites, attemptToSearch, isFragmentShown and
        // getCurrentFragment look the fragment up by.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, ProductBasketFragment.newInstance(),
                         ProductBasketFragment.TAG)
                .commit();
    }

    private void openAdministration() {
        LogManager.printLog(TAG, "openAdministration");
        mIsAdministrationSelected = false;
        Intent intent = new Intent(this, KeyManagementActivity.class);
        // Flags to the target screen that it was started from here.
        intent.putExtra("from_main_page", true);
        startActivityForResult(intent, 17);
    }

    private void showSettings() {
        LogManager.printLog(TAG, "showSettings");
        mIsSettingsSelected = false;
        Intent intent = new Intent(this, InitialSetupActivity.class);
        intent.putExtra("from_main_page", true);
        startActivityForResult(intent, 8);
    }

    private void showReturns() {
        LogManager.printLog(TAG, "showReturns");
        mIsReturnsSelected = false;
        startActivityForResult(new Intent(this, ReturnsActivity.class),
                               10);
    }

    private void showDebtPayments() {
        LogManager.printLog(TAG, "showDebtPayments");
        mIsDebtPaymentsSelected = false;
        startActivityForResult(new Intent(this, DebtBillsActivity.class),
                               11);
    }

    private void showBillsHistory() {
        LogManager.printLog(TAG, "showBillsHistory");
        mIsBillHistorySelected = false;
        startActivity(new Intent(this, BillHistoryActivity.class));
    }

    private void showFavorites() {
        LogManager.printLog(TAG, "showFavorites");
        mIsFavoriteSelected = false;
        // The instanceof test also skips a missing fragment, so a favorites pick before the basket
        // is attached does nothing.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ProductBasketFragment.TAG);
        if (fragment instanceof ProductBasketFragment) {
            ((ProductBasketFragment) fragment).openFavorites();
        }
    }

    private void showFiscalModule() {
        LogManager.printLog(TAG, "showFiscalModule");
        mIsZReportCloseSelected = false;
        JowiShopApp app = (JowiShopApp) getApplication();
        // A short-lived controller, made only to test device support and released before the new
        // screen starts.
        SamCardController samCardController = new SamCardController(app.getDataManager(), null);
        if (samCardController.isSupportableDevice()) {
            samCardController.release();
            startActivity(new Intent(this, SamCardUIActivity.class));
            // This menu pick also closes the main screen, unlike the X report path below, which
            // keeps it open.
            finish();
        }
        else {
            showDeviceNotSupportSamCard();
        }
    }

    private void showXReportModule() {
        LogManager.printLog(TAG, "showXReportModule");
        mIsZReportPrintSelected = false;
        JowiShopApp app = (JowiShopApp) getApplication();
        SamCardController samCardController = new SamCardController(app.getDataManager(), null);
        if (samCardController.isSupportableDevice()) {
            samCardController.release();
            startActivity(new Intent(this, ZReportPrintActivity.class));
        }
        else {
            showDeviceNotSupportSamCard();
        }
    }

    private boolean isFragmentShown() {
        // Present means the basket fragment is attached under its tag; onBackPressed calls this
        // before getCurrentFragment, so the cast result used there is not null.
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager()
                .findFragmentByTag(ProductBasketFragment.TAG);
        return fragment != null;
    }

    private BaseFragment getCurrentFragment() {
        return (BaseFragment) getSupportFragmentManager()
                .findFragmentByTag(ProductBasketFragment.TAG);
    }

    private void showDeviceNotSupportSamCard() {
        new AlertDialog.Builder(this)
            .setMessage(R.string.error_current_device_not_support_sam_card)
            .setNegativeButton(R.string.close, null)
            .setCancelable(false)
            .show()
            .show();
    }

    private void attemptToSearch(String barcode) {

        // The buffer is emptied before the empty check, so Enter with no characters only resets
        // it, and each scan starts from nothing.
        mBarcode = "";

        if (TextUtils.isEmpty(barcode)) {
            return;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ProductBasketFragment.TAG);
        if (fragment instanceof ProductBasketFragment) {
            ((ProductBasketFragment) fragment).handleBarcodeScan(barcode);
        }
    }

    private void showLogoutAlert() {
        LogManager.printLog(TAG, "showLogoutAlert");
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.sure_to_logout));
        // Only the positive button logs out; Close, or the dialog not being cancelable, leaves the
        // session as it is.
        builder.setPositiveButton(R.string.log_out, (dialog, which) -> logout());
        builder.setNegativeButton(R.string.close, null);
        builder.setCancelable(false);
        builder.show();
    }

    private void logout() {

        JowiShopApp app = (JowiShopApp) getApplication();

        // Tears the session down: releases sync managers, clears app resources, logs out, empties
        // the OFD cache, then returns to the splash screen and ends this activity.
        app.getDataSyncManager().release();
        app.getMarketingManager().release();
        app.clearResources();
        app.getAuthController().logout();
        app.getDataManager().getOfdCacheManager().clear();
        app.getOfflineSyncManager().release();

        startActivity(new Intent(this, SplashScreenActivity.class));
        finish();
    }
}
