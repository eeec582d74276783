/*
 * Fetches price roundings for the signed-in company, shop and trade point, then caches them in the
 * local store. It keeps no page or sync-date state, so each load() call issues exactly one
 * blocking request and turns its outcome into a LoadResult. A result with isSuccess true always
 * carries progress 1; any other outcome carries an API error, a NoDataError or the IOException
 * that was caught.
 */
package com.lorletor.cashbox.data.loaders.price_roundings;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.PriceRounding;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class PriceRoundingsLoader extends BaseDataLoader {

    private static final String TAG = PriceRoundingsLoader.class.getSimpleName();

    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    public PriceRoundingsLoader(DataManager dataManager) {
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

        Call<BaseResponse<List<PriceRounding>>> call = mDataManager.getDownloadStore().getApi().getPriceRounding(
                mCompanyId, mShopId, mTradePointId, null, null, null);
        try {
            Response<BaseResponse<List<PriceRounding>>> response = call.execute();
            BaseResponse<List<PriceRounding>> body = response.body();
            if (body != null && body.data != null) {
                mDataManager.getLocalStore().cachePriceRounding(body.data);
                result.isSuccess = true;
                // A single request, so success always reports progress 1.
                result.progress = 1;
                // The meta is passed back to the caller, but no further pages are requested from
                // it.
                result.meta = body.meta;
            } else {
                result.isSuccess = false;
                if (response.errorBody() != null) {
                    // Reading the error body can itself throw IOException, which the catch below
                    // handles.
                    result.error = new BaseApiError(response.errorBody().string());
                } else {
                    result.error = new NoDataError(1, "No data");
                }
            }
        } catch (IOException e) {
            // Network and body-reading failures become the result's error instead of propagating
            // to the caller.
            LogManager.printLog(TAG, e.getMessage());
            result.isSuccess = false;
            result.error = e;
        }

        return result;
    }

    /**
     * No state is held, so there is nothing to reset.
     */
    @Override
    public void clear() {

    }

}
