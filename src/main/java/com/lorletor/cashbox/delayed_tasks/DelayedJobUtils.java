/*
 * Queues favorite add and delete requests as one-time WorkManager jobs that run only while a
 * network is connected. Each request gets one tag shared by its action and one per-item tag. Any
 * queued job with the same per-item tag is cancelled before the new one is enqueued, so the latest
 * call for an item wins.
 */
package com.lorletor.cashbox.delayed_tasks;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lorletor.cashbox.data.response_model.Favorites;

public class DelayedJobUtils {
    private static final String TAG = "DelayedJobUtils";

    private static final String ADD_TO_FAVORITE = "add_to_favorites";
    private static final String DELETE_FROM_FAVORITE = "delete_from_favorites";

    public static void delayAddToFavorite(Favorites favorite){
        WorkManager workManager = WorkManager.getInstance();
        OneTimeWorkRequest.Builder requestBuilder =
                new OneTimeWorkRequest.Builder(AddToFavoriteTask.class);

        // These keys must equal the ones AddToFavoriteTask reads: "id", "variant_id" and
        // "position".
        Data data = new Data.Builder()
                .putString("id", favorite.id)
                .putString("variant_id", favorite.variantId)
                .putInt("position", favorite.position)
                .build();
        requestBuilder.setInputData(data);
        requestBuilder.addTag(ADD_TO_FAVORITE);
        // The per-product tag joins action, id and variant id, so id "7" and variant "3" give
        // "add_to_favorites_7_3"; a null part appears as "null".
        requestBuilder.addTag(ADD_TO_FAVORITE + "_" + favorite.id + "_" + favorite.variantId);

        requestBuilder.setConstraints(new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build());

        OneTimeWorkRequest workRequest = requestBuilder.build();

        // Cancelling by tag first keeps at most one queued add job per product. A newer favorite
        // replaces an earlier one still waiting for the same product only.
        workManager.cancelAllWorkByTag(ADD_TO_FAVORITE + "_" + favorite.id + "_" + favorite.variantId);
        // The enqueue has to come after the cancel, because this request carries the same tag and
        // a cancel issued afterwards would remove it too.
        workManager.enqueue(workRequest);
    }

    public static void delayDeleteFromFavorite(String id){
        WorkManager workManager = WorkManager.getInstance();
        OneTimeWorkRequest.Builder requestBuilder =
                new OneTimeWorkRequest.Builder(DeleteFromFavoritesTask.class);

        // DeleteFromFavoritesTask reads this id as a variant id.
        Data data = new Data.Builder()
                .putString("id", id)
                .build();
        requestBuilder.setInputData(data);
        requestBuilder.addTag(DELETE_FROM_FAVORITE);
        requestBuilder.addTag(DELETE_FROM_FAVORITE + "_" + id);

        requestBuilder.setConstraints(new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build());

        OneTimeWorkRequest workRequest = requestBuilder.build();

        // Same single-job rule: a pending delete for the same id is dropped in favour of this
        // one.
        workManager.cancelAllWorkByTag(DELETE_FROM_FAVORITE + "_" + id);
        workManager.enqueue(workRequest);
    }
}
