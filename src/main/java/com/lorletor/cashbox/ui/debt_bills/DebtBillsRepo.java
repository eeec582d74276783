/*
 * Data source for the debt bill screens. Server calls return RxJava Singles built from the
 * company, shop and trade point ids held by the AuthController. Currencies, pay types, receipt
 * settings, requisites and taxes are read synchronously from the local store. No values are kept
 * in this class beyond mDataManager, so each call reads the current auth state and store.
 */
package com.lorletor.cashbox.ui.debt_bills;

import com.lorletor.cashbox.AuthController;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.CashReceiptSettings;
import com.lorletor.cashbox.data.response_model.CompanyRequisite;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.model.UIShopPayType;
import com.lorletor.cashbox.ui.debt_bill_pay.model.DebtBillDetailResult;
import com.lorletor.cashbox.ui.debt_bill_pay.model.DebtPayOrderResult;
import com.lorletor.cashbox.ui.debt_bill_pay.model.PayDebtOrder;
import com.lorletor.cashbox.ui.debt_bills.model.DebtBillResult;
import com.lorletor.cashbox.utils.LogManager;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

public class DebtBillsRepo implements IDebtBillsRepo {

    private static final String TAG = "DebtBillsRepo";

    /** Status filter for requesting debt bills */
    private static final String STATUS = "debt";

    /** Payment type for using bonus cards */
    private static final String BONUS_CARD = "bonus_card";

    /** Payment type for using loyalty cards */
    private static final String LOYALTY_CARD = "loyalty_card";

    /** Payment type for using debt */
    private static final String DEBT = "debt";

    private DataManager mDataManager;

    public DebtBillsRepo(DataManager dataManager) {
        LogManager.printLog(TAG, "init");
        mDataManager = dataManager;
    }

    @Override
    public Single<BaseResponse<DebtBillResult>> getDebtBills(int page) {
        AuthController authController = mDataManager.getAuthController();
        // The page number is passed through unchanged; the presenter starts at 1.
        return mDataManager.getCloudStore().getApi().getDebtBills(
                authController.getCompanyId(),
                authController.getShopId(),
                authController.getTradePointId(),
                STATUS,
                page
        );
    }

    @Override
    public Single<BaseResponse<DebtBillDetailResult>> getDebtBillDetail(String orderId) {
        AuthController authController = mDataManager.getAuthController();
        // Unlike the list request, the detail and pay calls send no trade point id.
        return mDataManager.getCloudStore().getApi().getDebtBillDetail(
                authController.getCompanyId(),
                authController.getShopId(),
                orderId
        );
    }

    @Override
    public Single<BaseResponse<DebtPayOrderResult>> payDebtBill(PayDebtOrder model) {
        AuthController authController = mDataManager.getAuthController();
        return mDataManager.getCloudStore().getApi().payDebtBills(
                authController.getCompanyId(),
                authController.getShopId(),
                model
        );
    }

    @Override
    public List<UIShopCurrencyDetail> getShopCurrencies() {
        return mDataManager.getLocalStore().getShopCurrencies();
    }

    @Override
    public UIShopCurrencyDetail getDefaultShopCurrency() {
        // Picks the first currency flagged as default; if none is flagged it falls back to the
        // first one, and it returns null when the store has none. For example, [A, B(default)]
        // gives B, [A, B] gives A and [] gives null.
        List<UIShopCurrencyDetail> items = getShopCurrencies();
        for (UIShopCurrencyDetail item : items) {
            if (item.isDefault) {
                return item;
            }
        }

        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public List<UIShopPayType> getShopPaymentTypes() {
        List<UIShopPayType> payTypes = mDataManager.getLocalStore().getShopPaymentTypes();
        // Returns a new filtered list, and the list read from the store is left as it is.
        List<UIShopPayType> newNameList = new ArrayList<>();

        for (UIShopPayType item : payTypes) {
            // Bonus card, loyalty card and debt can't be used to pay off a debt
            if (item.name.equals(BONUS_CARD)) {
                continue;
            }
            if (item.name.equals(LOYALTY_CARD)) {
                continue;
            }
            if (item.name.equals(DEBT)) {
                continue;
            }

            // Name matching is exact and case-sensitive, so any other spelling of these three
            // types is kept.
            newNameList.add(item);
        }

        return newNameList;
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
    public List<ShopTax> getAllShopTaxes() {
        String shopId = mDataManager.getAuthController().getShopId();
        // Without a shop id the local store is not queried and an empty list is returned, so
        // callers can iterate without a null check.
        if (shopId == null || shopId.isEmpty()) {
            return new ArrayList<>();
        }
        return mDataManager.getLocalStore().getAllShopTaxes(shopId);
    }
}
