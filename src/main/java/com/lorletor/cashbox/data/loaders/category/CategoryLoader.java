/*
 * Downloads the category list for the company, shop and trade point held by the auth controller,
 * page by page, and caches each page locally as it arrives. load() requests page 1. It then raises
 * mPage and requests again while the response meta reports more pages than the current one, and it
 * returns only the last page's LoadResult. request() chooses whether to send the stored sync date,
 * runs the call synchronously and turns the response into progress, meta or an error.
 */
package com.lorletor.cashbox.data.loaders.category;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Category;
import com.lorletor.cashbox.data.response_model.Meta;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class CategoryLoader extends BaseDataLoader {

    private static final String TAG = CategoryLoader.class.getSimpleName();

    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    /**
     * Progress budget for the whole download, split across the pages.
     */
    private static final int TOTAL = 10;

    private static final int LIMIT = 100;

    /**
     * Current page, starting at 1. Nothing in this class resets it, so a second load() on the same
     * instance resumes from the page last reached.
     */
    private int mPage;
    /**
     * Set once request() finds no stored sync date and never cleared, so every later page keeps
     * sending a null date.
     */
    private boolean mIsFirstTime;

    public CategoryLoader(DataManager dataManager) {
        super(dataManager);
        LogManager.printLog(TAG, "init");
        mCompanyId = dataManager.getAuthController().getCompanyId();
        mShopId = dataManager.getAuthController().getShopId();
        mTradePointId = dataManager.getAuthController().getTradePointId();
        mPage = 1;
        mIsFirstTime = false;
    }

    @Override
    public LoadResult load() {
        LogManager.printLog(TAG, "load");
        LoadResult loadResult = request();
        // With totalPages 3, pages 1, 2 and 3 are fetched and 3 > 3 ends the loop. A failed later
        // page leaves meta null, which also ends the loop and returns that failure.
        if (loadResult.isSuccess && isDataAvailable(loadResult.meta)) {
            while (isDataAvailable(loadResult.meta)) {
                mPage++;
                loadResult = request();
            }
        }
        return loadResult;
    }

    @Override
    public void clear() {
    }

    private LoadResult request() {

        String date = mDataManager.getLocalStore().getCategorySyncDate();

        // without a stored sync date, every page of this run is a full download
        if (mIsFirstTime) {
            date = null;
        } else {
            if (date == null) {
                mIsFirstTime = true;
            }
        }

        LoadResult result = new LoadResult();
        Call<BaseResponse<List<Category>>> call = mDataManager.getDownloadStore().getApi()
                .getCategories(mCompanyId, mShopId, mTradePointId,
                        mPage,
                        LIMIT,
                        date);

        boolean isSuccess = false;
        Throwable baseApiError;

        try {
            Response<BaseResponse<List<Category>>> response = call.execute();
            BaseResponse<List<Category>> baseResponse = response.body();
            if (baseResponse != null && baseResponse.data != null) {
                // positive case
                mDataManager.getLocalStore().cacheCategories(baseResponse.data);
                isSuccess = true;
                // A missing meta, or 0 or 1 pages, gives all 10. Otherwise it is integer division:
                // 4 pages give 2 each, and more than 10 pages give 0.
                int progress = baseResponse.meta == null
                        || baseResponse.meta.totalPages == 1 || baseResponse.meta.totalPages == 0
                        ? TOTAL
                        : TOTAL / baseResponse.meta.totalPages;
                result.progress = progress;
                result.meta = baseResponse.meta;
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

    private boolean isDataAvailable(Meta meta) {
        if (meta == null) {
            return false;
        }
        return meta.totalPages > mPage;
    }
}
