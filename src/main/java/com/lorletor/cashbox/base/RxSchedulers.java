/*
 * Supplies the schedulers that RxSchedulersAbs declares with real ones: Android's main-thread
 * scheduler for UI work, RxJava's IO pool for blocking calls and its computation pool for CPU
 * work.
 */
package com.lorletor.cashbox.base;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's schedulers: Android's main thread, RxJava's IO and computation pools.
 */
public class RxSchedulers extends RxSchedulersAbs {

    @Override
    public Scheduler getMainThreadScheduler() {
        return AndroidSchedulers.mainThread();
    }

    @Override
    public Scheduler getIOScheduler() {
        return Schedulers.io();
    }

    @Override
    public Scheduler getComputationScheduler() {
        return Schedulers.computation();
    }
}
