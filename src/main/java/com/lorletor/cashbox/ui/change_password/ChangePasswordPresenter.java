/*
 * Carries one password-change request from the activity to ChangePasswordRepo and reports the
 * outcome back through ViewContract. changePassword shows the loading state and subscribes to the
 * repo's Single on the IO scheduler. The result is delivered on the main-thread scheduler, which
 * hides loading and then calls either showSuccess or showError. Each subscription is registered
 * with addTask so that onDetach can pass it to cancelTasks when the activity is destroyed.
 */
package com.lorletor.cashbox.ui.change_password;

import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BasePresenter;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.data.response_model.Success;
import com.lorletor.cashbox.utils.ErrorUtils;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.observers.DisposableSingleObserver;

public class ChangePasswordPresenter extends BasePresenter {

    /**
     * *
     * *************************************************************************************************************
     * Constants
     * *************************************************************************************************************
     * */
    private static final String TAG = ChangePasswordPresenter.class.getSimpleName();

    /**
     * *
     * *************************************************************************************************************
     * Params
     * *************************************************************************************************************
     * */
    private ViewContract mViewContract;
    private ChangePasswordRepo mRepo;

    /**
     * *
     * *************************************************************************************************************
     * Custom Presenter constructor
     * *************************************************************************************************************
     */
    public ChangePasswordPresenter(RxSchedulers rxSchedulers, ChangePasswordRepo repo, ViewContract view) {
        super(rxSchedulers);
        LogManager.printLog(TAG, "init");
        mRepo = repo;
        // Nothing is subscribed at construction; a request starts only when changePassword is
        // called.
        mViewContract = view;
    }

    /**
     * *
     * *************************************************************************************************************
     * Presenter lifecycle methods
     * *************************************************************************************************************
     */
    @Override
    public void onAttach() {
        LogManager.printLog(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        LogManager.printLog(TAG, "onDetach");
        // The activity calls this from onDestroy, after which no further requests are expected.
        cancelTasks();
    }

    /**
     * *
     * *************************************************************************************************************
     * Presenter Business logic methods
     * *************************************************************************************************************
     */
    public void changePassword(String code, String password) {
        // Loading is switched on before the request is built, and each outcome below switches it
        // off before showing the result; if the subscription is cancelled first, neither callback
        // runs.
        mViewContract.showLoading(true);
        // subscribeOn moves the repo call off the calling thread, and observeOn makes onSuccess
        // and onError run on the main-thread scheduler, where the activity's views can be touched.
        DisposableSingleObserver<BaseResponse<Success>> _disposable = mRepo.changePassword(code, password)
                .subscribeOn(getSchedulers().getIOScheduler())
                .observeOn(getSchedulers().getMainThreadScheduler())
                .subscribeWith(new DisposableSingleObserver<BaseResponse<Success>>() {
                    @Override
                    public void onSuccess(BaseResponse<Success> success) {
                        // The response body is not inspected; any successful emission counts as a
                        // changed password.
                        LogManager.printLog(TAG, "onSuccess");

                        // handle result
                        handleResult();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.printLog(TAG, "onError");
                        e.printStackTrace();
                        // ErrorUtils turns the exception into an ApiError, the only error type
                        // that ViewContract accepts.
                        handleError(ErrorUtils.createErrorFromException(e));
                    }
                });
        // Without this registration, onDetach would have nothing to cancel for this request.
        addTask(_disposable);
    }

    /**
     * *
     * *************************************************************************************************************
     * Presenter Business logic helper methods
     * *************************************************************************************************************
     */
    /**
     * Handle success result
     */
    private void handleResult() {
        // showLoading(false) comes first, so the progress is hidden before showSuccess finishes
        // the activity.
        if (mViewContract != null) {
            mViewContract.showLoading(false);
            mViewContract.showSuccess();
        }
    }

    /**
     * Handle error result
     *
     * @param error - error
     */
    private void handleError(ApiError error) {
        if (mViewContract != null) {
            mViewContract.showLoading(false);
            // Loading is hidden before the error is passed on, and the activity is not finished on
            // this path, so the user can submit again.
            mViewContract.showError(error);
        }
    }

    /**
     * *
     * *************************************************************************************************************
     * Interaction View interface between Activity and Presenter
     * *************************************************************************************************************
     */
    public interface ViewContract {

        /**
         * Show set new password progress
         *
         * @param show - true/false
         */
        void showLoading(boolean show);

        /**
         * Show set new password error
         *
         * @param error - server error object
         */
        void showError(ApiError error);

        /**
         * Show set new password success result view
         */
        void showSuccess();
    }
}
