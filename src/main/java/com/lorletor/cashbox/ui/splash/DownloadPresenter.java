/*
 * Gates the data download behind three checks and reports its progress and outcome to a view.
 * loadData checks, in this order, that the user is authorized, that setup is finished and whether
 * offline mode was requested; each failed check sends the view to a different screen and stops.
 * Otherwise the repository download runs on the IO scheduler, and each progress count, the
 * completion or the error is delivered to the view on the main thread. The subscription is
 * registered through addTask, and onDetach calls cancelTasks.
 */
package com.lorletor.cashbox.ui.splash;

import com.lorletor.cashbox.AuthController;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BasePresenter;
import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.utils.ErrorUtils;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.subscribers.DisposableSubscriber;

public class DownloadPresenter extends BasePresenter {

    private static final String TAG = "DownloadPresenter";

    public interface ViewContract {
        void showProgress(int count);
        void showError(ApiError error);
        void showSetupScreen();
        void showLoginScreen();
        void showResultOffline();
        void showResult();
    }

    private ViewContract mViewContract;

    private ContentLoaderRepo mDataRepo;

    private AuthController mAuthController;

    private boolean mClearDb;

    public DownloadPresenter(RxSchedulers schedulers,
                             ContentLoaderRepo dataRepo,
                             AuthController authController,
                             ViewContract viewContract) {
        super(schedulers);
        LogManager.printLog(TAG, "init");
        this.mDataRepo = dataRepo;
        this.mViewContract = viewContract;
        this.mAuthController = authController;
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

    /**
     * The order of the checks matters: an unauthorized user always gets the login screen, even
     * when offline mode is requested or setup is unfinished. For example, loadData(true, true) for
     * an authorized user with setup done calls showResultOffline and starts no download.
     */
    public void loadData(boolean clearPrefs, boolean offlineMode) {
        mClearDb = clearPrefs;

        if (!mAuthController.isUserAuthorized()) {
            mViewContract.showLoginScreen();
            return;
        }

        if (!mDataRepo.isSetupFinished()) {
            mViewContract.showSetupScreen();
            return;
        }

        if (offlineMode) {
            mViewContract.showResultOffline();
            return;
        }

        // clearPrefs is passed to the repository download; each value it emits is forwarded as a
        // progress count.
        addTask(mDataRepo.downloadData(clearPrefs)
                .subscribeOn(getSchedulers().getIOScheduler())
                .observeOn(getSchedulers().getMainThreadScheduler())
                .subscribeWith(new DisposableSubscriber<Integer>() {
                    @Override
                    public void onNext(Integer count) {
                        LogManager.printLog(TAG, "onNext -> " + count);
                        // The view reference is checked before use in every callback here and in
                        // the handlers below.
                        if (mViewContract != null) {
                            mViewContract.showProgress(count);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.printLog(TAG, "onError -> " + e.getMessage());
                        handleError(ErrorUtils.createErrorFromException(e));
                    }

                    @Override
                    public void onComplete() {
                        LogManager.printLog(TAG, "onComplete");
                        handleResult();
                    }
                }));
    }

    /**
     * On completion, reports 100 as a final progress step before showing the result.
     */
    private void handleResult() {
        if (mViewContract != null) {
            mViewContract.showProgress(100);
            mViewContract.showResult();
        }
    }

    /**
     * On failure, reports a progress step of 0 before the error, so the view still becomes
     * visible.
     */
    private void handleError(ApiError error) {
        if (mViewContract != null) {
            mViewContract.showProgress(0);
            mViewContract.showError(error);
        }
    }
}
