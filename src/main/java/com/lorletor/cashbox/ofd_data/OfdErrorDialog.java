/*
 * Shows a dialog that cannot be cancelled and leads the cashier through a SAM card error. It shows
 * one of three prompts: close the current report, open a new report, or send unsent data. OK runs
 * the matching SamCardController call on a new thread while the progress view replaces the main
 * view, and the result goes back to the UI thread through runOnUiThread. On success a follow-up
 * prompt appears; on failure showSamCardError picks the next prompt from the result code. A
 * successful close or sync leads on to opening a new report, and only a successful open ends with
 * Callback.onSuccess.
 */
package com.lorletor.cashbox.ofd_data;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorletor.cashbox.R;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.ofd_data.ofd.OfdSamCardStatusTypes;
import com.lorletor.cashbox.ofd_data.ofd.SamCardController;
import com.lorletor.cashbox.utils.LogManager;

public class OfdErrorDialog extends Dialog {

    final static String TAG = OfdErrorDialog.class.getSimpleName();

    /**
     * Used for strings and cast to Activity to get back to the UI thread, so it must be an
     * Activity.
     */
    private Context mContext;
    private DataManager mDataManager;
    private View mMainView;
    private TextView mMainDescriptionView;
    private Button mOkBtn;
    private Button mCancelBtn;
    private View mProgressView;
    private TextView mProgressTitleView;

    /**
     * May be null; every use checks it first.
     */
    private Callback mCallback;

    public OfdErrorDialog(Context context, DataManager dataManager, Callback callback) {
        super(context);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.dialog_ofd_error);
        // Back presses and touches outside do nothing, so the dialog closes through its buttons,
        // and each of those calls the callback before dismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        this.mContext = context;
        this.mCallback = callback;
        this.mDataManager = dataManager;

        this.mMainView = findViewById(R.id.mainView);
        this.mMainDescriptionView = findViewById(R.id.description);
        this.mOkBtn = findViewById(R.id.okBtn);
        this.mCancelBtn = findViewById(R.id.cancelBtn);

        this.mProgressView = findViewById(R.id.progressView);
        this.mProgressTitleView = findViewById(R.id.progressTitle);
    }

    /**
     * Both buttons are made visible again, because an earlier state may have hidden OK (plain
     * error) or Cancel (report opened). Setting a new listener drops the one from the earlier
     * state.
     */
    public void showCloseReportView(){
        showProgressView(false);
        mOkBtn.setVisibility(View.VISIBLE);
        mCancelBtn.setVisibility(View.VISIBLE);

        String str = mContext.getString(R.string.error_report_should_be_closed);
        StringBuilder description = new StringBuilder(str);
        mMainDescriptionView.setText(description);

        mOkBtn.setOnClickListener(v -> closeCurrentReport());
        mCancelBtn.setOnClickListener(v -> {
            if (mCallback != null) mCallback.onCancel();
            dismiss();
        });
    }

    public void showOpenReportView(){
        showProgressView(false);
        mOkBtn.setVisibility(View.VISIBLE);
        mCancelBtn.setVisibility(View.VISIBLE);

        String str = mContext.getString(R.string.ofd_request_open_new_report);
        StringBuilder description = new StringBuilder(str);
        mMainDescriptionView.setText(description);

        mOkBtn.setOnClickListener(v -> openNewReport());
        mCancelBtn.setOnClickListener(v -> {
            if (mCallback != null) mCallback.onCancel();
            dismiss();
        });
    }

    public void showSendUnsentDataView(){
        showProgressView(false);
        mOkBtn.setVisibility(View.VISIBLE);
        mCancelBtn.setVisibility(View.VISIBLE);

        String str = mContext.getString(R.string.ofd_unsent_data);
        StringBuilder description = new StringBuilder(str);
        mMainDescriptionView.setText(description);

        mOkBtn.setOnClickListener(v -> sendUnsentReceipts());
        mCancelBtn.setOnClickListener(v -> {
            if (mCallback != null) mCallback.onCancel();
            dismiss();
        });
    }

    /**
     * The progress view is shown on the UI thread before the worker starts. Here, unlike the other
     * two actions, device and SAM card errors that the controller reports through its callbacks
     * are also sent to showSamCardError.
     */
    private void closeCurrentReport(){
        mProgressTitleView.setText(R.string.progress_sending_request);
        showProgressView(true);
        new Thread(() -> {
            SamCardController samCardController = new SamCardController(mDataManager, new SamCardController.Callback() {
                @Override
                public void showDeviceError(int resultCode) {
                    LogManager.printLog(TAG, "showDeviceError -> " + resultCode);
                    OfdErrorDialog.this.showSamCardError(resultCode);
                }

                @Override
                public void showSamCardError(int resultCode) {
                    LogManager.printLog(TAG, "showSamCardError -> " + resultCode);
                    OfdErrorDialog.this.showSamCardError(resultCode);
                }

                @Override
                public void onQrCodeDataReady(String data) {
                    LogManager.printLog(TAG, "onQrCodeDataReady -> " + data);
                }
            });
            int resultCode = samCardController.closeZReport();
            // Only OfdSamCardStatusTypes.SUCCESS counts as success; any other code goes to
            // showSamCardError.
            boolean isSuccess = resultCode == OfdSamCardStatusTypes.SUCCESS;
            // The controller is released on the worker thread for both outcomes, before the result
            // is posted.
            samCardController.release();

            if (isSuccess) {
                ((Activity)mContext).runOnUiThread(() -> {
                    showProgressView(false);
                    showSuccessfulReportClose();
                });
            } else {
                ((Activity)mContext).runOnUiThread(() -> showSamCardError(resultCode));
            }
        }).start();
    }

    /**
     * The controller callbacks here only log, so the returned code alone decides the outcome;
     * success leads to showSuccessfulReportOpen, the only path to onSuccess.
     */
    private void openNewReport(){
        mProgressTitleView.setText(R.string.progress_sending_request);
        showProgressView(true);
        new Thread(() -> {
            SamCardController samCardController = new SamCardController(mDataManager, new SamCardController.Callback() {
                @Override
                public void showDeviceError(int resultCode) {
                    LogManager.printLog(TAG, "showDeviceError -> " + resultCode);
                }

                @Override
                public void showSamCardError(int resultCode) {
                    LogManager.printLog(TAG, "showSamCardError -> " + resultCode);
                }

                @Override
                public void onQrCodeDataReady(String data) {
                    LogManager.printLog(TAG, "onQrCodeDataReady -> " + data);
                }
            });
            int resultCode = samCardController.openZReport();
            boolean isSuccess = resultCode == OfdSamCardStatusTypes.SUCCESS;
            samCardController.release();

            if (isSuccess){
                ((Activity)mContext).runOnUiThread(()-> {
                    showProgressView(false);
                    showSuccessfulReportOpen();
                });
            } else {
                ((Activity)mContext).runOnUiThread(()-> showSamCardError(resultCode));
            }
        }).start();
    }

    private void sendUnsentReceipts(){
        mProgressTitleView.setText(R.string.progress_sending_request);
        showProgressView(true);
        new Thread(() -> {
            SamCardController samCardController = new SamCardController(mDataManager, new SamCardController.Callback() {
                @Override
                public void showDeviceError(int resultCode) {
                    LogManager.printLog(TAG, "showDeviceError -> " + resultCode);
                }

                @Override
                public void showSamCardError(int resultCode) {
                    LogManager.printLog(TAG, "showSamCardError -> " + resultCode);
                }

                @Override
                public void onQrCodeDataReady(String data) {
                    LogManager.printLog(TAG, "onQrCodeDataReady -> " + data);
                }
            });
            // This call gives a boolean and no code, so a failure is passed on as -1.
            boolean success = samCardController.sendUnsentReceipts();
            samCardController.release();

            if (success) {
                ((Activity) mContext).runOnUiThread(() -> {
                    showProgressView(false);
                    showSuccessfulDataSync();
                });
            } else {
                ((Activity) mContext).runOnUiThread(() -> showSamCardError(-1));
            }
        }).start();
    }


    /**
     * The progress view and the main view are always shown one at a time.
     */
    private void showProgressView(boolean show){
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mMainView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * After a close the dialog offers to open a new report; OK runs openNewReport.
     */
    private void showSuccessfulReportClose(){
        StringBuilder description = new StringBuilder();
        description.append(mContext.getString(R.string.report_successfully_closed) + ".\n");
        description.append(mContext.getString(R.string.ofd_request_open_new_report));

        mMainDescriptionView.setText(description);

        mOkBtn.setVisibility(View.VISIBLE);
        mCancelBtn.setVisibility(View.VISIBLE);
        mOkBtn.setOnClickListener(v -> openNewReport());
        mCancelBtn.setOnClickListener(v -> {
            if (mCallback != null) mCallback.onCancel();
            dismiss();
        });
    }

    private void showSuccessfulReportOpen(){
        String str = mContext.getString(R.string.report_open_success);
        StringBuilder description = new StringBuilder(str);
        mMainDescriptionView.setText(description);

        mOkBtn.setVisibility(View.VISIBLE);
        // Cancel is hidden here, so OK is the only way out and it reports success.
        mCancelBtn.setVisibility(View.GONE);
        mOkBtn.setOnClickListener(v -> {
            if (mCallback != null) mCallback.onSuccess();
            dismiss();
        });
    }

    /**
     * After a sync the dialog offers to open a new report, as after a close.
     */
    private void showSuccessfulDataSync(){
        StringBuilder description = new StringBuilder();
        description.append(mContext.getString(R.string.reports_and_receipts_sync_success) + ".\n");
        description.append(mContext.getString(R.string.ofd_request_open_new_report));

        mMainDescriptionView.setText(description);

        mOkBtn.setVisibility(View.VISIBLE);
        mCancelBtn.setVisibility(View.VISIBLE);
        mOkBtn.setOnClickListener(v -> openNewReport());
        mCancelBtn.setOnClickListener(v -> {
            if (mCallback != null) mCallback.onCancel();
            dismiss();
        });
    }

    /**
     * Hides the progress view first, since it runs after a worker finishes. The order of checks
     * matters: -1 (failed sync) is handled first, then codes that need a report close, then codes
     * that need a data sync, and any other code just shows its description.
     */
    final void showSamCardError(int resultCode){
        LogManager.printLog(TAG, "showSamCardError -> " + OfdSamCardStatusTypes.getResultCodeInStr(resultCode));
        showProgressView(false);

        // -1 is checked before the classifiers, so a failed sync never depends on how they treat
        // that value.
        if (resultCode == -1){
            showSendUnsentDataView();

        } else if (OfdSamCardStatusTypes.shouldCloseReport(resultCode)){
            showCloseReportView();

        } else if (OfdSamCardStatusTypes.shouldSyncData(resultCode)) {
            showSendUnsentDataView();

        } else {
            String description = OfdSamCardStatusTypes.getResultCodeDescription(mContext, resultCode);
            mMainDescriptionView.setText(description);

            // For other codes the cashier gets no retry, only Cancel.
            mOkBtn.setVisibility(View.GONE);
            mCancelBtn.setVisibility(View.VISIBLE);
            mCancelBtn.setOnClickListener(v -> {
                if (mCallback != null) mCallback.onCancel();
                dismiss();
            });
        }
    }

    /**
     * onSuccess comes only after a new report opens; onCancel comes from every Cancel button.
     */
    public interface Callback {
        void onSuccess();
        void onCancel();
    }
}
