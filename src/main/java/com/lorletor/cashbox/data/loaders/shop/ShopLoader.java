/*
 * Fetches the company's shop list in one blocking request and caches it in the local store,
 * reporting a fixed progress step of 2 on success. A missing body or missing data gives a failure:
 * its error is built from the error body when there is one, and is a NoDataError otherwise. An
 * IOException from the call is logged and returned as the error.
 */
package com.lorletor.cashbox.data.loaders.shop;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.ShopList;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class ShopLoader extends BaseDataLoader {
    private static final String TAG = ShopLoader.class.getSimpleName();

    private static final int STEP = 2;
    private String mCompanyId;

    public ShopLoader(DataManager dataManager){
        super(dataManager);
        LogManager.printLog(TAG, "init");
        // Read once here, so every load() uses the company id that was current at construction.
        mCompanyId = mDataManager.getAuthController().getCompanyId();
    }

    @Override
    public LoadResult load() {
        LoadResult loadResult = new LoadResult();
        Call<BaseResponse<ShopList>> call = mDataManager.getDownloadStore().getApi().getShops(mCompanyId);
        try {
            Response<BaseResponse<ShopList>> response = call.execute();
            BaseResponse<ShopList> baseResponse = response.body();
            if (baseResponse != null && baseResponse.data != null) {
                mDataManager.getLocalStore().cacheShops(baseResponse.data.shopList);
                loadResult.isSuccess = true;
                loadResult.progress = STEP;
                loadResult.meta = baseResponse.meta;
            } else {
                loadResult.isSuccess = false;
                // Reading the error body can throw IOException, which lands in the catch below.
                if (response.errorBody() != null) {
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
