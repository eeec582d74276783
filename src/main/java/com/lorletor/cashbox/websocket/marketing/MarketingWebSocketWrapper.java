/*
 * Websocket listener that speaks a JSON command protocol with the SellBoxChannel channel. On open
 * it sends a subscribe frame, built from the auth ids, and clears its failure flag. recalculate
 * turns basket products and payments into a RecalculateOrder and wraps its JSON inside a message
 * frame. The frame is sent at once when a socket is given; otherwise it is kept and sent on the
 * next incoming ping. Incoming frames marked as message events are parsed into
 * RecalculateOrderResult and passed to the callback. The callback is removed on unsubscribe, which
 * silences later close and failure events.
 */
package com.lorletor.cashbox.websocket.marketing;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.lorletor.cashbox.AuthController;
import com.lorletor.cashbox.model.UIPaymentVariant;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.websocket.marketing.model.RecalculateOrder;
import com.lorletor.cashbox.websocket.marketing.model.RecalculateOrderResult;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class MarketingWebSocketWrapper
        extends WebSocketListener
{

    private static final String TAG = MarketingWebSocketWrapper.class.getSimpleName ( );

    /**
     * The endpoint is read from the system property cashbox.marketing.socket.url and falls back to
     * the built-in address.
     */
    public static final String URL = System.getProperty("cashbox.marketing.socket.url", "wss://api.cashdesk.example/cable");

    /** Callbacks от сокета */
    public interface Callback
    {

        void onRecalculateCommandSent ( );

        void onSocketRecalculateResult ( RecalculateOrderResult recalculateOrderResult );

        void onSocketConnectionFailed ( );

        void onSocketConnectionClosed ( );
    }

    private AuthController mAuthController;

    private Callback mCallback;

    /**
     * Read once at construction, so a token change needs a new wrapper.
     */
    private String mToken;

    /**
     * Holds a built recalculate frame that could not be sent yet; handleIncomingAction flushes it
     * on the next ping.
     */
    private String mMessageToSend;

    /**
     * Built in the constructor, so subscribe and unsubscribe always use the ids valid at that
     * moment.
     */
    private String MARKETING_SUBSCRIBE_TEXT;

    private String MARKETING_UNSUBSCRIBE_TEXT;

    /**
     * Starts false, so a wrapper counts as active while it is still connecting.
     */
    private boolean mIsConnectionFailed;

    public MarketingWebSocketWrapper ( AuthController authController, Callback callback )
    {
        LogManager.printLog ( TAG, "init" );
        mToken          = authController.getAuthToken ( );
        mAuthController = authController;
        mCallback       = callback;

        // Each id must be non-null, because String.replace throws NullPointerException when the
        // replacement is null.
        String shopId = authController.getShopId ( );
        String cmpId  = authController.getCompanyId ( );
        String dvcId  = authController.getDeviceId ( );
        String trdId  = authController.getTradePointId ( );

        // The identifier value is itself a JSON object encoded as a string, so its inner quotes
        // are escaped once more inside the outer JSON.
        MARKETING_SUBSCRIBE_TEXT =
                "{\"command\":\"subscribe\", " +
                    "\"identifier\":\"{\\\"channel\\\":\\\"SellBoxChannel\\\",\\\"shop_id\\\":\\\"@shp\\\",\\\"company_id\\\":\\\"@cmp\\\",\\\"trade_point_id\\\":\\\"@trd\\\",\\\"device_id\\\":\\\"@dvc\\\",\\\"locale\\\":\\\"ru\\\"}\"" +
                "}";

        MARKETING_SUBSCRIBE_TEXT = MARKETING_SUBSCRIBE_TEXT
                .replace ( "@cmp", cmpId )
                .replace ( "@shp", shopId )
                .replace ( "@dvc", dvcId )
                .replace ( "@trd", trdId );

        MARKETING_UNSUBSCRIBE_TEXT =
                "{\"command\":\"unsubscribe\", " +
                        "\"identifier\":\"{\\\"channel\\\":\\\"SellBoxChannel\\\",\\\"shop_id\\\":\\\"@shp\\\",\\\"company_id\\\":\\\"@cmp\\\",\\\"trade_point_id\\\":\\\"@trd\\\",\\\"device_id\\\":\\\"@dvc\\\",\\\"locale\\\":\\\"ru\\\"}\"" +
                "}";

        MARKETING_UNSUBSCRIBE_TEXT = MARKETING_UNSUBSCRIBE_TEXT
                .replace ( "@cmp", cmpId )
                .replace ( "@shp", shopId )
                .replace ( "@dvc", dvcId )
                .replace ( "@trd", trdId );
    }

    @Override
    public void onOpen ( WebSocket webSocket, Response response )
    {
        LogManager.printLog ( TAG, "onOpen" );
        // A successful open clears any earlier failure and subscribes at once, so later
        // recalculations go to the subscribed channel.
        mIsConnectionFailed = false;
        subscribeToChannel ( webSocket );
    }

    @Override
    public void onMessage ( WebSocket webSocket, String text )
    {
        LogManager.printLog ( TAG, ( "onMessage -> " + text ) );
        handleIncomingAction ( webSocket, text );
    }

    @Override
    public void onMessage ( WebSocket webSocket, ByteString bytes )
    {
        // Binary frames are only logged; all handling is for text frames.
        LogManager.printLog ( TAG, ( "onMessage -> " + bytes ) );
    }

    @Override
    public void onClosing ( WebSocket webSocket, int code, String reason )
    {
        LogManager.printLog ( TAG, ( "onClosing -> code = " + code + ", reason = " + reason ) );
    }

    @Override
    public void onClosed ( WebSocket webSocket, int code, String reason )
    {
        LogManager.printLog ( TAG, ( "onClosed -> code = " + code + ", reason = " + reason ) );
        // A normal close does not set the failure flag, so isActive stays true afterwards.
        if ( mCallback != null )
            mCallback.onSocketConnectionClosed ( );
    }

    @Override
    public void onFailure ( WebSocket webSocket, Throwable t, Response response )
    {
        LogManager.printLog ( TAG, ( "onFailure -> " + t.getLocalizedMessage ( ) ) );
        // The flag is set before the callback runs, so the manager sees isActive as false while it
        // schedules the reconnect.
        mIsConnectionFailed = true;
        if ( mCallback != null )
            mCallback.onSocketConnectionFailed ( );
    }

    /**
     * Отправляет по сокету заказ на пересчет скидочных правил
     */
    public void recalculate ( WebSocket webSocket, List< UIProduct > products,
                                 List< UIPaymentVariant > payments, String loyaltyCardId )
    {
            // Order model
        RecalculateOrder recalculateOrder = new RecalculateOrder ( );
        // Recalculation requests are sent with fixed values for description and draft status; only
        // the loyalty card varies.
        recalculateOrder.description = "recalculate order";
        recalculateOrder.isDraft = false;
        recalculateOrder.loyaltyCardId = loyaltyCardId;

        recalculateOrder.payments = new ArrayList< RecalculateOrder.Payment > ( );
        recalculateOrder.products = new ArrayList< RecalculateOrder.Product > ( );

        RecalculateOrder.Payment payment;
        RecalculateOrder.Product product;

        // A dot separator is forced, because a locale that uses a comma would produce text that
        // new BigDecimal rejects.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols ( );
        symbols.setDecimalSeparator('.');
        DecimalFormat DEC_FORMAT = new DecimalFormat("0.000", symbols);

        for ( UIProduct uiProduct : products )
        {
            product = new RecalculateOrder.Product ( );
            // The basket amount is divided by the units per selected unit, then rounded by
            // DecimalFormat to three decimals. For example, a quotient of 0.33333 becomes "0.333"
            // and then 0.333.
            BigDecimal count = new BigDecimal( DEC_FORMAT.format( ( uiProduct.addedToBasket / uiProduct.getSelectedUnitType ( ).countInUnit ) ) );

            product.batchObjectId    = uiProduct.invoiceProductId;
            product.count            = count.doubleValue ( );
            product.expirationDate   = uiProduct.expirationDate;
            product.price            = uiProduct.price;
            product.priceListId      = uiProduct.priceListId;
            product.unitId           = uiProduct.getSelectedUnitType ( ).id;
            product.unitType         = uiProduct.getSelectedUnitType ( ).type;
            product.variantId        = uiProduct.variantId;
            recalculateOrder.products.add ( product );
        }

        for ( UIPaymentVariant uiPayment : payments )
        {
            payment = new RecalculateOrder.Payment ( );
            // Only the amount, currency and pay type of each payment are sent.
            payment.amount          = uiPayment.amount;
            payment.currencyId      = uiPayment.currencyId;
            payment.payTypeId       = uiPayment.paymentTypeId;

            recalculateOrder.payments.add ( payment );
        }

        // Identifier data
        String shopId = mAuthController.getShopId ( );
        // Unlike the subscribe texts, these ids are read again on every call.
        String cmpId  = mAuthController.getCompanyId ( );
        String dvcId  = mAuthController.getDeviceId ( );
        String trdId  = mAuthController.getTradePointId ( );

            // Сериализуем данные в json
        String data = new Gson ( ).toJson ( recalculateOrder );
        // The order JSON becomes part of a string value inside another JSON string, so every quote
        // is escaped. {"a":1} turns into {\"a\":1}.
        data = data.replace ( "\"", "\\\"" );

        // The frame has three levels: an outer command object, a data string holding the action
        // and order, and an identifier string that matches the subscribe frame.
        mMessageToSend =
                "{\"command\":\"message\"," +
                    "\"data\":" +
                        "\"{\\\"action\\\":\\\"recalculate_order\\\"," +
                            "\\\"order\\\":@ror" +
                        "}\"," +
                    "\"identifier\":" +
                    "\"{\\\"channel\\\":\\\"SellBoxChannel\\\",\\\"shop_id\\\":\\\"@shp\\\",\\\"company_id\\\":\\\"@cmp\\\",\\\"trade_point_id\\\":\\\"@trd\\\",\\\"device_id\\\":\\\"@dvc\\\",\\\"locale\\\":\\\"ru\\\"}\"" +
                "}";

        // @ror is replaced last, so any placeholder-like text inside the order data is not
        // replaced by an id.
        mMessageToSend = mMessageToSend
                .replace ( "@cmp", cmpId )
                .replace ( "@shp", shopId )
                .replace ( "@dvc", dvcId )
                .replace ( "@trd", trdId )
                .replace ( "@ror", data ) ;

        // With a null socket the frame stays in mMessageToSend and is sent on the next ping
        // instead.
        if ( webSocket != null )
        {
            if ( mCallback != null )
                mCallback.onRecalculateCommandSent ( );
            webSocket.send ( mMessageToSend );

            // The field is cleared after sending, so a later ping does not send the same order
            // again.
            mMessageToSend = null;
        }
    }

    /** Подписывается на канал и отсылает ему id для идентификации */
    private void subscribeToChannel ( WebSocket webSocket )
    {
        LogManager.printLog ( TAG, "attempt to subscribeToChannel" );
        webSocket.request ( ).newBuilder ( )
                .addHeader ( "cookie", mToken );

        // Sends the subscribe frame prepared in the constructor.
        webSocket.send ( MARKETING_SUBSCRIBE_TEXT );
    }

    /** Отписывается от канала и отсылает ему id для идентификации */
    public void unsubscribeFromChannel ( WebSocket webSocket )
    {
        LogManager.printLog ( TAG, "attempt to unsubscribeFromChannel" );
        webSocket.request ( ).newBuilder ( )
                .addHeader ( "cookie", mToken );

        webSocket.send ( MARKETING_UNSUBSCRIBE_TEXT );
        // Removing the callback here means that the close and failure events caused by tearing
        // down this socket never reach the manager, so they cannot start another reconnect.
        mCallback = null;
    }

    /** Активно ли соединение (не было ошибки подключения) */
    public boolean isActive ( )
    {
        // This is false only after onFailure and until the next onOpen.
        return !mIsConnectionFailed;
    }

    private void handleIncomingAction ( WebSocket webSocket, String text )
    {
            // Если ping и есть данные для отсылки, то их и отсылаем по сокету
        if ( text.contains ( "ping" ) && !TextUtils.isEmpty ( mMessageToSend ) )
        {
            // Any frame containing "ping" flushes a pending frame, with the start callback fired
            // first. A ping with nothing pending falls through to the event check below.
            LogManager.printLog ( TAG, "data to send -> " + mMessageToSend );
            if ( mCallback != null )
                mCallback.onRecalculateCommandSent ( );
            webSocket.send ( mMessageToSend );
            mMessageToSend = null;
        }
            // Если получили данные события, то передаем их в слушатель
        else if ( text.contains ( "\"event\":\"message\"" ) )
        {
            // The whole frame is parsed as a RecalculateOrderResult and passed on, even when no
            // callback is set to receive it.
            RecalculateOrderResult recalculateOrderResult = new Gson ( )
                    .fromJson ( text, RecalculateOrderResult.class );

            if ( mCallback != null )
                mCallback.onSocketRecalculateResult ( recalculateOrderResult );
        }
    }

}
