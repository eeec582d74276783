/*
 * Downloads invoices page by page for the company, shop and trade point read from the auth
 * controller, caching each page in the local store. load asks for the first page and, if that
 * succeeds, raises mPage and calls request again while the reported totalPages exceeds mPage.
 * request chooses the sync date, runs the call synchronously and turns the outcome into a
 * LoadResult.
 */
package com.lorletor.cashbox.data.loaders.invoice;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Invoice;
import com.lorletor.cashbox.data.response_model.Meta;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class InvoiceLoader extends BaseDataLoader {
    private static final String TAG = "InvoiceLoader";

    private static final int TOTAL = 10;
    private static final int LIMIT = 100;

    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    private int mPage;
    private boolean mIsFirstTime;

    public InvoiceLoader(DataManager manager) {
        super(manager);
        LogManager.printLog(TAG, "init");

        mCompanyId = manager.getAuthController().getCompanyId();
        mShopId = manager.getAuthController().getShopId();
        mTradePointId = manager.getAuthController().getTradePointId();

        mPage = 1;
        mIsFirstTime = false;
    }

    /**
     * Only the last page's result is returned, so a failure on a later page is what the caller
     * sees. With totalPages 3 the pages requested are 1, 2 and 3. Paging starts from the current
     * mPage, which neither load nor clear resets.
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
        String syncDate = mDataManager.getLocalStore().getInvoiceSyncDate();
        // check is first time for first time sync always
        if (mIsFirstTime) {
            syncDate = null;
        } else if (syncDate == null) {
            // With no stored date on the first request, the flag keeps every later page of this
            // load at a null date, even if the store holds one by then.
            mIsFirstTime = true;
        }

        // create result
        LoadResult result = new LoadResult();
        // create request
        Call<BaseResponse<List<Invoice>>> call = mDataManager.getDownloadStore()
                .getApi()
                .getInvoices(mCompanyId, mShopId, mTradePointId, mPage, LIMIT, syncDate);

        try {
            // execute request
            Response<BaseResponse<List<Invoice>>> response = call.execute();
            // get body
            BaseResponse<List<Invoice>> body = response.body();
            // check data
            if (body != null && body.data != null) {
                // cache data
                mDataManager.getLocalStore().cacheInvoices(body.data);
                // result
                result.isSuccess = true;
                result.meta = body.meta;
                // Integer division: totalPages 4 gives 10 / 4 = 2, and above 10 pages gives 0.
                // Null meta, 0 or 1 page give the full 10, which also avoids dividing by zero.
                result.progress = (body.meta == null || body.meta.totalPages == 1 || body.meta.totalPages == 0)
                        ? TOTAL
                        : TOTAL / body.meta.totalPages;
            } else {
                // error
                result.isSuccess = false;
                // Retrofit leaves body null on non-2xx replies and fills errorBody, whose text
                // becomes BaseApiError. Reading it may throw IOException, caught below. A success
                // without data gets NoDataError code 1.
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
     * A null meta ends paging; totalPages 3 gives true at mPage 2 and false at mPage 3.
     */
    private boolean isDataAvailable(Meta meta) {
        if (meta == null) return false;
        if (meta.totalPages > mPage) return true;
        return false;
    }
}
