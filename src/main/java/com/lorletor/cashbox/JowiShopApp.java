/*
 * Application class that starts Joda Time, connectivity tracking and Crashlytics at launch and
 * lazily builds app-wide singletons: AuthController, DataManager, InjectManager, RxSchedulers and
 * the WebSocket and offline sync managers. Each getter creates its object on the first call and
 * reuses it after that, passing in earlier singletons, so the dependency order follows from the
 * getters. On connectivity changes it restarts an idle data sync and records when the device went
 * offline.
 */
package com.lorletor.cashbox;

import android.app.Application;
import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorletor.cashbox.base.InjectManager;
import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.OfflineDataSyncManager;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.websocket.data_sync.DataSyncWebSocketManager;
import com.lorletor.cashbox.websocket.marketing.MarketingWebSocketManager;
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;

import net.danlew.android.joda.JodaTimeAndroid;

public class JowiShopApp extends Application implements InternetConnectivityListener {

    private final static String TAG = JowiShopApp.class.getSimpleName();

    /**
     * Each field is null until its getter first runs; the connectivity callback reads
     * mDataSyncManager directly to tell whether a sync manager exists yet.
     */
    private RxSchedulers mRxSchedulers;
    private DataManager mDataManager;
    private AuthController mAuthController;
    private InjectManager mInjectManager;
    private DataSyncWebSocketManager mDataSyncManager;
    private MarketingWebSocketManager mMarketingCalculationManager;
    private OfflineDataSyncManager mOfflineDataSyncManager;

    @Override
    public void onCreate() {
        super.onCreate();
        LogManager.printLog(TAG, "onCreate");

        // init joda Time library for android
        JodaTimeAndroid.init(this);

        // add connection listener
        InternetAvailabilityChecker.init(this);
        InternetAvailabilityChecker mInternetAvailabilityChecker = InternetAvailabilityChecker.getInstance();
        // Registering this app as listener routes every connectivity change into
        // onInternetConnectivityChanged.
        mInternetAvailabilityChecker.addInternetConnectivityListener(this);

        // options for Firebase
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);


        // log only whether MS and KCV are stored, never their values
        LogManager.printLog(TAG, "MS  stored = " + (getDataManager().getAuthController().getMS() != null));
        // The previous line has already created the AuthController and DataManager through
        // getDataManager, so both exist from launch on.
        LogManager.printLog(TAG, "KCV stored = " + (getDataManager().getAuthController().getKCV() != null));

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        LogManager.printLog(TAG, "attachBaseContext");
    }

    public void clearResources() {

    }

    @Override
    public void onInternetConnectivityChanged(boolean isConnected) {
        LogManager.printLog(TAG, "onInternetConnectivityChanged -> " + isConnected);

        // every time connection is establishing
        if(isConnected) {

            // restart an existing but inactive data sync manager
            if(mDataSyncManager != null && !mDataSyncManager.isActive()) {

                // Only a manager that was already created and has stopped is restarted here; if
                // none exists yet, reconnecting starts nothing, and offline sync runs only
                // alongside this restart.
                getDataSyncManager().run();

                getOfflineSyncManager().run();
            }

        }

        // Connected stores 0 and disconnected stores the current time: dropping offline at t =
        // 1,000,000 ms saves 1,000,000, and reconnecting later resets it to 0, so a non-zero value
        // is the moment connectivity was lost.
        long time = isConnected ? 0 : System.currentTimeMillis();
        getDataManager().getOfflineManager().storeLastOnlineTime(time);
    }

    public RxSchedulers getRxSchedulers() {
        if (mRxSchedulers == null) {
            mRxSchedulers = new RxSchedulers();
        }
        return mRxSchedulers;
    }

    public DataManager getDataManager() {
        if (mDataManager == null) {
            // DataManager is built with the shared AuthController, so both work on the same
            // preferences handle.
            mDataManager = new DataManager(this, getAuthController());
        }
        return mDataManager;
    }

    public AuthController getAuthController() {
        if (mAuthController == null) {
            mAuthController = new AuthController(this);
        }
        return mAuthController;
    }

    public InjectManager getInjectManager() {
        if (mInjectManager == null) {
            mInjectManager = new InjectManager(getDataManager());
        }
        return mInjectManager;
    }

    public DataSyncWebSocketManager getDataSyncManager() {
        if (mDataSyncManager == null) {
            mDataSyncManager = new DataSyncWebSocketManager(this, getDataManager());
        }
        return mDataSyncManager;
    }

    public MarketingWebSocketManager getMarketingManager() {
        if (mMarketingCalculationManager == null) {
            mMarketingCalculationManager = new MarketingWebSocketManager(this, getAuthController());
        }
        return mMarketingCalculationManager;
    }

    public OfflineDataSyncManager getOfflineSyncManager() {
        if (mOfflineDataSyncManager == null) {
            // Offline sync is wired to the DataManager's offline and OFD cache managers and the
            // shared schedulers, so creating it also creates the DataManager.
            mOfflineDataSyncManager = new OfflineDataSyncManager(getRxSchedulers(),
                    getDataManager().getOfflineManager(),
                    getDataManager().getOfdCacheManager());
        }
        return mOfflineDataSyncManager;
    }

}
