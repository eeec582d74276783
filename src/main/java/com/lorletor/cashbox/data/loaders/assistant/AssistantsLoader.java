/*
 * Downloads the shop assistants for the signed-in company, shop and trade point, page by page, and
 * stores them in the local store. load() requests page 1, then keeps raising mPage and calling
 * request() while the last response's meta reports more pages than mPage. request() runs the
 * Retrofit call synchronously. Before caching the first page that arrives with data, it clears the
 * stored assistants, and it appends every later page after that. load() returns the result of the
 * last request made, whether that request succeeded or failed.
 */
package com.lorletor.cashbox.data.loaders.assistant;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Assistant;
import com.lorletor.cashbox.data.response_model.Meta;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class AssistantsLoader extends BaseDataLoader {

    private static final String TAG = "AssistantsLoader";
    /**
     * Read once from the auth controller in the constructor and sent with every page request.
     */
    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    /**
     * The page to request next. It starts at 1 and is not reset, so a second load() continues from
     * the page already reached.
     */
    private int mPage;

    /**
     * Stays true until the first page with data is cached, so the stored assistants are cleared at
     * most once per loader.
     */
    private boolean mIsFirstTime;

    public AssistantsLoader(DataManager dataManager) {
        super(dataManager);
        LogManager.printLog(TAG, "init");
        mCompanyId = dataManager.getAuthController().getCompanyId();
        mShopId = dataManager.getAuthController().getShopId();
        mTradePointId = dataManager.getAuthController().getTradePointId();
        mPage = 1;
        mIsFirstTime = true;
    }

    @Override
    public LoadResult load() {
        LogManager.printLog(TAG, "load");

        LoadResult result = request();
        // If page 1 fails, that failure is returned and no further page is requested.
        if (!result.isSuccess) return result;

        if (!isDataAvailable(result.meta)) return result;

        // Repeats while meta.totalPages exceeds mPage, which starts at 1 here. A failed request
        // carries no meta, so it ends the loop and that failure is returned.
        while (isDataAvailable(result.meta)) {
            mPage++;
            result = request();
        }

        return result;
    }

    private LoadResult request() {
        LoadResult result = new LoadResult();
        Call<BaseResponse<List<Assistant>>> task = mDataManager
                .getDownloadStore()
                .getApi()
                .getShopAssistants(
                        mCompanyId,
                        mShopId,
                        mTradePointId,
                        mPage,
                        null,
                        null
                );
        try {
            Response<BaseResponse<List<Assistant>>> response = task.execute();
            BaseResponse<List<Assistant>> taskBody = response.body();
            if (taskBody != null && taskBody.data != null) {
                /* Data received; the stored assistants are replaced from the first page on */
                if (mIsFirstTime) {
                    mDataManager
                            .getLocalStore()
                            .clearAssistants();
                    mIsFirstTime = false;
                }
                mDataManager
                        .getLocalStore()
                        .cacheAssistants(taskBody.data);
                result.isSuccess = true;
                result.meta = taskBody.meta;
                result.progress = 1;
            } else {
                /* No data */
                result.isSuccess = false;
                // Retrofit leaves body() null on a non-2xx status and fills errorBody() instead.
                // string() may throw IOException, which the catch below records.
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
     * Example: with totalPages 3, pages 1, 2 and 3 are requested. After page 3 the test 3 > 3 is
     * false, so the loop stops.
     */
    private boolean isDataAvailable(Meta meta) {
        if (meta == null) return false;
        return meta.totalPages > mPage;
    }

    @Override
    public void clear() {

    }


}
