/*
 * Downloads products page by page, caching each page in the local store and reporting a share of a
 * fixed progress weight for each page. load() fetches the current page, returns early on failure
 * or when there is a single page, and then loops, incrementing mPage, until the meta's totalPages
 * no longer exceeds it. request() uses the stored product sync date unless none exists. In that
 * case mIsFirstTime latches on, and all later requests from this instance send a null sync date.
 */
package com.lorletor.cashbox.data.loaders.product;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Meta;
import com.lorletor.cashbox.data.response_model.Product;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ProductLoader extends BaseDataLoader {

    private static final String TAG = ProductLoader.class.getSimpleName();
    private static final int LIMIT = 100;
    /**
     * Progress weight shared out across pages by integer division in request().
     */
    private static final int TOTAL = 10;

    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;
    /**
     * Starts at 1 and only grows; nothing resets it, so reuse continues from the last page.
     */
    private int mPage;
    /**
     * Latches to true once a missing sync date is seen.
     */
    private boolean mIsFirstTime;

    public ProductLoader(DataManager dataManager) {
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

        // The first page is fetched before the loop so that an early failure can be returned
        // directly.
        LoadResult result = request();
        if (!result.isSuccess) return result;

        if (!isDataAvailable(result.meta)) return result;

        // Failed pages carry null meta, which ends the loop and returns that failure. For
        // totalPages 4, pages 2 to 4 are fetched here.
        do {
            mPage++;
            result = request();
        } while (isDataAvailable(result.meta));

        return result;
    }

    private LoadResult request() {
        String syncDate = mDataManager.getLocalStore().getProductSyncDate();

        // Keeps a full load consistent across pages by ignoring any date stored mid-load.
        if (mIsFirstTime) {
            syncDate = null;
        } else {
            if (syncDate == null) {
                // Load data for the first time, load all data
                mIsFirstTime = true;
            }
        }

        LoadResult result = new LoadResult();

        Call<BaseResponse<List<Product>>> call = mDataManager.getDownloadStore().getApi().getProducts(
                mCompanyId, mShopId, mTradePointId, mPage, LIMIT, syncDate);
        try {
            Response<BaseResponse<List<Product>>> response = call.execute();
            BaseResponse<List<Product>> body = response.body();
            if (body != null && body.data != null) {
                mDataManager.getLocalStore().cacheProducts(body.data);
                result.isSuccess = true;
                result.meta = body.meta;
                // With totalPages 3, each page reports 10 / 3 = 3. With 4 pages it is 2, and with
                // 11 or more it is 0. A null meta, 0 pages or 1 page reports the full 10.
                result.progress = body.meta == null || body.meta.totalPages == 1 || body.meta.totalPages == 0
                        ? TOTAL
                        : TOTAL / body.meta.totalPages;
            } else {
                result.isSuccess = false;
                // Reached when the body or its data is null, including on a successful HTTP
                // status.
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
     * Stops paging when the meta is absent or totalPages is at most the current page.
     */
    private boolean isDataAvailable(Meta meta) {
        if (meta == null) return false;
        return meta.totalPages > mPage;
    }

    /**
     * Paging state is not reset here.
     */
    @Override
    public void clear() {

    }

}
