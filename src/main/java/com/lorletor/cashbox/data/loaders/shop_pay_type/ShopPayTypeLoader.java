/*
 * Loads the pay types configured for the shop at the trade point taken from the auth controller,
 * with one synchronous request, and caches them in the local store. A successful result reports
 * progress 1 and carries the response meta, but no paging follows. If the body or its data is null
 * the load fails. The error is a BaseApiError from the error body when present, else a NoDataError
 * with code 1. An IOException thrown by the call or while reading the error body is logged and
 * returned as the error.
 */
package com.lorletor.cashbox.data.loaders.shop_pay_type;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.ShopPayType;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ShopPayTypeLoader extends BaseDataLoader {
    private static final String TAG = ShopPayTypeLoader.class.getSimpleName();

    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    public ShopPayTypeLoader(DataManager dataManager){
        super(dataManager);
        LogManager.printLog(TAG, "init");
        // These ids are fixed for this loader's lifetime, read once from the auth controller.
        mCompanyId = mDataManager.getAuthController().getCompanyId();
        mShopId = mDataManager.getAuthController().getShopId();
        mTradePointId = mDataManager.getAuthController().getTradePointId();
    }

    @Override
    public LoadResult load() {
        LogManager.printLog(TAG, "load");
        LoadResult loadResult = new LoadResult();
        Call<BaseResponse<List<ShopPayType>>> call = mDataManager.getDownloadStore().getApi().getShopPayTypes(mCompanyId,
                                                                                                                  mShopId, mTradePointId, null, null, null);
        try {
            Response<BaseResponse<List<ShopPayType>>> response = call.execute();
            BaseResponse<List<ShopPayType>> baseResponse = response.body();
            // Checking both the body and its data keeps a null list out of the cache. An empty
            // list still passes and is cached.
            if(baseResponse != null && baseResponse.data != null) {
                mDataManager.getLocalStore().cacheShopPayTypes(baseResponse.data);
                loadResult.isSuccess = true;
                loadResult.progress = 1;
                loadResult.meta = baseResponse.meta;
            } else {
                loadResult.isSuccess = false;
                if(response.errorBody() != null) {
                    loadResult.error = new BaseApiError(response.errorBody().string());
                } else {
                    loadResult.error = new NoDataError(1, "No data");
                }
            }
        } catch (IOException ex) {
            LogManager.printLog(TAG, ex.getMessage());
            loadResult.isSuccess = false;
            loadResult.error = ex;
        }

        return loadResult;
    }

    @Override
    public void clear() {

    }
}
