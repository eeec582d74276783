/*
 * Modal dialog that asks for a payment amount in a chosen currency and hands it back through
 * Callback. init must run before the dialog is used: it stores the currency and pay type, converts
 * the amount due into that currency, sets the cap on the NumberTextWatcher and prefills the field.
 * OK reports only a positive amount, Cancel calls onCancel, and both close the dialog.
 */
package com.lorletor.cashbox.ui.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.lorletor.cashbox.R;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.model.UIShopPayType;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class InputAmountDialog extends Dialog {
    private static final String TAG = "InputAmountDialog";

    private EditText mInputView;
    private TextView mErrorView;
    private NumberTextWatcher mNumberTextWatcher;
    private UIShopCurrencyDetail mCurrencyDetail;
    private UIShopPayType mShopPayType;

    private InputAmountDialog.Callback mCallback;
    private DecimalFormat mCurrencyDecimalFormat;

    /**
     * context is cast to Activity when hiding the keyboard, so it must be an Activity.
     */
    public InputAmountDialog(Context context, InputAmountDialog.Callback callback) {
        super(context);
        setContentView(R.layout.dialog_amount_input);

        mCallback = callback;

        mInputView = findViewById(R.id.input);
        mErrorView = findViewById(R.id.error);

        findViewById(R.id.okBtn).setOnClickListener(v -> {
            if (mCallback != null) {
                String input = mInputView.getText().toString().trim();
                // an emptied field counts as no amount
                double totalAmount = input.isEmpty() ? 0 : Double.parseDouble(input);
                // A zero amount reports nothing, yet the dialog still closes without calling
                // onCancel.
                if (totalAmount > 0) {
                    mCallback.onSuccess(mCurrencyDetail, mShopPayType, totalAmount);
                }
                Utils.hideKeyboard((Activity) context, mInputView);
            }
            dismiss();
        });
        findViewById(R.id.cancelBtn).setOnClickListener(v -> {
            if (mCallback != null)
                mCallback.onCancel();
            Utils.hideKeyboard((Activity) context, mInputView);
            dismiss();
        });

        // The back key and outside taps cannot close the dialog, so only the two buttons end it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // Each edit is reformatted to at most two fraction digits and capped at the value set in
        // init.
        mNumberTextWatcher = new NumberTextWatcher(mInputView, "#.##");
        mInputView.addTextChangedListener(mNumberTextWatcher);

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        // Always uses '.' as the decimal separator whatever the device locale, matching the
        // watcher's separator.
        mCurrencyDecimalFormat = new DecimalFormat("#.##", otherSymbols);
    }

    public void init(double totalAmount, UIShopCurrencyDetail currency, UIShopPayType payType) {
        LogManager.printLog(TAG, "currency -> " + currency.symbol);
        LogManager.printLog(TAG, "rate -> " + currency.value);
        LogManager.printLog(TAG, "maxValue -> " + totalAmount);
        LogManager.printLog(TAG, "total -> " + (currency.isDefault ? totalAmount : totalAmount / currency.value));

        mCurrencyDetail = currency;
        mShopPayType = payType;

        // only cash payments may exceed the amount due
        boolean restrictToMaxValue = !payType.name.equals("cash");

        // A non-default currency divides by its value, so 100 due with a value of 4 prefills 25.
        double value = currency.isDefault ? totalAmount : totalAmount / currency.value;
        mNumberTextWatcher.setMaxValue(value, restrictToMaxValue);
        mErrorView.setText("");
        mInputView.setText(mCurrencyDecimalFormat.format(value));
        mInputView.setSelection(mInputView.getText().length());
        mInputView.requestFocus();
        // Selecting all after the cursor move lets the first keystroke replace the prefilled
        // amount.
        mInputView.selectAll();
        Utils.showKeyBoard(getContext(), mInputView);
    }

    public interface Callback {
        void onSuccess(UIShopCurrencyDetail currencyDetail, UIShopPayType payType, double amount);

        void onCancel();
    }
}
