/*
 * Contract for adding, removing and listing favorite products, built on the shared BaseRepo type.
 */
package com.lorletor.cashbox.ui.favorites;

import com.lorletor.cashbox.base.BaseRepo;
import com.lorletor.cashbox.model.UIProduct;

import java.util.List;

public interface IFavoritesRepo extends BaseRepo {
    void addToFavorite(String productId);
    void deleteFromFavorite(String productId);
    List<UIProduct> getFavoriteProducts();
}
