/*
 * Creates the app's data sources once at construction and hands them out through getters: the
 * cloud API service, the sync API service (returned by getDownloadStore), a local store, the auth
 * controller, an offline manager and an OfdCacheManager. The three API services come from
 * getInstance calls given the same AuthController; the cart manager alone is made lazily on first
 * request.
 */
package com.lorletor.cashbox.data;

import android.content.Context;

import com.lorletor.cashbox.AuthController;
import com.lorletor.cashbox.data.api.ApiService;
import com.lorletor.cashbox.data.api.OfflineApiService;
import com.lorletor.cashbox.data.api.SyncApiService;
import com.lorletor.cashbox.data.cart.CartManager;
import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.db.LocalStoreRepo;
import com.lorletor.cashbox.data.ofd.OfdCacheManager;
import com.lorletor.cashbox.data.offline.OfflineManager;
import com.lorletor.cashbox.utils.LogManager;

public class DataManager {
    private static final String TAG = DataManager.class.getSimpleName();

    private SyncApiService mSyncApiService;
    private ApiService mApiService;
    private LocalStoreRepo mDatabase;

    private AuthController mAuthController;
    private CartManager mCartManager;
    private OfflineManager mOfflineManager;
    private OfdCacheManager mOfdCacheManager;

    private OfflineApiService mOfflineApiService;

    public DataManager(Context context, AuthController authController) {
        LogManager.printLog(TAG, "init");

        mApiService = ApiService.getInstance(authController);
        mSyncApiService = SyncApiService.getInstance(authController);
        mOfflineApiService = OfflineApiService.getInstance(authController);
        mDatabase = new LocalStoreRepo(context);

        mAuthController = authController;
        // The offline manager sends through the offline API service and stores through the
        // database handler obtained from the context.
        mOfflineManager = new OfflineManager(context,
            mOfflineApiService,
            DatabaseHandler.getInstance(context)
        );

        mOfdCacheManager = new OfdCacheManager(context);
    }

    public SyncApiService getDownloadStore() {
        return mSyncApiService;
    }

    public ApiService getCloudStore() {
        return mApiService;
    }

    public LocalStoreRepo getLocalStore() {
        return mDatabase;
    }

    public AuthController getAuthController() {
        return mAuthController;
    }

    public CartManager getCartManager() {
        // Built on the first call and kept, so every later caller gets the same cart.
        if (mCartManager == null) {
            mCartManager = new CartManager();
        }

        return mCartManager;
    }

    public OfflineManager getOfflineManager() {
        return mOfflineManager;
    }

    public OfdCacheManager getOfdCacheManager() {
        return mOfdCacheManager;
    }
}
