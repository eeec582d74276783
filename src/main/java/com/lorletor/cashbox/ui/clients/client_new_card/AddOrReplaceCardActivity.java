/*
 * Screen that takes a loyalty card number and sends it for a client, either as a new card or as a
 * replacement for an existing card. The intent extras client_id and card_id go to the presenter,
 * and the presenter chooses the request from them. The replace_mode extra only sets the title and
 * the success text. The presenter reports back through showLoading, showError and showResult, and
 * closing the success dialog finishes the screen with RESULT_OK.
 */
package com.lorletor.cashbox.ui.clients.client_new_card;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.utils.LogManager;

public class AddOrReplaceCardActivity extends BaseActivity implements AddOrReplaceCardPresenter.ViewContract
{
    private static final String TAG = AddOrReplaceCardActivity.class.getSimpleName();

    private AddOrReplaceCardPresenter mPresenter;

    private EditText mInputView;

    private TextInputLayout mInputLayoutView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogManager.printLog(TAG, "onCreate");
        setContentView(R.layout.activity_add_or_replace_card);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // replace_mode defaults to false, so a missing extra shows the add-card title. This flag
        // does not choose which request is sent; card_id does, inside the presenter.
        boolean isReplaceMode = getIntent().getBooleanExtra("replace_mode", false);
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(isReplaceMode ? R.string.replace_card : R.string.add_new_card);
        }
        initViews();
        // The presenter is built after initViews. The save listener reads mPresenter only when
        // tapped, which is after onCreate has finished.
        initPresenters();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LogManager.printLog(TAG, "onDestroy");
        // mPresenter is still null if onCreate stopped before initPresenters ran.
        if(mPresenter != null)
        {
            mPresenter.onDetach();
        }
    }

    @Override
    public void showLoading(boolean b)
    {
        LogManager.printLog(TAG, "showLoading -> " + b);
        showProgress(b, getString(R.string.progress_sending_request));
    }

    @Override
    public void showError(ApiError apiError)
    {
        LogManager.printLog(TAG, "showError -> " + apiError.errorMessage);
        showError(true, apiError, new ErrorDialogCallback()
        {
            @Override
            public void onRetry()
            {
                LogManager.printLog(TAG, "onRetry");
                // Retry reads and checks the field again, so whatever text is in the field at
                // retry time is what gets sent.
                attemptToSendData();
            }

            @Override
            public void onCancel()
            {
                LogManager.printLog(TAG, "onCancel");
            }
        });
    }

    @Override
    public void showResult()
    {
        LogManager.printLog(TAG, "showResult");
        // replace_mode is read from the intent again here rather than kept from onCreate. Both
        // reads use the same default of false, so the title and the message agree.
        boolean isReplaceMode = getIntent().getBooleanExtra("replace_mode", false);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(isReplaceMode ? R.string.success_card_replace : R.string.success_new_card_create)
                .setNegativeButton(R.string.close, (dialog1, which) ->
                {
                    // RESULT_OK with an empty intent tells the caller that a card was saved; no
                    // card data is passed back. Because of setCancelable(false), this button is
                    // the only way to dismiss the dialog.
                    setResult(RESULT_OK, new Intent());
                    finish();
                })
                .setCancelable(false)
                .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#2196f3"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#2196f3"));
        dialog.show();
    }

    private void initViews()
    {
        mInputView = findViewById(R.id.cardNumberInput);
        mInputLayoutView = findViewById(R.id.cardNameInputLayout);
        findViewById(R.id.saveBtn).setOnClickListener(v -> attemptToSendData());
    }

    private void initPresenters()
    {
        String clientId = getIntent().getStringExtra("client_id");
        String cardId = getIntent().getStringExtra("card_id");
        JowiShopApp app = ((JowiShopApp) getApplication());
        mPresenter = new AddOrReplaceCardPresenter(app.getRxSchedulers(), app.getInjectManager().getClientRepo(), this);
        mPresenter.onAttach();
        mPresenter.init(clientId, cardId);
    }

    /**
     * The input is checked before any request is made. Whitespace-only text such as "   " trims to
     * empty, so the field error is shown and the presenter is never called. The old error is
     * cleared first so it does not stay visible after a valid attempt.
     */
    private void attemptToSendData()
    {
        mInputLayoutView.setError(null);
        String cardNumber = mInputView.getText().toString().trim();
        if(cardNumber.isEmpty())
        {
            mInputLayoutView.setError(getString(R.string.error_fill_card_number));
            return;
        }
        JowiShopApp app = ((JowiShopApp) getApplication());
        // The trade point id is read from the auth controller each time the user sends, not once
        // when the screen opens.
        mPresenter.addCard(app.getAuthController().getTradePointId(), cardNumber);
    }
}
