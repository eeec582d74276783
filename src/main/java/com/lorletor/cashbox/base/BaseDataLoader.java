/*
 * Base for loaders built on a DataManager: subclasses produce a LoadResult from load and release
 * their state in clear. LoadResult carries a success flag, an optional Throwable and a Meta; the
 * two Throwable subclasses keep their own code and message in public fields rather than in the
 * Throwable's message.
 */
package com.lorletor.cashbox.base;

import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.Meta;
import com.lorletor.cashbox.utils.LogManager;

public abstract class BaseDataLoader {
    /**
     * Its code stays 0 unless set afterwards; the constructor sets only the message.
     */
    public static final class BaseApiError extends Throwable {

        public int code = 0;
        public String message;

        public BaseApiError(String message) {
            this.message = message;
        }
    }

    public static final class NoDataError extends Throwable {

        public int code;
        public String message;

        public NoDataError(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    public static final class LoadResult {
        public boolean isSuccess;
        public int progress = 2;
        public Throwable error;
        public Meta meta;

        public LoadResult() {
        }
    }

    private static final String TAG = BaseDataLoader.class.getSimpleName();
    /**
     * Given to subclasses so each loader reaches the same data sources.
     */
    protected DataManager mDataManager;


    public BaseDataLoader(DataManager dataManager) {
        LogManager.printLog(TAG, "init");

        this.mDataManager = dataManager;
    }

    public abstract LoadResult load();

    public abstract void clear();
}
