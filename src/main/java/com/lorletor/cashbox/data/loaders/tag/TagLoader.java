/*
 * Pulls tags from the server four per page and caches every page in the local store. load requests
 * page 1 and, while the meta's totalPages exceeds the current page, increments mPage and requests
 * again. request passes the stored tag sync date for an incremental fetch. If none is stored, it
 * fetches without a date and sets mIsFirstTime so the remaining pages of that fetch stay dateless
 * too. mPage and mIsFirstTime are kept on the instance and are not reset between load calls.
 */
package com.lorletor.cashbox.data.loaders.tag;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Meta;
import com.lorletor.cashbox.data.response_model.Tag;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class TagLoader extends BaseDataLoader {
    private static final String TAG = "TagLoader";
    private static final int LIMIT = 4;

    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    /**
     * Page number sent with the next request, starting at 1. A later load on the same instance
     * continues from the value left by the previous one.
     */
    private int mPage;

    private boolean mIsFirstTime;

    public TagLoader(DataManager dataManager) {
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

        LoadResult result = request();

        if (!result.isSuccess) {
            return result;
        }

        // Without meta, or with a single page, no further requests are made.
        if (!isDataAvailable(result.meta)) {
            // not pagination
            return result;
        }

        // Example: totalPages 2 fetches pages 1 and 2. After page 2, 2 > 2 is false and the loop
        // ends, returning only the last page's result.
        while (isDataAvailable(result.meta)) {
            mPage += 1;
            result = request();
        }

        return result;
    }

    private LoadResult request() {
        final String date;
        String syncDate = mDataManager.getLocalStore().getTagSyncDate();

        // A dateless fetch, once started, stays dateless for the following pages even if a tag
        // sync date gets stored in between.
        if (mIsFirstTime) {
            date = null;
        } else {
            if (syncDate == null) {
                date = null;
                mIsFirstTime = true;
            } else {
                date = syncDate;
            }
        }

        LoadResult result = new LoadResult();

        // update local with server data
        Call<BaseResponse<List<Tag>>> call = mDataManager
                .getDownloadStore()
                .getApi()
                .getTags(mCompanyId, mShopId, mTradePointId, mPage, LIMIT, date);

        try {
            Response<BaseResponse<List<Tag>>> response = call.execute();
            BaseResponse<List<Tag>> body = response.body();

            // A null body or data list skips caching. The error is the server's raw error text if
            // present, otherwise a no-data error with code 1.
            if (body == null || body.data == null) {
                result.isSuccess = false;

                if (response.errorBody() != null) {
                    result.error = new BaseApiError(response.errorBody().string());
                } else {
                    result.error = new NoDataError(1, "No data");
                }

                return result;
            }

            mDataManager.getLocalStore().cacheTags(body.data);

            // progress is never assigned here, so the result carries whatever LoadResult defaults
            // to.
            result.isSuccess = true;
            result.meta = body.meta;
        } catch (IOException e) {
            LogManager.printLog(TAG, e.getMessage());

            result.isSuccess = false;
            result.error = e;
        }

        return result;
    }

    /**
     * Returns false on null meta. Otherwise true only when pages remain beyond mPage.
     */
    private boolean isDataAvailable(Meta meta) {
        if (meta == null) {
            return false;
        } else {
            return meta.totalPages > mPage;
        }
    }

    @Override
    public void clear() {
        // nothing
    }
}
