/*
 * Downloads product option type values page by page, caching each page in the local store and
 * attaching a progress share to each page's result. load() fetches the current page, returns on
 * failure or when the meta shows no further pages, and otherwise increments mPage and requests
 * again until totalPages is no longer above it. request() uses the stored option-type-value sync
 * date. Once it finds none, mIsFirstTime latches on, and every later page sends a null sync date,
 * which keeps a full load consistent.
 */
package com.lorletor.cashbox.data.loaders.product_option_type_value;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Meta;
import com.lorletor.cashbox.data.response_model.ProductOptionTypeValue;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ProductOptionTypeValueLoader extends BaseDataLoader {

    private static final String TAG = ProductOptionTypeValueLoader.class.getSimpleName();
    private static final int LIMIT = 100;
    /**
     * Progress weight shared out per page by integer division.
     */
    private static final int TOTAL = 10;

    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;
    /**
     * Page counter starting at 1; it only increases and persists across load() calls.
     */
    private int mPage;
    /**
     * Set when no sync date is stored, and never cleared.
     */
    private boolean mIsFirstTime;

    public ProductOptionTypeValueLoader(DataManager dataManager) {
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

        // An early failure is returned here without entering the paging loop.
        LoadResult result = request();
        if (!result.isSuccess) return result;

        if (!isDataAvailable(result.meta)) return result;

        // A failed page has null meta, so the loop stops and returns that failure. For totalPages
        // 2, only page 2 is fetched here.
        do {
            mPage++;
            result = request();
        } while (isDataAvailable(result.meta));

        return result;
    }

    private LoadResult request() {
        String syncDate = mDataManager.getLocalStore().getProductOptionTypeValueSyncDate();

        // Ignores any sync date that is stored after the full load began.
        if (mIsFirstTime) {
            syncDate = null;
        } else {
            if (syncDate == null) {
                // Load data for the first time, load all data
                mIsFirstTime = true;
            }
        }

        LoadResult result = new LoadResult();

        Call<BaseResponse<List<ProductOptionTypeValue>>> call = mDataManager.getDownloadStore().getApi().getProductOptionTypeValues(
                mCompanyId, mShopId, mTradePointId, mPage, LIMIT, syncDate);
        try {
            Response<BaseResponse<List<ProductOptionTypeValue>>> response = call.execute();
            BaseResponse<List<ProductOptionTypeValue>> body = response.body();
            if (body != null && body.data != null) {
                mDataManager.getLocalStore().cacheProductOptionTypeValues(body.data);
                result.isSuccess = true;
                result.meta = body.meta;
                // With totalPages 4, each page reports 10 / 4 = 2. With 3 pages it is 3, and with
                // 11 or more it is 0. A null meta, 0 pages or 1 page reports the full 10.
                result.progress = body.meta == null || body.meta.totalPages == 1 || body.meta.totalPages == 0
                        ? TOTAL
                        : TOTAL / body.meta.totalPages;
            } else {
                result.isSuccess = false;
                // Reached for a null body or null data; an error body is wrapped in a
                // BaseApiError, otherwise a NoDataError is used.
                if (response.errorBody() != null) {
                    result.error = new BaseApiError(response.errorBody().string());
                } else {
                    result.error = new NoDataError(1, "No data");
                }
            }
        } catch (IOException e) {
            // Network failures and errors reading the error body end up as the result's error.
            LogManager.printLog(TAG, e.getMessage());
            result.isSuccess = false;
            result.error = e;
        }

        return result;
    }

    /**
     * A missing meta stops paging, as does totalPages at or below the current page.
     */
    private boolean isDataAvailable(Meta meta) {
        if (meta == null) return false;
        return meta.totalPages > mPage;
    }

    /**
     * The paging state is not reset.
     */
    @Override
    public void clear() {

    }

}
