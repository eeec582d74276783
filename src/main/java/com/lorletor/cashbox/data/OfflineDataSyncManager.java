/*
 * Periodically uploads pending offline bills: run starts a timer observed on the main-thread
 * scheduler, and each tick asks the OfflineManager for pending data and, if a send is allowed,
 * posts it through the offline API on an IO thread. A success marks those bills as synced and
 * starts a four-minute quiet period; a failure lets a later tick retry. release stops the timer
 * and cancels any send in progress.
 */
package com.lorletor.cashbox.data;

import com.lorletor.cashbox.base.RxSchedulers;
import com.lorletor.cashbox.data.ofd.OfdCacheManager;
import com.lorletor.cashbox.data.offline.OfflineManager;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.websocket.data_sync.model.OfflineOrderData;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class OfflineDataSyncManager {
    private static final String TAG = OfflineDataSyncManager.class.getSimpleName();

    /**
     * Four minutes, in milliseconds, between a successful upload and the next one.
     */
    private static final int SUCCESSFUL_INTERVAL = 4 * 60000;
    private static final int INTERVAL = 10000; //10 sec

    private CompositeDisposable mDisposable;
    private Disposable mSubscription;
    private OfdCacheManager mOfdCacheManager;
    private OfflineManager mOfflineManager;
    private RxSchedulers mRxSchedulers;

    /**
     * Starts at 0, so the first tick with data is never held back by the quiet period.
     */
    private long mLastSuccessfulSyncTime;

    /**
     * Volatile because a tick sets it on the main-thread scheduler and the request callbacks clear
     * it on an IO thread; it keeps at most one upload running.
     */
    private volatile boolean mSendInFlight;

    public OfflineDataSyncManager(RxSchedulers rxSchedulers,
        OfflineManager offlineManager,
        OfdCacheManager ofdCacheManager) {
        LogManager.printLog(TAG, "init");

        mOfflineManager = offlineManager;
        mOfdCacheManager = ofdCacheManager;
        mRxSchedulers = rxSchedulers;
        mDisposable = new CompositeDisposable();
    }

    public void run() {
        LogManager.printLog(TAG, "run");

        // Only one timer at a time: calling run while a timer is active does nothing.
        if (mSubscription == null || mSubscription.isDisposed()) {
            // First tick after one second, then one every ten seconds.
            mSubscription =
                Observable.interval(1000, INTERVAL, TimeUnit.MILLISECONDS)
                    .subscribeOn(mRxSchedulers.getIOScheduler())
                    .observeOn(mRxSchedulers.getMainThreadScheduler())
                    .subscribe(tick -> startTask());
        }
    }

    public void release() {
        LogManager.printLog(TAG, "release");

        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
            mDisposable = null;
            // A disposed request never calls back, so the flag is cleared here, or later sends
            // would stay blocked.
            mSendInFlight = false;
        }
        if (mSubscription != null && !mSubscription.isDisposed()) {
            mSubscription.dispose();
            mSubscription = null;
        }
    }

    private void startTask() {
        LogManager.printLog(TAG, "task starting....");

        if (mDisposable == null || mDisposable.isDisposed()) {
            mDisposable = new CompositeDisposable();
        }

        OfflineOrderData orderData = mOfflineManager.getSyncData();
        if (orderData == null) return;

        long now = System.currentTimeMillis();
        // Example: a success at 100000 ms blocks every tick until 340000 ms; with ten-second
        // ticks, about 24 of them are skipped.
        if ((now - mLastSuccessfulSyncTime) < SUCCESSFUL_INTERVAL) return;
        if (mSendInFlight) return;

        mSendInFlight = true;
        Disposable disposable =
            mOfflineManager.getApiService()
                .getApi()
                .sendOfflineBillsAsync(orderData.companyId,
                    orderData.shopId,
                    orderData)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeWith(
                    new DisposableSingleObserver<Object>() {

                        @Override
                        public void onSuccess(Object data) {
                            LogManager.printLog(TAG, "onSuccess");

                            mOfflineManager.updateSyncStatus(orderData.billIds);
                            mLastSuccessfulSyncTime = System.currentTimeMillis();
                            mSendInFlight = false;
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogManager.printLog(TAG, "onError -> " + e.getLocalizedMessage());
                            // No success time is stored, so the next tick, ten seconds later, may
                            // try again.
                            mSendInFlight = false;
                        }
                    });

        mDisposable.add(disposable);
    }
}
