package com.lorletor.cashbox.data.ofd;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorletor.cashbox.data.ofd.model.ReceiptCache;
import com.lorletor.cashbox.utils.LogManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps receipts that failed to send as one JSON list, stored under the key RECEIPT_FILE in a
 * preferences file of the same name.
 */
public class OfdCacheManager {

    public static final String TAG = OfdCacheManager.class.getSimpleName();
    private static final String RECEIPT_FILE = "receipt_file";
    private SharedPreferences mSharedPreferences;

    public OfdCacheManager(Context context) {
        LogManager.printLog(TAG, "init");
        mSharedPreferences = context.getSharedPreferences(RECEIPT_FILE,
                Context.MODE_PRIVATE);
    }

    /**
     * Record messages that been failed in api request, to send them again at
     * another time
     *
     * @param receiptId    - id of receipt
     * @param companyId    - id of company
     * @param shopId       - id of shop
     * @param tradePointId - id of terminal
     * @param receiptHash  - hash for this receipt
     */
    public void cache(String receiptId, String companyId, String shopId,
                      String tradePointId, String receiptHash) {
        ReceiptCache receipt = new ReceiptCache();
        receipt.receiptId = receiptId;
        receipt.companyId = companyId;
        receipt.shopId = shopId;
        receipt.tradePointId = tradePointId;
        receipt.receiptHash = receiptHash;

        // Read-modify-write of the whole list: every call rewrites all cached receipts. The same
        // receiptId added twice is stored twice.
        List<ReceiptCache> unsentReceipts = getUnsentReceipts();

        unsentReceipts.add(receipt);

        Gson gson = new Gson();

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Within one editor the last put wins, so only the JSON below is written.
        editor.putString(RECEIPT_FILE, null);
        editor.putString(RECEIPT_FILE, gson.toJson(unsentReceipts));
        // apply() writes to disk asynchronously, but getUnsentReceipts() sees the new value
        // immediately.
        editor.apply();
    }

    /**
     * Get list of all unsent receipts.
     *
     * @return receipts for sending
     */
    public List<ReceiptCache> getUnsentReceipts() {
        String data = mSharedPreferences.getString(RECEIPT_FILE, null);

        // A missing or empty value gives a new mutable list, so cache() can add to it.
        if (data == null || data.isEmpty()) {
            return new ArrayList<>();
        }

        Gson gson = new Gson();
        Type listType = new TypeToken<List<ReceiptCache>>() {
        }.getType();
        // Malformed JSON makes Gson throw JsonSyntaxException.
        return gson.fromJson(data, listType);
    }

    /**
     * Update current state of ofd cache.
     * <p>
     * Remove messages with specified ids. Should call this method after messages got sent.
     * Messages that weren't sent should stay in cache.
     *
     * @param sentIds - ids of sent messages
     */
    public void updateCacheState(List<String> sentIds) {
        // Null or empty input leaves the cache untouched.
        if (sentIds == null || sentIds.isEmpty()) {
            return;
        }

        List<ReceiptCache> unsentReceipts = getUnsentReceipts();
        List<ReceiptCache> left = new ArrayList<>();

        for (ReceiptCache receipt : unsentReceipts) {
            // Matches by receiptId only. Every entry with that id is dropped, duplicates included.
            boolean wasSent = sentIds.contains(receipt.receiptId);
            if (wasSent) continue;

            left.add(receipt);
        }

        Gson gson = new Gson();

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(RECEIPT_FILE, null);
        editor.putString(RECEIPT_FILE, gson.toJson(left));
        editor.apply();
    }

    public void clear() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Putting null removes the key, so getUnsentReceipts() then returns an empty list.
        editor.putString(RECEIPT_FILE, null);
        editor.apply();
    }
}
