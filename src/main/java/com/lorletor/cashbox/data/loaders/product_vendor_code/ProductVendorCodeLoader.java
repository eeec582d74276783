/*
 * Downloads product vendor codes page by page for the company, shop and trade point taken from the
 * auth controller, and caches each page in the local store. load() makes the first request. While
 * the returned meta reports more pages than the current page number, it advances mPage and
 * requests again, then returns the result of the last request made. request() decides whether to
 * send the stored sync date or null, and builds a LoadResult that carries success, meta and a
 * progress share, or an error.
 */
package com.lorletor.cashbox.data.loaders.product_vendor_code;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Meta;
import com.lorletor.cashbox.data.response_model.ProductVendorCode;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ProductVendorCodeLoader extends BaseDataLoader {
    private static final String TAG = ProductVendorCodeLoader.class.getSimpleName();

    /**
     * Page size sent with every request.
     */
    private static final int LIMIT = 100;
    /**
     * Progress share for the whole download, which request() divides among the reported pages.
     */
    private static final int TOTAL = 4;

    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    private int mPage;
    /**
     * Once this is set, every later request from this loader sends null instead of the stored sync
     * date.
     */
    private boolean mIsFirstTime;

    public ProductVendorCodeLoader(DataManager dataManager){
        super(dataManager);
        LogManager.printLog(TAG, "init");

        mCompanyId = mDataManager.getAuthController().getCompanyId();
        mShopId = mDataManager.getAuthController().getShopId();
        mTradePointId = mDataManager.getAuthController().getTradePointId();
        mPage = 1;
        mIsFirstTime = false;
    }

    @Override
    public LoadResult load() {
        LogManager.printLog(TAG, "load");
        LoadResult loadResult = request();
        if(loadResult.isSuccess) {
            if(isDataAvailable(loadResult.meta)){
                // With totalPages 3 this requests pages 1, 2 and 3 and stops when mPage reaches 3.
                // A failed page has null meta, which ends the loop, and that failure is returned.
                while(isDataAvailable(loadResult.meta)){
                    mPage++;
                    loadResult = request();
                }
            } else {
                return loadResult;
            }
        } else {
            return loadResult;
        }
        return loadResult;
    }

    private LoadResult request(){
        String lastSyncDate = mDataManager.getLocalStore().getProductVendorCodeSyncDate();
        // When no sync date is stored, the flag is raised so later pages also send null, whatever
        // the local store returns by then.
        if(mIsFirstTime){
            lastSyncDate = null;
        } else {
            if (lastSyncDate == null) {
                mIsFirstTime = true;
            }
        }
        LoadResult loadResult = new LoadResult();
        Call<BaseResponse<List<ProductVendorCode>>> call = mDataManager.getDownloadStore().getApi().getProductVendorCodes(mCompanyId, mShopId,
                                                                                                                      mTradePointId, mPage, LIMIT, lastSyncDate);
        try {
            Response<BaseResponse<List<ProductVendorCode>>> response = call.execute();
            BaseResponse<List<ProductVendorCode>> baseResponse = response.body();
            if (baseResponse != null && baseResponse.data != null) {
                mDataManager.getLocalStore().cacheProductVendorCode(baseResponse.data);
                loadResult.isSuccess = true;
                // Integer division sets the progress: with totalPages 3 each page reports 4 / 3 =
                // 1. With no meta, or with 0 or 1 pages, the full 4 is reported.
                loadResult.meta = baseResponse.meta;
                // the total progress share is split across all pages
                loadResult.progress = (baseResponse.meta == null
                        || baseResponse.meta.totalPages == 1 || baseResponse.meta.totalPages == 0)
                        ? TOTAL
                        : TOTAL / baseResponse.meta.totalPages;
            } else {
                loadResult.isSuccess = false;
                // Reading the error body can itself throw IOException, which the catch below turns
                // into a failed result.
                if (response.errorBody() != null) {
                    loadResult.error = new BaseApiError(response.errorBody().string());
                } else {
                    loadResult.error = new NoDataError(1, "No data");
                }
            }
        } catch (IOException ex) {
            LogManager.printLog(TAG, ex.getMessage());
            loadResult.isSuccess = false;
            loadResult.error = ex;
        }
        return loadResult;
    }

    private boolean isDataAvailable(Meta meta){
        if(meta == null) return false;
        // True while the server reports pages beyond the one just requested. Missing meta means
        // stop.
        return meta.totalPages > mPage;
    }

    @Override
    public void clear() {

    }
}
