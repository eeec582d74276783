/*
 * Keeps one data-sync WebSocket open for an authorized user and rebuilds it after failures, using
 * OkHttp with a DataSyncWebSocketWrapper as the listener. run() opens the socket. When the wrapper
 * reports a failure, a reconnect is posted to the main-looper Handler after a delay that doubles
 * from 1 s up to 60 s. Any data update resets that delay and passes the table name on to the
 * single subscribed Callback. release() cancels a pending reconnect, closes the socket and drops
 * all references.
 */
package com.lorletor.cashbox.websocket.data_sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.utils.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.logging.HttpLoggingInterceptor;

public class DataSyncWebSocketManager implements DataSyncWebSocketWrapper.Callback {

    private static final String TAG = "DataSyncWebSocketManager";

    /**
     * Backoff bounds: the delays run 1000, 2000, 4000 and so on up to 32000 ms, and the next
     * doubling, 64000, is clamped to 60000.
     */
    private static final long RECONNECT_DELAY_MIN_MS = 1000;
    private static final long RECONNECT_DELAY_MAX_MS = 60000;

    /**
     * Reconnects are posted to the main looper, so a reconnect's startSocket runs on the main
     * thread, whatever thread reported the failure.
     */
    private final Handler mReconnectHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks cancels exactly the pending reconnect.
     */
    private final Runnable mReconnectRunnable = this::startSocket;
    /**
     * Volatile because it is written both from listener callbacks and from release().
     */
    private volatile long mReconnectDelayMs = RECONNECT_DELAY_MIN_MS;

    private Context mContext;
    /**
     * Only one subscriber is held; subscribe replaces any previous one.
     */
    private Callback mCallback;
    private DataSyncWebSocketWrapper mWebSocketWrapper;
    private WebSocket mWebSocket;
    private DataManager mDataManager;

    public DataSyncWebSocketManager(Context context, DataManager dataManager) {
        LogManager.printLog(TAG, "init");
        mContext = context;
        mDataManager = dataManager;
    }

    public void run() {
        LogManager.printLog(TAG, "run");
        startSocket();
    }

    /**
     * The pending reconnect is removed before the socket stops, so no queued start can reopen it
     * afterwards. The delay is reset so the next run() begins backoff at 1 s again.
     */
    public void release() {
        LogManager.printLog(TAG, "release");
        mReconnectHandler.removeCallbacks(mReconnectRunnable);
        mReconnectDelayMs = RECONNECT_DELAY_MIN_MS;
        stopSocket();
        mCallback = null;
        mWebSocket = null;
        mWebSocketWrapper = null;
    }

    public void subscribe(Callback callback) {
        LogManager.printLog(TAG, "subscribe");
        mCallback = callback;
    }

    public void unsubscribe() {
        LogManager.printLog(TAG, "unsubscribe");
        mCallback = null;
    }

    /**
     * False before the first start and after release(); otherwise it reflects the wrapper's
     * failure flag.
     */
    public boolean isActive() {
        LogManager.printLog(TAG, "isActive");
        return mWebSocketWrapper != null && mWebSocketWrapper.isActive();
    }

    // region ================== Implement DataSyncWebSocketWrapper.Callback ==================

    @Override
    public void onSocketDataUpdated(String table) {
        LogManager.printLog(TAG, "onSocketDataUpdated -> " + table);
        // A delivered update proves the connection works, so the backoff starts over from the
        // minimum.
        mReconnectDelayMs = RECONNECT_DELAY_MIN_MS;
        if (mCallback != null) mCallback.onDataUpdated(table);
    }

    @Override
    public void onSocketConnectionFailed() {
        LogManager.printLog(TAG, "onSocketConnectionFailed");
        // Without network no reconnect is tried. stopSocket runs first because the old wrapper's
        // unsubscribe clears its callback, so late events from the old socket no longer reach this
        // manager. The new socket is started after a delay that grows with each failure.
        if (Utils.isNetworkEnabled(mContext)) {
            stopSocket();
            // The current delay is used now and the doubled one is kept for the next failure. For
            // example, 1000 is used and 2000 is stored, or 32000 is used and min(64000, 60000) =
            // 60000 is stored.
            long delay = mReconnectDelayMs;
            mReconnectDelayMs = Math.min(delay * 2, RECONNECT_DELAY_MAX_MS);
            // Ensures only one reconnect is pending, even if failures are reported more than once.
            mReconnectHandler.removeCallbacks(mReconnectRunnable);
            mReconnectHandler.postDelayed(mReconnectRunnable, delay);
        }
    }

    @Override
    public void onSocketConnectionClosed() {
        // A clean close is only logged and does not trigger a reconnect.
        LogManager.printLog(TAG, "onSocketConnectionClosed");
    }

    // endregion

    // region ================== Run/Stop ==================

    private void startSocket() {
        // A start from run() or from the reconnect itself replaces a reconnect still waiting.
        mReconnectHandler.removeCallbacks(mReconnectRunnable);

        // For an unauthorized user no socket is created, and the pending reconnect was already
        // removed, so retries stop here.
        if (!mDataManager.getAuthController().isUserAuthorized()) return;

        String authToken = mDataManager.getAuthController().getAuthToken();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.level(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request.Builder ongoing = chain.request().newBuilder();
                    ongoing.addHeader("cookie", authToken);
                    return chain.proceed(ongoing.build());
                })
                .addInterceptor(logging)
                .build();

        Request request = new Request.Builder()
                .url(DataSyncWebSocketWrapper.URL + "?token=" + authToken)
                .build();

        // The wrapper is created before newWebSocket so it is already in place to receive onOpen.
        // It reads the token and ids from the auth controller itself.
        mWebSocketWrapper = new DataSyncWebSocketWrapper(mDataManager, this);
        mWebSocket = client.newWebSocket(request, mWebSocketWrapper);

        // Shut down the dispatcher's executor.
        client.dispatcher().executorService().shutdown();
    }

    /**
     * Sends the unsubscribe command and then closes with code 1001; it does nothing if no socket
     * has been started. unsubscribe also clears the wrapper's callback, so the resulting onClosed
     * does not reach this manager. The fields stay set until release() nulls them.
     */
    private void stopSocket() {

        if (!mDataManager.getAuthController().isUserAuthorized()) {
            if (mWebSocket != null && mWebSocketWrapper != null) {
                mWebSocketWrapper.unsubscribe(mWebSocket);
                mWebSocket.close(1001, "App finish");
            }
            return;
        }

        if (mWebSocket != null && mWebSocketWrapper != null) {
            mWebSocketWrapper.unsubscribe(mWebSocket);
            mWebSocket.close(1001, "App finish");
        }
    }

    // endregion

    // region ================== Interface ==================

    public interface Callback {

        /**
         * Receives the table name of each stored change. It is called on the thread that delivers
         * the socket's messages and is not posted to the main looper.
         */
        void onDataUpdated(String table);
    }

    // endregion
}
