/*
 * Keeps a local SQLite copy of currency rate records, each tied to a shop currency id. insert
 * writes a list in one transaction, replacing rows with the same id. getSyncDate returns the
 * greatest updated_at stored, and clear removes all rows. Each method opens the database through
 * the shared DatabaseHandler, so getSyncDate reflects the last committed insert and is null after
 * clear.
 */
package com.lorletor.cashbox.data.db.shop_currency_rate;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.ShopCurrencyRate;

import java.util.List;

public class ShopCurrencyRateTable {
    private static final String TAG = "ShopCurrencyRateTable";

    public static final String SHOP_CURRENCY_RATE_TABLE = "shop_currency_rate";

    private static final String ID = "id";
    private static final String SHOP_CURRENCY_ID = "shop_currency_id";
    private static final String VALUE = "value";
    private static final String APPLY_AT = "apply_at";
    private static final String SOURCE = "source";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    /**
     * value is declared TEXT, although insert binds a double into it.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + SHOP_CURRENCY_RATE_TABLE
            + "("
            + ID + " TEXT PRIMARY KEY, "
            + SHOP_CURRENCY_ID + " TEXT,"
            + VALUE + " TEXT,"
            + APPLY_AT + " TEXT,"
            + SOURCE + " TEXT,"
            + CREATED_AT + " TEXT,"
            + UPDATED_AT + " TEXT"
            + ")";

    public static void insert(DatabaseHandler DBHandler, List<ShopCurrencyRate> shopCurrencyRateList){
        SQLiteDatabase db = DBHandler.getMyWritableDatabase();
        SQLiteStatement stmt = null;
        try {
            db.beginTransaction();

            // The column list fixes bind indexes 1 through 7, from id to updated_at. An existing
            // id is replaced by the whole new row, so if the same id appears twice in one list,
            // the later record wins.
            String sql = "INSERT OR REPLACE INTO " + SHOP_CURRENCY_RATE_TABLE
                    + " (" + ID +
                    ", " + SHOP_CURRENCY_ID +
                    ", " + VALUE +
                    ", " + APPLY_AT +
                    ", " + SOURCE +
                    ", " + CREATED_AT +
                    ", " + UPDATED_AT +
                    ") VALUES (?, ?, ?, ?, ?, ?, ?)";

            // Compiled once and reused for each record.
            stmt = db.compileStatement(sql);

            for (int i = 0; i < shopCurrencyRateList.size(); i++) {
                ShopCurrencyRate shopCurrencyRate = shopCurrencyRateList.get(i);

                // Records failing isValid are skipped silently, and a stored row with that id
                // stays as it was.
                if (shopCurrencyRate.isValid()) {
                    stmt.bindString(1, shopCurrencyRate.id);

                    // TextUtils.isEmpty treats null and "" alike, so both are stored as SQL NULL.
                    if (TextUtils.isEmpty(shopCurrencyRate.shopCurrencyId))
                        stmt.bindNull(2);
                    else {
                        stmt.bindString(2, shopCurrencyRate.shopCurrencyId);
                    }

                    // The double goes into a TEXT-affinity column, which SQLite converts to its
                    // text form on storage; for example, 1.5 is stored as '1.5'.
                    stmt.bindDouble(3, shopCurrencyRate.value);

                    if (TextUtils.isEmpty(shopCurrencyRate.applyAt))
                        stmt.bindNull(4);
                    else {
                        stmt.bindString(4, shopCurrencyRate.applyAt);
                    }

                    if (TextUtils.isEmpty(shopCurrencyRate.source))
                        stmt.bindNull(5);
                    else {
                        stmt.bindString(5, shopCurrencyRate.source);
                    }

                    // The timestamps are bound without an empty check, so an empty string is kept
                    // as is.
                    stmt.bindString(6, shopCurrencyRate.createdAt);
                    stmt.bindString(7, shopCurrencyRate.updatedAt);

                    stmt.execute();
                    // Resets every parameter to NULL before the next record binds.
                    stmt.clearBindings();
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) stmt.close();
            db.endTransaction();
        }
    }

    public static String getSyncDate(DatabaseHandler databaseHandler){
        String sync = null;
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        // A descending text sort on updated_at, limited to one row, returns the greatest value;
        // with no rows, sync stays null.
        Cursor cursor = db.query(SHOP_CURRENCY_RATE_TABLE, new String[] {UPDATED_AT},null, null, null, null, UPDATED_AT +" DESC","1");
        if (cursor.moveToFirst()) {
            sync = cursor.getString(0);
        }
        cursor.close();
        return sync;
    }

    public static void clear(DatabaseHandler databaseHandler) {
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        // A null where clause deletes every row.
        db.delete(SHOP_CURRENCY_RATE_TABLE, null, null);
    }
}
