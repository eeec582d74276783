/*
 * Downloads the currency list for the company, shop and trade point held by the auth controller in
 * one synchronous request, and replaces the locally stored currencies with it. The last three API
 * arguments are all null, so no page, page size or sync date is sent. On success the result
 * carries the response meta and a progress of 1. On failure it carries the HTTP error body as a
 * BaseApiError, a NoDataError when the body or its data is missing, or the IOException from the
 * call.
 */
package com.lorletor.cashbox.data.loaders.currency;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Currency;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class CurrencyLoader extends BaseDataLoader {

    private static final String TAG = CurrencyLoader.class.getSimpleName();

    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    public CurrencyLoader(DataManager dataManager) {
        super(dataManager);
        LogManager.printLog(TAG, "init");
        mCompanyId = dataManager.getAuthController().getCompanyId();
        mShopId = dataManager.getAuthController().getShopId();
        mTradePointId = dataManager.getAuthController().getTradePointId();
    }

    @Override
    public void clear() {
    }

    @Override
    public LoadResult load() {
        LogManager.printLog(TAG, "load");
        LoadResult result = new LoadResult();
        Call<BaseResponse<List<Currency>>> call = mDataManager.getDownloadStore().getApi()
                .getCurrencies(mCompanyId, mShopId, mTradePointId, null, null, null);

        boolean isSuccess = false;
        Throwable baseApiError;

        try {
            // execute() blocks the calling thread until the server answers or an IOException is
            // thrown.
            Response<BaseResponse<List<Currency>>> response = call.execute();
            BaseResponse<List<Currency>> baseResponse = response.body();
            if (baseResponse != null && baseResponse.data != null) {
                // positive case
                mDataManager.getLocalStore().clearCurrencies();
                mDataManager.getLocalStore().cacheCurrencies(baseResponse.data);
                result.meta = baseResponse.meta;
                isSuccess = true;
                result.progress = 1;
            } else {
                isSuccess = false;
                if (response.errorBody() != null) {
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
