/*
 * Login screen: reads a phone-number login and a password, checks that neither is blank, and hands
 * them to a LoginPresenter built from the application's data manager, auth controller and
 * schedulers. The presenter answers through the ViewContract methods, which show or hide a
 * progress indicator, show an error, or close the screen with RESULT_OK. The presenter is attached
 * at the end of onCreate and detached in onDestroy, so a login request still running when the
 * screen closes is cancelled. A separate link opens the access-recovery screen.
 */
package com.lorletor.cashbox.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.ui.password_recover.RecoverAccessActivity;
import com.lorletor.cashbox.utils.LogManager;
import com.redmadrobot.inputmask.MaskedTextChangedListener;

public class LoginActivity extends BaseActivity implements LoginPresenter.ViewContract {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private LoginPresenter mPresenter;

    private TextInputLayout mLoginLayout, mPasswordLayout;

    private EditText mLoginInput, mPasswordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Views are looked up before the presenter is built; the click handlers that reach the
        // presenter cannot fire until onCreate has returned.
        initViews();
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching cancels the presenter's pending request so its callbacks do not reach this
        // finished activity.
        mPresenter.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogManager.printLog(TAG, "onActivityResult -> " + requestCode);
    }


    @Override
    public void showLoading(boolean show) {
        LogManager.printLog(TAG, "showLoading -> " + show);
        showProgress(show, getString(R.string.progress_login));
    }

    @Override
    public void showError(ApiError error) {
        LogManager.printLog(TAG, "showError -> " + error.errorMessage);
        showError(true, error, null);
    }

    @Override
    public void showSuccess() {
        LogManager.printLog(TAG, "showSuccess");
        // RESULT_OK with an empty intent tells the activity that started this one for a result
        // that login succeeded.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void initViews() {
        findViewById(R.id.recoverPasswordView).setOnClickListener((v) -> openPasswordRecoverScreen());
        findViewById(R.id.loginBtn).setOnClickListener((v) -> attemptToLogin());

        mLoginLayout = findViewById(R.id.phoneInputLayout);
        mPasswordLayout = findViewById(R.id.passwordInputLayout);

        mLoginInput = findViewById(R.id.phoneInput);

        mPasswordInput = findViewById(R.id.passwordInput);
        // Any edit to the password field clears the error that attemptToLogin may have set on it.
        mPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mPasswordLayout.setError(null);
            }
        });

        // The mask limits the login field to a leading plus sign followed by up to sixteen digits;
        // the wrapped watcher clears the login error on each edit, and the completion callback
        // does nothing.
        MaskedTextChangedListener listener = new MaskedTextChangedListener(
                "+[9999999999999999]",
                true,
                mLoginInput,
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        mLoginLayout.setError(null);
                    }
                },
                ((extractedValue, isCompleted) -> {
                }));
        // The mask only takes effect once its listener is registered as a text watcher on the
        // field.
        mLoginInput.addTextChangedListener(listener);
    }

    private void init() {
        JowiShopApp app = (JowiShopApp) getApplication();
        LoginRepo repo = new LoginRepo(app.getDataManager(), app.getAuthController());
        mPresenter = new LoginPresenter(app.getRxSchedulers(), repo, LoginActivity.this);
        mPresenter.onAttach();
    }

    private void attemptToLogin() {
        String login = mLoginInput.getText().toString().trim();
        String password = mPasswordInput.getText().toString().trim();

        View focusView = null;

        // Earlier errors are cleared first so only the problems found in this attempt stay
        // visible.
        mPasswordLayout.setError(null);
        mLoginLayout.setError(null);

        if (password.isEmpty()) {
            mPasswordLayout.setError(getString(R.string.error_enter_password));
            focusView = mPasswordInput;
        }

        // Login is checked after the password so that, when both are blank, both fields show
        // errors but focus lands on the login field.
        if (login.isEmpty()) {
            mLoginLayout.setError(getString(R.string.error_enter_login));
            focusView = mLoginInput;
        }

        // The request is sent only when neither field failed its check.
        if (focusView != null) {
            focusView.requestFocus();
        } else {
            mPresenter.login(login, password);
        }
    }

    private void openPasswordRecoverScreen() {
        LogManager.printLog(TAG, "openPasswordRecoverScreen");
        startActivity(new Intent(this, RecoverAccessActivity.class));
    }
}
