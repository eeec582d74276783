/*
 * Loads the cashboxes page by page through a synchronous Retrofit call and caches each page in the
 * local store. Each request passes the stored cashbox sync date, or null when the store has none,
 * together with the company, shop and trade point ids. load() advances mPage while the latest
 * response meta reports more pages than mPage. It returns the last result, which carries a
 * progress value derived from TOTAL and the page count.
 */
package com.lorletor.cashbox.data.loaders.cashbox;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Cashbox;
import com.lorletor.cashbox.data.response_model.Meta;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class CashboxLoader extends BaseDataLoader {

    private static final String TAG = "CashboxLoader";

    /**
     * The numerator for the progress value of each successful page.
     */
    private static final int TOTAL = 10;
    /**
     * Given to every page request as the argument after the page number.
     */
    private static final int LIMIT = 100;

    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    private int mPage;

    /**
     * Starts false. request() sets it on the first null sync date, after which every later page is
     * requested with a null date.
     */
    private boolean mIsFirstTime;

    public CashboxLoader(DataManager dataManager) {
        super(dataManager);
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
        // If page 1 fails, nothing more is requested. A later failure stops the loop, because a
        // failed result has no meta, and the pages cached before it remain.
        if (!result.isSuccess) return result;

        if (!isDataAvailable(result.meta)) return result;

        while (isDataAvailable(result.meta)) {
            mPage++;
            result = request();
        }

        return result;
    }

    private LoadResult request() {

        String lastSyncDate = mDataManager.getLocalStore().getCashboxSyncDate();

        // Example: if the store has no cashbox date on page 1, page 1 sends null and sets the
        // flag. Page 2 then sends null as well, whatever date the store holds by then.
        if (mIsFirstTime) {
            /* Page 1 anyway -> same as implementation as syncDate null */
            lastSyncDate = null;
        } else {
            /* Not first time call */
            if (lastSyncDate == null) {
            /* Database is empty */
                mIsFirstTime = true;
            }
        }

        LoadResult result = new LoadResult();
        Call<BaseResponse<List<Cashbox>>> task = mDataManager
                .getDownloadStore()
                .getApi()
                .getCashboxes(
                        mCompanyId,
                        mShopId,
                        mTradePointId,
                        mPage,
                        LIMIT,
                        lastSyncDate
                );

        try {
            Response<BaseResponse<List<Cashbox>>> response = task.execute();
            BaseResponse<List<Cashbox>> taskBody = response.body();
            if (taskBody != null && taskBody.data != null) {
                /* Data received */
                mDataManager
                        .getLocalStore()
                        .cacheCashboxes(taskBody.data);

                result.isSuccess = true;
                result.meta = taskBody.meta;
                // Uses integer division: totalPages 4 gives 10 / 4 = 2, and more than 10 pages
                // gives 0. A totalPages of 0 or 1 gives TOTAL. A null meta counts as one page.
                result.progress = taskBody.meta != null
                        && taskBody.meta.totalPages != 1 && taskBody.meta.totalPages != 0
                        ? TOTAL / taskBody.meta.totalPages : TOTAL;
            } else {
                /* No data */
                result.isSuccess = false;
                // Retrofit gives a null body() and a non-null errorBody() on a non-2xx status.
                // string() can throw IOException, which the catch below records.
                if (response.errorBody() != null) {
                    /* Error body */
                    result.error = new BaseApiError(response.errorBody().string());
                } else {
                    /* Take as no data */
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

    /**
     * True only with a present meta whose totalPages exceeds mPage, so totalPages 0 or 1 means
     * page 1 is the only page.
     */
    private boolean isDataAvailable(Meta meta) {
        if (meta == null) return false;
        return meta.totalPages > mPage;
    }

    /**
     * There is no state to release. mPage and mIsFirstTime carry over to any later load().
     */
    @Override
    public void clear() {

    }
}
