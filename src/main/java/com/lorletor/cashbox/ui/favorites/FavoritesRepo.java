/*
 * Stores favorite changes in the local store and queues a matching delayed job for each one. It
 * also lists the favorite products held in the stock of the signed-in trade point.
 */
package com.lorletor.cashbox.ui.favorites;

import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.TradePoint;
import com.lorletor.cashbox.delayed_tasks.DelayedJobUtils;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.utils.LogManager;

import java.util.ArrayList;
import java.util.List;

public class FavoritesRepo implements IFavoritesRepo {

    private static final String TAG = FavoritesRepo.class.getSimpleName();

    private DataManager mDataManager;
    public FavoritesRepo(DataManager dataManager){
        LogManager.printLog(TAG, "init");
        mDataManager = dataManager;
    }

    @Override
    public void addToFavorite(String productId) {
        // The value returned by the local store's addToFavorite is what gets queued, not productId
        // itself.
        DelayedJobUtils.delayAddToFavorite(mDataManager.getLocalStore().addToFavorite(productId));
    }

    @Override
    public void deleteFromFavorite(String productId) {
        mDataManager.getLocalStore().deleteFromFavorite(productId);
        // The local delete runs first, then the delayed delete is queued with the plain product
        // id.
        DelayedJobUtils.delayDeleteFromFavorite(productId);
    }

    @Override
    public List<UIProduct> getFavoriteProducts() {
        TradePoint currentTradePoint = mDataManager.getLocalStore()
                .getTradePoint(mDataManager.getAuthController().getTradePointId());
        // If no trade point is stored for the auth controller's current id, an empty list is
        // returned and favorites are not queried by stock id.
        if(currentTradePoint == null) return new ArrayList<>();
        return mDataManager.getLocalStore()
                .getFavoriteProducts(currentTradePoint.stockId);
    }
}
