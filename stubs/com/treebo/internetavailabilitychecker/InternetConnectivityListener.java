package com.treebo.internetavailabilitychecker;

/**
 * Stand-in for the treebo internet-availability-checker library (not served by any registry):
 * receives connectivity changes from InternetAvailabilityChecker.
 */
public interface InternetConnectivityListener {

    void onInternetConnectivityChanged(boolean isConnected);
}
