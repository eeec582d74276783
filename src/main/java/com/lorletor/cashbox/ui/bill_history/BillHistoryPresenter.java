/*
 * Loads the bill history for a date range and feeds it to a view through ViewContract. load asks
 * the repository for the company, shop and trade point ids held by AuthController and the stored
 * range, runs the request on the IO scheduler and handles the answer on the main thread. Requests
 * are registered with addTask, so onDetach and a range change can stop them. setDates must be
 * called before load for a new range to take effect.
 */
package com.lorletor.cashbox.ui.bill_history;

import com.lorletor.cashbox.AuthController;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BasePresenter;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.ui.bill_history.model.BillHistoryResult;
import com.lorletor.cashbox.ui.bill_history.model.Order;
import com.lorletor.cashbox.ui.bill_history.model.Total;
import com.lorletor.cashbox.utils.DateUtils;
import com.lorletor.cashbox.utils.ErrorUtils;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.Single;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;
import java.util.List;

public class BillHistoryPresenter extends BasePresenter {

    private static final String TAG = BillHistoryPresenter.class.getSimpleName();

    private IBillHistoryRepo mRepo;

    private AuthController mAuthController;
    private ViewContract mViewContract;

    /**
     * The rows now shown. handleItemClick resolves row positions against this list, and the same
     * list object is passed to showResult.
     */
    private List<Order> mItems;

    private String mStartDate;
    private String mEndDate;

    public BillHistoryPresenter(RxSchedulers schedulers, IBillHistoryRepo repo,
                                AuthController authController, ViewContract contract) {
        super(schedulers);
        LogManager.printLog(TAG, "init");
        mRepo = repo;
        mAuthController = authController;
        mViewContract = contract;
        mItems = new ArrayList<>();
        // Defaults used until setDates is called.
        mStartDate = "2019-10-01";
        mEndDate = DateUtils.getCurrentDate();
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
     * @return true if new dates not equals to current dates
     */
    public boolean setDates(String startDate, String endDate) {
        boolean result = false;
        // When the range changes, a pending request is cancelled, rows are cleared and the view
        // gets an empty list with no total at once. Old rows therefore never show under new
        // dates. The dates are stored either way.
        if (!mStartDate.equals(startDate) || !mEndDate.equals(endDate)) {
            result = true;
            clearTasks();
            mItems.clear();
            mViewContract.showResult(new ArrayList<>(), startDate, endDate, null);
        }
        mStartDate = startDate;
        mEndDate = endDate;
        return result;
    }

    /**
     * The ids are read on every call, so a load uses the current values. Each outcome, success or
     * error, turns the loading sign off again.
     */
    public void load() {
        mViewContract.showLoading(true);
        Single<BaseResponse<BillHistoryResult>> task = mRepo.getBillHistory(
                mAuthController.getCompanyId(),
                mAuthController.getShopId(),
                mAuthController.getTradePointId(),
                mStartDate,
                mEndDate
        );
        // The subscription is registered with the base presenter's tasks, so onDetach and setDates
        // can stop it before a callback reaches a gone view.
        addTask(task
                .subscribeOn(getSchedulers().getIOScheduler())
                .observeOn(getSchedulers().getMainThreadScheduler())
                .subscribeWith(new DisposableSingleObserver<BaseResponse<BillHistoryResult>>() {
                    @Override
                    public void onSuccess(BaseResponse<BillHistoryResult> response) {
                        LogManager.printLog(TAG, "onSuccess");
                        handleResult(response.data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.printLog(TAG, "onError -> " + e.getLocalizedMessage());
                        handleError(ErrorUtils.createErrorFromException(e));
                    }
                })
        );
    }

    private void handleResult(BillHistoryResult data) {
        // The history comes in one page, so a load replaces the rows: reloading the same range
        // (Reset) lists each bill once.
        mItems.clear();
        mItems.addAll(data.orders);
        mViewContract.showLoading(false);
        mViewContract.showLoadingMore(false);
        // Only the first total is shown; an empty totals list sends null, which the view shows as
        // 0.
        mViewContract.showResult(mItems, mStartDate, mEndDate, data.totals.isEmpty() ? null : data.totals.get(0));
    }

    private void handleError(ApiError error) {
        mViewContract.showLoading(false);
        mViewContract.showLoadingMore(false);
        mViewContract.showError(error);
    }

    public void handleItemClick(int pos) {
        // Ignores positions outside the current rows, such as a tap on a stale row after setDates
        // cleared the list.
        if (pos < 0 || pos >= mItems.size()) return;
        mViewContract.showDetail(mItems.get(pos));
    }

    /**
     * Callbacks the activity implements; results and errors are delivered on the main-thread
     * scheduler.
     */
    public interface ViewContract {
        void showLoading(boolean show);

        void showLoadingMore(boolean show);

        void showError(ApiError error);

        void showResult(List<Order> items, String startDate, String endDate, Total total);

        void showDetail(Order item);
    }
}
