/*
 * Downloads currency rates for the company, shop and trade point read from the auth controller at
 * construction, using one blocking call, and passes the list to the local store's cache. Success
 * yields progress 1 plus the response meta, and no further pages are requested. When the body or
 * its data is null the result fails. The error is a BaseApiError built from the error body text if
 * there is one, or a NoDataError with code 1 if not. An IOException from the call, or from reading
 * the error body, is logged and returned as the error.
 */
package com.lorletor.cashbox.data.loaders.shop_currency_rates;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.ShopCurrencyRate;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ShopCurrencyRateLoader extends BaseDataLoader {
    private static final String TAG = ShopCurrencyRateLoader.class.getSimpleName();

    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    public ShopCurrencyRateLoader(DataManager dataManager){
        super(dataManager);
        LogManager.printLog(TAG, "init");
        // Captured once, so a later change in the auth controller does not affect this loader's
        // requests.
        mCompanyId = mDataManager.getAuthController().getCompanyId();
        mShopId = mDataManager.getAuthController().getShopId();
        mTradePointId = mDataManager.getAuthController().getTradePointId();
    }

    @Override
    public LoadResult load() {
        LogManager.printLog(TAG, "load");
        LoadResult loadResult = new LoadResult();
        Call<BaseResponse<List<ShopCurrencyRate>>> call = mDataManager.getDownloadStore().getApi().getShopCurrencyRates(mCompanyId, mShopId,
                                                                                                                  mTradePointId, null, null, null);
        try {
            Response<BaseResponse<List<ShopCurrencyRate>>> response = call.execute();
            BaseResponse<List<ShopCurrencyRate>> baseResponse = response.body();
            // Only non-null data reaches the cache. An empty list still counts as success.
            if(baseResponse != null && baseResponse.data != null) {
                mDataManager.getLocalStore().cacheShopCurrencyRates(baseResponse.data);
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
