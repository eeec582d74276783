/*
 * Downloads pay types page by page from the API and caches each page in the local store as it
 * arrives. load() requests the current page, stops on failure or when the response meta reports no
 * further pages, and otherwise increments mPage and keeps requesting until the meta's totalPages
 * is no longer above mPage. request() sends the stored pay-type sync date; if none is stored, it
 * switches the loader into full-load mode, and every later page of this instance then sends null
 * instead.
 */
package com.lorletor.cashbox.data.loaders.pay_type;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Meta;
import com.lorletor.cashbox.data.response_model.PayType;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class PayTypeLoader extends BaseDataLoader {

    private static final String TAG = PayTypeLoader.class.getSimpleName();
    /**
     * Page size sent with every request.
     */
    private static final int LIMIT = 100;

    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;
    /**
     * Current page; starts at 1 and is only ever incremented, so a second load() on the same
     * instance resumes from the last page reached.
     */
    private int mPage;
    /**
     * Becomes true the first time no sync date is stored, and is never reset.
     */
    private boolean mIsFirstTime;

    public PayTypeLoader(DataManager dataManager) {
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

        // A failure on the first page is returned at once, without paging.
        LoadResult result = request();
        if (!result.isSuccess) return result;

        if (!isDataAvailable(result.meta)) return result;

        // A failed page has no meta, so isDataAvailable returns false and that error result is
        // returned. With totalPages 3, pages 2 and 3 are fetched here, then 3 > 3 is false and the
        // loop ends.
        do {
            mPage++;
            result = request();
        } while (isDataAvailable(result.meta));

        return result;
    }

    private LoadResult request() {
        String syncDate = mDataManager.getLocalStore().getPayTypeSyncDate();

        // In full-load mode the stored date is ignored, so every page of a full load uses the same
        // null filter, even if a sync date has been stored since.
        if (mIsFirstTime) {
            syncDate = null;
        } else {
            if (syncDate == null) {
                // Load data for the first time, load all data
                mIsFirstTime = true;
            }
        }

        LoadResult result = new LoadResult();

        Call<BaseResponse<List<PayType>>> call = mDataManager.getDownloadStore().getApi().getPayTypes(
                mCompanyId, mShopId, mTradePointId, mPage, LIMIT, syncDate);
        try {
            Response<BaseResponse<List<PayType>>> response = call.execute();
            BaseResponse<List<PayType>> body = response.body();
            if (body != null && body.data != null) {
                mDataManager.getLocalStore().cachePayTypes(body.data);
                result.isSuccess = true;
                result.meta = body.meta;
                // Each successful page reports progress 1, whatever the page count.
                result.progress = 1;
            } else {
                result.isSuccess = false;
                // Reached when the body or its data is null; an error body becomes a BaseApiError,
                // otherwise a NoDataError.
                if (response.errorBody() != null) {
                    result.error = new BaseApiError(response.errorBody().string());
                } else {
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
     * A missing meta counts as no more pages.
     */
    private boolean isDataAvailable(Meta meta) {
        if (meta == null) return false;
        return meta.totalPages > mPage;
    }

    /**
     * mPage and mIsFirstTime are left as they are here.
     */
    @Override
    public void clear() {

    }

}
