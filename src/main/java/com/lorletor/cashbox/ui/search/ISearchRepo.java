/*
 * Declares the data operations the product search screen relies on: text and barcode lookup within
 * one stock, cart edits, a stock-balance check for a product and count, and the shop's default
 * currency.
 */
package com.lorletor.cashbox.ui.search;

import com.lorletor.cashbox.base.BaseRepo;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.model.UIUnit;

import java.util.List;

public interface ISearchRepo extends BaseRepo {

    List<UIProduct> search(String query, String stockId);
    List<UIProduct> scan(String barcode, String stockId);

    void addProduct(UIProduct item);
    void deleteProduct(UIProduct item);
    void setProduct(UIProduct item, UIUnit unit);
    boolean isAvailable(UIProduct product, double count, boolean excludeCurrent);
    UIShopCurrencyDetail getDefaultCurrency();
}
