/*
 * IBasketRepo backed by DataManager: basket lines come from the cart manager, taxes come from the
 * local store for the shop id held by the auth controller, and the default currency comes from the
 * local store's shop currencies.
 */
package com.lorletor.cashbox.ui.product_basket;

import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.model.UIUnit;
import com.lorletor.cashbox.utils.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BasketRepo implements IBasketRepo {

    private static final String TAG = BasketRepo.class.getSimpleName();
    private DataManager mDataManager;

    public BasketRepo(DataManager dataManager) {
        LogManager.printLog(TAG, "init");
        mDataManager = dataManager;
    }

    @Override
    public List<UIProduct> getProducts() {
        final List<UIProduct> source = mDataManager.getCartManager().getProducts();
        // A new list is returned, so the presenter can clear and reverse its copy without
        // reordering the cart manager's list.
        final List<UIProduct> response = new ArrayList<>();
        for (UIProduct item : source) {
            response.add(new UIProduct(item.basketId, item));
        }

        return response;
    }

    @Override
    public List<ShopTax> getAllShopTaxes() {
        // Without a shop id the list is empty, and BasketPresenter then taxes every line at 0.
        if (mDataManager.getAuthController().getShopId() != null && !mDataManager.getAuthController().getShopId().isEmpty()) {
            return mDataManager.getLocalStore().getAllShopTaxes(mDataManager.getAuthController().getShopId());
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public void deleteProduct(UIProduct product) {
        mDataManager.getCartManager().delete(product);
    }

    @Override
    public void addProduct(UIProduct product) {
        // Generates its own UUID for the cart entry, separate from the one the presenter assigns
        // when wrapping the product.
        mDataManager.getCartManager().add(UUID.randomUUID().toString(), product);
    }

    @Override
    public void setProduct(UIProduct product, UIUnit unit) {
        mDataManager.getCartManager().set(product, unit);
    }

    @Override
    public UIShopCurrencyDetail getDefaultCurrency() {
        // Returns the first currency flagged as default, or null when none is; the presenter
        // handles null with a "$" symbol.
        List<UIShopCurrencyDetail> currencies = mDataManager.getLocalStore().getShopCurrencies();
        for (UIShopCurrencyDetail item : currencies) {
            if (item.isDefault) {
                return item;
            }
        }

        return null;
    }
}
