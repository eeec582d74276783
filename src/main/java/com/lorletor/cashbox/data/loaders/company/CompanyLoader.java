/*
 * Fetches the full company list in one synchronous request and caches it locally, reporting a
 * fixed progress step on success. All three query arguments are passed as null, no paging is done
 * and no meta is copied into the result. A failure becomes a LoadResult with isSuccess false and
 * an error: the HTTP error body, a NoDataError when the body or its data is missing, or the
 * IOException raised by the call.
 */
package com.lorletor.cashbox.data.loaders.company;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.CompanyList;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class CompanyLoader extends BaseDataLoader {

    private static final String TAG = CompanyLoader.class.getSimpleName();

    /**
     * Fixed progress credited once the company list is cached.
     */
    private static final int STEP = 2;

    public CompanyLoader(DataManager dataManager) {
        super(dataManager);
        LogManager.printLog(TAG, "init");
    }

    @Override
    public void clear() {
    }

    @Override
    public LoadResult load() {
        LogManager.printLog(TAG, "load");
        LoadResult result = new LoadResult();
        Call<BaseResponse<CompanyList>> call = mDataManager.getDownloadStore().getApi()
                .getCompanies(null, null, null);

        boolean isSuccess = false;
        Throwable baseApiError;

        try {
            Response<BaseResponse<CompanyList>> response = call.execute();
            BaseResponse<CompanyList> baseResponse = response.body();
            if (baseResponse != null && baseResponse.data != null) {
                // positive case
                mDataManager.getLocalStore().cacheCompanies(baseResponse.data.companyList);
                isSuccess = true;
                result.progress = STEP;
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
