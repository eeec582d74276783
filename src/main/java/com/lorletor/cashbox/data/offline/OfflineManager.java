/*
 * Keeps what a till needs to sell without network. Settings live in one SharedPreferences file:
 * the bill number prefix, a bill counter, a data-loaded flag and the last online time. Offline
 * bills, with their product and payment rows, live in database tables. createOfflineEntry writes a
 * bill numbered by generateNumber along with its orders and payments. getSyncData reads the
 * unsynced bills back into an OfflineOrderData, and updateSyncStatus marks the given bill ids as
 * synced. Offline mode requires no network, the loaded flag set through updateDataLoadStatus, and
 * a non-empty prefix from storePrefix.
 */
package com.lorletor.cashbox.data.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lorletor.cashbox.data.api.OfflineApiService;
import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.db.offline_tables.OfflineBillTable;
import com.lorletor.cashbox.data.db.offline_tables.OfflineOrderTable;
import com.lorletor.cashbox.data.db.offline_tables.OfflinePaymentTable;
import com.lorletor.cashbox.data.db.offline_tables.models.OfflineBill;
import com.lorletor.cashbox.data.db.offline_tables.models.OfflineOrder;
import com.lorletor.cashbox.data.db.offline_tables.models.OfflinePayment;
import com.lorletor.cashbox.ui.payment.model.CreateOrder;
import com.lorletor.cashbox.ui.payment.model.PayOrder;
import com.lorletor.cashbox.utils.DateUtils;
import com.lorletor.cashbox.utils.LogManager;
import com.lorletor.cashbox.utils.Utils;
import com.lorletor.cashbox.websocket.data_sync.model.OfflineOrderData;
import com.lorletor.cashbox.websocket.data_sync.model.OfflineSales;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OfflineManager {

    private static final String TAG = OfflineManager.class.getSimpleName();
    private static final String IS_DATA_LOADED_BEFORE = "is_data_loaded_before";
    private static final String PREFIX = "prefix";
    private static final String SETTINGS = "offline_settings";
    private static final String CURRENT_BILL_NUMBER = "current_bill_number";
    private static final String LAST_ONLINE_TIME = "last_online_time";
    private Context mContext;
    private DatabaseHandler mDatabaseHandler;
    /**
     * Despite the name, this one preferences file holds every key above: prefix, load flag, bill
     * counter and last online time.
     */
    private SharedPreferences mBillNumberSettings;
    private OfflineApiService mOfflineApiService;

    public OfflineManager(Context context, final OfflineApiService offlineApiService,
                          DatabaseHandler databaseHandler) {
        LogManager.printLog(TAG, "init");

        mContext = context;
        mDatabaseHandler = databaseHandler;
        mOfflineApiService = offlineApiService;
        mBillNumberSettings = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * The prefix is prepended to each bill number from generateNumber; a null or empty prefix
     * keeps isOfflineModeAvailable false.
     */
    public void storePrefix(String prefix) {
        SharedPreferences.Editor editor = mBillNumberSettings.edit();
        editor.putString(PREFIX, prefix);
        editor.apply();
    }

    /**
     * Update status of data load.
     * <p>
     * True - means all data that was needed from all data loaders was downloaded
     *
     * @param loaded status of loading data
     */
    public void updateDataLoadStatus(boolean loaded) {
        SharedPreferences.Editor editor = mBillNumberSettings.edit();
        editor.putBoolean(IS_DATA_LOADED_BEFORE, loaded);
        editor.apply();
    }

    /**
     * Check if offline mode is available.
     *
     * @return true if main data is downloaded, prefix was added.
     */
    public boolean isOfflineModeAvailable() {
        // check if basic data was downloaded
        boolean isLoaded = mBillNumberSettings.getBoolean(IS_DATA_LOADED_BEFORE, false);

        // check if prefix got downloaded
        String prefix = mBillNumberSettings.getString(PREFIX, null);
        // TextUtils.isEmpty covers both a missing key (null) and an empty string.
        return isLoaded && !TextUtils.isEmpty(prefix);
    }

    public void storeLastOnlineTime(long lastOnlineTime) {
        // An unset key reads as the current time rather than 0, so the first call stores min(new
        // value, now).
        long previous = getLastOnlineTime();

        // The earliest non-zero time is kept: previous 1000 and new 2000 stores 1000. Passing 0
        // skips the min and stores 0, and a stored 0 is simply replaced by the next value.
        if(previous != 0 && lastOnlineTime != 0) {
            lastOnlineTime = Math.min(lastOnlineTime, previous);
        }

        SharedPreferences.Editor editor = mBillNumberSettings.edit();
        editor.putLong(LAST_ONLINE_TIME, lastOnlineTime);
        editor.apply();
    }

    /**
     * Store all needed data for sales in database.
     *
     * @param companyId     id of company
     * @param shopId        id of shop
     * @param tradePointId  id of terminal
     * @param date          date of sale
     * @param createOrder   order data
     * @param payOrder      pay data
     * @return number of bill
     */
    public String createOfflineEntry(String companyId,
                                     String shopId, String tradePointId,
                                     String date, CreateOrder createOrder, PayOrder payOrder) {
        // bill
        OfflineBill bill = new OfflineBill();
        // Every row gets a random UUID, and bill.id is the key that the order and payment rows
        // below point to.
        bill.id = UUID.randomUUID().toString();
        bill.description = createOrder.order.description;
        bill.tradePointId = tradePointId;
        bill.shopId = shopId;
        // Each call advances the persistent counter, so numbers are not reused across calls.
        bill.number = generateNumber();
        bill.companyId = companyId;
        bill.date = date;
        bill.assistantId = createOrder.order.shopAssistantId;
        bill.loyaltyCardId = createOrder.order.loyaltyCardId;
        // An unsynced bill is returned by getUnSyncedEntries, and so by getSyncData, until
        // updateSyncStatus marks it.
        bill.isSynced = false;

        List<OfflineBill> bills = new ArrayList<>();
        bills.add(bill);
        // The bill is inserted first, followed by the product and payment rows that carry its id.
        OfflineBillTable.insert(mDatabaseHandler, bills);

        // products
        List<OfflineOrder> offlineOrders = new ArrayList<>();
        List<CreateOrder.OrderProduct> products = createOrder.order.orderProducts;

        for (CreateOrder.OrderProduct product : products) {
            OfflineOrder offlineOrder = new OfflineOrder();
            offlineOrder.id = UUID.randomUUID().toString();

            offlineOrder.unitType = product.unitType;
            offlineOrder.unitId = product.unitId;
            offlineOrder.billId = bill.id;
            offlineOrder.costPrice = product.price;
            offlineOrder.count = product.count;
            offlineOrder.price = product.price;
            offlineOrder.variantId = product.variantId;
            offlineOrder.batchObjectId = product.batchObjectId;
            offlineOrder.priceListId = product.priceListId;
            offlineOrder.expirationDate = product.expirationDate;
            offlineOrder.shopTaxId = product.shopTaxId;

            offlineOrders.add(offlineOrder);
        }

        OfflineOrderTable.insert(mDatabaseHandler, offlineOrders);

        // payments
        List<OfflinePayment> offlinePayments = new ArrayList<>();
        List<PayOrder.Payment> payments = payOrder.pay.payments;

        for (PayOrder.Payment payment : payments) {
            OfflinePayment offlinePayment = new OfflinePayment();
            offlinePayment.id = UUID.randomUUID().toString();
            offlinePayment.billId = bill.id;
            offlinePayment.amount = payment.amount;
            offlinePayment.convertedAmount = payment.convertedAmount;
            offlinePayment.shopCurrencyRateId = payment.currencyRateId;
            offlinePayment.currencyId = payment.currencyId;
            // The payment time is taken when this method runs, not from the date parameter used
            // for the bill.
            offlinePayment.date = DateUtils.getDateTimeWithTimestamp();
            offlinePayment.payTypeId = payment.payTypeId;

            offlinePayments.add(offlinePayment);
        }

        OfflinePaymentTable.insert(mDatabaseHandler, offlinePayments);

        // The caller gets prefix plus counter, for example "A42".
        return bill.number;
    }

    /**
     * Update status of offline sales.
     * <p>
     * Set specified bills as synced.
     *
     * @param billsId ids of bills that are synced
     */
    public void updateSyncStatus(List<String> billsId) {
        // An empty list returns without touching the table; a null list throws
        // NullPointerException here.
        if (billsId.isEmpty()) return;

        OfflineBillTable.updateSyncStatus(mDatabaseHandler, billsId);
    }

    /**
     * Collect all offline sales that haven't been send yet
     *
     * @return all needed data
     */
    public OfflineOrderData getSyncData() {
        // This returns null, not empty data, when no unsynced bills exist, so callers must check
        // for null.
        return prepareOfflineEntryForSend();
    }

    public OfflineApiService getApiService() {
        return mOfflineApiService;
    }

    private String generateNumber() {
        // A missing key reads as 0, so the first bill gets 1. With prefix "A" and a stored 41, the
        // counter becomes 42 and the method returns "A42".
        long currentNumber = mBillNumberSettings.getLong(CURRENT_BILL_NUMBER, 0) + 1;

        SharedPreferences.Editor editor = mBillNumberSettings.edit();
        editor.putLong(CURRENT_BILL_NUMBER, currentNumber);
        // apply() writes to disk later but updates the in-memory preferences at once, so the next
        // call in the same process reads 42.
        editor.apply();

        // Without a stored prefix the default "" is used, and the number is just the counter.
        String prefix = mBillNumberSettings.getString(PREFIX, "");

        return prefix + currentNumber;
    }

    private OfflineOrderData prepareOfflineEntryForSend() {
        OfflineOrderData data = new OfflineOrderData();
        data.offlineSales = new OfflineSales();
        data.offlineSales.orders = new ArrayList<>();
        data.billIds = new ArrayList<>();

        List<OfflineBill> offlineBills = OfflineBillTable.getUnSyncedEntries(mDatabaseHandler);

        // No unsynced bills means null, which also avoids the get(0) calls below.
        if (offlineBills.isEmpty()) return null;

        for (OfflineBill bill : offlineBills) {
            // prepare offline bill
            OfflineOrderData.Order order = new OfflineOrderData.Order();
            order.number = bill.number;
            order.date = bill.date;
            order.description = bill.description;
            order.shopAssistantId = bill.assistantId;
            order.loyaltyCardId = bill.loyaltyCardId;

            // prepare payments
            List<OfflineOrderData.Payment> payments = getPayments(bill);
            order.payments = payments;

            // prepare products
            List<OfflineOrderData.Product> products = getProducts(bill);
            order.products = products;

            data.offlineSales.orders.add(order);

            // billIds keeps the bill ids in the same order as offlineSales.orders, in the list
            // form that updateSyncStatus takes.
            data.billIds.add(bill.id);
        }

        // Trade point, shop and company come from the first unsynced bill only; the other bills'
        // values are not compared.
        data.tradePointId = offlineBills.get(0).tradePointId;
        data.shopId = offlineBills.get(0).shopId;
        data.companyId = offlineBills.get(0).companyId;

        return data;
    }

    private List<OfflineOrderData.Product> getProducts(OfflineBill offlineBill) {
        List<OfflineOrder> offlineOrders = OfflineOrderTable.getProductsByBillId(mDatabaseHandler,
                offlineBill.id);

        List<OfflineOrderData.Product> products = new ArrayList<>();

        for (OfflineOrder offlineOrder : offlineOrders) {
            OfflineOrderData.Product product = new OfflineOrderData.Product();
            product.variantId = offlineOrder.variantId;
            product.costPrice = offlineOrder.costPrice;
            product.price = offlineOrder.price;
            product.count = offlineOrder.count;
            product.priceListId = offlineOrder.priceListId;
            product.shopTaxId = offlineOrder.shopTaxId;
            product.unitId = offlineOrder.unitId;
            product.unitType = offlineOrder.unitType;

            products.add(product);
        }

        return products;
    }

    private List<OfflineOrderData.Payment> getPayments(OfflineBill bill) {
        List<OfflinePayment> offlinePayments = OfflinePaymentTable.getPaymentsByBillId(mDatabaseHandler
                , bill.id);
        List<OfflineOrderData.Payment> payments = new ArrayList<>();

        for (OfflinePayment offlinePayment : offlinePayments) {
            OfflineOrderData.Payment payment = new OfflineOrderData.Payment();
            // Amounts stored as text are parsed here. Non-numeric text throws
            // NumberFormatException and null throws NullPointerException.
            payment.amount = Double.parseDouble(offlinePayment.amount);
            payment.convertedAmount = Double.parseDouble(offlinePayment.convertedAmount);
            payment.currencyId = offlinePayment.currencyId;
            payment.currencyRateId = offlinePayment.shopCurrencyRateId;
            payment.date = offlinePayment.date;
            payment.payTypeId = offlinePayment.payTypeId;

            payments.add(payment);
        }

        return payments;
    }

    public boolean isOfflineMode() {
        // While the network is up this is false, even when all offline prerequisites are met.
        return !Utils.isNetworkEnabled(mContext) && isOfflineModeAvailable();
    }

    private long getLastOnlineTime() {
        // Defaulting to now makes an unset value look like the device was just online.
        return mBillNumberSettings.getLong(LAST_ONLINE_TIME, System.currentTimeMillis());
    }

    public boolean is24HoursLeft() {
        // With the network available the check is skipped and the method reports false.
        if (Utils.isNetworkEnabled(mContext)) return false;

        // 24*60*60*1000 is 86,400,000 ms, which fits in an int. The result is true only when more
        // than a full day has passed since the stored time; an unset time gives a difference near
        // 0 and so false.
        return System.currentTimeMillis() - getLastOnlineTime() > 24 * 60 * 60 * 1000;
    }
}
