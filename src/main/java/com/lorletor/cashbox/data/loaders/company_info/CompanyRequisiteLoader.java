/*
 * Downloads company requisites for the company, shop and trade point held by the auth controller,
 * page by page. It wipes the stored requisites once before the first page and caches each page as
 * it arrives. load() requests page 1 and keeps raising mPage while the response meta reports more
 * pages, then returns the last page's LoadResult. No sync date is sent, so every run is a full
 * reload.
 */
package com.lorletor.cashbox.data.loaders.company_info;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.CompanyRequisite;
import com.lorletor.cashbox.data.response_model.Meta;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class CompanyRequisiteLoader extends BaseDataLoader {

    private static final String TAG = CompanyRequisiteLoader.class.getSimpleName();

    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    /**
     * Current page, starting at 1 and never reset here, so a repeated load() on the same instance
     * starts from the last page reached.
     */
    private int mPage;
    /**
     * True only until the first request() of this instance, which uses it to clear the store
     * exactly once.
     */
    private boolean mIsFirstTime;

    /**
     * Progress budget split across pages. For example, 5 pages report 2 each, while 0 or 1 page
     * reports all 10.
     */
    private static final int TOTAL = 10;

    private static final int LIMIT = 100;

    public CompanyRequisiteLoader(DataManager dataManager) {
        super(dataManager);
        LogManager.printLog(TAG, "init");
        mCompanyId = dataManager.getAuthController().getCompanyId();
        mShopId = dataManager.getAuthController().getShopId();
        mTradePointId = dataManager.getAuthController().getTradePointId();
        mPage = 1;
        mIsFirstTime = true;
    }

    @Override
    public void clear() {
    }

    @Override
    public LoadResult load() {
        LogManager.printLog(TAG, "load");
        LoadResult loadResult = request();
        // Only the first page's success is checked. A later failure carries no meta, which ends
        // the loop and returns that failed result.
        if (loadResult.isSuccess && isDataAvailable(loadResult.meta)) {
            while (isDataAvailable(loadResult.meta)) {
                mPage++;
                loadResult = request();
            }
        }
        return loadResult;
    }

    private LoadResult request() {

        // stored requisites are cleared once, before the first page
        if (mIsFirstTime) {
            // The clear runs before the network call, so if page 1 fails the old requisites are
            // already gone.
            mDataManager.getLocalStore().clearCompanyRequisites();
            mIsFirstTime = false;
        }

        LoadResult result = new LoadResult();
        Call<BaseResponse<List<CompanyRequisite>>> call = mDataManager.getDownloadStore().getApi()
                .getCompanyRequistes(mCompanyId,
                        mShopId,
                        mTradePointId,
                        mPage,
                        LIMIT,
                        null);

        boolean isSuccess = false;
        Throwable baseApiError;

        try {
            Response<BaseResponse<List<CompanyRequisite>>> response = call.execute();
            BaseResponse<List<CompanyRequisite>> baseResponse = response.body();
            if (baseResponse != null && baseResponse.data != null) {
                // positive case
                mDataManager.getLocalStore().cacheCompanyInfo(baseResponse.data);
                isSuccess = true;
                result.meta = baseResponse.meta;
                int progress = baseResponse.meta == null
                        || baseResponse.meta.totalPages == 1 || baseResponse.meta.totalPages == 0
                        ? TOTAL
                        : TOTAL / baseResponse.meta.totalPages;
                result.progress = progress;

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

    /**
     * A null meta means no further pages. Otherwise pages remain while totalPages exceeds the page
     * just fetched, so with totalPages 2 the check after page 2 stops.
     */
    private boolean isDataAvailable(Meta meta) {
        if (meta == null) {
            return false;
        }
        return meta.totalPages > mPage;
    }
}
