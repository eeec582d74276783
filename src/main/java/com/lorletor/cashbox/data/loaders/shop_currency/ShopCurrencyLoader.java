/*
 * Fetches the shop currencies for the company, shop and trade point taken from the auth
 * controller, in a single synchronous request, and caches the list in the local store. On success
 * the result carries progress 1 and the response meta, which is not used to fetch further pages. A
 * null body or null data gives a failed result. The error body's text becomes a BaseApiError when
 * present, otherwise the error is a NoDataError with code 1. An IOException, including one raised
 * while reading the error body, is logged and stored as the error.
 */
package com.lorletor.cashbox.data.loaders.shop_currency;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.ShopCurrency;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ShopCurrencyLoader extends BaseDataLoader {
    private static final String TAG = ShopCurrencyLoader.class.getSimpleName();

    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    public ShopCurrencyLoader(DataManager dataManager){
        super(dataManager);
        LogManager.printLog(TAG, "init");
        // These identifiers are read once here, so load() uses the values current at construction.
        mCompanyId = mDataManager.getAuthController().getCompanyId();
        mShopId = mDataManager.getAuthController().getShopId();
        mTradePointId = mDataManager.getAuthController().getTradePointId();
    }

    @Override
    public LoadResult load() {
        LogManager.printLog(TAG, "load");
        LoadResult loadResult = new LoadResult();
        Call<BaseResponse<List<ShopCurrency>>> call = mDataManager.getDownloadStore().getApi().getShopCurrencies(mCompanyId,
                                                                                                                  mShopId, mTradePointId, null, null, null );
        try {
            // execute() blocks the calling thread until the response arrives.
            Response<BaseResponse<List<ShopCurrency>>> response = call.execute();
            BaseResponse<List<ShopCurrency>> baseResponse = response.body();
            if(baseResponse != null && baseResponse.data != null) {
                mDataManager.getLocalStore().cacheShopCurrencies(baseResponse.data);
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
