/*
 * Downloads product option types page by page and caches each page locally, attaching a progress
 * share to each result. load() requests the current page, returns on failure or when there are no
 * further pages, then increments mPage and repeats until the meta's totalPages is no longer above
 * it. request() sends the stored option-type sync date, but once it finds none, it marks the
 * loader as first-time, and from then on it sends null for every page.
 */
package com.lorletor.cashbox.data.loaders.product_option_type;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Meta;
import com.lorletor.cashbox.data.response_model.ProductOptionType;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ProductOptionTypeLoader extends BaseDataLoader {

    private static final String TAG = ProductOptionTypeLoader.class.getSimpleName();
    private static final int LIMIT = 100;
    /**
     * Progress weight split across pages; it is small, so integer division drops it to 0 above 4
     * pages.
     */
    private static final int TOTAL = 4;

    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;
    /**
     * First page is 1; it is incremented before each further request and never reset.
     */
    private int mPage;
    /**
     * Once set, the stored sync date is no longer consulted.
     */
    private boolean mIsFirstTime;

    public ProductOptionTypeLoader(DataManager dataManager) {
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

        // The first request decides whether paging happens at all.
        LoadResult result = request();
        if (!result.isSuccess) return result;

        if (!isDataAvailable(result.meta)) return result;

        // Loop ends on the last page or on a failed page, because a failure carries null meta.
        do {
            mPage++;
            result = request();
        } while (isDataAvailable(result.meta));

        return result;
    }

    private LoadResult request() {
        String syncDate = mDataManager.getLocalStore().getProductOptionTypeSyncDate();

        // The null filter keeps all pages of a full load consistent, whatever date is stored
        // during it.
        if (mIsFirstTime) {
            syncDate = null;
        } else {
            if (syncDate == null) {
                // Load data for the first time, load all data
                mIsFirstTime = true;
            }
        }

        LoadResult result = new LoadResult();

        Call<BaseResponse<List<ProductOptionType>>> call = mDataManager.getDownloadStore().getApi().getProductOptionTypes(
                mCompanyId, mShopId, mTradePointId, mPage, LIMIT, syncDate);
        try {
            Response<BaseResponse<List<ProductOptionType>>> response = call.execute();
            BaseResponse<List<ProductOptionType>> body = response.body();
            if (body != null && body.data != null) {
                mDataManager.getLocalStore().cacheProductOptionType(body.data);
                result.isSuccess = true;
                result.meta = body.meta;
                // With totalPages 3, each page reports 4 / 3 = 1. With 2 pages it is 2, and with 5
                // pages it is 0. A null meta, 0 pages or 1 page reports the full 4.
                result.progress = body.meta == null || body.meta.totalPages == 1 || body.meta.totalPages == 0
                        ? TOTAL
                        : TOTAL / body.meta.totalPages;
            } else {
                result.isSuccess = false;
                // Covers a null body or null data; an error body becomes a BaseApiError, otherwise
                // a NoDataError.
                if (response.errorBody() != null) {
                    result.error = new BaseApiError(response.errorBody().string());
                } else {
                    result.error = new NoDataError(1, "No data");
                }
            }
        } catch (IOException e) {
            // An IOException from execute() or from reading the error body is returned as the
            // error.
            LogManager.printLog(TAG, e.getMessage());
            result.isSuccess = false;
            result.error = e;
        }

        return result;
    }

    /**
     * True only while the server reports pages beyond mPage; a null meta means none.
     */
    private boolean isDataAvailable(Meta meta) {
        if (meta == null) return false;
        return meta.totalPages > mPage;
    }

    /**
     * Leaves the page counter and first-time flag unchanged.
     */
    @Override
    public void clear() {

    }

}
