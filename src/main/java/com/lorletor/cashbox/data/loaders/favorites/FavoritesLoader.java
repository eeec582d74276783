/*
 * Fetches the favorites list for the company and shop held by the auth controller in one
 * synchronous request, and replaces the stored favorites with it. No trade point, page or date is
 * sent. Success yields progress 1 and the response meta. Failure yields an error built from the
 * HTTP error body, a NoDataError when there is no body or data, or the IOException thrown by the
 * call or while reading the error body.
 */
package com.lorletor.cashbox.data.loaders.favorites;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.FavoritesList;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class FavoritesLoader extends BaseDataLoader {

    private static final String TAG = FavoritesLoader.class.getSimpleName();

    private final String mCompanyId;
    private final String mShopId;

    public FavoritesLoader(DataManager dataManager) {
        super(dataManager);
        LogManager.printLog(TAG, "init");
        mCompanyId = dataManager.getAuthController().getCompanyId();
        mShopId = dataManager.getAuthController().getShopId();
    }

    @Override
    public void clear() {
    }

    @Override
    public LoadResult load() {
        LogManager.printLog(TAG, "load");
        LoadResult result = new LoadResult();
        Call<BaseResponse<FavoritesList>> call = mDataManager.getDownloadStore().getApi()
                .getFavorites(mCompanyId, mShopId);

        boolean isSuccess = false;
        Throwable baseApiError;

        try {
            Response<BaseResponse<FavoritesList>> response = call.execute();
            BaseResponse<FavoritesList> baseResponse = response.body();
            if (baseResponse != null && baseResponse.data != null) {
                // positive case
                mDataManager.getLocalStore().clearFavorites();
                mDataManager.getLocalStore().cacheFavorites(baseResponse.data.favoritesList);
                result.meta = baseResponse.meta;
                isSuccess = true;
                result.progress = 1;
            } else {
                isSuccess = false;
                if (response.errorBody() != null) {
                    // errorBody().string() reads the body and can itself throw an IOException,
                    // which the catch below records as the error.
                    baseApiError = new BaseApiError(response.errorBody().string());
                } else {
                    baseApiError = new NoDataError(1, "No data");
                }
                result.error = baseApiError;
            }
        } catch (IOException e) {
            LogManager.printLog(TAG, e.getMessage());
            isSuccess = false;
            result.error = e;
        }
        result.isSuccess = isSuccess;
        return result;
    }
}
