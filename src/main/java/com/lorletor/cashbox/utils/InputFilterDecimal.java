package com.lorletor.cashbox.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets through only decimal numbers with at most digitsBefore digits before the separator and
 * digitsAfter digits after it, and, once set, no larger than the maximum value.
 */
public class InputFilterDecimal implements InputFilter {

    private final int mDigitsBefore;
    private final int mDigitsAfter;
    private double mMaxValue = Double.MAX_VALUE;

    public InputFilterDecimal(int digitsBefore, int digitsAfter) {
        mDigitsBefore = digitsBefore;
        mDigitsAfter = digitsAfter;
    }

    public void setMaxValue(double maxValue) {
        mMaxValue = maxValue;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) return null;
        String normalized = result.replace(',', '.');
        if (!normalized.matches("\\d{0," + mDigitsBefore + "}(\\.\\d{0," + mDigitsAfter + "})?")) {
            return dest.subSequence(dstart, dend);
        }
        if (!normalized.equals(".") && Double.parseDouble(normalized) > mMaxValue) {
            return dest.subSequence(dstart, dend);
        }
        return null;
    }
}
