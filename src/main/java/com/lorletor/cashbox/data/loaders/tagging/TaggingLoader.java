/*
 * Downloads taggings in pages of four, caching each page in the local store and reporting progress
 * scaled by the page count. load fetches page 1, then keeps incrementing mPage and fetching while
 * the meta says more pages exist. request sends the stored tagging sync date for an incremental
 * download. With no stored date it sends none and sets mIsFirstTime, which keeps the later pages
 * of the same download dateless. mPage and mIsFirstTime are instance state that persists across
 * load calls.
 */
package com.lorletor.cashbox.data.loaders.tagging;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Meta;
import com.lorletor.cashbox.data.response_model.Tagging;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class TaggingLoader extends BaseDataLoader {
    private static final String TAG = "TaggingLoader";
    private static final int LIMIT = 4;
    private static final int STEP = 4;

    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    /**
     * One-based page to request next. It is never reset, so reusing the instance continues from
     * the last page reached.
     */
    private int mPage;

    private boolean mIsFirstTime;

    public TaggingLoader(DataManager dataManager) {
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

        // Null meta or one total page means the first response is the whole download.
        if (!isDataAvailable(result.meta)) {
            // not pagination
            return result;
        }

        // Example: totalPages 3 requests pages 1, 2 and 3. Because each request replaces result,
        // only page 3's progress and meta are returned.
        while (isDataAvailable(result.meta)) {
            mPage += 1;
            result = request();
        }

        return result;
    }

    private LoadResult request() {
        final String date;
        String syncDate = mDataManager.getLocalStore().getTaggingSyncDate();

        // Once a dateless download starts, every following page stays dateless even if a sync date
        // is stored meanwhile.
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

        Call<BaseResponse<List<Tagging>>> call = mDataManager
                .getDownloadStore()
                .getApi()
                .getTaggings(mCompanyId, mShopId, mTradePointId, mPage, LIMIT, date);
        try {
            Response<BaseResponse<List<Tagging>>> response = call.execute();
            BaseResponse<List<Tagging>> body = response.body();

            // On a missing body or data list nothing is cached. The error carries the raw server
            // error text, or is a no-data error with code 1 when there is none.
            if (body == null || body.data == null) {
                result.isSuccess = false;

                if (response.errorBody() != null) {
                    result.error = new BaseApiError(response.errorBody().string());
                } else {
                    result.error = new NoDataError(1, "No data");
                }

                return result;
            }

            mDataManager.getLocalStore().cacheTaggins(body.data);

            result.isSuccess = true;
            result.meta = body.meta;
            // Null meta, 0 or 1 total pages gives the full STEP of 4, which also avoids dividing
            // by zero. Otherwise integer division spreads STEP over the pages: 2 pages give 2, 3
            // give 1, and 5 or more give 0.
            result.progress = (body.meta == null || body.meta.totalPages == 1 || body.meta.totalPages == 0)
                    ? STEP
                    : STEP / body.meta.totalPages;
        } catch (IOException e) {
            LogManager.printLog(TAG, e.getMessage());

            result.isSuccess = false;
            result.error = e;
        }

        return result;
    }

    private boolean isDataAvailable(Meta meta) {
        if (meta == null) {
            return false;
        } else {
            // True only while totalPages is greater than the current page number.
            return meta.totalPages > mPage;
        }
    }

    @Override
    public void clear() {
        // nothing
    }
}
