/*
 * Fetches the cash receipt settings page by page for the company, shop and trade point from the
 * auth controller, and caches each page locally. Every request sends the stored cash receipt sync
 * date, or null once that date has been found missing. load() repeats request() with a higher
 * mPage while the meta of the last page reports more pages. Each success reports a progress value
 * scaled from TOTAL by the page count.
 */
package com.lorletor.cashbox.data.loaders.cash_receipt;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.CashReceiptSettings;
import com.lorletor.cashbox.data.response_model.Meta;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class CashReceiptSettingsLoader extends BaseDataLoader {

    private static final String TAG = "CashReceiptSettingsLoader";
    /**
     * Only used as the numerator of the per-page progress value.
     */
    private static final int TOTAL = 10;
    /**
     * Passed on each request as the argument that follows the page number.
     */
    private static final int LIMIT = 100;
    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    private int mPage;

    /**
     * Becomes true the first time request() reads a null sync date, and from then on forces null
     * for every later page.
     */
    private boolean mIsFirstTime;

    public CashReceiptSettingsLoader(DataManager dataManager) {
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
        // A failed first page ends the load. Later failures end the loop below, because a failed
        // result carries no meta.
        if (!result.isSuccess) return result;

        if (!isDataAvailable(result.meta)) return result;

        while (isDataAvailable(result.meta)) {
            mPage++;
            result = request();
        }

        return result;
    }

    private LoadResult request() {
        String lastSyncDate = mDataManager.getLocalStore().getCashReceiptSyncDate();

        // The sync date is read from the store on every page. Once it has been null, the flag
        // keeps it null even if caching has since stored a date.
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
        Call<BaseResponse<List<CashReceiptSettings>>> task = mDataManager
                .getDownloadStore()
                .getApi()
                .getCashReceipt(
                        mCompanyId,
                        mShopId,
                        mTradePointId,
                        mPage,
                        LIMIT,
                        lastSyncDate
                );

        try {
            Response<BaseResponse<List<CashReceiptSettings>>> response = task.execute();
            BaseResponse<List<CashReceiptSettings>> taskBody = response.body();
            if (taskBody != null && taskBody.data != null) {
                /* Data received */
                mDataManager
                        .getLocalStore()
                        .cacheCashSettings(taskBody.data);

                result.isSuccess = true;
                result.meta = taskBody.meta;
                // Integer division: totalPages 3 gives 10 / 3 = 3, and more than 10 pages gives 0.
                // A totalPages of 0 or 1, or a null meta, gives TOTAL.
                result.progress = taskBody.meta != null
                        && taskBody.meta.totalPages != 1 && taskBody.meta.totalPages != 0
                        ? TOTAL / taskBody.meta.totalPages : TOTAL;
            } else {
                /* No data */
                result.isSuccess = false;
                // On a non-2xx status Retrofit returns a null body() and a non-null errorBody().
                // Any IOException thrown while reading it falls into the catch below.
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
     * Example: with totalPages 4, pages 1 to 4 are fetched, and the loop stops once mPage is 4.
     */
    private boolean isDataAvailable(Meta meta) {
        if (meta == null) return false;
        return meta.totalPages > mPage;
    }

    @Override
    public void clear() {

    }
}
