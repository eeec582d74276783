/*
 * Downloads stock records 100 at a time and caches each page in the local store as it arrives.
 * load asks for the first page, then keeps advancing mPage while the returned meta reports more
 * total pages than the current page number. request sends the stored stock sync date for an
 * incremental download. When no date is stored it sends none and sets mIsFirstTime, so the rest of
 * that download also goes without a date. mPage and mIsFirstTime live on the instance and carry
 * over between load calls.
 */
package com.lorletor.cashbox.data.loaders.stock;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Meta;
import com.lorletor.cashbox.data.response_model.Stock;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class StockLoader extends BaseDataLoader {
    private static final String TAG = "StockLoader";
    private static final int LIMIT = 100;
    private static final int STEP = 2;

    private String mCompanyId;
    private String mShopId;

    /**
     * One-based number of the page to request next. It is never reset, so a second load on the
     * same instance starts from the last page reached.
     */
    private int mPage;

    private boolean mIsFirstTime;

    public StockLoader(DataManager dataManager) {
        super(dataManager);

        LogManager.printLog(TAG, "init");

        mCompanyId = dataManager.getAuthController().getCompanyId();
        mShopId = dataManager.getAuthController().getShopId();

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

        // The first page was also the last, or no meta came back, so the first result is final.
        if (!isDataAvailable(result.meta)) {
            // not pagination
            return result;
        }

        // Example: totalPages 3 requests pages 1, 2 and 3, then stops because 3 is not greater
        // than 3. Only the last page's result is returned.
        while (isDataAvailable(result.meta)) {
            mPage += 1;
            result = request();
        }

        return result;
    }

    private LoadResult request() {
        final String date;
        String syncDate = mDataManager.getLocalStore().getStockSyncDate();

        // Once a full download has begun, mIsFirstTime keeps every later page dateless, even if a
        // stock sync date shows up in the local store meanwhile.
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
        Call<BaseResponse<List<Stock>>> call = mDataManager
                .getDownloadStore()
                .getApi()
                .getStocks(mCompanyId, mShopId, mPage, LIMIT, date);
        try {
            Response<BaseResponse<List<Stock>>> response = call.execute();
            BaseResponse<List<Stock>> body = response.body();

            if (body == null || body.data == null) {
                result.isSuccess = false;

                if (response.errorBody() != null) {
                    result.error = new BaseApiError(response.errorBody().string());
                } else {
                    result.error = new NoDataError(1, "No data");
                }

                return result;
            }

            mDataManager.getLocalStore().cacheStocks(body.data);

            result.isSuccess = true;
            result.meta = body.meta;
            // Every page reports the fixed progress STEP (2), not a share of the total pages.
            result.progress = STEP;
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
            // True only while pages remain after mPage. For example, totalPages 1 with mPage 1
            // gives false.
            return meta.totalPages > mPage;
        }
    }

    @Override
    public void clear() {
        // nothing
    }
}
