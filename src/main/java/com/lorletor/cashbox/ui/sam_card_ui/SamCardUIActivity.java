/*
 * Shows the state of the current Z report read from the SAM card and lets the operator open or
 * close that report, send unsent receipts, go on to sales or log out. Each card action starts a
 * new thread that builds its own SamCardController, queries or changes the card, releases the
 * controller and then posts the outcome to the UI thread, mostly through runOnUiThreadIfAlive.
 * Actions started by a button first turn on a progress indicator, and each alert they can reach
 * turns it off again. After a successful open, close or sync, getZReportInfo runs again so the
 * screen shows the card's new state.
 */
package com.lorletor.cashbox.ui.sam_card_ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.ofd_data.ofd.OfdSamCardStatusTypes;
import com.lorletor.cashbox.ofd_data.ofd.SamCardController;
import com.lorletor.cashbox.ofd_data.ofd.model.ZReportInfo;
import com.lorletor.cashbox.ui.main.MainActivity;
import com.lorletor.cashbox.ui.splash.SplashScreenActivity;
import com.lorletor.cashbox.utils.DateUtils;
import com.lorletor.cashbox.utils.LogManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class SamCardUIActivity extends BaseActivity {

    static final String TAG = "SamCardUIActivity";

    /**
     * Request code for the system date settings screen; onActivityResult matches it to reload the
     * report once the user comes back.
     */
    private static final int DATE_TIME_SETTINGS = 101;

    /**
     * These views are looked up once in initViews, and every one of them is written on each call
     * to setZReportData.
     */
    private TextView mReportStatusView;
    private TextView mReportNumberView;
    private TextView mReportReceiptCountView;
    private TextView mReportOpenDateView;
    private TextView mUnsentReceiptsCountView;
    private TextView mTotalCashBoxView;
    private TextView mTotalIncomeView;
    private TextView mTotalCashIncomesView;
    private TextView mTotalCardIncomesView;
    private TextView mTotalVATIncomesView;
    private TextView mTotalRefundView;
    private TextView mTotalCardRefundView;
    private TextView mTotalCashRefundView;
    private TextView mTotalVATRefundView;

    /**
     * Shared by every money amount on the screen; it is built in init, which must run before
     * setZReportData.
     */
    private DecimalFormat mDecimalFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.printLog(TAG, "onCreate");
        setContentView(R.layout.activity_sam_card_ui);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns null when no action bar is attached, so the up arrow is only
        // enabled when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // initViews must run before init, because init calls setZReportData, which writes to the
        // view fields and would hit null references if they were not yet assigned.
        initViews();
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager.printLog(TAG, "onDestroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.printLog(TAG, "onActivityResult -> " + requestCode);

        // The report is reloaded whatever resultCode is, so coming back from the date settings
        // runs every check in getZReportInfo again, including the date check.
        if (requestCode == DATE_TIME_SETTINGS) {
            getZReportInfo();
        }
    }

    private void initViews() {
        // Every handler except the logout one starts a background thread that talks to the card.
        findViewById(R.id.logout).setOnClickListener(v -> showLogoutAlert());
        findViewById(R.id.openReport).setOnClickListener(v -> openReport());
        findViewById(R.id.closeReport).setOnClickListener(v -> closeReport());
        findViewById(R.id.openPayment).setOnClickListener(v -> openPayment());
        findViewById(R.id.sendReceipts).setOnClickListener(v -> sendReceipts());

        mReportStatusView = (TextView) findViewById(R.id.zReportStatus);
        mReportNumberView = (TextView) findViewById(R.id.zReportNumber);
        mReportReceiptCountView = (TextView) findViewById(R.id.zReportReceiptNumber);
        mReportOpenDateView = (TextView) findViewById(R.id.zReportOpenDate);

        mUnsentReceiptsCountView = (TextView) findViewById(R.id.unsentReceiptsCount);

        mTotalCashBoxView = (TextView) findViewById(R.id.totalCash);
        mTotalIncomeView = (TextView) findViewById(R.id.sales);
        mTotalCashIncomesView = (TextView) findViewById(R.id.incomeCash);
        mTotalCardIncomesView = (TextView) findViewById(R.id.incomeCard);
        mTotalVATIncomesView = (TextView) findViewById(R.id.incomeVAT);
        mTotalRefundView = (TextView) findViewById(R.id.refunds);
        mTotalCashRefundView = (TextView) findViewById(R.id.refundCash);
        mTotalCardRefundView = (TextView) findViewById(R.id.refundCard);
        mTotalVATRefundView = (TextView) findViewById(R.id.refundVAT);
    }

    private void init() {
        // The default symbols come from the device locale, and both separators are then fixed so
        // amounts look the same in any locale. For example, 1234567.5 is shown as "1 234 567.50"
        // and 0 is shown as "0.00".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');

        mDecimalFormat = new DecimalFormat("#,##0.00", symbols);
        // clear z report data
        setZReportData(new ZReportInfo());
        // This starts the card read on another thread. Until it posts back, the screen keeps the
        // placeholders set from the blank report just above.
        getZReportInfo();
    }

    private void setZReportData(ZReportInfo zReport) {
        // A null report, which getZReportInfo can pass through from getCurrentReportInfo, is
        // treated as a blank one. Every field then falls into its "no data" branch instead of
        // failing.
        if (zReport == null) zReport = new ZReportInfo();

        // An empty or null openDate marks that no report data exists. The status, number, receipt
        // count and date then show "--", while the unsent count and the amounts below are still
        // written.
        if (TextUtils.isEmpty(zReport.openDate)) {
            mReportStatusView.setText("--");
        } else if (zReport.isReportOpen()) {
            mReportStatusView.setText(R.string.ofd_report_open);
        } else {
            mReportStatusView.setText(R.string.ofd_zreport_closed);
        }
        if (TextUtils.isEmpty(zReport.openDate)) {
            mReportNumberView.setText("--");
        } else {
            // Parsing and printing the number again removes leading zeros, so a stored "0012" is
            // shown as "12".
            mReportNumberView.setText(
                    String.valueOf(Integer.parseInt(zReport.number)));
        }
        if (TextUtils.isEmpty(zReport.openDate)) {
            mReportReceiptCountView.setText("--");
        } else {
            mReportReceiptCountView.setText(
                    String.valueOf(zReport.getReceiptCount()));
        }
        if (TextUtils.isEmpty(zReport.openDate)) {
            mReportOpenDateView.setText("--");
        } else if (zReport.isReportOpen()) {
            mReportOpenDateView.setText(zReport.getOpenDate());
        }

        // Written on every call, with or without an open date, so the count of receipts waiting to
        // be sent always reflects the report passed in.
        mUnsentReceiptsCountView.setText(String.valueOf(zReport.unsentReceiptsCount));

        // All nine amounts go through mDecimalFormat, so each one shows two decimals and
        // space-grouped thousands.
        mTotalCashBoxView.setText(mDecimalFormat.format(zReport.getTotal()));
        mTotalIncomeView.setText(mDecimalFormat.format(zReport.getTotalSale()));
        mTotalCardIncomesView.setText(mDecimalFormat.format(zReport.getSaleCard()));
        mTotalCashIncomesView.setText(mDecimalFormat.format(zReport.getSaleCash()));
        mTotalVATIncomesView.setText(mDecimalFormat.format(zReport.getSaleVAT()));
        mTotalRefundView.setText(mDecimalFormat.format(zReport.getTotalRefund()));
        mTotalCardRefundView.setText(mDecimalFormat.format(zReport.getRefundCard()));
        mTotalCashRefundView.setText(mDecimalFormat.format(zReport.getRefundCash()));
        mTotalVATRefundView.setText(mDecimalFormat.format(zReport.getRefundVAT()));
    }

    /**
     * Loads the current report and shows it. It runs four checks first, and the first one that
     * fails shows its own alert and stops the load. It is called from init, after returning from
     * date settings, after a successful open, close or sync, and from the retry button of the
     * missing-card alert.
     */
    public void getZReportInfo() {
        // The application is taken on the UI thread and captured, so the background thread only
        // uses this final reference.
        final JowiShopApp application = (JowiShopApp) getApplication();

        // All card calls run on this separate thread so the UI thread is not held while they run.
        Thread thread = new Thread(() -> {
            // The callback only logs. The alerts the user sees come from the return values checked
            // below, not from these callbacks.
            SamCardController samCardController = new SamCardController(application.getDataManager(),
                    new SamCardController.Callback() {

                        @Override
                        public void showDeviceError(int errorCode) {
                            LogManager.printLog(TAG, "showDeviceError -> " + errorCode);
                        }

                        @Override
                        public void showSamCardError(int errorCode) {
                            LogManager.printLog(TAG, "showSamCardError -> " + errorCode);
                        }

                        @Override
                        public void onQrCodeDataReady(String data) {
                            LogManager.printLog(TAG, "onQrCodeDataReady -> " + data);
                        }
                    });
            // The checks run in this order: device support, card presence, system date, then the
            // offline limit. On each failing branch the controller is released before the alert is
            // posted, so no path returns while still holding it.
            if (!samCardController.isSupportableDevice()) {
                samCardController.release();
                runOnUiThreadIfAlive(() -> showDeviceNotSupported());
                return;
            }
            if (!samCardController.isSamCardAvailable()) {
                samCardController.release();
                runOnUiThreadIfAlive(() -> showNoSamCardErrorAlert());
                return;
            }
            if (!DateUtils.isDateCorrect(null)) {
                samCardController.release();
                runOnUiThreadIfAlive(() -> showIncorrectDateError());
                return;
            }
            if (samCardController.isOfflineFor24Hours()) {
                samCardController.release();
                runOnUiThreadIfAlive(() -> showNeedGoOnlineAlert());
                return;
            }

            // The report is read only after every check passes, and the controller is released
            // before the result goes to the UI thread.
            ZReportInfo zReportInfo = samCardController.getCurrentReportInfo();
            samCardController.release();

            runOnUiThread(() -> setZReportData(zReportInfo));
        });
        thread.start();
    }

    /**
     * Opens a new Z report on the card unless the terminal has been offline too long or a report
     * is already open. On success it shows a confirmation and reloads the screen. On failure it
     * passes the card's status code to showReportOpenError, which offers a retry that calls this
     * method again.
     */
    private void openReport() {
        final JowiShopApp application = (JowiShopApp) getApplication();
        // The progress indicator is shown on the UI thread before the worker starts. Every alert
        // this worker can post turns it off.
        showProgress(true, getString(R.string.progress_data_loading));

        final Thread thread = new Thread(() -> {
            SamCardController samCardController = new SamCardController(application.getDataManager(),
                    new SamCardController.Callback() {

                        @Override
                        public void showDeviceError(int errorCode) {
                            LogManager.printLog(TAG, "showDeviceError -> " + errorCode);
                        }

                        @Override
                        public void showSamCardError(int errorCode) {
                            LogManager.printLog(TAG, "showSamCardError -> " + errorCode);
                        }

                        @Override
                        public void onQrCodeDataReady(String data) {
                            LogManager.printLog(TAG, "onQrCodeDataReady -> " + data);
                        }
                    });
            // Unlike getZReportInfo, this path does not check device support, card presence or the
            // system date; only the offline limit is checked before the card is used.
            if (samCardController.isOfflineFor24Hours()) {
                runOnUiThreadIfAlive(() -> showNeedGoOnlineAlert());
                samCardController.release();
                return;
            }

            ZReportInfo zReportInfo = samCardController.getCurrentReportInfo();
            // A null report counts as not open, so the open command is still sent to the card.
            if (zReportInfo != null && zReportInfo.isReportOpen()) {
                runOnUiThreadIfAlive(() -> showReportIsOpenAlert());
                samCardController.release();
                return;
            }
            // The status code is kept as a final local value so the error lambda below can pass it
            // to showReportOpenError after the controller is released.
            int reportOpenCode = samCardController.openZReport();
            // status word 0x9000 means success
            boolean isReportOpen = reportOpenCode == OfdSamCardStatusTypes.SUCCESS;
            samCardController.release();

            if (isReportOpen) {
                runOnUiThreadIfAlive(() -> {
                    showReportSuccessfullyOpened();
                    // The reload runs after the confirmation dialog is shown. It starts its own
                    // thread, so the dialog and the refreshed figures can appear in either order.
                    getZReportInfo();
                });
            } else {
                runOnUiThreadIfAlive(() -> showReportOpenError(reportOpenCode));
            }
        });
        thread.start();
    }

    /**
     * Closes the current Z report, but only when the card reports one as open. It follows the same
     * pattern as openReport: an offline check, then reading the report, then the card command.
     * Success shows a confirmation and reloads the screen; failure offers a retry that calls this
     * method again.
     */
    private void closeReport() {
        final JowiShopApp application = (JowiShopApp) getApplication();
        showProgress(true, getString(R.string.progress_data_loading));

        final Thread thread = new Thread(() -> {
            SamCardController samCardController = new SamCardController(application.getDataManager(),
                    new SamCardController.Callback() {

                        @Override
                        public void showDeviceError(int errorCode) {
                            LogManager.printLog(TAG, "showDeviceError -> " + errorCode);
                        }

                        @Override
                        public void showSamCardError(int errorCode) {
                            LogManager.printLog(TAG, "showSamCardError -> " + errorCode);
                        }

                        @Override
                        public void onQrCodeDataReady(String data) {
                            LogManager.printLog(TAG, "onQrCodeDataReady -> " + data);
                        }
                    });
            if (samCardController.isOfflineFor24Hours()) {
                runOnUiThreadIfAlive(() -> showNeedGoOnlineAlert());
                samCardController.release();
                return;
            }

            ZReportInfo zReportInfo = samCardController.getCurrentReportInfo();
            // The close command is sent only when the report is known to be open. A null report or
            // a closed one goes to showReportIsNotOpen instead.
            if (zReportInfo != null && zReportInfo.isReportOpen()) {
                int reportCloseCode = samCardController.closeZReport();
                // status word 0x9000 means success
                boolean isReportClosed = reportCloseCode == OfdSamCardStatusTypes.SUCCESS;
                samCardController.release();

                if (isReportClosed) {
                    runOnUiThreadIfAlive(() -> {
                        showReportSuccessfullyClosed();
                        getZReportInfo();
                    });
                } else {
                    runOnUiThreadIfAlive(() -> showReportCloseError(reportCloseCode));
                }
            } else {
                samCardController.release();
                runOnUiThreadIfAlive(() -> showReportIsNotOpen());
            }
        });
        thread.start();
    }

    /**
     * Decides whether the operator may go on to sales. Both the report and the offline flag are
     * read before the controller is released, and only then is the decision made. An open report
     * leads to MainActivity; otherwise a dialog offers to open the report.
     */
    private void openPayment() {
        final JowiShopApp application = (JowiShopApp) getApplication();
        showProgress(true, getString(R.string.progress_data_loading));

        final Thread thread = new Thread(() -> {
            SamCardController samCardController = new SamCardController(application.getDataManager(),
                    new SamCardController.Callback() {

                        @Override
                        public void showDeviceError(int errorCode) {
                            LogManager.printLog(TAG, "showDeviceError -> " + errorCode);
                        }

                        @Override
                        public void showSamCardError(int errorCode) {
                            LogManager.printLog(TAG, "showSamCardError -> " + errorCode);
                        }

                        @Override
                        public void onQrCodeDataReady(String data) {
                            LogManager.printLog(TAG, "onQrCodeDataReady -> " + data);
                        }
                    });
            ZReportInfo zReportInfo = samCardController.getCurrentReportInfo();
            boolean isOfflineFor24Hours = samCardController.isOfflineFor24Hours();
            samCardController.release();

            // Being offline too long wins over everything else, so even with an open report the
            // user only gets the go-online alert.
            if (isOfflineFor24Hours) {
                runOnUiThreadIfAlive(() -> showNeedGoOnlineAlert());
                return;
            }

            if (zReportInfo != null && zReportInfo.isReportOpen()) {
                runOnUiThreadIfAlive(() -> {
                    showProgress(false, "");
                    startActivity(new Intent(SamCardUIActivity.this, MainActivity.class));
                    // finish removes this screen from the back stack, so pressing back in
                    // MainActivity does not return here.
                    finish();
                });
            } else {
                runOnUiThreadIfAlive(() -> {
                    showProgress(false, "");
                    // Inside the lambda, this still refers to the activity. The positive button
                    // leads straight into openReport, which shows the progress indicator again.
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.z_report_is_not_opened)
                            .setPositiveButton(R.string.open_z_report,
                                    (dialog, which) -> openReport())
                            .setNegativeButton(R.string.close, null)
                            .setCancelable(false)
                            .show();
                });
            }
        });
        thread.start();
    }

    /**
     * Sends the receipts the card holds as unsent and reports the boolean outcome. A success
     * dialog reloads the screen when it is closed, so the unsent count updates; a failure dialog
     * offers a retry that calls this method again.
     */
    private void sendReceipts() {
        final JowiShopApp application = (JowiShopApp) getApplication();
        showProgress(true, getString(R.string.progress_data_loading));

        final Thread thread = new Thread(() -> {
            SamCardController samCardController = new SamCardController(application.getDataManager(),
                    new SamCardController.Callback() {

                        @Override
                        public void showDeviceError(int errorCode) {
                            LogManager.printLog(TAG, "showDeviceError -> " + errorCode);
                        }

                        @Override
                        public void showSamCardError(int errorCode) {
                            LogManager.printLog(TAG, "showSamCardError -> " + errorCode);
                        }

                        @Override
                        public void onQrCodeDataReady(String data) {
                            LogManager.printLog(TAG, "onQrCodeDataReady -> " + data);
                        }
                    });
            boolean sendSuccess = samCardController.sendUnsentReceipts();
            LogManager.printLog(TAG, "sendUnsentReceipts -> " + sendSuccess);
            samCardController.release();

            if (sendSuccess) {
                runOnUiThreadIfAlive(() -> {
                    showProgress(false, "");
                    showDataSyncSuccess();
                });
            } else {
                runOnUiThreadIfAlive(() -> {
                    showProgress(false, "");
                    showDataSyncError();
                });
            }
        });
        thread.start();
    }

    /**
     * The dialog cannot be cancelled, so it only closes through its two buttons, and only the
     * positive one logs out.
     */
    private void showLogoutAlert() {
        new AlertDialog.Builder(this).setMessage(R.string.sure_to_logout)
                .setPositiveButton(R.string.log_out, (dialog, which) -> logout())
                .setNegativeButton(R.string.close, null)
                .setCancelable(false)
                .show();
    }

    /**
     * Releases the app-wide sync and marketing managers, clears the application's resources, logs
     * out, clears the OFD cache and releases offline sync. It then starts the splash screen and
     * finishes this activity, so back cannot return to a screen of a logged-out session.
     */
    private void logout() {
        JowiShopApp application = (JowiShopApp) getApplication();

        application.getDataSyncManager().release();
        application.getMarketingManager().release();

        application.clearResources();
        application.getAuthController().logout();

        application.getDataManager().getOfdCacheManager().clear();
        application.getOfflineSyncManager().release();

        Intent intent = new Intent(this, SplashScreenActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Reached only from getZReportInfo. Repeat runs every check again, while Close finishes the
     * activity, so this screen cannot be used without a card.
     */
    private void showNoSamCardErrorAlert() {
        showProgress(false, "");

        new AlertDialog.Builder(this)
                .setMessage(R.string.error_no_sam_card)
                .setPositiveButton(R.string.repeat,
                        (dialog, which) -> getZReportInfo())
                .setNegativeButton(R.string.close,
                        (dialog, which) -> finish())
                .setCancelable(false)
                .show();
    }

    private void showReportIsOpenAlert() {
        showProgress(false, "");

        new AlertDialog.Builder(this)
                .setMessage(R.string.z_report_is_opened)
                .setNegativeButton(R.string.close, null)
                .setCancelable(false)
                .show();
    }

    /**
     * The retry button calls openReport again, which repeats the offline and already-open checks
     * before sending the command once more.
     */
    private void showReportOpenError(int errorCode) {
        showProgress(false, "");

        // The card's status code is turned into text. When no description comes back,
        // TextUtils.isEmpty treats null and "" the same way and the generic open-error message is
        // used.
        String errorMessage = OfdSamCardStatusTypes.getResultCodeDescription(this, errorCode);
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = getString(R.string.error_cannot_open_report);
        }
        new AlertDialog.Builder(this)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.repeat,
                        (dialog, which) -> openReport())
                .setNegativeButton(R.string.close, null)
                .setCancelable(false)
                .show();
    }

    private void showReportSuccessfullyOpened() {
        showProgress(false, "");

        new AlertDialog.Builder(this)
                .setMessage(R.string.report_open_success)
                .setNegativeButton(R.string.close, null)
                .setCancelable(false)
                .show();
    }

    private void showReportCloseError(int errorCode) {
        showProgress(false, "");

        // Same fallback as in showReportOpenError, but with the close-error text; the retry button
        // leads back to closeReport.
        String errorMessage = OfdSamCardStatusTypes.getResultCodeDescription(this, errorCode);
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = getString(R.string.error_cannot_close_report);
        }
        new AlertDialog.Builder(this)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.repeat,
                        (dialog, which) -> closeReport())
                .setNegativeButton(R.string.close, null)
                .setCancelable(false)
                .show();
    }

    private void showDataSyncSuccess() {
        showProgress(false, "");

        // Only the close button is set, and it reloads the report so the unsent receipt count and
        // amounts reflect the sync.
        new AlertDialog.Builder(this)
                .setMessage(R.string.data_successfully_synced)
                .setNegativeButton(R.string.close,
                        (dialog, which) -> getZReportInfo())
                .setCancelable(false)
                .show();
    }

    /**
     * Shown when sendUnsentReceipts returns false. No status code is available here, so the
     * message is always the generic send error.
     */
    private void showDataSyncError() {
        showProgress(false, "");

        String errorMessage = getString(R.string.error_cannot_send_data);

        new AlertDialog.Builder(this)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.repeat,
                        (dialog, which) -> sendReceipts())
                .setNegativeButton(R.string.close, null)
                .setCancelable(false)
                .show();
    }

    private void showReportSuccessfullyClosed() {
        showProgress(false, "");

        new AlertDialog.Builder(this)
                .setMessage(R.string.report_successfully_closed)
                .setNegativeButton(R.string.close, null)
                .setCancelable(false)
                .show();
    }

    private void showReportIsNotOpen() {
        showProgress(false, "");

        new AlertDialog.Builder(this)
                .setMessage(R.string.z_report_is_not_opened)
                .setNegativeButton(R.string.close, null)
                .setCancelable(false)
                .show();
    }

    /**
     * There is no showProgress(false) here because this alert is reached only from getZReportInfo,
     * which never turns the indicator on. Close finishes the activity.
     */
    private void showDeviceNotSupported() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.error_current_device_not_support_sam_card)
                .setNegativeButton(R.string.close,
                        (dialog, which) -> finish())
                .setCancelable(false)
                .show();
    }

    /**
     * Reached from getZReportInfo and from all four buttons that use the card, so it turns off the
     * progress indicator that the buttons turned on.
     */
    private void showNeedGoOnlineAlert() {
        showProgress(false, "");

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.error_terminal_offline24)
                .setNegativeButton(R.string.close, null)
                .setCancelable(false)
                .show();

        // getButton is called after the builder's show(), because the dialog's buttons are only
        // available once the dialog has been created.
        Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        cancelButton.setTextColor(Color.parseColor("#2196f3"));

        Button doneButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        doneButton.setTextColor(Color.parseColor("#2196f3"));

        alertDialog.show();
    }

    /**
     * Reached only from getZReportInfo. Open settings goes to the system date screen, and Close
     * finishes the activity.
     */
    private void showIncorrectDateError() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.error_incorrect_time)
                .setPositiveButton(R.string.open_settings,
                        (dialog, which) -> openDateTimeSettings())
                .setNegativeButton(R.string.close,
                        (dialog, which) -> finish())
                .setCancelable(false)
                .show();

        Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        cancelButton.setTextColor(Color.parseColor("#2196f3"));

        Button doneButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        doneButton.setTextColor(Color.parseColor("#2196f3"));

        alertDialog.show();
    }

    /**
     * Started for a result with DATE_TIME_SETTINGS, so onActivityResult runs getZReportInfo again
     * when the user returns and the date is checked again.
     */
    private void openDateTimeSettings() {
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        startActivityForResult(intent, DATE_TIME_SETTINGS);
    }

}
