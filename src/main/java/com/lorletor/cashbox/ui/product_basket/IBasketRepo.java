/*
 * Data access for the basket presenter: read, add, delete and change basket lines, list shop taxes
 * and find the default currency; BasketRepo is the DataManager-based implementation.
 */
package com.lorletor.cashbox.ui.product_basket;

import com.lorletor.cashbox.base.BaseRepo;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.model.UIUnit;

import java.util.List;

public interface IBasketRepo extends BaseRepo {
    List<UIProduct> getProducts();

    List<ShopTax> getAllShopTaxes();

    void deleteProduct(UIProduct product);

    void addProduct(UIProduct product);

    void setProduct(UIProduct product, UIUnit unit);

    UIShopCurrencyDetail getDefaultCurrency();
}
