/*
 * Removes one favorite on the server, as a WorkManager job. It resolves the input id to a locally
 * stored favorite, then sends that record's own id in a synchronous Retrofit delete call, using
 * the company and shop ids from the auth controller. Empty input, no authorized user, no local
 * match, or missing company or shop ids all end with success, so nothing is retried. A failed
 * response or an IOException ends with failure.
 */
package com.lorletor.cashbox.delayed_tasks;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lorletor.cashbox.JowiShopApp;
import com.lorletor.cashbox.base.BaseResponse;
import com.lorletor.cashbox.data.api.SyncApiService;
import com.lorletor.cashbox.data.response_model.Favorites;
import com.lorletor.cashbox.utils.LogManager;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class DeleteFromFavoritesTask extends Worker {
    private static final String TAG = "DeleteFromFavoritesTask";

    public DeleteFromFavoritesTask(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        LogManager.printLog(TAG, "new instance");
    }

    @Override
    public Result doWork() {
        LogManager.printLog(TAG, "doWork: start");

        String id = getInputData().getString("id");

        // Checked before any app or store lookup, so an empty id exits at once.
        if (TextUtils.isEmpty(id)) {
            return Result.success();
        }

        JowiShopApp app = (JowiShopApp) getApplicationContext();
        SyncApiService apiService = SyncApiService.getInstance(app.getAuthController());

        if (!app.getAuthController().isUserAuthorized()) {
            return Result.success();
        }
        // The "id" input is looked up as a variant id in the local store
        Favorites favorite = app.getDataManager().getLocalStore().findFavoriteByVariantId(id);

        String companyId = app.getAuthController().getCompanyId();
        String shopId = app.getAuthController().getShopId();

        // The server call needs the local record's id, so if that record is gone when the job
        // runs, nothing is sent.
        if (favorite == null) {
            return Result.success();
        }
        if (TextUtils.isEmpty(companyId) || TextUtils.isEmpty(shopId)) {
            return Result.success();
        }

        Call<BaseResponse<Object>> call = apiService.getApi().deleteFromFavorites(companyId, shopId, favorite.id);
        try {
            Response<BaseResponse<Object>> response = call.execute();
            // A null response, a non-2xx status or any error body counts as failure.
            if (response == null || !response.isSuccessful() || response.errorBody() != null) {
                LogManager.printLog(TAG, "failed -> " + (response != null && response.errorBody() != null ? response.errorBody().toString() : ""));
                return Result.failure();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return Result.failure();
        }

        LogManager.printLog(TAG, "doWork: end");
        return Result.success();
    }
}
