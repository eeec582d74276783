/*
 * Fetches the shop's units from the server with one blocking request and caches them in the local
 * store, returning success or an error in a LoadResult. The company, shop and trade point ids are
 * taken from the auth controller at construction and reused by every load. Nothing is paged:
 * either the full list is cached or an error comes back.
 */
package com.lorletor.cashbox.data.loaders.shop_unit;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.ShopUnit;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ShopUnitLoader extends BaseDataLoader {
    private static final String TAG = "ShopUnitLoader";

    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    public ShopUnitLoader(DataManager dataManager) {
        super(dataManager);

        LogManager.printLog(TAG, "init");

        mCompanyId = dataManager.getAuthController().getCompanyId();
        mShopId = dataManager.getAuthController().getShopId();
        mTradePointId = dataManager.getAuthController().getTradePointId();
    }

    @Override
    public LoadResult load() {
        LogManager.printLog(TAG, "load");

        LoadResult result = new LoadResult();

        // update local with server data
        Call<BaseResponse<List<ShopUnit>>> call = mDataManager
                .getDownloadStore()
                .getApi()
                .getShopUnits(mCompanyId, mShopId, mTradePointId, null, null, null);

        try {
            // A synchronous call, so load must run where blocking is allowed. I/O failures go to
            // the catch below.
            Response<BaseResponse<List<ShopUnit>>> response = call.execute();
            BaseResponse<List<ShopUnit>> body = response.body();

            // A null body or data list is failure and skips caching. The error is built from the
            // raw server error text when present, or falls back to a no-data error with code 1.
            if (body == null || body.data == null) {
                result.isSuccess = false;

                if (response.errorBody() != null) {
                    result.error = new BaseApiError(response.errorBody().string());
                } else {
                    result.error = new NoDataError(1, "No data");
                }

                return result;
            }

            // Caching happens only once the data list is known to be non-null.
            mDataManager.getLocalStore().cacheShopUnits(body.data);

            result.isSuccess = true;
            // Progress 1 marks the load as done in one request.
            result.progress = 1;
            result.meta = body.meta;
        } catch (IOException e) {
            LogManager.printLog(TAG, e.getMessage());

            // The IOException object itself becomes the error. Reading the error body text inside
            // the try can raise it as well.
            result.isSuccess = false;
            result.error = e;
        }

        // no pagination
        return result;
    }

    @Override
    public void clear() {
        // nothing
    }
}
