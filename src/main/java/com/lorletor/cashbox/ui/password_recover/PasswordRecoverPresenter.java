/*
 * Drives a two-step password recovery: requestsCode asks the repository to send a confirmation
 * code for a phone number, and checkCode verifies the code the user entered. Each request runs on
 * the IO scheduler, delivers its result on the main thread, and is registered through addTask so
 * that onDetach can cancel it with cancelTasks. A successful code request stores the phone number.
 * A successful check then hands that stored phone and the code to the view, so a check is expected
 * to follow a successful code request.
 */
package com.lorletor.cashbox.ui.password_recover;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BasePresenter;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.data.response_model.Success;
import com.lorletor.cashbox.utils.ErrorUtils;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.observers.DisposableSingleObserver;

public class PasswordRecoverPresenter extends BasePresenter {

	private final static String TAG = "PasswordRecoverPresenter";
	/**
	 * The result handlers skip every view update while this is null.
	 */
	private @Nullable ViewContract mViewContract;
	private PasswordRecoveryRepo mRepo;
    /**
     * Set only when a code request succeeds. It is passed to the view when a later code check
     * succeeds.
     */
    private String mPhone;

	public PasswordRecoverPresenter(RxSchedulers rxSchedulers, PasswordRecoveryRepo passwordRecoveryRepo,
                                    ViewContract viewContract) {
		super(rxSchedulers);
		LogManager.printLog(TAG, "init");
		this.mRepo = passwordRecoveryRepo;
		this.mViewContract = viewContract;
	}

	@Override public void onAttach() {
		LogManager.printLog(TAG, "onAttach");
	}

	@Override public void onDetach() {
		LogManager.printLog(TAG, "onDetach");
		cancelTasks();
	}

    public void requestsCode(final String phone) {
	    // Loading is switched on before subscribing. Both handleResult and handleError switch it
	    // off again.
	    mViewContract.showLoading(true);
	    // addTask keeps the disposable, so detaching can cancel the request before it reaches a
	    // destroyed view.
	    this.addTask(
                mRepo.requestConfirmationCode(phone)
                        .subscribeOn(getSchedulers().getIOScheduler())
                        .observeOn(getSchedulers().getMainThreadScheduler())
                        .subscribeWith(new DisposableSingleObserver<BaseResponse<Success>>() {
                            @Override
                            public void onSuccess(BaseResponse<Success> successBaseResponse) {
                                LogManager.printLog(TAG, "onSuccess");
                                handleResult(phone);
                            }

                            @Override
                            public void onError(Throwable e) {
                                LogManager.printLog(TAG, "onError");
                                e.printStackTrace();
                                // ErrorUtils turns the throwable into an ApiError that the view
                                // can display.
                                handleError(ErrorUtils.createErrorFromException(e));
                            }
                        })
        );
    }

	private void handleResult(String phone) {
	    // Stored only on success, so a failed request leaves any earlier phone in place.
	    this.mPhone = phone;
	    if (mViewContract != null) {
	        mViewContract.showLoading(false);
	        mViewContract.showCodeRequestSuccess();
        }
    }

    private void handleError(ApiError error) {
	    if (mViewContract != null) {
	        mViewContract.showLoading(false);
	        mViewContract.showError(error);
        }
    }

    public void checkCode(final String code) {
        mViewContract.showCodeCheckLoading(true);
        this.addTask(
                mRepo.checkConfirmationCode(code)
                        .subscribeOn(getSchedulers().getIOScheduler())
                        .observeOn(getSchedulers().getMainThreadScheduler())
                        .subscribeWith(new DisposableSingleObserver<BaseResponse<Success>>() {
                            @Override
                            public void onSuccess(BaseResponse<Success> successBaseResponse) {
                                LogManager.printLog(TAG, "onSuccess");
                                handleCodeCheckResult(code);
                            }

                            @Override
                            public void onError(Throwable e) {
                                LogManager.printLog(TAG, "onError");
                                e.printStackTrace();
                                handleCodeCheckError(ErrorUtils.createErrorFromException(e));
                            }
                        })
        );
    }

    private void handleCodeCheckResult(@NonNull String code) {
        if (mViewContract != null) {
            mViewContract.showCodeCheckLoading(false);
            // Passes the phone saved by the last successful requestsCode, not a value supplied
            // with this code.
            mViewContract.showCodeCheckSuccess(mPhone, code);
        }
    }

    private void handleCodeCheckError(@NonNull ApiError error) {
        if (mViewContract != null) {
            mViewContract.showCodeCheckLoading(false);
            mViewContract.showCodeCheckError(error);
        }
    }

    /**
     * Implemented by the screen. The presenter turns each loading flag on before a request and off
     * in the matching success or error handler.
     */
    public interface ViewContract {

		void showLoading(boolean show);

		void showError(@NonNull ApiError error);

		void showCodeRequestSuccess();

		void showCodeCheckLoading(boolean show);

		void showCodeCheckError(@NonNull ApiError error);

		void showCodeCheckSuccess(@NonNull String phone, @NonNull String code);

	}
}
