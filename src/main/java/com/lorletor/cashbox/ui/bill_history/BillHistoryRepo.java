/*
 * Serves the bill history screens from two sources held by the injected DataManager. Remote bill
 * queries go through the cloud store's API and come back as RxJava Singles that run only when
 * subscribed. Currency, receipt settings, requisites and taxes are read from the local store at
 * the moment of the call. The auth controller supplies the shop id for the tax lookup, and no
 * other state is kept.
 */
package com.lorletor.cashbox.ui.bill_history;

import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.CashReceiptSettings;
import com.lorletor.cashbox.data.response_model.CompanyRequisite;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.ui.bill_history.model.BillHistoryResult;
import com.lorletor.cashbox.ui.bill_history_detail.model.OrderDetailWrapper;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

public class BillHistoryRepo implements IBillHistoryRepo {

    private static final String TAG = "BillHistoryRepo";

    private DataManager mDataManager;

    public BillHistoryRepo(DataManager dataManager) {
        LogManager.printLog(TAG, "init");
        mDataManager = dataManager;
    }

    @Override
    public Single<BaseResponse<BillHistoryResult>> getBillHistory(String companyId,
        String shopId, String tradePointId, String dateFrom, String dateTo) {
        // The dates are passed through unchanged as strings, so they must already be in the form
        // the API accepts.
        return mDataManager.getCloudStore().getApi()
            .getBillHistory(companyId, shopId, tradePointId, dateFrom, dateTo);
    }

    @Override
    public Single<BaseResponse<OrderDetailWrapper>> getBillDetail(String companyId, String shopId,
        String orderId, String tradePointId) {
        return mDataManager.getCloudStore().getApi()
            .getBillHistoryDetail(companyId, shopId, orderId, tradePointId);
    }

    @Override
    public UIShopCurrencyDetail getDefaultCurrency(String shopId) {
        // Returns the first local currency whose isDefault flag is set. When no currency is
        // flagged, or the list is empty, the result is null and callers must handle that.
        for (UIShopCurrencyDetail shopCurrencyDetail : mDataManager.getLocalStore()
            .getShopCurrencies()) {
            if (shopCurrencyDetail.isDefault) {
                return shopCurrencyDetail;
            }
        }
        return null;
    }

    @Override
    public CashReceiptSettings getCashReceiptSettings() {
        return mDataManager.getLocalStore().getCashReceipt();
    }

    @Override
    public CompanyRequisite getRequisites() {
        return mDataManager.getLocalStore().getCompanyRequisites();
    }

    @Override
    public List<ShopTax> getShopTaxes() {
        String shopId = mDataManager.getAuthController().getShopId();
        // Without a shop id there is nothing to look taxes up by, so an empty list is returned
        // rather than null. Callers can then iterate without checking.
        if (shopId == null || shopId.isEmpty()) {
            return new ArrayList<>();
        }
        return mDataManager.getLocalStore().getAllShopTaxes(shopId);
    }
}
