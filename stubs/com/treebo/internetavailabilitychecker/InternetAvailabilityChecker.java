/*
 * init must run before getInstance, which throws otherwise, and later init calls keep the first
 * instance; a broadcast repeating the last reported state reaches no listener, while the first one
 * always does.
 */
package com.treebo.internetavailabilitychecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the treebo internet-availability-checker library (not served by any registry).
 * It listens to the system's connectivity broadcasts and tells its listeners whether the device
 * is connected each time the state changes.
 */
public class InternetAvailabilityChecker {

    private static InternetAvailabilityChecker sInstance;

    private final Context mContext;
    private final List<InternetConnectivityListener> mListeners = new ArrayList<>();
    private Boolean mLastState;

    private InternetAvailabilityChecker(Context context) {
        mContext = context.getApplicationContext();
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifyListeners(isConnected());
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void init(Context context) {
        if (sInstance == null) sInstance = new InternetAvailabilityChecker(context);
    }

    public static InternetAvailabilityChecker getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("InternetAvailabilityChecker.init(context) must be called first");
        }
        return sInstance;
    }

    public void addInternetConnectivityListener(InternetConnectivityListener listener) {
        if (listener != null && !mListeners.contains(listener)) mListeners.add(listener);
    }

    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void notifyListeners(boolean connected) {
        if (mLastState != null && mLastState == connected) return;
        mLastState = connected;
        for (InternetConnectivityListener listener : new ArrayList<>(mListeners)) {
            listener.onInternetConnectivityChanged(connected);
        }
    }
}
