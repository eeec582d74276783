/*
 * Implements ISearchRepo by delegating to DataManager. Product lookups and currencies come from
 * its local store, and cart edits and balance checks go to its cart manager.
 */
package com.lorletor.cashbox.ui.search;

import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.model.UIUnit;
import com.lorletor.cashbox.utils.LogManager;

import java.util.List;
import java.util.UUID;

public class SearchRepo implements ISearchRepo {
    private static final String TAG = SearchRepo.class.getSimpleName();

    private DataManager mDataManager;

    public SearchRepo(DataManager dataManager) {
        LogManager.printLog(TAG, "init");
        mDataManager = dataManager;
    }

    @Override
    public List<UIProduct> search(String query, String stockId) {
        return mDataManager.getLocalStore().search(query, stockId, false);
    }

    @Override
    public List<UIProduct> scan(String barcode, String stockId) {
        List<UIProduct> list = mDataManager.getLocalStore().searchByBarCode(barcode, stockId);
        return list;
    }

    @Override
    public void addProduct(UIProduct item) {
        // Hands the item to the cart manager together with a freshly generated random UUID.
        mDataManager.getCartManager().add(UUID.randomUUID().toString(), item);
    }

    @Override
    public void deleteProduct(UIProduct item) {
        mDataManager.getCartManager().delete(item);
    }

    @Override
    public void setProduct(UIProduct item, UIUnit unit) {
        mDataManager.getCartManager().set(item, unit);
    }

    @Override
    public boolean isAvailable(UIProduct product, double count, boolean addingNew) {
        // The requested count is checked together with the countInUnit of the product's selected
        // unit type.
        return mDataManager.getCartManager().isEnoughBalance(
                product,
                count,
                product.getSelectedUnitType().countInUnit,
                addingNew
        );
    }

    @Override
    public UIShopCurrencyDetail getDefaultCurrency() {
        // Returns the first shop currency marked default, or null when none is marked.
        for (UIShopCurrencyDetail i : mDataManager.getLocalStore().getShopCurrencies()) {
            if (i.isDefault) {
                return i;
            }
        }
        return null;
    }
}
