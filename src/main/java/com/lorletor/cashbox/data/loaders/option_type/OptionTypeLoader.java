/*
 * Downloads option types page by page for the company, shop and trade point held by the auth
 * controller, caching every page in the local store. load sends the first request and, when it
 * succeeds, bumps mPage and requests again while the reported totalPages stays above mPage.
 * request decides the sync date, runs the call synchronously and converts the response or
 * IOException into a LoadResult.
 */
package com.lorletor.cashbox.data.loaders.option_type;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Meta;
import com.lorletor.cashbox.data.response_model.OptionType;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class OptionTypeLoader extends BaseDataLoader {
    private static final String TAG = "OptionTypeLoader";

    private static final int TOTAL = 10;
    private static final int LIMIT = 100;


    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    private int mPage;
    private boolean mIsFirstTime;

    public OptionTypeLoader(DataManager manager) {
        super(manager);
        LogManager.printLog(TAG, "init");

        mCompanyId = manager.getAuthController().getCompanyId();
        mShopId = manager.getAuthController().getShopId();
        mTradePointId = manager.getAuthController().getTradePointId();

        mPage = 1;
        mIsFirstTime = false;
    }

    /**
     * The caller receives only the last page's result, so an error on a later page replaces
     * earlier success. totalPages 3 leads to requests for pages 1, 2 and 3. Paging begins at
     * whatever mPage holds; load and clear do not reset it.
     */
    @Override
    public LoadResult load() {
        LogManager.printLog(TAG, "load");

        // first request
        LoadResult result = request();

        // check first request
        if (!result.isSuccess) return result;

        // check need more load
        if (!isDataAvailable(result.meta)) return result;

        // load all
        while (isDataAvailable(result.meta)) {
            // inc page
            mPage++;
            // request
            result = request();
        }
        return result;
    }

    @Override
    public void clear() {

    }

    private LoadResult request() {
        // get sync date
        String syncDate = mDataManager.getLocalStore().getOptionTypeSyncDate();

        // check is first time for first time sync always
        if (mIsFirstTime) {
            syncDate = null;
        } else if (syncDate == null) {
            // When the first request sees no stored date, this flag forces a null date on each
            // later page of the load, even if the store gains a date meanwhile.
            mIsFirstTime = true;
        }

        // create result
        LoadResult result = new LoadResult();
        // create request
        Call<BaseResponse<List<OptionType>>> call = mDataManager.getDownloadStore()
                .getApi()
                .getOptionTypes(mCompanyId, mShopId, mTradePointId, mPage, LIMIT, syncDate);

        try {
            // execute request
            Response<BaseResponse<List<OptionType>>> response = call.execute();
            // get body
            BaseResponse<List<OptionType>> body = response.body();
            // check data
            if (body != null && body.data != null) {
                // cache data
                mDataManager.getLocalStore().cacheOptionTypes(body.data);
                // result
                result.isSuccess = true;
                result.meta = body.meta;
                // Integer division: totalPages 3 gives 10 / 3 = 3, and over 10 pages gives 0. Null
                // meta, 0 or 1 page return the full 10, avoiding a zero divisor.
                result.progress = (body.meta == null || body.meta.totalPages == 1 || body.meta.totalPages == 0)
                        ? TOTAL
                        : TOTAL / body.meta.totalPages;
            } else {
                // error
                result.isSuccess = false;
                // Retrofit gives a null body with an errorBody on non-2xx replies; that text
                // becomes BaseApiError. Reading it can throw IOException, caught below. A
                // successful reply lacking data gets NoDataError code 1.
                if (response.errorBody() != null) {
                    // api error
                    result.error = new BaseApiError(response.errorBody().string());
                } else {
                    // no data
                    result.error = new NoDataError(1, "No data");
                }
            }
        } catch (IOException e) {
            // exception
            LogManager.printLog(TAG, e.getMessage());
            result.isSuccess = false;
            result.error = e;
        }
        return result;
    }


    /**
     * A null meta stops paging; totalPages 4 gives true at mPage 3 and false at mPage 4.
     */
    private boolean isDataAvailable(Meta meta) {
        if (meta == null) return false;
        if (meta.totalPages > mPage) return true;
        return false;
    }
}
