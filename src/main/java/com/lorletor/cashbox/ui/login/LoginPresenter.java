/*
 * Runs the login request for a view that implements ViewContract and turns the outcome into either
 * a success call or an ApiError for that view. The request comes from LoginRepo, runs on the IO
 * scheduler, is observed on the main-thread scheduler and is registered with addTask so that
 * onDetach can cancel it through cancelTasks. The loading indicator is switched on before the
 * request starts and switched off before the view is told the result.
 */
package com.lorletor.cashbox.ui.login;

import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BasePresenter;
import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.data.response_model.Success;
import com.lorletor.cashbox.utils.ErrorUtils;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.observers.DisposableSingleObserver;

import retrofit2.HttpException;
import retrofit2.Response;

public class LoginPresenter extends BasePresenter {

    private static final String TAG = LoginPresenter.class.getSimpleName();

    private ViewContract mViewContract;
    private LoginRepo mLoginRepo;

    public LoginPresenter(RxSchedulers schedulers, LoginRepo repo, ViewContract viewContract) {
        super(schedulers);
        LogManager.printLog(TAG, "init");
        mLoginRepo = repo;
        mViewContract = viewContract;
    }

    @Override
    public void onAttach() {
        LogManager.printLog(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        LogManager.printLog(TAG, "onDetach");
        cancelTasks();
    }

    public void login(String login, String password) {
        mViewContract.showLoading(true);
        addTask(mLoginRepo.login(login, password)
                .subscribeOn(getSchedulers().getIOScheduler())
                .observeOn(getSchedulers().getMainThreadScheduler())
                .subscribeWith(new DisposableSingleObserver<Response<Success>>() {
                    @Override
                    public void onSuccess(Response<Success> response) {
                        LogManager.printLog(TAG, "onSuccess");
                        // Retrofit delivers non-2xx replies here rather than to onError, so an
                        // unsuccessful response is wrapped in an HttpException and converted by
                        // ErrorUtils like any other failure; a null response becomes an ApiError
                        // with code 0.
                        if (response != null && response.isSuccessful()) {
                            handleResult();
                        } else if(response != null) {
                            HttpException exception = new HttpException(response);
                            handleError(ErrorUtils.createErrorFromException(exception));
                        } else {
                            handleError(new ApiError(0, "Unknown error"));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.printLog(TAG, "onError");
                        e.printStackTrace();
                        handleError(ErrorUtils.createErrorFromException(e));
                    }
                }));
    }

    private void handleResult() {
        if (mViewContract != null) {
            mViewContract.showLoading(false);
            mViewContract.showSuccess();
        }
    }

    private void handleError(ApiError error) {
        if (mViewContract != null) {
            mViewContract.showLoading(false);
            mViewContract.showError(error);
        }
    }

    /**
     * Implemented by the login screen; the result callbacks arrive on the main-thread scheduler.
     */
    public interface ViewContract {
        void showLoading(boolean show);

        void showError(ApiError error);

        void showSuccess();
    }
}
