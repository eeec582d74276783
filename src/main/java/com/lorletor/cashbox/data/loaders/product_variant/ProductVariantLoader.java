/*
 * Pulls product variants from the remote API in pages and caches each page in the local store.
 * load makes one blocking request per page through request, and moves mPage forward while the meta
 * says totalPages is greater than the current page. It returns whatever the last request produced.
 * request sends the stored variant sync date, or null for the rest of a load that began without
 * one. It builds a LoadResult holding the page meta and a progress share on success, or the error
 * on failure.
 */
package com.lorletor.cashbox.data.loaders.product_variant;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Meta;
import com.lorletor.cashbox.data.response_model.ProductVariant;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ProductVariantLoader extends BaseDataLoader {

    private static final String TAG = "ProductVariantLoader";

    /**
     * Page size for every variant request.
     */
    private static final int LIMIT = 100;
    /**
     * Progress weight for this loader, split over the pages in request.
     */
    private static final int TOTAL = 10;

    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    private int mPage;
    private boolean mIsFirstTime;

    public ProductVariantLoader(DataManager dataManager) {
        super(dataManager);
        LogManager.printLog(TAG, "init");

        // The ids are captured once, and every page request uses them.
        mCompanyId = dataManager.getAuthController().getCompanyId();
        mShopId = dataManager.getAuthController().getShopId();
        mTradePointId = dataManager.getAuthController().getTradePointId();

        // Paging starts at 1. mPage is never reset, so calling load again on this instance resumes
        // from the page the previous load ended on.
        mPage = 1;
        mIsFirstTime = false;
    }

    @Override
    public LoadResult load() {
        LogManager.printLog(TAG, "load");
        LoadResult response = request();
        if (!response.isSuccess) {
            return response;
        }
        if (!isDataAvailable(response.meta)) {
            return response;
        }
        // With totalPages 2, page 1 is followed by page 2, and the loop stops once mPage equals 2.
        // load keeps only the latest result.
        while (isDataAvailable(response.meta)) {
            mPage += 1;
            response = request();
        }
        return response;
    }

    private LoadResult request() {
        // The sync date is looked up again for each page.
        String lastSyncDate = mDataManager.getLocalStore().getProductVariantSyncDate();
        // Once a load starts without a sync date, later pages are requested without one too
        if (mIsFirstTime) {
            lastSyncDate = null;
        } else if (lastSyncDate == null) {
            mIsFirstTime = true;
        }
        LoadResult loadResult = new LoadResult();
        Call<BaseResponse<List<ProductVariant>>> getRequest = mDataManager.getDownloadStore().getApi().getProductVariants(mCompanyId, mShopId, mTradePointId, mPage, LIMIT, lastSyncDate);
        try {
            Response<BaseResponse<List<ProductVariant>>> getResponse = getRequest.execute();
            BaseResponse<List<ProductVariant>> body = getResponse.body();
            // A null body or null data is a failure. The HTTP error body text is preferred as the
            // error, and NoDataError is used when there is none.
            if (body == null || body.data == null) {
                loadResult.isSuccess = false;
                if (getResponse.errorBody() != null) {
                    // string() may throw IOException, which is caught below.
                    loadResult.error = new BaseApiError(getResponse.errorBody().string());
                } else {
                    loadResult.error = new NoDataError(1, "No data");
                }
            } else {
                // The page is cached before the result is marked successful.
                mDataManager.getLocalStore().cacheProductVariants(body.data);
                loadResult.isSuccess = true;
                loadResult.meta = body.meta;
                // Zero totalPages never reaches the division. Otherwise integer division splits
                // TOTAL, for example 10 / 3 = 3 and 10 / 4 = 2.
                loadResult.progress = body.meta == null || body.meta.totalPages == 1 || body.meta.totalPages == 0
                        ? TOTAL
                        : TOTAL / body.meta.totalPages;
            }
        } catch (IOException e) {
            // Network failures from execute are returned as the result's error instead of
            // propagating.
            LogManager.printLog(TAG, e.getMessage());
            loadResult.isSuccess = false;
            loadResult.error = e;
        }
        return loadResult;
    }

    private boolean isDataAvailable(Meta meta) {
        // A null meta counts as no further pages.
        return meta != null && meta.totalPages > mPage;
    }

    @Override
    public void clear() {

    }
}
