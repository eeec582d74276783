/*
 * Gives fragments the same dialog helpers as the activity: one progress dialog and one error
 * dialog, each built lazily on the host activity, reused across calls and dismissed in onDestroy.
 * Subclasses must also supply their own onBackPressed.
 */
package com.lorletor.cashbox.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.lorletor.cashbox.R;

public abstract class BaseFragment extends Fragment {
    private ProgressDialog mProgressDialog;
    private AlertDialog mErrorDialog;

    public abstract boolean onBackPressed();

    public interface ErrorDialogCallback {
        void onRetry();

        void onCancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mErrorDialog != null) mErrorDialog.dismiss();
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    public void showProgress(boolean visible, String message) {
        if (mProgressDialog == null) {
            // Built on getActivity(), so the first call must come while the fragment is attached
            // to an activity.
            mProgressDialog = new ProgressDialog(getActivity(), R.style.DialogTheme);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
        }

        // Null or empty text falls back to the loading string; getString also needs the fragment
        // to be attached.
        if (TextUtils.isEmpty(message)) {
            mProgressDialog.setMessage(getString(R.string.loading_message));
        } else {
            mProgressDialog.setMessage(message);
        }

        if (visible) {
            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Takes the activity's callback type, so one callback object works with both helpers; error
     * must not be null.
     */
    public void showError(boolean visible, ApiError error, BaseActivity.ErrorDialogCallback callback) {
        if (mErrorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
            builder.setCancelable(false);
            mErrorDialog = builder.create();
        }

        String errorMessage = error.errorMessage;
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = getString(R.string.error_unknown);
        }
        mErrorDialog.setMessage(errorMessage);
        if (callback != null) {
            mErrorDialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                getString(R.string.repeat),
                (dialog, which) -> {
                    callback.onRetry();
                });
        } else {
            mErrorDialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                null,
                (DialogInterface.OnClickListener) null);
        }
        // Null until the dialog has been shown once; afterwards the button is updated in place,
        // visible only when a callback exists.
        Button retryButton = mErrorDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (retryButton != null) {
            retryButton.setText(R.string.repeat);
            retryButton.setVisibility(callback != null ? View.VISIBLE : View.GONE);
        }
        mErrorDialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            getString(R.string.close),
            (dialog, which) -> {
                // Close dismisses the dialog, then reports the cancellation to the callback if one
                // was passed.
                mErrorDialog.dismiss();
                if (callback != null) callback.onCancel();
            });

        if (visible) {
            mErrorDialog.show();
        } else {
            mErrorDialog.dismiss();
        }
    }
}
