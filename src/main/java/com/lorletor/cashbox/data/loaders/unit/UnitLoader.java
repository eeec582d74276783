/*
 * Downloads the units for the current company, shop and trade point, caches them in the local
 * store, and reports the outcome in a LoadResult. The ids are read from the auth controller at
 * construction. load() makes one blocking request, and success, server error, missing data and I/O
 * failure each set different fields of the result. clear() is empty.
 */
package com.lorletor.cashbox.data.loaders.unit;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Unit;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class UnitLoader extends BaseDataLoader {

    private static final String TAG = UnitLoader.class.getSimpleName();
    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    public UnitLoader(DataManager dataManager) {
        super(dataManager);
        LogManager.printLog(TAG, "init");

        mCompanyId = dataManager.getAuthController().getCompanyId();
        mShopId = dataManager.getAuthController().getShopId();
        // Unlike TradePointLoader, this loader also needs the trade point id, and all three ids
        // stay fixed after construction.
        mTradePointId = dataManager.getAuthController().getTradePointId();
    }

    @Override
    public LoadResult load() {
        LogManager.printLog(TAG, "load");

        LoadResult result = new LoadResult();

        Call<BaseResponse<List<Unit>>> call = mDataManager.getDownloadStore().getApi().getUnits(
                mCompanyId, mShopId, mTradePointId, null, null, null);

        try {
            // This is a blocking call on the current thread, so load() must not run where blocking
            // is disallowed.
            Response<BaseResponse<List<Unit>>> response = call.execute();
            BaseResponse<List<Unit>> body = response.body();

            if (body != null && body.data != null) {
                mDataManager.getLocalStore().cacheUnits(body.data);

                result.isSuccess = true;
                // This loader reports progress 1, where TradePointLoader reports its STEP of 2.
                result.progress = 1;
                result.meta = body.meta;
            } else {
                result.isSuccess = false;
                if (response.errorBody() != null) {
                    // Only a non-2xx response has an errorBody. A 2xx response with null body or
                    // null data falls through to NoDataError with code 1.
                    result.error = new BaseApiError(response.errorBody().string());
                } else {
                    result.error = new NoDataError(1, "No data");
                }
            }
        } catch (IOException e) {
            // This catches failures of execute() and of reading the error body. The message is
            // logged and the exception itself becomes result.error.
            LogManager.printLog(TAG, e.getMessage());

            result.isSuccess = false;
            result.error = e;
        }

        return result;


    }

    @Override
    public void clear() {

    }
}
