/*
 * Keeps one discount-recalculation websocket alive for the screen that subscribes to it. run or
 * subscribe opens a socket through MarketingWebSocketWrapper, which reports back through the
 * wrapper callbacks. recalculateOrder sends through that wrapper. The last result is cached and
 * replayed to each new subscriber. When a connection fails while the network is up, the old socket
 * is unsubscribed and closed, and a new one is started on the main looper after an exponential
 * backoff. Any recalculate result or release resets that backoff.
 */
package com.lorletor.cashbox.websocket.marketing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorletor.cashbox.AuthController;
import com.lorletor.cashbox.model.UIPaymentVariant;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.utils.Utils;
import com.lorletor.cashbox.websocket.marketing.model.RecalculateOrderResult;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.logging.HttpLoggingInterceptor;

public class MarketingWebSocketManager
        implements MarketingWebSocketWrapper.Callback
{

    private static final String TAG = MarketingWebSocketManager.class.getSimpleName ( );

    /**
     * The backoff starts at 1 s, doubles after each failure and is capped at 60 s.
     */
    private static final long RECONNECT_DELAY_MIN_MS = 1000;
    private static final long RECONNECT_DELAY_MAX_MS = 60000;

    /**
     * Posts to the main looper, so a reconnect scheduled from a socket thread runs startSocket on
     * the main thread.
     */
    private final Handler  mReconnectHandler  = new Handler ( Looper.getMainLooper ( ) );
    private final Runnable mReconnectRunnable = this::startSocket;
    /**
     * Volatile because socket threads write it in the failure and result callbacks, while the main
     * thread writes it in release.
     */
    private volatile long  mReconnectDelayMs  = RECONNECT_DELAY_MIN_MS;

    public interface Callback
    {

        void onRecalculateResultStart ( );

        void onRecalculateResultFinish ( RecalculateOrderResult recalculateOrderResult );
    }

    private Context         mContext;

    private Callback        mCallback;

    private AuthController  mAuthController;

    private WebSocket       mWebSocket;

    private MarketingWebSocketWrapper mWebSocketWrapper;

    /** Результат работы скидочных правил после пересчета */
    private RecalculateOrderResult mRecalculateOrderResult;

    public MarketingWebSocketManager ( Context context, AuthController authController )
    {
        LogManager.printLog ( TAG, "init" );
        mContext        = context;
        mAuthController = authController;
    }

    /************************************************************************ Работа с сокетом */

    public void run ( )
    {
        LogManager.printLog ( TAG, "run" );
        startSocket ( );
    }

    public void release ( )
    {
        LogManager.printLog ( TAG, "release" );
        // The pending reconnect is cancelled first; otherwise it could reopen a socket after
        // release.
        mReconnectHandler.removeCallbacks ( mReconnectRunnable );
        mReconnectDelayMs = RECONNECT_DELAY_MIN_MS;
        stopSocket ( );
        mCallback       = null;
        mWebSocket      = null;
        mWebSocketWrapper = null;
    }

    public void subscribe ( Callback callback )
    {
        LogManager.printLog ( TAG, "subscribe" );
        mCallback = callback;

        // The cached result is replayed at once, even when it is null after clear, so a new
        // subscriber can sync its state before it checks whether to reconnect.
        if ( mCallback != null )
            mCallback.onRecalculateResultFinish ( mRecalculateOrderResult );

        // Переподключаемся в том случае, если сокет неактивен
        if ( !isActive ( ) )
            startSocket ( );
    }

    public void unsubscribe ( )
    {
        LogManager.printLog ( TAG, "unsubscribe" );
        mCallback = null;
    }

    /**
     * Пересчет скидочных правил. Синхронизация происходит через вебсокеты
     * Если сокет отключен или не работает синхронизация, то не идет переподключение
     */
    public void recalculateOrder ( List< UIProduct > products,
                                      List< UIPaymentVariant > payments, String loyaltyCardId )
    {
        LogManager.printLog ( TAG, "recalculateOrder" );
        // Nothing is sent, queued or reconnected when the wrapper is missing or has seen a
        // failure; the call is simply dropped.
        if ( mWebSocketWrapper != null && mWebSocketWrapper.isActive ( ) )
            mWebSocketWrapper.recalculate ( mWebSocket, products, payments, loyaltyCardId );
    }

    public boolean isActive ( )
    {
        LogManager.printLog ( TAG, "isActive" );
        // This is true for a freshly built wrapper that is still connecting, because only a
        // failure clears its flag.
        return ( mWebSocketWrapper != null && mWebSocketWrapper.isActive ( ) );
    }

    public void clear ( )
    {
        LogManager.printLog ( TAG, "clear" );
        // After this, the next subscribe replays null instead of the old result.
        mRecalculateOrderResult = null;
    }

    /************************************************************************ Callbacks */

    @Override
    public void onRecalculateCommandSent ( )
    {
        LogManager.printLog ( TAG, "onRecalculateCommandSent" );
        if ( mCallback != null )
            mCallback.onRecalculateResultStart ( );
    }

    @Override
    public void onSocketRecalculateResult ( RecalculateOrderResult recalculateOrderResult )
    {
        LogManager.printLog ( TAG, "onSocketRecalculateResult" );
        // A result proves the connection works, so the next failure starts again from a 1 s delay.
        mReconnectDelayMs = RECONNECT_DELAY_MIN_MS;
        if ( mCallback != null )
            mCallback.onRecalculateResultFinish ( recalculateOrderResult );

        // The result is cached after it is forwarded, so later subscribers get it through
        // subscribe.
        mRecalculateOrderResult = recalculateOrderResult;
    }

    @Override
    public void onSocketConnectionFailed ( )
    {
        LogManager.printLog ( TAG, "onSocketConnectionFailed" );
        // При дисконекте (если есть сеть) переподключаем сокет
        boolean networkEnabled = Utils.isNetworkEnabled ( mContext );
        if ( networkEnabled )
        {
            // stopSocket unsubscribes the old wrapper, which drops its callback so that socket can
            // no longer call back here. startSocket then builds a new client and wrapper, after a
            // delay that grows with each failure.
            stopSocket ( );
            // The current delay is used now and the doubled one is stored for the next failure.
            // After 1000 ms comes 2000, then 4000, and so on up to 32000; doubling that gives
            // 64000, which is capped to 60000.
            long delay = mReconnectDelayMs;
            mReconnectDelayMs = Math.min ( delay * 2, RECONNECT_DELAY_MAX_MS );
            mReconnectHandler.removeCallbacks ( mReconnectRunnable );
            mReconnectHandler.postDelayed ( mReconnectRunnable, delay );
        }
    }

    @Override
    public void onSocketConnectionClosed ( )
    {
        LogManager.printLog ( TAG, "onSocketConnectionClosed" );
        // Игнорируем
    }

    /**
     * 1. Инициализирует соединение по сокету с каналом SellBoxChannel
     * 2. Создает слушатель и обрабатывает сокет там
     */
    private void startSocket ( )
    {
        // A start from run, subscribe or the reconnect itself replaces a reconnect still waiting.
        mReconnectHandler.removeCallbacks ( mReconnectRunnable );
        // With no authorized user, nothing is built and the previous socket and wrapper fields are
        // left as they are.
        if ( !mAuthController.isUserAuthorized ( ) )
        {
            return;
        }
        String token = mAuthController.getAuthToken ( );

        // Every logged line has the token replaced, because the token also appears in the request
        // URL and body logging would otherwise print it.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor (
                message -> HttpLoggingInterceptor.Logger.DEFAULT.log (
                        token != null ? message.replace ( token, "██" ) : message ) );
        interceptor.level ( HttpLoggingInterceptor.Level.BODY );
        // Токен авторизации не должен попадать в лог
        interceptor.redactHeader ( "cookie" );

        // This interceptor adds the token as a cookie header to every request made by this client,
        // including the websocket handshake.
        OkHttpClient client = new OkHttpClient.Builder ( )
                .addInterceptor ( chain -> {
                    Request.Builder builder = chain.request ( ).newBuilder ( );
                    builder.addHeader ( "cookie", token );
                    return chain.proceed ( builder.build ( ) );
                } )
                .addInterceptor ( interceptor )
                .build ( );

        // The token is sent a second time in the query string, next to the cookie header.
        Request request = new Request.Builder ( ).url ( MarketingWebSocketWrapper.URL + "?token=" + token ).build ( );

        // The wrapper is created and stored in the same expression, so mWebSocketWrapper always
        // belongs to the socket held in mWebSocket.
        mWebSocket = client.newWebSocket (
                request,
                mWebSocketWrapper = new MarketingWebSocketWrapper ( mAuthController, this ) );

        // shutdown lets tasks already submitted to the dispatcher run but refuses new ones, so
        // this client is used only for this one socket.
        client.dispatcher ( ).executorService ( ).shutdown ( );
    }

    private void stopSocket ( )
    {
        // In both branches, when a socket and a wrapper exist, it sends the unsubscribe frame,
        // drops the wrapper callback and closes with code 1001. The fields stay set until release
        // or the next startSocket replaces them.
        if ( !mAuthController.isUserAuthorized ( ) )
        {
            if (mWebSocket != null && mWebSocketWrapper != null) {
                mWebSocketWrapper.unsubscribeFromChannel ( mWebSocket );
                mWebSocket.close(1001, "App finish");
            }
            return;
        }
        if ( mWebSocket != null && mWebSocketWrapper != null ) {
            mWebSocketWrapper.unsubscribeFromChannel ( mWebSocket );
            mWebSocket.close(1001, "App finish");
        }
    }
}
