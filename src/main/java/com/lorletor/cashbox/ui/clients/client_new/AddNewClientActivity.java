/*
 * Form screen for registering a new client together with a loyalty card. Name, email, card and
 * phone are typed in. Gender and birth date come from an option list and a date picker, and are
 * kept in fields that survive recreation through the saved state. Submitting validates the form
 * and hands the values to AddNewClientPresenter, which answers through showLoading, showError or
 * showResult. A retry from the error dialog reruns the same submission, and the success dialog
 * returns RESULT_OK to the caller.
 */
package com.lorletor.cashbox.ui.clients.client_new;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.lorletor.cashbox.AuthController;
import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.ui.option_view.OptionView;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AddNewClientActivity extends BaseActivity implements AddNewClientPresenter.ViewContract {

    private static final String TAG = "AddNewClientActivity";

    private EditText mFirstNameView;
    private EditText mLastNameView;
    private EditText mPatronymicView;
    private EditText mEmailView;
    private EditText mCardNumberView;
    private EditText mPhoneView;
    private EditText mSexView;
    private EditText mBirthDayView;

    private TextInputLayout mFirstNameInputLayout;
    private TextInputLayout mLastNameInputLayout;
    private TextInputLayout mPatronymicInputLayout;
    private TextInputLayout mEmailInputLayout;
    private TextInputLayout mCardNumberInputLayout;
    private TextInputLayout mPhoneInputLayout;
    private TextInputLayout mBirthDayInputLayout;
    private TextInputLayout mSexInputLayout;

    /**
     * Birth date in yyyy-MM-dd form, set by the date picker and sent to the presenter; null until
     * a date is picked.
     */
    private String mSelectedDate;
    /**
     * Gender code "male" or "female" that is sent to the presenter, while mSexView only shows the
     * localized label.
     */
    private String mSelectedGender;

    private AddNewClientPresenter mPresenter;

    /**
     * Created on the first gender pick, reused afterwards, and released in onDestroy.
     */
    private OptionView mOptionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.printLog(TAG, "onCreate");
        setContentView(R.layout.activity_add_new_client);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        initViews();
        // Restores the picked values in the form the presenter needs, since the displayed text
        // uses a different format or a localized label; this runs before the presenter is built.
        if (savedInstanceState != null) {
            mSelectedDate = savedInstanceState.getString("selected_date");
            mSelectedGender = savedInstanceState.getString("selected_gender");
        }
        initPresenter();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putString("selected_date", mSelectedDate);
        outState.putString("selected_gender", mSelectedGender);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager.printLog(TAG, "onDestroy");
        // The presenter's onDetach calls cancelTasks for the requests it still has pending.
        if (mPresenter != null) {
            mPresenter.onDetach();
        }
        if (mOptionView != null) {
            mOptionView.dismiss();
            mOptionView.release();
            mOptionView = null;
        }
    }

    @Override
    public void showLoading(boolean show) {
        LogManager.printLog(TAG, "showLoading -> " + show);
        showProgress(show, getString(R.string.progress_sending_request));
    }

    @Override
    public void showError(ApiError error) {
        LogManager.printLog(TAG, "showError -> " + error.errorMessage);
        // A retry rereads the whole form, so edits made in the meantime are included; the
        // presenter then decides whether the client must be created again or only the card.
        showError(true, error, new ErrorDialogCallback() {
            @Override
            public void onRetry() {
                LogManager.printLog(TAG, "onRetry");
                attemptToCreateClient();
            }

            @Override
            public void onCancel() {
                LogManager.printLog(TAG, "onCancel");
            }
        });
    }

    @Override
    public void showResult() {
        LogManager.printLog(TAG, "showResult");
        Intent intent = getIntent();
        // The replace_mode extra is false when absent, and it only chooses which success message
        // is shown.
        boolean replaceMode = intent.getBooleanExtra("replace_mode", false);
        // The dialog is not cancelable, so it closes only through the Close button, which reports
        // RESULT_OK with an empty intent and finishes the screen.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(replaceMode ? R.string.success_card_replace : R.string.success_new_card_create)
            .setNegativeButton(R.string.close, (dialog1, which) -> {
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            })
            .setCancelable(false)
            .show();
        // Recolors the dialog's buttons after it has been shown.
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(Color.parseColor("#2196f3"));
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(Color.parseColor("#2196f3"));
        dialog.show();
    }

    private void initViews() {
        mFirstNameView = findViewById(R.id.firstNameInput);
        mFirstNameInputLayout = findViewById(R.id.firstNameInputLayout);
        mLastNameView = findViewById(R.id.lastNameInput);
        mLastNameInputLayout = findViewById(R.id.lastNameInputLayout);
        mPatronymicView = findViewById(R.id.secondNameInput);
        mPatronymicInputLayout = findViewById(R.id.secondNameInputLayout);
        mEmailView = findViewById(R.id.emailNameInput);
        mEmailInputLayout = findViewById(R.id.emailNameInputLayout);
        mCardNumberView = findViewById(R.id.cardNumberInput);
        mCardNumberInputLayout = findViewById(R.id.cardNameInputLayout);
        mPhoneView = findViewById(R.id.phoneInput);
        mPhoneInputLayout = findViewById(R.id.phoneInputLayout);
        mSexView = findViewById(R.id.genderInput);
        mSexInputLayout = findViewById(R.id.genderInputLayout);
        mBirthDayView = findViewById(R.id.birthDateInput);
        mBirthDayInputLayout = findViewById(R.id.birthDateInputLayout);

        // The gender and birth-date fields are filled only through these click targets, by the
        // option list and the date picker.
        findViewById(R.id.genderInputClick).setOnClickListener(v -> showGenderList());

        findViewById(R.id.birthDateInputClick).setOnClickListener(v -> showDatePicker());

        findViewById(R.id.createNewClient).setOnClickListener(v -> attemptToCreateClient());

        // Each of these watchers clears its own field's validation error as soon as the user edits
        // that field.
        mFirstNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mFirstNameInputLayout.setError(null);
            }
        });

        mLastNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mLastNameInputLayout.setError(null);
            }
        });

        mPatronymicView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mPatronymicInputLayout.setError(null);
            }
        });

        mEmailView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEmailInputLayout.setError(null);
            }
        });

        mCardNumberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mCardNumberInputLayout.setError(null);
            }
        });

        mPhoneView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mPhoneInputLayout.setError(null);
            }
        });
    }

    /**
     * Builds the presenter from the application's schedulers and client repository, with this
     * activity as its view contract.
     */
    private void initPresenter() {
        JowiShopApp app = (JowiShopApp) getApplication();
        mPresenter = new AddNewClientPresenter(app.getRxSchedulers(), app.getInjectManager().getClientRepo(), this);
        mPresenter.onAttach();
    }

    /**
     * Opens the picker on the previously picked date if there is one, otherwise on today, and
     * blocks any date after the current moment.
     */
    private void showDatePicker() {
        final Calendar mcurrentTime = Calendar.getInstance();
        if (!TextUtils.isEmpty(mSelectedDate)) {
            // Parses yyyy-MM-dd by character position: 1990-03-05 gives year 1990, month 3 - 1 = 2
            // because Calendar months start at 0, and day 5.
            int year = Integer.parseInt(mSelectedDate.substring(0, 4));
            int month = Integer.parseInt(mSelectedDate.substring(5, 7)) - 1;
            int day = Integer.parseInt(mSelectedDate.substring(8, 10));
            mcurrentTime.set(year, month, day);
        }

        long currentTime = Calendar.getInstance().getTimeInMillis();
        int year = mcurrentTime.get(Calendar.YEAR);
        int month = mcurrentTime.get(Calendar.MONTH);
        int day = mcurrentTime.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(this, (view, year1, month1, dayOfMonth) -> {
            // The picker reports a zero-based month, hence the +1 before the date string is built.
            mSelectedDate = createDate(dayOfMonth, month1 + 1, year1);
            mBirthDayInputLayout.setError(null);
            mBirthDayView.setText(formatDate(mSelectedDate));
        }, year, month, day);
        DatePicker datePicker = dialog.getDatePicker();
        datePicker.setMaxDate(currentTime);
        dialog.show();
    }

    /**
     * Builds yyyy-MM-dd with a zero-padded month and day: day 5, month 3 and year 1990 give
     * 1990-03-05.
     */
    private String createDate(int day, int month, int year) {
        String yearStr = String.valueOf(year);
        String monthStr = month < 10 ? "0" + month : String.valueOf(month);
        String dayStr = day < 10 ? "0" + day : String.valueOf(day);
        return yearStr + "-" + monthStr + "-" + dayStr;
    }

    /**
     * Turns yyyy-MM-dd into dd.MM.yyyy for display: 1990-03-05 becomes 05.03.1990.
     */
    private String formatDate(String selectedDate) {
        String year = selectedDate.substring(0, 4);
        String month = selectedDate.substring(5, 7);
        String day = selectedDate.substring(8, 10);
        return day + "." + month + "." + year;
    }

    private void showGenderList() {
        if (mOptionView == null) {
            mOptionView = new OptionView(this);
        }
        List<String> options = new ArrayList<>();
        options.add(getString(R.string.male));
        options.add(getString(R.string.female));
        // Position 0 is male and any other position is female, matching the order in which the
        // options were added.
        mOptionView.show(getString(R.string.select_gender), options, position -> {
            LogManager.printLog(TAG, "onItemSelected -> " + position);
            mSexInputLayout.setError(null);
            mSexView.setText(position == 0 ? R.string.male : R.string.female);
            mSelectedGender = position == 0 ? "male" : "female";
        });
    }

    /**
     * Clears every error, trims the name, email and card fields, and checks the required fields.
     * It then either sends the request or moves focus to the first invalid field.
     */
    private void attemptToCreateClient() {
        Utils.hideKeyboard(this);

        mFirstNameInputLayout.setError(null);
        mLastNameInputLayout.setError(null);
        mPatronymicInputLayout.setError(null);
        mEmailInputLayout.setError(null);
        mCardNumberInputLayout.setError(null);
        mPhoneInputLayout.setError(null);
        mBirthDayInputLayout.setError(null);
        mSexInputLayout.setError(null);

        String firstName = mFirstNameView.getText().toString().trim();
        String lastName = mLastNameView.getText().toString().trim();
        String patronymic = mPatronymicView.getText().toString().trim();
        String email = mEmailView.getText().toString().trim();
        String cardNumber = mCardNumberView.getText().toString().trim();
        // Phone, birth date and gender are not trimmed. Birth date and gender are only checked for
        // being non-empty, because the values actually sent are mSelectedDate and mSelectedGender.
        String phone = mPhoneView.getText().toString();
        String birthDate = mBirthDayView.getText().toString();
        String gender = mSexView.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // Every empty field gets its error; focus ends on the topmost one
        if (gender.isEmpty()) {
            mSexInputLayout.setError(getString(R.string.error_select_gender));
            focusView = mSexInputLayout;
            cancel = true;
        }
        if (birthDate.isEmpty()) {
            mBirthDayInputLayout.setError(getString(R.string.error_fill_birth_date));
            focusView = mBirthDayInputLayout;
            cancel = true;
        }
        if (phone.isEmpty()) {
            mPhoneInputLayout.setError(getString(R.string.error_fill_phone_number));
            focusView = mPhoneInputLayout;
            cancel = true;
        }
        if (cardNumber.isEmpty()) {
            mCardNumberInputLayout.setError(getString(R.string.error_fill_card_number));
            focusView = mCardNumberInputLayout;
            cancel = true;
        }
        if (email.isEmpty()) {
            mEmailInputLayout.setError(getString(R.string.error_fill_email));
            focusView = mEmailInputLayout;
            cancel = true;
        }
        if (lastName.isEmpty()) {
            mLastNameInputLayout.setError(getString(R.string.error_fill_last_name));
            focusView = mLastNameInputLayout;
            cancel = true;
        }
        if (firstName.isEmpty()) {
            mFirstNameInputLayout.setError(getString(R.string.error_fill_first_name));
            focusView = mFirstNameInputLayout;
            cancel = true;
        }

        AuthController controller = ((JowiShopApp) getApplication()).getAuthController();

        // Patronymic is never checked, so it may be sent empty; the trade point id comes from the
        // auth controller.
        if (!cancel) {
            mPresenter.addNewClient(controller.getTradePointId(), firstName, lastName, patronymic, email, cardNumber, phone, mSelectedGender, mSelectedDate);
        } else {
            // cancel is true only when some check also set focusView, so focusView is non-null
            // here.
            focusView.requestFocus();
        }
    }
}
