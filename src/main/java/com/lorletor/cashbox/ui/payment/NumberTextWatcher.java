/*
 * Keeps an EditText holding a number shaped by a DecimalFormat pattern while the user types.
 * beforeTextChanged saves the current text as a fallback. afterTextChanged parses the new text,
 * caps it when asked, reformats it, restores a trailing separator and typed fraction zeros that
 * the pattern drops, then shifts the cursor by the change in length. Text that fails to parse is
 * replaced by the saved text.
 */
package com.lorletor.cashbox.ui.payment;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.lorletor.cashbox.utils.LogManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class NumberTextWatcher implements TextWatcher {
    private static final String TAG = "NumberTextWatcher";

    private final DecimalFormat df;
    /**
     * Holds "." when the edited text contains the separator, otherwise it is empty. It is reset
     * before every change.
     */
    private String mFractionalPart;
    private final EditText mEditText;
    private String mPrevValidValue;
    /**
     * Count of zeros at the end of the typed fraction. They are re-added after formatting, up to
     * the pattern's limit on fraction digits.
     */
    private int trailingZeroCount;
    private double mMaxValue;
    private boolean mRestrictToMaxValue;

    public NumberTextWatcher(EditText editText, String pattern) {
        LogManager.printLog(TAG, "init");

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        df = new DecimalFormat(pattern, otherSymbols);
        mEditText = editText;
        mFractionalPart = "";
        mPrevValidValue = "";
        // There is no real cap until setMaxValue is called, and mRestrictToMaxValue starts false,
        // so capping applies only once it is enabled.
        mMaxValue = Double.MAX_VALUE;
    }

    public void setMaxValue(double maxValue, boolean restrictToMaxValue) {
        mMaxValue = maxValue;
        mRestrictToMaxValue = restrictToMaxValue;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        mPrevValidValue = charSequence.toString();
        mFractionalPart = "";
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // do nothing
    }

    @Override
    public void afterTextChanged(Editable editable) {
        LogManager.printLog(TAG, "afterTextChanged " + editable.toString());
        // Detaches itself because the setText calls below would otherwise fire this method again,
        // recursively.
        mEditText.removeTextChangedListener(this);
        String temp;

        if (editable != null && !editable.toString().isEmpty()) {
            try {
                int inilen, endlen;
                inilen = mEditText.getText().length();

                if (editable.toString().indexOf(String.valueOf(df.getDecimalFormatSymbols().getDecimalSeparator())) > -1) {
                    mFractionalPart = ".";
                    // Zeros typed at the end of the fraction are dropped by the pattern as well.
                    String typed = editable.toString();
                    trailingZeroCount = 0;
                    // Counts back from the end and stops at the separator, so "12.50" gives 1 and
                    // "12." gives 0.
                    for (int k = typed.length() - 1; k > typed.indexOf('.') && typed.charAt(k) == '0'; k--) {
                        trailingZeroCount++;
                    }
                }

                // Strips the grouping separator before parsing. A lone "." throws here, and the
                // text reverts to what it was before.
                double oldVal = Double.parseDouble(editable.toString().replace(String.valueOf(df.getDecimalFormatSymbols().getGroupingSeparator()), ""));

                int cp = mEditText.getSelectionStart();
                // With a cap of 50 and restriction on, typing "75" becomes "50".
                if (mRestrictToMaxValue && oldVal > mMaxValue) {
                    oldVal = mMaxValue;
                }
                temp = df.format(oldVal);
                mEditText.setText(temp);
                // keep a trailing separator and trailing fraction zeros the user has just typed
                String sWithoutTrailingZeroes = mEditText.getText().toString();
                if (!mFractionalPart.isEmpty()) {
                    if (!sWithoutTrailingZeroes.contains(".")) {
                        // Example with "#.##": "12.50" formats to "12.5", and the count of one
                        // zero adds back "0" to give "12.50". "12." formats to "12" and gets "."
                        // back so typing can continue.
                        sWithoutTrailingZeroes += mFractionalPart;
                    }
                    int digits = sWithoutTrailingZeroes.length() - sWithoutTrailingZeroes.indexOf('.') - 1;
                    for (int k = 0; k < trailingZeroCount && digits < df.getMaximumFractionDigits(); k++, digits++) {
                        sWithoutTrailingZeroes += "0";
                    }
                }
                mEditText.setText(sWithoutTrailingZeroes);
                endlen = mEditText.getText().length();
                // Shifts the cursor by how much the text grew or shrank. A result of 0 or at or
                // past the end puts the cursor at the end.
                int sel = (cp + (endlen - inilen));
                if (sel > 0 && sel < mEditText.getText().length()) {
                    mEditText.setSelection(sel);
                } else if (trailingZeroCount > -1) {
                    mEditText.setSelection(mEditText.getText().length());
                } else {
                    mEditText.setSelection(mEditText.getText().length());
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // Restores the text as it was just before this edit.
                mEditText.setText(mPrevValidValue);
                mEditText.setSelection(mPrevValidValue.length());
            }
        }

        // Re-attached in every case, including empty text, so the next edit is handled.
        mEditText.addTextChangedListener(this);
    }
}
