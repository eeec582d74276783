/*
 * Loads one order's detail for the view and keeps it for later reads. load turns on the loading
 * indicator and fetches the order from the repository with the company, shop and trade point ids
 * from the auth controller. On the main thread, success stores the order and passes it with the
 * default currency to showResult, while failure passes a mapped error to showError, and both paths
 * hide the indicator first. The default currency is fetched once in the constructor, while receipt
 * settings, requisites and taxes are read from the repository on every call.
 */
package com.lorletor.cashbox.ui.bill_history_detail;

import com.lorletor.cashbox.AuthController;
import com.lorletor.cashbox.base.ApiError;
import com.lorletor.cashbox.base.BasePresenter;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.data.response_model.CashReceiptSettings;
import com.lorletor.cashbox.data.response_model.CompanyRequisite;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.ui.bill_history.IBillHistoryRepo;
import com.lorletor.cashbox.ui.bill_history_detail.model.OrderDetail;
import com.lorletor.cashbox.ui.bill_history_detail.model.OrderDetailWrapper;
import com.lorletor.cashbox.utils.ErrorUtils;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.observers.DisposableSingleObserver;

import java.util.List;

public class BillHistoryDetailPresenter extends BasePresenter {

    private static final String TAG = "BillHistoryDetailPresenter";

    private IBillHistoryRepo mRepo;
    private ViewContract mViewContract;
    /**
     * Null until a load succeeds, and replaced by each later successful load.
     */
    private OrderDetail mOrderDetail;
    private UIShopCurrencyDetail mUiShopCurrencyDetail;
    private AuthController mAuthController;

    public BillHistoryDetailPresenter(RxSchedulers schedulers,
                                      IBillHistoryRepo repo,
                                      AuthController authController,
                                      ViewContract viewContract) {
        super(schedulers);
        LogManager.printLog(TAG, "init");
        mRepo = repo;
        mViewContract = viewContract;
        mAuthController = authController;
        // Resolved once here; getDefaultCurrency and showResult use this stored value rather than
        // asking the repository again.
        mUiShopCurrencyDetail = mRepo.getDefaultCurrency(null);
    }

    @Override
    public void onAttach() {
        LogManager.printLog(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        LogManager.printLog(TAG, "onDetach");
        // Pairs with the addTask call in load, for ending pending work when the view detaches.
        cancelTasks();
    }

    public void load(String orderId) {
        // Turned on before the request; both callbacks turn it off.
        mViewContract.showLoading(true);
        // The request runs on the IO scheduler, and its callbacks come back on the main thread
        // because they update the view.
        addTask(mRepo.getBillDetail(
                mAuthController.getCompanyId(),
                mAuthController.getShopId(),
                orderId,
                mAuthController.getTradePointId())
                .subscribeOn(getSchedulers().getIOScheduler())
                .observeOn(getSchedulers().getMainThreadScheduler())
                .subscribeWith(new DisposableSingleObserver<BaseResponse<OrderDetailWrapper>>() {
                    @Override
                    public void onSuccess(BaseResponse<OrderDetailWrapper> response) {
                        LogManager.printLog(TAG, "onSuccess");
                        handleResult(response.data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.printLog(TAG, "onError -> " + e.getLocalizedMessage());
                        // The throwable is converted to an ApiError before the view sees it.
                        handleError(ErrorUtils.createErrorFromException(e));
                    }
                })
        );
    }

    private void handleResult(OrderDetailWrapper detailWrapper) {
        // The order is stored before the view is told, so getOrder already returns it inside
        // showResult.
        mOrderDetail = detailWrapper.orderDetail;
        mViewContract.showLoading(false);
        mViewContract.showResult(mOrderDetail, mUiShopCurrencyDetail);
    }

    private void handleError(ApiError error) {
        mViewContract.showLoading(false);
        mViewContract.showError(error);
    }

    /**
     * Returns null before the first successful load.
     */
    public OrderDetail getOrder() {
        return mOrderDetail;
    }

    /**
     * Read from the repository on each call rather than cached.
     */
    public CashReceiptSettings getCashReceiptSettings() {
        return mRepo.getCashReceiptSettings();
    }

    public UIShopCurrencyDetail getDefaultCurrency() {
        return mUiShopCurrencyDetail;
    }

    public CompanyRequisite getCompanyRequisites() {
        return mRepo.getRequisites();
    }

    public List<ShopTax> getShopTaxes() {
        return mRepo.getShopTaxes();
    }

    /**
     * Callbacks the presenter drives during load: loading on, then loading off followed by either
     * a result or an error.
     */
    public interface ViewContract {
        void showLoading(boolean show);

        void showResult(OrderDetail orderDetail, UIShopCurrencyDetail currencyDetail);

        void showError(ApiError error);
    }
}
