/*
 * Holds the schedulers a presenter runs on and one container for its RxJava subscriptions;
 * subclasses register work through addTask and implement attach and detach.
 */
package com.lorletor.cashbox.base;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BasePresenter {
    private RxSchedulers mRxSchedulers;
    private CompositeDisposable mCompositeDisposable;

    public BasePresenter(RxSchedulers rxSchedulers) {
        mCompositeDisposable = new CompositeDisposable();
        mRxSchedulers = rxSchedulers;
    }

    public abstract void onAttach();

    public abstract void onDetach();

    public RxSchedulers getSchedulers() {
        return mRxSchedulers;
    }

    public void addTask(Disposable task) {
        if (mCompositeDisposable != null) {
            mCompositeDisposable.add(task);
        }
    }

    /**
     * Disposes and drops the container for good: later addTask calls are ignored, unlike
     * clearTasks, which disposes current tasks but keeps accepting new ones.
     */
    public void cancelTasks() {
        if (mCompositeDisposable != null) {
            mCompositeDisposable.dispose();
            mCompositeDisposable = null;
        }
    }

    public void clearTasks() {
        if (mCompositeDisposable != null) {
            mCompositeDisposable.clear();
        }
    }
}
