/*
 * Downloads product barcodes page by page and caches each page in the local store. With each page
 * it sends the stored barcode sync date, or null when none is stored. load() requests page 1 and
 * keeps raising mPage while the response meta reports more pages. request() reads the sync date
 * again on every call, and mIsFirstTime pins that date to null for the rest of the loader once a
 * null date has been seen. Each successful page also carries a progress value computed from TOTAL
 * and the page count.
 */
package com.lorletor.cashbox.data.loaders.barcode;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Meta;
import com.lorletor.cashbox.data.response_model.ProductBarcode;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class BarCodeLoader extends BaseDataLoader {

    private static final String TAG = "BarCodeLoader";
    /**
     * The numerator of the progress value that request() sets on each successful page.
     */
    private static final int TOTAL = 4;
    /**
     * Sent on every page request as the argument after the page number.
     */
    private static final int LIMIT = 100;
    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    private int mPage;

    /**
     * Starts false. request() sets it when it sees a null sync date, and nothing here clears it
     * again.
     */
    private boolean mIsFirstTime;

    public BarCodeLoader(DataManager dataManager) {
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
        // A failure on page 1 ends the load at once. A failure on a later page also ends the loop,
        // because a failed result has no meta; pages cached before it stay stored.
        if (!result.isSuccess) return result;

        if (!isDataAvailable(result.meta)) return result;

        while (isDataAvailable(result.meta)) {
            mPage++;
            result = request();
        }

        return result;
    }

    private LoadResult request() {

        String lastSyncDate = mDataManager.getLocalStore().getBarCodeSyncDate();

        // Example: if the store holds no date on page 1, page 1 sends null and sets the flag. Page
        // 2 then sends null too, even if caching page 1 has since stored a date, so the whole run
        // uses the same query.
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
        Call<BaseResponse<List<ProductBarcode>>> task = mDataManager
                .getDownloadStore()
                .getApi()
                .getProductBarCodes(
                        mCompanyId,
                        mShopId,
                        mTradePointId,
                        mPage,
                        LIMIT,
                        lastSyncDate
                );

        try {
            Response<BaseResponse<List<ProductBarcode>>> response = task.execute();
            BaseResponse<List<ProductBarcode>> taskBody = response.body();
            if (taskBody != null && taskBody.data != null) {
                /* Data received */
                mDataManager.getLocalStore().cacheBarCodes(taskBody.data);

                result.isSuccess = true;
                result.meta = taskBody.meta;
                // Uses integer division: totalPages 3 gives 4 / 3 = 1, and totalPages 5 gives 0. A
                // totalPages of 0 or 1 gives TOTAL. A null meta counts as one page.
                result.progress = taskBody.meta != null
                        && taskBody.meta.totalPages != 1 && taskBody.meta.totalPages != 0
                        ? TOTAL / taskBody.meta.totalPages : TOTAL;
            } else {
                /* No data */
                result.isSuccess = false;
                // Retrofit leaves body() null on a non-2xx status and fills errorBody() instead.
                // string() may throw IOException, which the catch below turns into the error.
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
     * Nothing is released here. mPage and mIsFirstTime keep their values, so a later load()
     * continues from where this one stopped.
     */
    @Override
    public void clear() {

    }

    /**
     * True only when meta is present and its totalPages exceeds mPage. For example, totalPages 2
     * stops the loop after page 2.
     */
    private boolean isDataAvailable(Meta meta) {
        if (meta == null) return false;
        return meta.totalPages > mPage;
    }
}
