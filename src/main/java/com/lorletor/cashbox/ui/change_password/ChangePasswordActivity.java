/*
 * Runs a screen where the user types a new password twice and submits it together with a code
 * taken from the launching intent. onCreate builds the views and then the presenter. Text watchers
 * keep the confirmation error and the button's enabled state in step with both fields. A button
 * click revalidates the trimmed values before calling the presenter. The presenter reports back
 * through the ViewContract methods: success returns RESULT_OK to the caller and closes the screen,
 * while failure is forwarded to BaseActivity, and onDestroy detaches the presenter.
 */
package com.lorletor.cashbox.ui.change_password;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.utils.LogManager;

public class ChangePasswordActivity extends BaseActivity implements ChangePasswordPresenter.ViewContract {

    /* *
     * *************************************************************************************************************
     * Constants
     * *************************************************************************************************************
     * */
    private static final String TAG = ChangePasswordActivity.class.getSimpleName();

    /**
     * *
     * *************************************************************************************************************
     * Params
     * *************************************************************************************************************
     */
    private EditText mPasswordView;
    private TextView mPasswordErrorView;
    private EditText mPasswordConfirmView;
    private TextView mPasswordConfirmErrorView;
    private Button mChangePasswordBtn;

    /**
     * *
     * *************************************************************************************************************
     * Link to Presenter
     * *************************************************************************************************************
     */
    private ChangePasswordPresenter mPresenter;

    /**
     * *
     * *************************************************************************************************************
     * Custom Activity methods
     * *************************************************************************************************************
     */

    /**
     * Activity entry point
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // activity toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar has to be installed as the support action bar before getSupportActionBar can
        // return it for the up button below.
        setSupportActionBar(toolbar);

        // activity action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // enable home button
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // init activity views
        initViews();

        // init activity
        init();
    }

    /**
     * *
     * *************************************************************************************************************
     * Activity Lifecycle methods
     * *************************************************************************************************************
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDetach hands the tasks that changePassword registered with addTask to cancelTasks, so
        // mPresenter must already exist, which init guarantees during onCreate.
        mPresenter.onDetach();
    }

    /**
     * *
     * *************************************************************************************************************
     * Presenter View contract methods
     * *************************************************************************************************************
     */
    @Override
    public void showLoading(boolean show) {
        LogManager.printLog(TAG, "showLoading -> " + show);
        showProgress(show, getString(R.string.progress_set_new_password));
    }

    @Override
    public void showError(ApiError error) {
        LogManager.printLog(TAG, "showError -> " + error.errorMessage);
        showError(true, error, null);
    }

    @Override
    public void showSuccess() {
        LogManager.printLog(TAG, "showSuccess");
        // An empty result intent is sent back with RESULT_OK, so the caller learns only that the
        // change succeeded and gets none of the response data.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * *
     * *************************************************************************************************************
     * Custom methods
     * *************************************************************************************************************
     */

    /**
     * Init activity views
     *
     */
    private void initViews() {
        // link to views
        mPasswordView = findViewById(R.id.passwordInput);
        mPasswordErrorView = findViewById(R.id.passwordInputError);
        mPasswordConfirmView = findViewById(R.id.passwordConfirmInput);
        mPasswordConfirmErrorView = findViewById(R.id.passwordConfirmInputError);
        mChangePasswordBtn = findViewById(R.id.changeBtn);

        // listen view events
        mPasswordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Editing the password clears its own error and then reruns the confirmation
                // check, because a change here can make the existing confirmation match or stop
                // matching.
                mPasswordErrorView.setText("");

                // check error condition
                updateErrorState(mPasswordConfirmView.getText().toString());
            }
        });

        mPasswordConfirmView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // check error condition
                updateErrorState(editable.toString());
            }
        });

        // The click path revalidates everything, because the live checks compare untrimmed text
        // and never put a message under an empty password field.
        mChangePasswordBtn.setOnClickListener(view -> {
            attemptToReset();
        });
    }

    /**
     * Init activity non-view objects
     */
    private void init() {
        // The application object is cast to JowiShopApp, which supplies both the data manager for
        // the repo and the schedulers for the presenter.
        JowiShopApp app = ((JowiShopApp) getApplication());

        // init repo
        ChangePasswordRepo mRepo = new ChangePasswordRepo(app.getDataManager());

        // init presenter
        mPresenter = new ChangePasswordPresenter(app.getRxSchedulers(), mRepo, this);
        // onAttach only logs, so the presenter is usable as soon as its constructor returns.
        mPresenter.onAttach();
    }

    /**
     * Update error state
     *
     * @param passwordConfirm - password confirmation
     */
    private void updateErrorState(String passwordConfirm) {
        // The button is enabled only when the password is non-empty and exactly equals the
        // confirmation, spaces included; for example "abc " against "abc" shows the mismatch error
        // and disables it.
        String password = mPasswordView.getText().toString();

        if (password.isEmpty()) {
            // An empty password hides the mismatch message instead of reporting it, so clearing
            // the first field while the confirmation still holds text leaves no visible error,
            // only a disabled button.
            mPasswordConfirmErrorView.setText("");
            mChangePasswordBtn.setEnabled(false);
            return;
        }

        if (!password.equals(passwordConfirm)) {
            mPasswordConfirmErrorView.setText(getString(R.string.error_password_should_be_equal));
            mChangePasswordBtn.setEnabled(false);
            return;
        }

        mPasswordConfirmErrorView.setText("");
        mChangePasswordBtn.setEnabled(true);
    }

    /**
     * Attempt to reset password
     */
    private void attemptToReset() {
        // Both values are trimmed here, unlike in updateErrorState, so "abc " and "abc" count as
        // equal at this point, and the trimmed password is what gets sent.
        String password = mPasswordView.getText().toString().trim();
        String passwordConfirm = mPasswordConfirmView.getText().toString().trim();

        // Reset input errors
        mPasswordErrorView.setText("");
        // The error views double as the validation result: after the checks below, any non-empty
        // error text stops the submit.
        mPasswordConfirmErrorView.setText("");

        // validate form
        if (TextUtils.isEmpty(password)) {
            mPasswordErrorView.setText(getString(R.string.error_enter_password));
        }

        // With an empty password but a filled confirmation, the else branch also sets the mismatch
        // message, so both fields show an error.
        if (TextUtils.isEmpty(passwordConfirm)) {
            mPasswordConfirmErrorView.setText(getString(R.string.error_enter_password));
        } else {
            if (!password.equals(passwordConfirm)) {
                mPasswordConfirmErrorView.setText(getString(R.string.error_password_should_be_equal));
            }
        }

        // send nothing while a field shows an error
        if (mPasswordErrorView.length() > 0 || mPasswordConfirmErrorView.length() > 0) return;

        // get code from intent data
        Intent intent = getIntent();
        // A missing "code" extra yields null, which is passed through the presenter into the
        // repo's request unchanged.
        String code = intent.getStringExtra("code");

        // send new password
        mPresenter.changePassword(code, password);
    }

}
