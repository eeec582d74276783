/*
 * Declares the three RxJava schedulers, main thread, IO and computation, that subclasses must
 * supply.
 */
package com.lorletor.cashbox.base;

import io.reactivex.Scheduler;

public abstract class RxSchedulersAbs {

    public abstract Scheduler getMainThreadScheduler();

    public abstract Scheduler getIOScheduler();

    public abstract Scheduler getComputationScheduler();
}
