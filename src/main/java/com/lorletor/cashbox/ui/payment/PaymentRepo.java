/*
 * Implements the payment screen's data access on top of DataManager. Lists come from the local
 * store, cart products and the total from the cart manager, and order creation and payment go to
 * the cloud API. The company and shop ids for those calls are taken from the auth controller.
 * Beyond the DataManager it keeps no state, so every call reads current data.
 */
package com.lorletor.cashbox.ui.payment;

import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Assistant;
import com.lorletor.cashbox.data.response_model.CashReceiptSettings;
import com.lorletor.cashbox.data.response_model.CompanyRequisite;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.model.UIShopPayType;
import com.lorletor.cashbox.ui.payment.model.CreateOrder;
import com.lorletor.cashbox.ui.payment.model.CreateOrderResult;
import com.lorletor.cashbox.ui.payment.model.PayOrder;
import com.lorletor.cashbox.ui.payment.model.PayOrderResult;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

public class PaymentRepo implements IPaymentRepo {
    private static final String TAG = "PaymentRepo";

    private static final String CASH = "cash";
    private static final String CARD = "card";

    private DataManager mDataManager;

    public PaymentRepo(DataManager dataManager) {
        LogManager.printLog(TAG, "init");
        mDataManager = dataManager;
    }

    @Override
    public List<UIShopCurrencyDetail> getShopCurrencies() {
        return mDataManager.getLocalStore().getShopCurrencies();
    }

    @Override
    public List<UIShopPayType> getShopPayTypes() {
        List<UIShopPayType> payTypes = mDataManager.getLocalStore().getShopPaymentTypes();

        // Copies into a new list, so the caller can change the returned list without touching the
        // store's list. The items themselves are shared.
        List<UIShopPayType> types = new ArrayList<>();
        for (UIShopPayType item : payTypes) {
            types.add(item);
        }

        return types;
    }

    @Override
    public List<UIProduct> getProducts() {
        return mDataManager.getCartManager().getProducts();
    }

    @Override
    public Single<CreateOrderResult> createReceipt(CreateOrder createOrder) {
        // The ids are read at call time, so a shop change after construction is picked up.
        String companyId = mDataManager.getAuthController().getCompanyId();
        String shopId = mDataManager.getAuthController().getShopId();
        // Returns the API's Single as is, and subscribing is left to the caller.
        return mDataManager.getCloudStore().getApi().createOrder(companyId, shopId, createOrder);
    }

    @Override
    public Single<PayOrderResult> payReceipt(PayOrder payOrder) {
        String companyId = mDataManager.getAuthController().getCompanyId();
        String shopId = mDataManager.getAuthController().getShopId();
        // Payment uses the same company and shop ids as order creation.
        return mDataManager.getCloudStore().getApi().payOrder(companyId, shopId, payOrder);
    }

    @Override
    public double calculatePrice() {
        double res = 0;
        for (UIProduct item : mDataManager.getCartManager().getProducts()) {
            // Sums price times quantity: two items of 10.0 and one of 5.5 give 25.5, and an empty
            // cart gives 0.
            res += (item.price * item.addedToBasket);
        }
        return res;
    }


    @Override
    public List<Assistant> getAssistants() {
        return mDataManager.getLocalStore().getAssistants();
    }

    @Override
    public List<ShopTax> getAllShopTaxes() {
        // A null or empty shop id returns an empty list instead of querying the store.
        if (mDataManager.getAuthController().getShopId() == null || mDataManager.getAuthController().getShopId().isEmpty()) {
            return new ArrayList<>();
        }
        return mDataManager.getLocalStore().getAllShopTaxes(mDataManager.getAuthController().getShopId());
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
