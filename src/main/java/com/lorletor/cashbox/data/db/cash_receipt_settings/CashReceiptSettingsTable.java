/*
 * Keeps the shop's cash receipt settings in a SQLite table: receipt text, requisites, logo
 * metadata and two logo fields. insert writes a list in one transaction with INSERT OR REPLACE
 * keyed by id; getReceiptSettings returns a single row or null; getSyncDate returns the newest
 * updated_at; clear deletes everything. Reads use column positions, so the column order in
 * CREATE_TABLE, the insert column list and the read indexes have to change together.
 */
package com.lorletor.cashbox.data.db.cash_receipt_settings;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.CashReceiptSettings;

import java.util.List;

public class CashReceiptSettingsTable {
    private static final String TAG = "CashReceiptSettingsTable";

    //TABLE
    public static final String CASH_RECEIPT_SETTINGS_TABLE = "cash_receipt_setting";

    //FIELD
    private static final String ID = "id";
    private static final String SHOP_ID = "shop_id";
    private static final String SHOP_NAME = "shop_name";
    private static final String REQUISITES = "requisites";
    private static final String TOP_TEXT = "top_text";
    private static final String BOTTOM_TEXT = "bottom_text";
    private static final String LOGO_FILE_NAME = "logo_file_name";
    private static final String LOGO_CONTENT_TYPE = "logo_content_type";
    private static final String LOGO_FILE_SIZE = "logo_file_size";
    private static final String LOGO_UPDATED_AT = "logo_updated_at";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";
    private static final String LOGO_56 = "logo_56";
    private static final String LOGO_80 = "logo_80";

    /**
     * Fourteen TEXT columns, logo_file_size included; getReceiptSettings reads them by position 0
     * to 13 in exactly this order.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + CASH_RECEIPT_SETTINGS_TABLE + "(" +
                    ID + " TEXT PRIMARY KEY, " +
                    SHOP_ID + " TEXT," +
                    SHOP_NAME + " TEXT," +
                    REQUISITES + " TEXT," +
                    TOP_TEXT + " TEXT," +
                    BOTTOM_TEXT + " TEXT," +
                    LOGO_FILE_NAME + " TEXT," +
                    LOGO_CONTENT_TYPE + " TEXT," +
                    LOGO_FILE_SIZE + " TEXT," +
                    LOGO_UPDATED_AT + " TEXT," +
                    CREATED_AT + " TEXT," +
                    UPDATED_AT + " TEXT," +
                    LOGO_56 + " TEXT," +
                    LOGO_80 + " TEXT" +
                    ")";

    //INSERT
    public static void insert(DatabaseHandler databaseHandler, List<CashReceiptSettings> cashReceiptSettings) {
        SQLiteDatabase writeDb = databaseHandler.getMyWritableDatabase();

        SQLiteStatement statement = null;
        try {
            writeDb.beginTransaction();
            // The fourteen names here must match the fourteen placeholders and bind indexes 1 to
            // 14 below one for one; a mismatch shifts values into the wrong columns or fails
            // compilation.
            statement = writeDb.compileStatement("INSERT OR REPLACE INTO " + CASH_RECEIPT_SETTINGS_TABLE + " " +
                    "(" + ID + ", " +
                    SHOP_ID + ", " +
                    SHOP_NAME + ", " +
                    REQUISITES + "," +
                    TOP_TEXT + ", " +
                    BOTTOM_TEXT + ", " +
                    LOGO_FILE_NAME + ", " +
                    LOGO_CONTENT_TYPE + ", " +
                    LOGO_FILE_SIZE + ", " +
                    LOGO_UPDATED_AT + "," +
                    CREATED_AT + ", " +
                    UPDATED_AT + ", " +
                    LOGO_56 + ", " +
                    LOGO_80 + ") " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            for (int i = 0; i < cashReceiptSettings.size(); i++) {
                CashReceiptSettings cashReceiptSetting = cashReceiptSettings.get(i);
                // Settings that fail isValid are skipped and the others are still written.
                if (cashReceiptSetting.isValid()) {
                    // id, shopId, shopName, createdAt and updatedAt are bound without null
                    // substitution; bindString rejects null, which would throw and roll back the
                    // batch.
                    statement.bindString(1, cashReceiptSetting.id);
                    statement.bindString(2, cashReceiptSetting.shopId);
                    statement.bindString(3, cashReceiptSetting.shopName);
                    // Optional fields are stored as "" when null rather than as SQL NULL, so a
                    // null topText is saved as "" and getReceiptSettings later returns "" for it,
                    // not null.
                    statement.bindString(4, cashReceiptSetting.requisites == null ? "" : cashReceiptSetting.requisites);
                    statement.bindString(5, cashReceiptSetting.topText == null ? "" : cashReceiptSetting.topText);
                    statement.bindString(6, cashReceiptSetting.bottomText == null ? "" : cashReceiptSetting.bottomText);
                    statement.bindString(7, cashReceiptSetting.logoFileName == null ? "" : cashReceiptSetting.logoFileName);
                    statement.bindString(8, cashReceiptSetting.logoContentType == null ? "" : cashReceiptSetting.logoContentType);
                    statement.bindString(9, cashReceiptSetting.logoFileSize == null ? "" : cashReceiptSetting.logoFileSize);
                    statement.bindString(10, cashReceiptSetting.logoUpdatedAt == null ? "" : cashReceiptSetting.logoUpdatedAt);
                    statement.bindString(11, cashReceiptSetting.createdAt);
                    statement.bindString(12, cashReceiptSetting.updatedAt);
                    statement.bindString(13, cashReceiptSetting.logo56 == null ? "" : cashReceiptSetting.logo56);
                    statement.bindString(14, cashReceiptSetting.logo80 == null ? "" : cashReceiptSetting.logo80);
                    statement.execute();
                    statement.clearBindings();
                }
            }
            // Reached only after every row executed, so the commit covers the whole list or
            // nothing.
            writeDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }
            // Without setTransactionSuccessful, endTransaction rolls back everything inserted in
            // this call.
            writeDb.endTransaction();
        }
    }

    public static CashReceiptSettings getReceiptSettings(DatabaseHandler databaseHandler) {
        SQLiteDatabase writableDb = databaseHandler.getMyWritableDatabase();
        CashReceiptSettings receiptSettings = null;
        // LIMIT 1 without ORDER BY returns whichever row SQLite yields first; with several stored
        // rows, which one comes back is not defined by the query.
        String query = "SELECT * FROM " + CASH_RECEIPT_SETTINGS_TABLE + " LIMIT 1";
        Cursor cursor = writableDb.rawQuery(query, null);

        // An empty table leaves receiptSettings null, so callers get null rather than an empty
        // object.
        if (cursor.moveToFirst()) {
            receiptSettings = new CashReceiptSettings();
            // Indexes 0 to 13 rely on SELECT * returning columns in CREATE_TABLE order.
            receiptSettings.id = cursor.getString(0);
            receiptSettings.shopId = cursor.getString(1);
            receiptSettings.shopName = cursor.getString(2);
            receiptSettings.requisites = cursor.getString(3);
            receiptSettings.topText = cursor.getString(4);
            receiptSettings.bottomText = cursor.getString(5);
            receiptSettings.logoFileName = cursor.getString(6);
            receiptSettings.logoContentType = cursor.getString(7);
            receiptSettings.logoFileSize = cursor.getString(8);
            receiptSettings.logoUpdatedAt = cursor.getString(9);
            receiptSettings.createdAt = cursor.getString(10);
            receiptSettings.updatedAt = cursor.getString(11);
            receiptSettings.logo56 = cursor.getString(12);
            receiptSettings.logo80 = cursor.getString(13);
        }

        cursor.close();
        return receiptSettings;
    }

    public static String getSyncDate(DatabaseHandler databaseHandler) {
        SQLiteDatabase readableDb = databaseHandler.getMyWritableDatabase();
        // Newest updated_at first and one row only; as TEXT it sorts by string comparison, and
        // NULL sorts last, so null comes back only when the table is empty or every value is null.
        Cursor cursor = readableDb.query(CASH_RECEIPT_SETTINGS_TABLE, new String[]{UPDATED_AT}, null, null, null, null,
                UPDATED_AT + " DESC", "1");
        String syncDate = null;
        if (cursor.moveToFirst()) {
            syncDate = cursor.getString(0);
        }
        cursor.close();
        return syncDate;
    }

    public static void clear(DatabaseHandler databaseHandler) {
        SQLiteDatabase writableDb = databaseHandler.getMyWritableDatabase();
        // A null where clause removes every settings row, outside any transaction.
        writableDb.delete(CASH_RECEIPT_SETTINGS_TABLE, null, null);
    }
}
