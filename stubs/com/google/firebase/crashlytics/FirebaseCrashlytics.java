package com.google.firebase.crashlytics;

/**
 * Plain stand-in for Firebase Crashlytics (a crash-reporting service, not available here): it
 * keeps the collection switch and reports nothing.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean mCollectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }
}
