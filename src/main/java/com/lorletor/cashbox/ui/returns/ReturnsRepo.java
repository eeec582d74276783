/*
 * Supplies the data for bill returns through the injected DataManager, which is the class's only
 * state. findBill and returnBill call the cloud API and unwrap each response's data field into a
 * Single<Bill>. The other methods read synchronously from the local store. The shop id from the
 * auth controller is used only to choose which taxes to load.
 */
package com.lorletor.cashbox.ui.returns;

import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.CashReceiptSettings;
import com.lorletor.cashbox.data.response_model.CompanyRequisite;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.data.response_model.Unit;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.model.UIShopPayType;
import com.lorletor.cashbox.ui.returns.model.Bill;
import com.lorletor.cashbox.ui.returns.model.ReturnOrder;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

public class ReturnsRepo implements IReturnsRepo {

    private static final String TAG = "ReturnsRepo";

    private DataManager mDataManager;

    public ReturnsRepo(DataManager dataManager) {
        LogManager.printLog(TAG, "init");
        mDataManager = dataManager;
    }

    /**
     * Looks up a bill by its number. The Single fails if the call fails. Because this is RxJava 2,
     * Single.just rejects null, so a null data field also makes the Single fail, with
     * NullPointerException inside flatMap.
     */
    @Override
    public Single<Bill> findBill(String token, String shopId, String billNumber) {
        return mDataManager
                .getCloudStore()
                .getApi()
                .findBill(token, shopId, billNumber)
                .flatMap(response -> Single.just(response.data));
    }

    /**
     * Sends the return request and emits the Bill from the response's data field, unwrapped the
     * same way as in findBill.
     */
    @Override
    public Single<Bill> returnBill(String token, String shopId, ReturnOrder returnOrder) {
        return mDataManager
                .getCloudStore()
                .getApi()
                .refundBill(token, shopId, returnOrder)
                .flatMap(response -> Single.just(response.data));
    }

    /**
     * Returns the first currency marked isDefault, in the order the store gives them. When none is
     * marked, it returns a new UIShopCurrencyDetail with default field values instead of null.
     */
    @Override
    public UIShopCurrencyDetail getShopCurrency() {
        for (UIShopCurrencyDetail currency : mDataManager.getLocalStore().getShopCurrencies()) {
            if(currency.isDefault) {
                return currency;
            }
        }

        return new UIShopCurrencyDetail();
    }

    @Override
    public List<UIShopPayType> getPaymentTypes() {
        return mDataManager.getLocalStore().getShopPaymentTypes();
    }

    @Override
    public List<ShopTax> getShopTaxes() {
        String shopId = mDataManager.getAuthController().getShopId();

        // A null or empty shop id returns an empty list without querying the store; for example,
        // "" gives [].
        if(shopId == null || shopId.isEmpty()) return new ArrayList<>();

        return mDataManager.getLocalStore().getAllShopTaxes(shopId);
    }

    @Override
    public Unit getUnit(String unitId) {
        return mDataManager.getLocalStore().getUnit(unitId);
    }

    @Override
    public CashReceiptSettings getCashReceiptSettings() {
        return mDataManager.getLocalStore().getCashReceipt();
    }

    @Override
    public CompanyRequisite getCompanyRequisites() {
        return mDataManager.getLocalStore().getCompanyRequisites();
    }

}
