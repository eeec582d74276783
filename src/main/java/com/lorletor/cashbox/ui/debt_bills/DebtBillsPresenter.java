/*
 * Loads the debt bill list page by page and keeps the state behind the screen. loadBills requests
 * page mPage + 1 through the repo on the IO scheduler and handles the reply on the main thread,
 * appending bills to mDebtBills and their UI models to mUIDebtBills. updatePaymentStatus records a
 * returned payment: fully paid bill ids go into mPayedBills and are left out of the shown list,
 * and onDetailClicked maps a row position back to a bill using the same filter. mIsQueryRunning
 * allows one load at a time.
 */
package com.lorletor.cashbox.ui.debt_bills;

import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BasePresenter;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.ui.debt_bills.model.DebtBill;
import com.lorletor.cashbox.ui.debt_bills.model.DebtBillResult;
import com.lorletor.cashbox.ui.debt_bills.model.UIDebtBill;
import com.lorletor.cashbox.utils.ErrorUtils;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;
import java.util.List;

public class DebtBillsPresenter extends BasePresenter {

    private static final String TAG = "DebtBillsPresenter";

    private IDebtBillsRepo mRepo;

    private ViewContract mViewContract;

    private boolean mIsQueryRunning;
    /**
     * The last page number the server reported; it is 0 before the first successful load, so the
     * first request asks for page 1.
     */
    private int mPage;

    private UIShopCurrencyDetail mDefaultCurrency;
    private List<DebtBill> mDebtBills;
    private List<UIDebtBill> mUIDebtBills;
    private List<String> mPayedBills;

    public DebtBillsPresenter(RxSchedulers schedulers, IDebtBillsRepo repo, ViewContract contract) {
        super(schedulers);
        LogManager.printLog(TAG, "init");

        mRepo = repo;
        mViewContract = contract;

        mPage = 0;
        mDebtBills = new ArrayList<>();
        mUIDebtBills = new ArrayList<>();
        mPayedBills = new ArrayList<>();

        // May be null when the shop has no currencies; it is passed to Mapper as it is.
        mDefaultCurrency = mRepo.getDefaultShopCurrency();
    }

    @Override
    public void onAttach() {
        LogManager.printLog(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        LogManager.printLog(TAG, "onDetach");
        cancelTasks();
        mIsQueryRunning = false;
    }

    public void loadBills() {

        // Drops calls made while a request is in flight, such as repeated end-of-list scroll
        // events.
        if (mIsQueryRunning) {
            return;
        }
        mIsQueryRunning = true;

        // An empty bill list means the first load, so the full spinner is shown; otherwise the
        // loading-more indicator is used.
        if (mDebtBills.isEmpty()) {
            mViewContract.showLoading(true);
        } else {
            mViewContract.showLoadingMore(true);
        }

        addTask(mRepo.getDebtBills(mPage + 1)
                .subscribeOn(getSchedulers().getIOScheduler())
                .observeOn(getSchedulers().getMainThreadScheduler())
                .subscribeWith(new DisposableSingleObserver<BaseResponse<DebtBillResult>>() {

                    @Override
                    public void onSuccess(BaseResponse<DebtBillResult> response) {
                        LogManager.printLog(TAG, "onSuccess");
                        handleSuccessResult(response.data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.printLog(TAG, "onError -> " + e.getLocalizedMessage());
                        handleErrorResult(ErrorUtils.createErrorFromException(e));
                    }
                }));
    }

    private void handleSuccessResult(DebtBillResult result) {
        mIsQueryRunning = false;
        // The page is taken from the server's reply rather than incremented, so a failed request
        // leaves it unchanged and a retry asks for the same page.
        mPage = result.currentPage;

        mDebtBills.addAll(result.bills);
        mUIDebtBills.addAll(Mapper.toUIModel(result.bills, mDefaultCurrency));

        mViewContract.showLoading(false);
        mViewContract.showLoadingMore(false);

        // The whole accumulated list is sent each time, and the adapter copies it.
        mViewContract.showResult(mUIDebtBills);
    }

    private void handleErrorResult(ApiError apiError) {
        mIsQueryRunning = false;

        mViewContract.showLoading(false);
        mViewContract.showLoadingMore(false);
        mViewContract.showError(apiError);
    }

    public void onDetailClicked(int position) {
        // The list shown skips fully paid bills, so map the position through the visible ones
        List<DebtBill> visibleBills = new ArrayList<>();
        for (DebtBill bill : mDebtBills) {
            if (!mPayedBills.contains(bill.id)) {
                visibleBills.add(bill);
            }
        }
        if (position >= 0 && position < visibleBills.size()) {
            mViewContract.showDebtBillDetails(visibleBills.get(position));
        }
    }

    public void updatePaymentStatus(DebtBill paidBill) {
        // Exact comparison with 0: a bill with any remaining debt, even 0.001, stays in the list
        // with its new sum.
        if (paidBill.debtSum == 0) {
            mPayedBills.add(paidBill.id);
        } else {
            for (DebtBill bill : mDebtBills) {
                if (bill.id.equals(paidBill.id)) {
                    bill.debtSum = paidBill.debtSum;
                    break;
                }
            }
        }

        // The UI list is rebuilt from all loaded bills, so its positions match the filtered list
        // used in onDetailClicked. For example, with bills A, B and C where B is fully paid, the
        // list shows A and C, and position 1 resolves to C.
        mUIDebtBills.clear();
        for (DebtBill bill : mDebtBills) {
            if (mPayedBills.contains(bill.id)) {
                continue;
            }
            mUIDebtBills.add(Mapper.toUIModel(bill, mDefaultCurrency));
        }
        mViewContract.showResult(mUIDebtBills);
    }

    public interface ViewContract {

        void showLoading(boolean isShow);

        void showLoadingMore(boolean isShow);

        void showError(ApiError apiError);

        void showResult(List<UIDebtBill> items);

        void showDebtBillDetails(DebtBill debtBill);
    }
}
