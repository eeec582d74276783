/*
 * Downloads the trade point list for the company and shop held by the auth controller, caches it
 * in the local store, and reports the outcome in a LoadResult. The ids are captured in the
 * constructor. load() makes one blocking request and sorts the answer into four outcomes, each
 * recorded in the result: cached data, a server error body, missing data, or an I/O failure.
 * clear() does nothing.
 */
package com.lorletor.cashbox.data.loaders.trade_point;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.TradePoint;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class TradePointLoader extends BaseDataLoader {

    private static final String TAG = TradePointLoader.class.getSimpleName();
    private static final int STEP = 2;
    private final String mCompanyId;
    private final String mShopId;

    public TradePointLoader(DataManager dataManager) {
        super(dataManager);
        LogManager.printLog(TAG, "init");

        // The ids are read once and kept in final fields, so every later load() queries the ids
        // that were current when this loader was built.
        mCompanyId = dataManager.getAuthController().getCompanyId();
        mShopId = dataManager.getAuthController().getShopId();
    }

    @Override
    public LoadResult load() {
        LogManager.printLog(TAG, "load");

        LoadResult result = new LoadResult();

        Call<BaseResponse<List<TradePoint>>> call =
                mDataManager.getDownloadStore().getApi().getTradePoints(mCompanyId, mShopId,
                        null, null, null);

        try {
            // Retrofit's execute() runs the request synchronously on the calling thread, and a
            // network failure arrives as IOException, handled below.
            Response<BaseResponse<List<TradePoint>>> response = call.execute();

            BaseResponse<List<TradePoint>> body = response.body();

            // A successful response whose data is null also lands in the else branch; Retrofit
            // leaves errorBody null on success, so that case ends as NoDataError.
            if (body != null && body.data != null) {
                mDataManager.getLocalStore().cacheTradePoints(body.data);

                result.isSuccess = true;
                result.progress = STEP;
                result.meta = body.meta;
            } else {
                result.isSuccess = false;
                if (response.errorBody() != null) {
                    // For a non-2xx response body() is null and errorBody carries the server text;
                    // reading it with string() can itself throw IOException, which the catch below
                    // records.
                    result.error = new BaseApiError(response.errorBody().string());
                } else {
                    result.error = new NoDataError(1, "No data");
                }
            }
        } catch (IOException e) {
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
