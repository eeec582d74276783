/*
 * Reads the current report from a SAM card, shows its header fields and totals, and prints it on
 * demand. onCreate binds the views, then init shows a blank report and starts a background read
 * through a temporary SamCardController, whose result goes back to setZReportData. mZReportInfo is
 * shared between loading and printing: the print button always prints the report last passed to
 * setZReportData. Printing runs on its own thread with a fresh PrinterController, and its outcome
 * is reported through a success sheet or a retry dialog.
 */
package com.lorletor.cashbox.ui.tax_officer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.data.response_model.CompanyRequisite;
import com.lorletor.cashbox.ofd_data.ofd.SamCardController;
import com.lorletor.cashbox.ofd_data.ofd.model.ZReportInfo;
import com.lorletor.cashbox.printer.IPrinterCallback;
import com.lorletor.cashbox.printer.PrinterController;
import com.lorletor.cashbox.ui.product_basket.UserLockBottomSheetBehavior;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class ZReportPrintActivity extends BaseActivity {
    final static String TAG = ZReportPrintActivity.class.getSimpleName();
    /**
     * Company details read once in init and passed to every print call.
     */
    private CompanyRequisite mCompanyRequisite;
    /**
     * Never null after init: it starts as a blank ZReportInfo and is replaced when the background
     * read finishes.
     */
    private ZReportInfo mZReportInfo;
    /**
     * Created lazily by the first printZReport call and reused on later prints; released and
     * cleared in onDestroy. Loading uses its own separate controller, not this one.
     */
    private SamCardController mSamCardController;
    /**
     * Built in init and must exist before setZReportData is first called.
     */
    private DecimalFormat mDecimalFormat;

    /**
     * Success sheet built on the first successful print and reused afterwards; dismissed in
     * onDestroy.
     */
    private BottomSheetDialog mPaymentSuccessDialog;
    /**
     * Behaviour of the sheet's container, kept so the state callback and each show can adjust it.
     */
    private BottomSheetBehavior<View> mPaymentSuccessBehaviour;

    private TextView mReportStatusView;
    private TextView mReportNumberView, mReportReceiptCountView, mReportOpenDateView;
    private TextView mTotalCashBoxView, mTotalIncomeView;
    private TextView mTotalCardIncomesView, mTotalCashIncomesView, mTotalVATIncomesView;
    private TextView mTotalRefundView;
    private TextView mTotalCardRefundView, mTotalCashRefundView, mTotalVATRefundView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.printLog(TAG, "onCreate");
        setContentView(R.layout.activity_z_report);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // initViews must run before init, because init calls setZReportData, which writes to the
        // view fields looked up there.
        initViews();
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager.printLog(TAG, "onDestroy");
        // Releases the controller that printZReport may have created; loading never stores its
        // controller here.
        if (mSamCardController != null) {
            mSamCardController.release();
            mSamCardController = null;
        }
        // The success sheet may still be on screen after a print, so it is dismissed together with
        // the activity.
        if (mPaymentSuccessDialog != null) {
            mPaymentSuccessDialog.dismiss();
        }
    }

    private void initViews() {
        // The button prints whatever report is currently held, so pressing it before loading
        // finishes prints the blank placeholder values.
        findViewById(R.id.printBtn).setOnClickListener(v -> printZReport());
        mReportStatusView = findViewById(R.id.zReportStatus);
        mReportNumberView = findViewById(R.id.zReportNumber);
        mReportReceiptCountView = findViewById(R.id.zReportReceiptNumber);
        mReportOpenDateView = findViewById(R.id.zReportOpenDate);
        mTotalCashBoxView = findViewById(R.id.totalCash);
        mTotalIncomeView = findViewById(R.id.sales);
        mTotalCashIncomesView = findViewById(R.id.incomeCash);
        mTotalCardIncomesView = findViewById(R.id.incomeCard);
        mTotalVATIncomesView = findViewById(R.id.incomeVAT);
        mTotalRefundView = findViewById(R.id.refunds);
        mTotalCashRefundView = findViewById(R.id.refundCash);
        mTotalCardRefundView = findViewById(R.id.refundCard);
        mTotalVATRefundView = findViewById(R.id.refundVAT);
    }

    private void init() {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Space grouping, a dot decimal and exactly two fraction digits: for example, 1234567.5
        // formats as "1 234 567.50" and 0 as "0.00".
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');
        mDecimalFormat = new DecimalFormat("#,##0.00", symbols);
        // Stored once, so every print on this screen uses the requisites read here.
        mCompanyRequisite = ((JowiShopApp) getApplication()).getDataManager().getLocalStore().getCompanyRequisites();
        // Fills the views with a blank report first, so placeholders show while the SAM card is
        // read.
        setZReportData(new ZReportInfo());
        getZReportInfo();
    }

    /**
     * A null report is treated like an empty one. An empty openDate means there is no report data,
     * so the four header fields show "--", while the amount fields are still formatted from
     * whatever totals the object holds.
     */
    private void setZReportData(ZReportInfo zReportInfo) {
        if (zReportInfo == null)
            zReportInfo = new ZReportInfo();
        mZReportInfo = zReportInfo;

        if (TextUtils.isEmpty(zReportInfo.openDate)) {
            mReportStatusView.setText("--");
        } else {
            // The open or closed status is only distinguished once openDate is present.
            if (mZReportInfo.isReportOpen()) {
                mReportStatusView.setText(R.string.ofd_report_open);
            } else {
                mReportStatusView.setText(R.string.ofd_zreport_closed);
            }
        }
        if (TextUtils.isEmpty(zReportInfo.openDate)) {
            mReportNumberView.setText("--");
        } else {
            // number must hold a decimal integer string. Parsing drops leading zeros, so "0042"
            // shows as 42, and a non-numeric value throws NumberFormatException.
            mReportNumberView.setText(String.valueOf(Integer.parseInt(zReportInfo.number)));
        }
        if (TextUtils.isEmpty(zReportInfo.openDate)) {
            mReportReceiptCountView.setText("--");
        } else {
            mReportReceiptCountView.setText(String.valueOf(mZReportInfo.getReceiptCount()));
        }
        // When the report is closed, the open-date view keeps its previous text.
        if (TextUtils.isEmpty(zReportInfo.openDate)) {
            mReportOpenDateView.setText("--");
        } else if (mZReportInfo.isReportOpen()) {
            mReportOpenDateView.setText(mZReportInfo.getOpenDate());
        }

        // All eight amounts go through mDecimalFormat whether or not openDate is set.
        mTotalCashBoxView.setText(mDecimalFormat.format(mZReportInfo.getTotal()));
        mTotalIncomeView.setText(mDecimalFormat.format(mZReportInfo.getTotalSale()));

        mTotalCardIncomesView.setText(mDecimalFormat.format(mZReportInfo.getSaleCard()));
        mTotalCashIncomesView.setText(mDecimalFormat.format(mZReportInfo.getSaleCash()));
        mTotalVATIncomesView.setText(mDecimalFormat.format(mZReportInfo.getSaleVAT()));

        mTotalRefundView.setText(mDecimalFormat.format(mZReportInfo.getTotalRefund()));

        mTotalCardRefundView.setText(mDecimalFormat.format(mZReportInfo.getRefundCard()));
        mTotalCashRefundView.setText(mDecimalFormat.format(mZReportInfo.getRefundCash()));
        mTotalVATRefundView.setText(mDecimalFormat.format(mZReportInfo.getRefundVAT()));
    }

    /**
     * Shows progress, then on a new thread creates a temporary SamCardController, reads the
     * current report and releases the controller before the UI work. The Repeat button of the
     * no-SAM alert calls this again.
     */
    private void getZReportInfo() {
        showProgress(true, getString(R.string.progress_data_loading));
        JowiShopApp app = (JowiShopApp) getApplication();
        new Thread(() -> {
            // These callbacks only log, so the outcome of the read is decided solely by
            // isSamCardAvailable and the returned report.
            SamCardController ofd = new SamCardController(app.getDataManager(), new SamCardController.Callback() {
                @Override
                public void showDeviceError(int errorCode) {
                    LogManager.printLog(TAG, "showDeviceError -> " + errorCode);
                }

                @Override
                public void showSamCardError(int errorCode) {
                    LogManager.printLog(TAG, "showSamCardError -> " + errorCode);
                }

                @Override
                public void onQrCodeDataReady(String qrCodeData) {
                    LogManager.printLog(TAG, "onQrCodeDataReady -> " + qrCodeData);
                }
            });
            if (ofd.isSamCardAvailable()) {
                // The result may be null; setZReportData then falls back to an empty report.
                ZReportInfo zReportInfo = ofd.getCurrentReportInfo();
                // The temporary controller is released on both branches before any UI work is
                // queued.
                ofd.release();
                runOnUiThreadIfAlive(() -> {
                    showProgress(false, "");
                    setZReportData(zReportInfo);
                });
            } else {
                ofd.release();
                runOnUiThreadIfAlive(() -> {
                    showProgress(false, "");
                    showNoSamCardErrorAlert();
                });
            }
        }).start();
    }

    /**
     * Creates or reuses mSamCardController only to check device support. On a supported device, it
     * prints mZReportInfo on a worker thread; otherwise it shows an alert and prints nothing.
     */
    private void printZReport() {
        JowiShopApp app = (JowiShopApp) getApplication();
        if (mSamCardController == null) {
            // Besides answering isSupportableDevice, this controller's onQrCodeDataReady prints
            // the held report through its own PrinterController and only hides progress, and its
            // error handlers only log.
            mSamCardController = new SamCardController(app.getDataManager(), new SamCardController.Callback() {
                @Override
                public void showDeviceError(int errorCode) {
                    LogManager.printLog(TAG, "showDeviceError");
                }

                @Override
                public void showSamCardError(int errorCode) {
                    LogManager.printLog(TAG, "showDeviceError");
                }

                @Override
                public void onQrCodeDataReady(String qrCodeData) {
                    LogManager.printLog(TAG, "onQrCodeDataReady -> " + qrCodeData);
                    final PrinterController printerController = new PrinterController(ZReportPrintActivity.this);
                    printerController.init(new IPrinterCallback() {
                        @Override
                        public void onPrintError(int errorCode) {
                            LogManager.printLog(TAG, "onPrintError -> " + errorCode);
                            printerController.release();
                            runOnUiThreadIfAlive(() -> showProgress(false, null));
                        }

                        @Override
                        public void onSuccessfulPrint() {
                            LogManager.printLog(TAG, "onSuccessfulPrint");
                            printerController.release();
                            runOnUiThreadIfAlive(() -> showProgress(false, null));
                        }
                    });
                    printerController.printZReport(mCompanyRequisite, mZReportInfo);
                }
            });
        }
        // The progress indicator is shown on the UI thread before the worker thread starts, and
        // one of the print callbacks hides it.
        if (mSamCardController.isSupportableDevice()) {
            showProgress(true, getString(R.string.progress_print_in_progress));
            new Thread(() -> {
                // A new PrinterController is created for each attempt and released in both
                // callbacks, so a retry starts again from init.
                final PrinterController printerController = new PrinterController(ZReportPrintActivity.this);
                printerController.init(new IPrinterCallback() {
                    @Override
                    public void onPrintError(int errorCode) {
                        LogManager.printLog(TAG, "onPrintError -> " + errorCode);
                        printerController.release();
                        runOnUiThreadIfAlive(() -> {
                            showProgress(false, null);
                            // Turns the printer's error code into a retry dialog once progress is
                            // hidden.
                            handlePrinterError(errorCode);
                        });
                    }

                    @Override
                    public void onSuccessfulPrint() {
                        LogManager.printLog(TAG, "onSuccessfulPrint");
                        printerController.release();
                        runOnUiThreadIfAlive(() -> {
                            showProgress(false, null);
                            // Success opens the reusable success sheet.
                            runOnUiThread(() -> showSuccessfulPrintAlert());
                        });
                    }
                });
                printerController.printZReport(mCompanyRequisite, mZReportInfo);
            }).start();

        } else {
            showDeviceNotSupportedAlert();
        }
    }

    /**
     * Code 2 maps to the lack-of-paper message, 4 to overheating, 3 to voltage, and any other code
     * to a generic print error. Each dialog is non-cancelable and offers Repeat, which reruns
     * printZReport with the existing mSamCardController, or Close, which only dismisses.
     */
    final void handlePrinterError(int errorCode) {
        if (2 == errorCode) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.error_lack_of_paper)
                    .setPositiveButton(R.string.repeat, (dialog1, which) -> printZReport())
                    .setNegativeButton(R.string.close, null)
                    .setCancelable(false)
                    .show();
            dialog.show();
        } else if (4 == errorCode) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.error_printer_overheat)
                    .setPositiveButton(R.string.repeat, (dialog1, which) -> printZReport())
                    .setNegativeButton(R.string.close, null)
                    .setCancelable(false)
                    .show();
            dialog.show();
        } else if (3 == errorCode) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.error_printer_voltage)
                    .setPositiveButton(R.string.repeat, (dialog1, which) -> printZReport())
                    .setNegativeButton(R.string.close, null)
                    .setCancelable(false)
                    .show();
            dialog.show();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.error_print_error)
                    .setPositiveButton(R.string.repeat, (dialog1, which) -> printZReport())
                    .setNegativeButton(R.string.close, null)
                    .setCancelable(false)
                    .show();
            dialog.show();
        }
    }

    /**
     * Non-cancelable, with only Close, which just dismisses the dialog.
     */
    private void showDeviceNotSupportedAlert() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.error_current_device_not_supported)
                .setNegativeButton(R.string.close, null)
                .setCancelable(false)
                .show();
        dialog.show();
    }

    /**
     * Builds the sheet on the first call and reuses it on every later print.
     */
    final void showSuccessfulPrintAlert() {
        if (mPaymentSuccessDialog == null) {
            View paymentSuccessView = LayoutInflater.from(this).inflate(R.layout.dialog_payment_success, null);
            mPaymentSuccessDialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
            mPaymentSuccessDialog.setContentView(paymentSuccessView);

            TextView actionBtn = paymentSuccessView.findViewById(R.id.newBillBtn);
            TextView titleView = paymentSuccessView.findViewById(R.id.title);

            actionBtn.setText(R.string.close);
            titleView.setText(R.string.success_print);

            // With cancel disabled below, this button is the only way to close the sheet.
            paymentSuccessView.findViewById(R.id.newBillBtn).setOnClickListener(v -> mPaymentSuccessDialog.dismiss());
            // After setContentView, the content's parent is the sheet container that
            // BottomSheetBehavior.from needs, so this step must follow setContentView.
            View mParent = (View) paymentSuccessView.getParent();
            mPaymentSuccessBehaviour = BottomSheetBehavior.from(mParent);
            mPaymentSuccessBehaviour.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        // Locking happens only when the behaviour is a
                        // UserLockBottomSheetBehavior; a plain behaviour stays draggable after
                        // expanding.
                        if (mPaymentSuccessBehaviour instanceof UserLockBottomSheetBehavior) {
                            ((UserLockBottomSheetBehavior) mPaymentSuccessBehaviour).setLocked(true);
                        }
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
        }

        // These settings are applied on every show, not only when the sheet is first built.
        mPaymentSuccessDialog.setCancelable(false);
        mPaymentSuccessDialog.setCanceledOnTouchOutside(false);
        // Peek height is 300 dp, converted to pixels by Utils.dpToPx.
        mPaymentSuccessBehaviour.setPeekHeight(Utils.dpToPx(300));
        mPaymentSuccessDialog.show();
    }

    /**
     * Repeat reruns the whole load, and Close finishes the activity, so the user either retries
     * the SAM card read or leaves the screen.
     */
    private void showNoSamCardErrorAlert() {
        showProgress(false, "");
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.error_no_sam_card)
                .setPositiveButton(R.string.repeat, (dialog1, which) -> getZReportInfo())
                .setNegativeButton(R.string.close, (dialog1, which) -> finish())
                .setCancelable(false)
                .show();
        dialog.show();
    }
}
