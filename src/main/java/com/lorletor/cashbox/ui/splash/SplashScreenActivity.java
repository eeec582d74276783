/*
 * Splash screen that builds a DownloadPresenter and acts as its view, routing the user to login,
 * initial setup or the main screen. init picks online or offline loading from network state and
 * offline availability. The login and setup screens are started for a result; when either returns
 * RESULT_OK, loading is retried with both flags false, and any other result finishes this
 * activity. The "from_main_page" extra changes several behaviours: it blocks the back button, it
 * is passed as the clear flag for the first load, and openMainScreen uses it to return a result to
 * the caller instead of launching MainActivity.
 */
package com.lorletor.cashbox.ui.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.ui.initial_setup.InitialSetupActivity;
import com.lorletor.cashbox.ui.login.LoginActivity;
import com.lorletor.cashbox.ui.main.MainActivity;
import com.lorletor.cashbox.utils.ErrorUtils;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.utils.Utils;

public class SplashScreenActivity extends BaseActivity implements DownloadPresenter.ViewContract {

    private static final String TAG = "SplashScreenActivity";

    /**
     * Request code for the system date settings screen; onActivityResult uses it to decide between
     * finishing and opening the main screen.
     */
    private static final int DATE_TIME_SETTINGS = 101;

    private TextView mTitleView;

    private ProgressBar mProgressBar;

    private DownloadPresenter mPresenter;

    /**
     * Set to true only in openMainScreen's branch that launches MainActivity; read when the date
     * settings screen returns.
     */
    private boolean mIsAllDataReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.printLog(TAG, "onCreate");
        setContentView(R.layout.activity_splash_screen);
        initViews();
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager.printLog(TAG, "onDestroy");
        mPresenter.onDetach();
    }

    @Override
    public void onBackPressed() {
        LogManager.printLog(TAG, "onBackPressed");
        // When the splash was opened from the main page, back presses are swallowed so the load
        // cannot be abandoned halfway.
        if (!getIntent().getBooleanExtra("from_main_page", false)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.printLog(TAG, "onActivityResult -> " + requestCode);
        // Request code 2 is the initial setup screen and 4 is the login screen (see
        // openSetupScreen and openLoginScreen). A retry passes false for both flags, so it neither
        // clears data nor goes offline.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                mPresenter.loadData(false, false);
            } else {
                finish();
            }
        } else if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                mPresenter.loadData(false, false);
            } else {
                finish();
            }
        } else if (requestCode == DATE_TIME_SETTINGS) {
            if (!mIsAllDataReady) {
                finish();
            } else {
                openMainScreen();
            }
        }
    }

    @Override
    public void showProgress(int count) {
        LogManager.printLog(TAG, "showProgress -> " + count);
        mTitleView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        // Progress accumulates instead of being replaced: with the bar at 30, showProgress(20)
        // moves it to 50.
        mProgressBar.setProgress(mProgressBar.getProgress() + count);
    }

    @Override
    public void showError(ApiError error) {
        LogManager.printLog(TAG, "showError -> " + error.errorMessage);
        // Token errors go to a dialog that logs the user out; every other error goes to the
        // retry/cancel dialog.
        if (ErrorUtils.isTokenError(error)) {
            showAuthError();
        } else {
            showError(true, error, new ErrorDialogCallback() {
                @Override
                public void onRetry() {
                    LogManager.printLog(TAG, "onRetry");
                    mPresenter.loadData(false, false);
                }

                @Override
                public void onCancel() {
                    LogManager.printLog(TAG, "onCancel");
                    // Cancel still returns RESULT_OK, with "error_in_load" set to the
                    // "from_main_page" flag, so the caller can tell whether the failed load came
                    // from the main page.
                    Intent data = new Intent();
                    data.putExtra("error_in_load",
                            getIntent().getBooleanExtra("from_main_page", false));
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            });
        }
    }

    @Override
    public void showSetupScreen() {
        LogManager.printLog(TAG, "showSetupScreen");
        openSetupScreen();
    }

    @Override
    public void showLoginScreen() {
        LogManager.printLog(TAG, "showLoginScreen");
        openLoginScreen();
    }

    @Override
    public void showResultOffline() {
        LogManager.printLog(TAG, "showResultOffline");
        openMainScreen();
    }

    @Override
    public void showResult() {
        LogManager.printLog(TAG, "showResult");
        ((JowiShopApp)getApplication()).getDataManager().getOfflineManager().updateDataLoadStatus(true);
        openMainScreen();
    }

    private void initViews() {
        mTitleView = findViewById(R.id.title);
        mProgressBar = findViewById(R.id.progress);
        mTitleView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    private void init() {
        JowiShopApp app = (JowiShopApp) getApplication();
        // The cart is cleared every time this screen is created, before any loading starts.
        app.getDataManager().getCartManager().clear();
        ContentLoaderRepo repo = new ContentLoaderRepo(app.getDataManager(), app.getAuthController());
        Intent startIntent = getIntent();
        // The "from_main_page" extra doubles as the clear flag for the first load.
        boolean clearPrefs = startIntent.getBooleanExtra("from_main_page", false);

        mPresenter = new DownloadPresenter(app.getRxSchedulers(), repo, app.getAuthController(), this);
        mPresenter.onAttach();

        // Loading is online when the network is up or offline mode is unavailable. For example,
        // with no network and offline mode available, offlineMode is true, and an authorized,
        // set-up user goes straight to the main screen.
        if (Utils.isNetworkEnabled(this) ||
                !app.getDataManager().getOfflineManager().isOfflineModeAvailable()) {
            mPresenter.loadData(clearPrefs, false);
        } else {
            mPresenter.loadData(clearPrefs, true);
        }
    }

    private void openLoginScreen() {
        LogManager.printLog(TAG, "openLoginScreen");
        Intent myIntent = new Intent(this, LoginActivity.class);
        startActivityForResult(myIntent, 4);
    }

    private void openMainScreen() {
        LogManager.printLog(TAG, "openMainScreen");
        JowiShopApp application = (JowiShopApp)getApplication();
        Intent extra = getIntent();
        // Coming back from the main page as an authorized user just reports RESULT_OK to the
        // caller; in every other case a new MainActivity is started. Both branches finish this
        // activity.
        if (extra.getBooleanExtra("from_main_page", false) &&
                application.getAuthController().isUserAuthorized()) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            mIsAllDataReady = true;
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void openDateTimeSettings() {
        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
        startActivityForResult(callGPSSettingIntent, DATE_TIME_SETTINGS);
    }

    private void openSetupScreen() {
        LogManager.printLog(TAG, "openSetupScreen");
        Intent myIntent = new Intent(this, InitialSetupActivity.class);
        startActivityForResult(myIntent, 2);
    }

    private void showAuthError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setCancelable(false);
        AlertDialog errorDialog = builder.create();

        errorDialog.setMessage(getString(R.string.error_token_issue));
        // The button releases the data sync, marketing and offline sync managers and the
        // application resources before logging out, then opens the login screen with request code
        // 4.
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            JowiShopApp application = (JowiShopApp) getApplication();
            application.getDataSyncManager().release();
            application.getMarketingManager().release();
            application.getOfflineSyncManager().release();
            application.clearResources();
            application.getAuthController().logout();
            openLoginScreen();
        };
        errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), listener);
        errorDialog.show();
    }

    private void showIncorrectDateError() {
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(R.string.error_incorrect_time)
                .setPositiveButton(R.string.open_settings, (i, r) -> openDateTimeSettings())
                .setNegativeButton(R.string.close, (i, r) -> finish())
                .setCancelable(false)
                .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#2196f3"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#2196f3"));
        dialog.show();
    }
}
