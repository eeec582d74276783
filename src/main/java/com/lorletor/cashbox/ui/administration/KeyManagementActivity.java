/*
 * Builds a master key from hex components typed by an operator and loads it only if a typed check
 * value matches. The save button validates the fields, generateKey XORs the bytes of components 1
 * and 2, and generateKCV encrypts a zero block under that key through DESUtils. A match stores key
 * and check value through the app's auth controller and shows a dialog whose Close ends the
 * screen. A mismatch shows an error dialog and leaves the fields for correction.
 */
package com.lorletor.cashbox.ui.administration;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.ofd_data.sam_card.ByteUtils;
import com.lorletor.cashbox.utils.LogManager;

public class KeyManagementActivity extends BaseActivity {

    private static final String TAG = KeyManagementActivity.class.getSimpleName();

    private EditText mComponent1View;
    private EditText mComponent2View;
    private EditText mComponent3View;
    private EditText mKCVView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_management);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
    }

    private void initViews() {
        mComponent1View = findViewById(R.id.component1);
        mComponent2View = findViewById(R.id.component2);
        mComponent3View = findViewById(R.id.component3);
        mKCVView = findViewById(R.id.kcv);
        findViewById(R.id.saveBtn).setOnClickListener(v -> attemptToGenerateKey());
    }

    /**
     * Checks run in field order and stop at the first failure, which focuses that field and
     * returns with no message. 32 hex characters are 16 key bytes.
     */
    private void attemptToGenerateKey() {
        String component1 = mComponent1View.getText().toString().trim().toUpperCase();
        String component2 = mComponent2View.getText().toString().trim().toUpperCase();
        String component3 = mComponent3View.getText().toString().trim().toUpperCase();
        String KCV = mKCVView.getText().toString().trim().toUpperCase();

        if (component1.isEmpty()) {
            mComponent1View.requestFocus();
            return;
        }
        if (component1.length() < 32) {
            mComponent1View.requestFocus();
            return;
        }
        if (component2.isEmpty()) {
            mComponent2View.requestFocus();
            return;
        }
        // Component 2 may not be shorter than component 1, because generateKey reads bytes2 at
        // every index of bytes1 and would run past its end.
        if (component2.length() < 32 || component2.length() < component1.length()) {
            mComponent2View.requestFocus();
            return;
        }
        if (KCV.isEmpty()) {
            mKCVView.requestFocus();
            return;
        }
        // The computed value is exactly 6 characters, so only an entry of 6 characters can match.
        // Both sides are uppercased, so case does not matter.
        if (KCV.length() < 6) {
            mKCVView.requestFocus();
            return;
        }

        String key = this.generateKey(component1, component2, component3);
        String kcv = this.generateKCV(key);

        LogManager.printLog(TAG, "ENTERED KCV : " + KCV);
        LogManager.printLog(TAG, "CALC.   KCV : " + kcv);

        if (KCV.equals(kcv)) {
            ((JowiShopApp) getApplication()).getDataManager().getAuthController()
                    .storeMasterKeyAndKCV(key, kcv);
            showSuccessMessage();
        } else showErrorMessage();
    }

    private void showErrorMessage() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.error_cannot_generate_key)
                .setNegativeButton(R.string.close, null)
                .setCancelable(false)
                .show()
                .show();
    }

    /**
     * Only the success dialog finishes the activity on Close.
     */
    private void showSuccessMessage() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.master_key_successfully_loaded)
                .setNegativeButton(R.string.close, (dialog, which) -> finish())
                .setCancelable(false)
                .show()
                .show();
    }

    /**
     * The key is as long as component 1. The index i is incremented while storing, so bytes2[i -
     * 1] is the same position as b1; for example, bytes 0x12 and 0x30 give 0x22.
     */
    private String generateKey(String component1, String component2, String component3) {
        byte[] bytes1 = ByteUtils.hexStringToByteArray(component1);
        byte[] bytes2 = ByteUtils.hexStringToByteArray(component2);
        byte[] resultBytes = new byte[bytes1.length];
        int i = 0;
        for (byte b1 : bytes1) resultBytes[i++] = (byte) (b1 ^ bytes2[i - 1]);
        return ByteUtils.bytesToHexString(resultBytes).toUpperCase();
    }

    /**
     * The check value is one zero block of 8 bytes encrypted under the key. Only its first 3 bytes
     * are kept, as 6 uppercase hex characters. A key that the cipher refuses, neither 16 nor 24
     * bytes long, has none: null, which no entered value matches.
     */
    private String generateKCV(String key) {
        byte[] bytes = ByteUtils.hexStringToByteArray(key);
        byte[] DATA = ByteUtils.hexStringToByteArray("0000000000000000");
        byte[] encryptedBytes = DESUtils.encrypt(bytes, DATA);
        if (encryptedBytes == null) return null;
        return ByteUtils.bytesToHexString(encryptedBytes).substring(0, 6).toUpperCase();
    }
}
