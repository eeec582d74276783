/*
 * Downloads the shop's tax list in one blocking request and stores it in the local store's cache,
 * reporting the outcome as a LoadResult. The company, shop and trade point ids are read once in
 * the constructor. Every load on the same instance therefore sends those same ids. There is no
 * paging: a single call either caches all returned taxes or returns an error.
 */
package com.lorletor.cashbox.data.loaders.shop_tax;

import com.lorletor.cashbox.base.BaseDataLoader;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ShopTaxLoader extends BaseDataLoader {
    private static final String TAG = "ShopTaxLoader";

    private final String mCompanyId;
    private final String mShopId;
    private final String mTradePointId;

    public ShopTaxLoader(DataManager dataManager) {
        super(dataManager);

        mCompanyId = dataManager.getAuthController().getCompanyId();
        mShopId = dataManager.getAuthController().getShopId();
        mTradePointId = dataManager.getAuthController().getTradePointId();
    }

    @Override
    public LoadResult load() {
        LogManager.printLog(TAG, "load");

        LoadResult result = new LoadResult();

        // update local with server data
        Call<BaseResponse<List<ShopTax>>> call = mDataManager
                .getDownloadStore()
                .getApi()
                .getShopTaxes(mCompanyId, mShopId, mTradePointId, null, null, null);

        try {
            // execute blocks the calling thread until the server answers. Network failures throw
            // IOException and end up in the catch below.
            Response<BaseResponse<List<ShopTax>>> response = call.execute();
            BaseResponse<List<ShopTax>> body = response.body();

            // A missing body or a null data list counts as failure, and nothing is cached. If the
            // server sent an error body, its raw text is wrapped. Otherwise a generic no-data
            // error with code 1 is used.
            if (body == null || body.data == null) {
                result.isSuccess = false;

                if (response.errorBody() != null) {
                    result.error = new BaseApiError(response.errorBody().string());
                } else {
                    result.error = new NoDataError(1, "No data");
                }

                return result;
            }

            mDataManager.getLocalStore().cacheShopTaxes(body.data);

            result.isSuccess = true;
            // Progress 1 means the whole load finished in this single step.
            result.progress = 1;
            result.meta = body.meta;
        } catch (IOException e) {
            // errorBody().string() above can also throw IOException, so this path covers it too.
            LogManager.printLog(TAG, e.getMessage());

            result.isSuccess = false;
            result.error = e;
        }

        // no pagination
        return result;
    }

    @Override
    public void clear() {
        // nothing
    }
}
