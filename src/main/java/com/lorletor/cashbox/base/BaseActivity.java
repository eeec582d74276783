/*
 * Gives activities an up button that acts as back, plus one progress dialog and one error dialog,
 * each built lazily on first use, reused on later calls and dismissed in onDestroy. Callers toggle
 * each dialog with a visible flag; the error dialog always offers close, and offers retry only
 * when a callback is passed.
 */
package com.lorletor.cashbox.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.lorletor.cashbox.R;

public class BaseActivity extends AppCompatActivity {
    private ProgressDialog mProgressDialog;
    private AlertDialog mErrorDialog;

    public interface ErrorDialogCallback {
        void onRetry();

        void onCancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home (up) item is treated as back and consumed; other items get the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Either field is still null if that dialog was never requested, hence the checks.
        if (mErrorDialog != null) mErrorDialog.dismiss();
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    /**
     * Runs the action on the main thread unless this activity is destroyed by then (left or
     * rotated): a worker's result must not show a dialog on a dead window, as that throws.
     */
    protected void runOnUiThreadIfAlive(Runnable action) {
        runOnUiThread(() -> {
            if (!isDestroyed()) action.run();
        });
    }

    public void showProgress(boolean visible, String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, R.style.DialogTheme);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
        }

        // A null or empty message falls back to the loading text, so each call replaces whatever
        // text the previous call left.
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
     * error must not be null, since its message is read directly; an empty message shows the
     * unknown-error text instead.
     */
    public void showError(boolean visible, ApiError error, ErrorDialogCallback callback) {
        if (mErrorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            // Not cancelable, so the dialog closes only through its buttons or a call with visible
            // false.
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
                DialogInterface.BUTTON_POSITIVE, null, (DialogInterface.OnClickListener) null);
        }
        // getButton returns null until the dialog has been shown once, so on later calls the
        // existing button is relabelled and shown or hidden here to match whether a callback was
        // passed.
        Button retryButton = mErrorDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (retryButton != null) {
            retryButton.setText(R.string.repeat);
            retryButton.setVisibility(callback != null ? View.VISIBLE : View.GONE);
        }
        mErrorDialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            getString(R.string.close),
            (dialog, which) -> {
                // Close always dismisses first, then tells the callback, if any, about the
                // cancellation.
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
