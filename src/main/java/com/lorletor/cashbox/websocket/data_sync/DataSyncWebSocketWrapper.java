/*
 * Listens to an OkHttp WebSocket that speaks a subscribe/unsubscribe command protocol on a channel
 * identified by company, shop, device, device name and trade point. Once the connection opens it
 * sends the subscribe command. Each incoming text message is either an order prefix, stored
 * through the offline manager, or a table change. A table change is parsed into SocketEvent and
 * SocketMessage, written as a one-record list to the matching local-store cache, and then reported
 * to the Callback by table name. Failures set a flag read by isActive and are reported through
 * onSocketConnectionFailed. unsubscribe sends the matching command and detaches the callback, so
 * later events go nowhere.
 */
package com.lorletor.cashbox.websocket.data_sync;

import android.os.Build;

import com.google.gson.Gson;
import com.lorletor.cashbox.data.DataManager;
import com.lorletor.cashbox.data.response_model.CashReceiptSettings;
import com.lorletor.cashbox.data.response_model.Cashbox;
import com.lorletor.cashbox.data.response_model.Category;
import com.lorletor.cashbox.data.response_model.Currency;
import com.lorletor.cashbox.data.response_model.Invoice;
import com.lorletor.cashbox.data.response_model.InvoiceProduct;
import com.lorletor.cashbox.data.response_model.OptionType;
import com.lorletor.cashbox.data.response_model.OptionTypeValue;
import com.lorletor.cashbox.data.response_model.PayType;
import com.lorletor.cashbox.data.response_model.PriceRounding;
import com.lorletor.cashbox.data.response_model.Product;
import com.lorletor.cashbox.data.response_model.ProductBarcode;
import com.lorletor.cashbox.data.response_model.ProductOptionType;
import com.lorletor.cashbox.data.response_model.ProductOptionTypeValue;
import com.lorletor.cashbox.data.response_model.ProductPack;
import com.lorletor.cashbox.data.response_model.ProductPriceList;
import com.lorletor.cashbox.data.response_model.ProductVariant;
import com.lorletor.cashbox.data.response_model.ProductVariantOptionTypeValue;
import com.lorletor.cashbox.data.response_model.ProductVendorCode;
import com.lorletor.cashbox.data.response_model.ShopCurrency;
import com.lorletor.cashbox.data.response_model.ShopCurrencyRate;
import com.lorletor.cashbox.data.response_model.ShopPayType;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.data.response_model.ShopUnit;
import com.lorletor.cashbox.data.response_model.Stock;
import com.lorletor.cashbox.data.response_model.Tag;
import com.lorletor.cashbox.data.response_model.Tagging;
import com.lorletor.cashbox.data.response_model.TradePoint;
import com.lorletor.cashbox.data.response_model.Unit;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.websocket.data_sync.model.OrderPrefix;
import com.lorletor.cashbox.websocket.data_sync.model.SocketEvent;
import com.lorletor.cashbox.websocket.data_sync.model.SocketMessage;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncWebSocketWrapper extends WebSocketListener {

    /**
     * The address can be overridden through the system property "cashbox.sync.socket.url";
     * otherwise the built-in default is used.
     */
    public static final String URL = System.getProperty("cashbox.sync.socket.url", "wss://api.sync-service.example/cable");
    private static final String TAG = "DataSyncWebSocketWrapper";
    /**
     * Set in onFailure and cleared in onOpen. It starts false, so a fresh wrapper counts as active
     * even before it connects.
     */
    private boolean mIsConnectionFailed;
    /**
     * Becomes null after unsubscribe. Every use checks for null first.
     */
    private Callback mCallback;
    private DataManager mDataManager;

    private String mToken;

    /**
     * Both command texts are built once in the constructor from the ids held at that moment. A
     * changed shop or device is therefore picked up only by a new wrapper, and startSocket creates
     * a new one on each start.
     */
    private String SUBSCRIBE_TEXT;
    private String UNSUBSCRIBE_TEXT;

    public DataSyncWebSocketWrapper(DataManager dataManager, Callback callback) {
        LogManager.printLog(TAG, "init");
        mToken = dataManager.getAuthController().getAuthToken();
        mDataManager = dataManager;
        mCallback = callback;

        String company = dataManager.getAuthController().getCompanyId();
        String shop = dataManager.getAuthController().getShopId();
        String device = dataManager.getAuthController().getDeviceId();
        String tradePoint = dataManager.getAuthController().getTradePointId();

        // For example, manufacturer "Maker", model "M1" and release "13" give "Maker M1(13)".
        String deviceName = Build.MANUFACTURER + " "
                + Build.MODEL + "(" + Build.VERSION.RELEASE + ")";

        // The outer JSON has a command and an identifier. The identifier is itself a JSON object
        // carried as a string, which is why its quotes are escaped twice. The @ placeholders are
        // replaced as plain text, and String.replace throws NullPointerException on a null
        // replacement, so all four ids must be non-null.
        SUBSCRIBE_TEXT = "{\"command\":\"subscribe\",\"identifier\":\"{\\\"channel\\\":\\\"GetDataChannel\\\",\\\"company_id\\\":\\\"@cmp\\\",\\\"shop_id\\\":\\\"@shp\\\",\\\"device_id\\\":\\\"@dvc\\\",\\\"device_name\\\":\\\"@dvn\\\", \\\"trade_point_id\\\":\\\"@trd\\\"}\"}";

        SUBSCRIBE_TEXT = SUBSCRIBE_TEXT.replace("@cmp", company);
        SUBSCRIBE_TEXT = SUBSCRIBE_TEXT.replace("@shp", shop);
        SUBSCRIBE_TEXT = SUBSCRIBE_TEXT.replace("@dvc", device);
        SUBSCRIBE_TEXT = SUBSCRIBE_TEXT.replace("@dvn", deviceName);
        SUBSCRIBE_TEXT = SUBSCRIBE_TEXT.replace("@trd", tradePoint);

        // Uses the same identifier as the subscribe text with only the command changed, so the
        // server can match the unsubscription to the earlier subscription.
        UNSUBSCRIBE_TEXT = "{\"command\":\"unsubscribe\",\"identifier\":\"{\\\"channel\\\":\\\"GetDataChannel\\\",\\\"company_id\\\":\\\"@cmp\\\",\\\"shop_id\\\":\\\"@shp\\\",\\\"device_id\\\":\\\"@dvc\\\",\\\"device_name\\\":\\\"@dvn\\\", \\\"trade_point_id\\\":\\\"@trd\\\"}\"}";

        UNSUBSCRIBE_TEXT = UNSUBSCRIBE_TEXT.replace("@cmp", company);
        UNSUBSCRIBE_TEXT = UNSUBSCRIBE_TEXT.replace("@shp", shop);
        UNSUBSCRIBE_TEXT = UNSUBSCRIBE_TEXT.replace("@dvc", device);
        UNSUBSCRIBE_TEXT = UNSUBSCRIBE_TEXT.replace("@dvn", deviceName);
        UNSUBSCRIBE_TEXT = UNSUBSCRIBE_TEXT.replace("@trd", tradePoint);
    }

    // region ================== Implement WebSocketListener ==================

    @Override
    public void onOpen(WebSocket webSocket, Response response) {

        LogManager.printLog(TAG, "onOpen");

        // A successful open marks the wrapper active again for isActive.
        mIsConnectionFailed = false;

        // The subscription is sent right after the handshake; channel messages are expected only
        // after it.
        subscribe(webSocket);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        LogManager.printLog(TAG, "onMessage -> " + text);
        LogManager.printLog(TAG, "onQueueSize -> " + webSocket.queueSize());

        // Plain substring test, checked before "table", so a message containing both words is
        // handled as an order prefix. The method returns without touching the local store.
        if (text.contains("order_prefix")) {
            mDataManager.getOfflineManager().storePrefix(extractOrderPrefix(text));
            return;
        }

        // Any other message lacking "table" is dropped without parsing.
        if (!text.contains("table")) return;
        SocketEvent socketEvent = parseJson(text);

        // parseJson returns null for malformed JSON or a missing or null "message". A non-null
        // result always carries an identifier, because getString throws when the identifier is
        // absent.
        if (socketEvent != null && socketEvent.identifier != null) {
            saveToDb(socketEvent.message);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        LogManager.printLog(TAG, "onMessage -> " + bytes);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        LogManager.printLog(TAG, "onClosing -> code = " + code + ", reason = " + reason);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        LogManager.printLog(TAG, "onClosed -> code = " + code + ", reason = " + reason);
        // Null after unsubscribe, so closes caused by stopSocket are not reported.
        if (mCallback != null) {
            mCallback.onSocketConnectionClosed();
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {

        LogManager.printLog(TAG, "onFailure -> " + t.getLocalizedMessage());

        // Set before the callback runs, so isActive already returns false while the manager
        // reacts.
        mIsConnectionFailed = true;

        if (mCallback != null) {
            mCallback.onSocketConnectionFailed();
        }
    }

    // endregion

    // region ================== Commands ==================

    private void subscribe(WebSocket webSocket) {
        LogManager.printLog(TAG, "attempt to subscribe");
        Request.Builder ongoing = webSocket.request().newBuilder();
        ongoing.addHeader("cookie", mToken);
        // Sends the prebuilt subscribe command over the open socket.
        webSocket.send(SUBSCRIBE_TEXT);
    }

    /**
     * After this call, data messages still arriving are cached by saveToDb but are no longer
     * reported, and later close or failure events reach no one.
     */
    public void unsubscribe(WebSocket webSocket) {
        LogManager.printLog(TAG, "attempt to unsubscribeFromChannel");
        Request.Builder ongoing = webSocket.request().newBuilder();
        ongoing.addHeader("cookie", mToken);
        webSocket.send(UNSUBSCRIBE_TEXT);
        mCallback = null;
    }

    /**
     * True from construction until a failure is reported, and true again after a later onOpen.
     */
    public boolean isActive() {
        return !mIsConnectionFailed;
    }

    // endregion

    // region ================== Utils ==================

    private SocketEvent parseJson(String jsonString) {

        SocketEvent socketEvent = new SocketEvent();
        SocketMessage socketMessage = new SocketMessage();

        try {
            JSONObject jsonObj = new JSONObject(jsonString);

            socketEvent.identifier = jsonObj.getString("identifier");

            // isNull is true both for a missing key and for JSON null, so either case makes the
            // method return null.
            JSONObject jsonMessageObj = jsonObj.isNull("message") ? null : jsonObj.getJSONObject("message");

            if (jsonMessageObj == null) return null;

            socketMessage.table = jsonMessageObj.getString("table");
            socketMessage.action = jsonMessageObj.getString("action");
            socketMessage.data = jsonMessageObj.getString("data");

            socketEvent.message = socketMessage;

            return socketEvent;
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        return null;
    }

    /**
     * Dispatches on the exact table name. Each branch deserializes one record with Gson and wraps
     * it in a one-element list, because the cache methods take lists. For example, a "prices"
     * message becomes a ProductPriceList passed to cacheProductPriceLists. An unknown table name
     * caches nothing, but the callback below still fires.
     */
    private void saveToDb(SocketMessage socketMessage) {

        Gson gson = new Gson();
        // parseJson always stores data as a String, so this cast holds for parsed messages.
        String data = (String) socketMessage.data;

        if (socketMessage.table.equals("categories")) {
            Category category = gson.fromJson(data, Category.class);
            List<Category> categories = new ArrayList<>();
            categories.add(category);
            mDataManager.getLocalStore().cacheCategories(categories);
        } else if (socketMessage.table.equals("tags")) {
            Tag tag = gson.fromJson(data, Tag.class);
            List<Tag> categories = new ArrayList<>();
            categories.add(tag);
            mDataManager.getLocalStore().cacheTags(categories);
        } else if (socketMessage.table.equals("taggings")) {
            Tagging tagging = gson.fromJson(data, Tagging.class);
            List<Tagging> categories = new ArrayList<>();
            categories.add(tagging);
            mDataManager.getLocalStore().cacheTaggins(categories);
        } else if (socketMessage.table.equals("option_types")) {
            OptionType type = gson.fromJson(data, OptionType.class);
            List<OptionType> categories = new ArrayList<>();
            categories.add(type);
            mDataManager.getLocalStore().cacheOptionTypes(categories);
        } else if (socketMessage.table.equals("option_type_values")) {
            OptionTypeValue value = gson.fromJson(data, OptionTypeValue.class);
            List<OptionTypeValue> categories = new ArrayList<>();
            categories.add(value);
            mDataManager.getLocalStore().cacheOptionTypeValues(categories);
        } else if (socketMessage.table.equals("prices")) {
            ProductPriceList price = gson.fromJson(data, ProductPriceList.class);
            List<ProductPriceList> prices = new ArrayList<>();
            prices.add(price);
            mDataManager.getLocalStore().cacheProductPriceLists(prices);
        } else if (socketMessage.table.equals("products")) {
            Product product = gson.fromJson(data, Product.class);
            List<Product> categories = new ArrayList<>();
            categories.add(product);
            mDataManager.getLocalStore().cacheProducts(categories);
        } else if (socketMessage.table.equals("product_barcodes")) {
            ProductBarcode barcode = gson.fromJson(data, ProductBarcode.class);
            List<ProductBarcode> categories = new ArrayList<>();
            categories.add(barcode);
            mDataManager.getLocalStore().cacheBarCodes(categories);
        } else if (socketMessage.table.equals("product_option_types")) {
            ProductOptionType type = gson.fromJson(data, ProductOptionType.class);
            List<ProductOptionType> categories = new ArrayList<>();
            categories.add(type);
            mDataManager.getLocalStore().cacheProductOptionType(categories);
        } else if (socketMessage.table.equals("product_option_type_values")) {
            ProductOptionTypeValue value = gson.fromJson(data, ProductOptionTypeValue.class);
            List<ProductOptionTypeValue> categories = new ArrayList<>();
            categories.add(value);
            mDataManager.getLocalStore().cacheProductOptionTypeValues(categories);
        } else if (socketMessage.table.equals("product_packs")) {
            ProductPack pack = gson.fromJson(data, ProductPack.class);
            List<ProductPack> categories = new ArrayList<>();
            categories.add(pack);
            mDataManager.getLocalStore().cacheProductPacks(categories);
        } else if (socketMessage.table.equals("product_vendor_codes")) {
            ProductVendorCode code = gson.fromJson(data, ProductVendorCode.class);
            List<ProductVendorCode> categories = new ArrayList<>();
            categories.add(code);
            mDataManager.getLocalStore().cacheProductVendorCode(categories);
        } else if (socketMessage.table.equals("variants")) {
            ProductVariant variant = gson.fromJson(data, ProductVariant.class);
            List<ProductVariant> categories = new ArrayList<>();
            categories.add(variant);
            mDataManager.getLocalStore().cacheProductVariants(categories);
        } else if (socketMessage.table.equals("variant_option_type_values")) {
            ProductVariantOptionTypeValue value = gson.fromJson(data, ProductVariantOptionTypeValue.class);
            List<ProductVariantOptionTypeValue> categories = new ArrayList<>();
            categories.add(value);
            mDataManager.getLocalStore().cacheProductVariantOptionTypeValues(categories);
        } else if (socketMessage.table.equals("currencies")) {
            Currency currency = gson.fromJson(data, Currency.class);
            List<Currency> currencies = new ArrayList<>();
            currencies.add(currency);
            mDataManager.getLocalStore().cacheCurrencies(currencies);
        } else if (socketMessage.table.equals("shop_currencies")) {
            ShopCurrency currency = gson.fromJson(data, ShopCurrency.class);
            List<ShopCurrency> currencies = new ArrayList<>();
            currencies.add(currency);
            mDataManager.getLocalStore().cacheShopCurrencies(currencies);
        } else if (socketMessage.table.equals("shop_currency_rates")) {
            ShopCurrencyRate rate = gson.fromJson(data, ShopCurrencyRate.class);
            List<ShopCurrencyRate> rates = new ArrayList<>();
            rates.add(rate);
            mDataManager.getLocalStore().cacheShopCurrencyRates(rates);
        } else if (socketMessage.table.equals("taxes")) {
            ShopTax vat = gson.fromJson(data, ShopTax.class);
            List<ShopTax> vats = new ArrayList<>();
            vats.add(vat);
            mDataManager.getLocalStore().cacheShopTaxes(vats);
        } else if (socketMessage.table.equals("units")) {
            Unit unit = gson.fromJson(data, Unit.class);
            List<Unit> units = new ArrayList<>();
            units.add(unit);
            mDataManager.getLocalStore().cacheUnits(units);
        } else if (socketMessage.table.equals("shop_units")) {
            ShopUnit unit = gson.fromJson(data, ShopUnit.class);
            List<ShopUnit> units = new ArrayList<>();
            units.add(unit);
            mDataManager.getLocalStore().cacheShopUnits(units);
        } else if (socketMessage.table.equals("pay_types")) {
            PayType payType = gson.fromJson(data, PayType.class);
            List<PayType> payTypes = new ArrayList<>();
            payTypes.add(payType);
            mDataManager.getLocalStore().cachePayTypes(payTypes);
        } else if (socketMessage.table.equals("shop_pay_types")) {
            ShopPayType payType = gson.fromJson(data, ShopPayType.class);
            List<ShopPayType> payTypes = new ArrayList<>();
            payTypes.add(payType);
            mDataManager.getLocalStore().cacheShopPayTypes(payTypes);
        } else if (socketMessage.table.equals("stocks")) {
            Stock stock = gson.fromJson(data, Stock.class);
            List<Stock> stocks = new ArrayList<>();
            stocks.add(stock);
            mDataManager.getLocalStore().cacheStocks(stocks);
        } else if (socketMessage.table.equals("cashboxes")) {
            Cashbox cashbox = gson.fromJson(data, Cashbox.class);
            List<Cashbox> cashboxes = new ArrayList<>();
            cashboxes.add(cashbox);
            mDataManager.getLocalStore().cacheCashboxes(cashboxes);
        } else if (socketMessage.table.equals("trade_points")) {
            TradePoint tradePoint = gson.fromJson(data, TradePoint.class);
            List<TradePoint> tradePoints = new ArrayList<>();
            tradePoints.add(tradePoint);
            mDataManager.getLocalStore().cacheTradePoints(tradePoints);
        } else if (socketMessage.table.equals("invoices")) {
            Invoice invoice = gson.fromJson(data, Invoice.class);
            List<Invoice> invoices = new ArrayList<>();
            invoices.add(invoice);
            mDataManager.getLocalStore().cacheInvoices(invoices);
        } else if (socketMessage.table.equals("invoice_products")) {
            InvoiceProduct product = gson.fromJson(data, InvoiceProduct.class);
            List<InvoiceProduct> products = new ArrayList<>();
            products.add(product);
            mDataManager.getLocalStore().cacheInvoiceProducts(products);
        } else if (socketMessage.table.equals("price_roundings")) {
            PriceRounding priceRounding = gson.fromJson(data, PriceRounding.class);
            List<PriceRounding> rounding = new ArrayList<>();
            rounding.add(priceRounding);
            mDataManager.getLocalStore().cachePriceRounding(rounding);
        } else if (socketMessage.table.equals("cash_receipt_settings")) {
            CashReceiptSettings cashReceiptSettings = gson.fromJson(data, CashReceiptSettings.class);
            List<CashReceiptSettings> cashReceiptSettingsArray = new ArrayList<>();
            cashReceiptSettingsArray.add(cashReceiptSettings);
            mDataManager.getLocalStore().cacheCashSettings(cashReceiptSettingsArray);
        }

        // Reported after caching, so a subscriber that reads the local store sees the new record.
        // Unknown table names are reported as well.
        if (mCallback != null && socketMessage.table != null) {
            mCallback.onSocketDataUpdated(socketMessage.table);
        }
    }

    /**
     * Parses the whole message text as OrderPrefix and returns its prefix field. Malformed JSON
     * makes Gson throw out of onMessage.
     */
    private String extractOrderPrefix(String data) {
        OrderPrefix orderPrefix = new Gson().fromJson(data, OrderPrefix.class);
        return orderPrefix.prefix;
    }

    // endregion

    // region ================== Interface ==================

    public interface Callback {

        /**
         * Called after each table message has been stored, with the table name.
         */
        void onSocketDataUpdated(String table);

        /**
         * Called after the failure flag has been set.
         */
        void onSocketConnectionFailed();

        /**
         * Called when the socket closes while a callback is still attached.
         */
        void onSocketConnectionClosed();
    }

    // endregion
}
