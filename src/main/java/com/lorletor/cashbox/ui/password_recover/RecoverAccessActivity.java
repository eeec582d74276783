/*
 * Screen for recovering access. The user types a phone number, requests a code, then enters a
 * four-digit code on an on-screen keypad and sends it to be checked. The screen implements the
 * presenter's view contract: a successful request switches the layout from the phone step to the
 * code step, and a successful check opens the password change screen. Entered digits are kept in
 * mInputBuffer; each keypad press changes the buffer and redraws it through updateCodeInputState.
 * When the change-password screen returns RESULT_OK, this screen passes RESULT_OK to its own
 * caller and finishes.
 */
package com.lorletor.cashbox.ui.password_recover;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.ui.change_password.ChangePasswordActivity;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.utils.Utils;
import com.redmadrobot.inputmask.MaskedTextChangedListener;

import java.util.ArrayList;
import java.util.List;

public class RecoverAccessActivity extends BaseActivity implements PasswordRecoverPresenter.ViewContract {

	private final static String TAG = "RecoverAccessActivity";
	/**
	 * Bounds the keypad buffer. It must match the four code views built in initViews, because
	 * updateCodeInputState indexes them up to this length.
	 */
	private final static int CONFIRM_CODE_LENGTH = 4;
	private final static int COLOR_ERROR = Color.parseColor("#d6473b");
	private final static int COLOR_DEFAULT = Color.parseColor("#2196f3");
	private final static int COLOR_EMPTY = Color.parseColor("#eeeeee");
	private EditText mPhoneInput;
	private TextView mPhoneInputError;
	private View mCodeContainer;
	private List<TextView> mCodeTextViews;
	private View mCustomKeyboard;
	private List<String> mInputBuffer;
	private PasswordRecoverPresenter mPresenter;
	private Button mNextBtn;
	private TextView mResetBtn;

	@Override protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recover_access);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// initViews runs before init creates mInputBuffer. This order works because the keypad
		// listeners read the buffer only when a key is clicked.
		initViews();
		init();
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// Detaching cancels pending requests, so no callback reaches this destroyed activity.
		mPresenter.onDetach();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogManager.printLog(TAG, "onActivityResult -> " + requestCode);
		// Request code 1 is the one openChangePasswordScreen uses, and a successful result there
		// ends this screen as well.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}

	@Override public void showLoading(boolean show) {
		LogManager.printLog(TAG, "showLoading -> " + show);
	    showProgress(show, getString(R.string.progress_request_sms));
	}

	@Override public void showError(@NonNull ApiError error) {
		LogManager.printLog(TAG, "showError -> " + error.errorMessage);
		showError(true, error, null);
	}

	@Override public void showCodeRequestSuccess() {
		LogManager.printLog(TAG, "showCodeRequestSuccess");
		showCodeView();
	}

	@Override public void showCodeCheckLoading(boolean show) {
	    LogManager.printLog(TAG, "showCodeCheckLoading -> " + show);
		// Uses the same progress text as the code request.
		showProgress(show, getString(R.string.progress_request_sms));
    }

    @Override public void showCodeCheckError(@NonNull ApiError error) {
	    LogManager.printLog(TAG, "showError -> " + error.errorMessage);
		showError(true, error, null);
    }

    @Override public void showCodeCheckSuccess(@NonNull String phone, @NonNull String code) {
	    LogManager.printLog(TAG, "showCodeCheckSuccess");
		openChangePasswordScreen(phone, code);
    }

    private void initViews() {
		mPhoneInput = findViewById(R.id.phoneInput);
		mPhoneInputError = findViewById(R.id.phoneInputError);
		mNextBtn = findViewById(R.id.nextBtn);
		mCodeContainer = findViewById(R.id.codeContainer);
		TextView codeView1 = findViewById(R.id.codeInput1);
		TextView codeView2 = findViewById(R.id.codeInput2);
		TextView codeView3 = findViewById(R.id.codeInput3);
		TextView codeView4 = findViewById(R.id.codeInput4);
		mCodeTextViews = new ArrayList<>();
		mCodeTextViews.add(codeView1);
		mCodeTextViews.add(codeView2);
		mCodeTextViews.add(codeView3);
		mCodeTextViews.add(codeView4);
		mResetBtn = findViewById(R.id.resetPasswordBtn);
		mCustomKeyboard = findViewById(R.id.keyboard);
		// The keypad stays hidden until a code has been requested.
		mCustomKeyboard.setVisibility(View.GONE);
		mNextBtn.setOnClickListener(v -> attemptToRequestCode());
		mResetBtn.setOnClickListener(v -> attemptToReset());
		findViewById(R.id.one).setOnClickListener(v -> {
			// Each digit key appends only while fewer than four digits are stored, so a fifth
			// press is ignored.
			if (mInputBuffer.size() < CONFIRM_CODE_LENGTH) {
				mInputBuffer.add("1");
				updateCodeInputState();
			}
		});
		findViewById(R.id.two).setOnClickListener(v -> {
			if (mInputBuffer.size() < CONFIRM_CODE_LENGTH) {
				mInputBuffer.add("2");
				updateCodeInputState();
			}
		});
		findViewById(R.id.three).setOnClickListener(v -> {
			if (mInputBuffer.size() < CONFIRM_CODE_LENGTH) {
				mInputBuffer.add("3");
				updateCodeInputState();
			}
		});
		findViewById(R.id.four).setOnClickListener(v -> {
			if (mInputBuffer.size() < CONFIRM_CODE_LENGTH) {
				mInputBuffer.add("4");
				updateCodeInputState();
			}
		});
		findViewById(R.id.five).setOnClickListener(v -> {
			if (mInputBuffer.size() < CONFIRM_CODE_LENGTH) {
				mInputBuffer.add("5");
				updateCodeInputState();
			}
		});
		findViewById(R.id.six).setOnClickListener(v -> {
			if (mInputBuffer.size() < CONFIRM_CODE_LENGTH) {
				mInputBuffer.add("6");
				updateCodeInputState();
			}
		});
		findViewById(R.id.seven).setOnClickListener(v -> {
			if (mInputBuffer.size() < CONFIRM_CODE_LENGTH) {
				mInputBuffer.add("7");
				updateCodeInputState();
			}
		});
		findViewById(R.id.eight).setOnClickListener(v -> {
			if (mInputBuffer.size() < CONFIRM_CODE_LENGTH) {
				mInputBuffer.add("8");
				updateCodeInputState();
			}
		});
		findViewById(R.id.nine).setOnClickListener(v -> {
			if (mInputBuffer.size() < CONFIRM_CODE_LENGTH) {
				mInputBuffer.add("9");
				updateCodeInputState();
			}
		});
		findViewById(R.id.zero).setOnClickListener(v -> {
			if (mInputBuffer.size() < CONFIRM_CODE_LENGTH) {
				mInputBuffer.add("0");
				updateCodeInputState();
			}
		});
		findViewById(R.id.delete).setOnClickListener(v -> {
			// Delete removes the last digit. On an empty buffer it does nothing.
			if (mInputBuffer.size() > 0) {
				mInputBuffer.remove(mInputBuffer.size() - 1);
				updateCodeInputState();
			}
		});
		// Phone mask creation
		MaskedTextChangedListener phoneMask = new MaskedTextChangedListener(
				"+[9999999999999999]",
				true,
				mPhoneInput,
				new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					@Override
					public void afterTextChanged(Editable s) {
						updateNextBtnState(s.toString().trim());
					}
				},
				(hasBeenFilled, extractedValue) -> {

				});
		// The mask listener restricts the field to the mask pattern. Through the inner watcher,
		// every text change also re-evaluates whether the next button is enabled.
		mPhoneInput.addTextChangedListener(phoneMask);
	}

	private void init() {
		mInputBuffer = new ArrayList<>();
		// Presenter
		JowiShopApp application = (JowiShopApp) getApplication();
		PasswordRecoveryRepo repo = new PasswordRecoveryRepo(application.getDataManager());
		mPresenter = new PasswordRecoverPresenter(application.getRxSchedulers(), repo, this);
		mPresenter.onAttach();
		// Starts with the next button disabled because the field is still empty.
		updateNextBtnState("");
	}

	// We just check that not empty
	private void updateNextBtnState(String phone) {
		mNextBtn.setEnabled(!TextUtils.isEmpty(phone));
    }

	private void attemptToRequestCode() {
		LogManager.printLog(TAG, "attemptToRequestCode");
		// Any earlier error is cleared before the field is checked again.
		mPhoneInputError.setText("");
		String phone = mPhoneInput.getText().toString().trim();
		// An empty phone is rejected here as well, with an inline error shown instead of sending a
		// request.
		if (TextUtils.isEmpty(phone)) {
			mPhoneInput.requestFocus();
			mPhoneInputError.setText(R.string.error_enter_login);
			return;
		}
		mPresenter.requestsCode(phone);
	}

	private void attemptToReset() {
		LogManager.printLog(TAG, "attemptToReset");
		StringBuilder builder = new StringBuilder();
		// Digits are joined in entry order: presses 4, 0, 7, 1 send "4071". The reset button is
		// enabled only when four digits are stored.
		for (String s : mInputBuffer) {
			builder.append(s);
		}
		mPresenter.checkCode(builder.toString().trim());
	}

	private void showCodeView() {
		// The phone field is greyed and locked once the code has been sent to that number.
		mPhoneInput.setTextColor(Color.parseColor("#6e6e80"));
		mPhoneInput.setEnabled(false);
		mPhoneInputError.setText("");
		mNextBtn.setVisibility(View.GONE);
		Utils.hideKeyboard(this);
		mCodeContainer.setVisibility(View.VISIBLE);
		mCustomKeyboard.setVisibility(View.VISIBLE);
		mResetBtn.setVisibility(View.VISIBLE);
		// Reset stays disabled until updateCodeInputState sees four digits.
		mResetBtn.setEnabled(false);
		// Draws the four code views for the current buffer, which is empty the first time.
		updateCodeInputState();
	}

	private void updateCodeInputState() {
		// builder only feeds the non-empty check below; both branches append the same digit.
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < mInputBuffer.size(); i++) {
			if (i == 0) {
				builder.append(mInputBuffer.get(i));
			} else {
				builder.append(mInputBuffer.get(i));
			}
		}
		// A full buffer shows all four digits and enables reset.
		if (mInputBuffer.size() == CONFIRM_CODE_LENGTH) {
			if (!isValid()) {
				for (int i = 0; i < mCodeTextViews.size(); i++) {
					mCodeTextViews.get(i).setTextColor(COLOR_ERROR);
					mCodeTextViews.get(i).setText(mInputBuffer.get(i));
				}
			} else {
				for (int i = 0; i < mCodeTextViews.size(); i++) {
					mCodeTextViews.get(i).setTextColor(COLOR_DEFAULT);
					mCodeTextViews.get(i).setText(mInputBuffer.get(i));
				}
				mResetBtn.setTextColor(COLOR_DEFAULT);
				mResetBtn.setEnabled(true);
			}
		} else {
			// Partial buffer: with digits 3 and 8, the first two views show 3 and 8 in blue, the
			// last two show a grey "0" placeholder, and reset stays disabled.
			mResetBtn.setTextColor(COLOR_EMPTY);
			mResetBtn.setEnabled(false);
			if (!TextUtils.isEmpty(builder.toString().trim())) {
				for (int i = 0; i < mInputBuffer.size(); i++) {
					mCodeTextViews.get(i).setTextColor(COLOR_DEFAULT);
					mCodeTextViews.get(i).setText(mInputBuffer.get(i));
				}
			}
			for (int i = mInputBuffer.size(); i < CONFIRM_CODE_LENGTH; i++) {
				mCodeTextViews.get(i).setTextColor(COLOR_EMPTY);
				mCodeTextViews.get(i).setText("0");
			}
		}
	}

	/**
	 * Only the number of digits is checked.
	 */
	private boolean isValid() {
		return mInputBuffer.size() == CONFIRM_CODE_LENGTH;
	}

	private void openChangePasswordScreen(@NonNull String phone, @NonNull String confirmationCode) {
	    LogManager.printLog(TAG, "openChangePasswordScreen");
		Intent openDetails = new Intent(this, ChangePasswordActivity.class);
		openDetails.putExtra("code", confirmationCode);
		openDetails.putExtra("phone", phone);
		// The result comes back to onActivityResult under request code 1. The code and phone
		// travel as the "code" and "phone" extras.
		startActivityForResult(openDetails, 1);
	}
}
