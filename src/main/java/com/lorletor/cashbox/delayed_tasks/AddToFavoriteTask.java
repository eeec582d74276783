/*
 * Sends one add-to-favorites request, as a WorkManager job, for the id, variant id and position in
 * its input data. It needs an authorized user and non-empty company and shop ids from the app's
 * auth controller; each unmet guard returns success, so the job ends without retry. The Retrofit
 * call runs synchronously on the worker thread, and a failed response or an IOException returns
 * failure, which marks the work failed without retry.
 */
package com.lorletor.cashbox.delayed_tasks;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.api.SyncApiService;
import com.lorletor.cashbox.data.request_model.AddFavoriteProduct;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class AddToFavoriteTask extends Worker {
    private static final String TAG = "AddToFavoriteTask";

    public AddToFavoriteTask(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        LogManager.printLog(TAG, "new instance");
    }

    @Override
    public Result doWork() {
        LogManager.printLog(TAG, "doWork: start");

        JowiShopApp app = (JowiShopApp) getApplicationContext();
        SyncApiService apiService = SyncApiService.getInstance(app.getAuthController());

        if (!app.getAuthController().isUserAuthorized()) {
            return Result.success();
        }

        String id = getInputData().getString("id");
        String variantId = getInputData().getString("variant_id");
        // A missing position key yields -1, which the next check treats as nothing to send, so a
        // favorite whose position is -1 is dropped as well.
        int position = getInputData().getInt("position", -1);

        if (position == -1) return Result.success();

        String companyId = app.getAuthController().getCompanyId();
        String shopId = app.getAuthController().getShopId();

        if (TextUtils.isEmpty(companyId) || TextUtils.isEmpty(shopId)) {
            return Result.success();
        }

        AddFavoriteProduct requestData = new AddFavoriteProduct();
        requestData.data = new AddFavoriteProduct.Data();
        requestData.data.id = id;
        requestData.data.variantId = variantId;
        requestData.data.position = position;

        Call<BaseResponse<Object>> call = apiService.getApi()
                .addToFavorites(companyId, shopId, requestData);

        try {
            Response<BaseResponse<Object>> response = call.execute();
            // An error body counts as failure even when the status code is successful.
            if (!response.isSuccessful() || response.errorBody() != null) {
                LogManager.printLog(TAG, "failed -> " + (response.errorBody() != null ? response.errorBody().string() : ""));
                return Result.failure();
            }
            // A successful response with an empty body falls through to the end log and still
            // returns success.
            if (response.body() != null) {
                return Result.success();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return Result.failure();
        }

        LogManager.printLog(TAG, "doWork: end");
        return Result.success();
    }
}
