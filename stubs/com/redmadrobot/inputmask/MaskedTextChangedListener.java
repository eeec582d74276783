package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Stand-in for redmadrobot's input-mask-android (not served by any registry), written from this
 * app's calls. A TextWatcher that keeps the field's text in the shape of a mask and reports the
 * extracted value. Mask syntax: characters outside brackets are literals; inside brackets '0' is a
 * required digit, '9' an optional digit, 'A' a required letter, 'a' an optional letter, '_' a
 * required letter or digit and '-' an optional one. With autocomplete, literals that follow the
 * typed characters are added at once.
 */
public class MaskedTextChangedListener implements TextWatcher {

    public interface ValueListener {
        void onTextChanged(boolean maskFilled, String extractedValue);
    }

    private final String mFormat;
    private final boolean mAutocomplete;
    private final EditText mField;
    private final TextWatcher mListener;
    private final ValueListener mValueListener;
    private boolean mEditing;

    public MaskedTextChangedListener(String format, boolean autocomplete, EditText field,
                                     TextWatcher listener, ValueListener valueListener) {
        mFormat = format;
        mAutocomplete = autocomplete;
        mField = field;
        mListener = listener;
        mValueListener = valueListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!mEditing && mListener != null) mListener.beforeTextChanged(s, start, count, after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!mEditing && mListener != null) mListener.onTextChanged(s, start, before, count);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mEditing) return;
        StringBuilder formatted = new StringBuilder();
        StringBuilder extracted = new StringBuilder();
        boolean filled = apply(s.toString(), formatted, extracted);
        if (!formatted.toString().equals(s.toString())) {
            mEditing = true;
            s.replace(0, s.length(), formatted);
            mField.setSelection(s.length());
            mEditing = false;
        }
        if (mListener != null) mListener.afterTextChanged(s);
        if (mValueListener != null) mValueListener.onTextChanged(filled, extracted.toString());
    }

    /**
     * Fits the typed text into the mask; returns true when every required slot is filled.
     */
    private boolean apply(String text, StringBuilder formatted, StringBuilder extracted) {
        int pos = 0;
        boolean inBlock = false;
        boolean filled = true;
        StringBuilder pendingLiterals = new StringBuilder();
        for (int i = 0; i < mFormat.length(); i++) {
            char m = mFormat.charAt(i);
            if (m == '[') { inBlock = true; continue; }
            if (m == ']') { inBlock = false; continue; }
            if (!inBlock) {
                if (pos < text.length() && text.charAt(pos) == m) pos++;
                pendingLiterals.append(m);
                continue;
            }
            // skip typed characters that fit no slot of this kind
            while (pos < text.length() && !accepts(m, text.charAt(pos))) pos++;
            if (pos >= text.length()) {
                if (m == '0' || m == 'A' || m == '_') filled = false;
                break;
            }
            formatted.append(pendingLiterals);
            pendingLiterals.setLength(0);
            formatted.append(text.charAt(pos));
            extracted.append(text.charAt(pos));
            pos++;
        }
        if (mAutocomplete && (formatted.length() > 0 || !text.isEmpty())) formatted.append(pendingLiterals);
        return filled;
    }

    private static boolean accepts(char slot, char c) {
        switch (slot) {
            case '0': case '9': return Character.isDigit(c);
            case 'A': case 'a': return Character.isLetter(c);
            default: return Character.isLetterOrDigit(c);
        }
    }
}
