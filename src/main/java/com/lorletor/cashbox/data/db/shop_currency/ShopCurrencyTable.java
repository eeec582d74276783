/*
 * Keeps a local SQLite copy of shop currency records, each linking a shop id to a currency id with
 * three on/off flags. insert writes a list in one transaction, replacing rows with the same id.
 * getSyncDate returns the greatest updated_at stored, and clear empties the table. Each method
 * gets the database from the shared DatabaseHandler, so getSyncDate reflects the last committed
 * insert and returns null after clear.
 */
package com.lorletor.cashbox.data.db.shop_currency;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.ShopCurrency;

import java.util.List;

public class ShopCurrencyTable {
    private static final String TAG = "ShopCurrencyTable";

    public static final String SHOP_CURRENCY_TABLE = "shop_currency";

    private static final String ID = "id";
    private static final String SHOP_ID = "shop_id";
    private static final String CURRENCY_ID = "currency_id";
    private static final String IS_DEFAULT = "is_default";
    private static final String AUTO_UPDATE = "auto_update";
    private static final String IS_ACTIVE = "is_active";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    /**
     * is_default, auto_update and is_active are INTEGER columns that insert fills with 1 or 0.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + SHOP_CURRENCY_TABLE
            + "("
            + ID + " TEXT PRIMARY KEY, "
            + SHOP_ID + " TEXT,"
            + CURRENCY_ID + " TEXT,"
            + IS_DEFAULT + " INTEGER,"
            + AUTO_UPDATE + " INTEGER,"
            + IS_ACTIVE + " INTEGER,"
            + CREATED_AT + " TEXT,"
            + UPDATED_AT + " TEXT"
            + ")";

    public static void insert(DatabaseHandler DBHandler, List<ShopCurrency> shopCurrencyList){
        SQLiteDatabase db = DBHandler.getMyWritableDatabase();
        SQLiteStatement stmt = null;
        try {
            db.beginTransaction();

            // The column list sets bind indexes 1 through 8, from id to updated_at, so a new
            // column needs both a placeholder and a bind. INSERT OR REPLACE swaps in the whole row
            // for an existing id, so if an id appears twice in the list, the last record wins.
            String sql = "INSERT OR REPLACE INTO " + SHOP_CURRENCY_TABLE
                    + " (" + ID +
                    ", " + SHOP_ID +
                    ", " + CURRENCY_ID +
                    ", " + IS_DEFAULT +
                    ", " + AUTO_UPDATE +
                    ", " + IS_ACTIVE +
                    ", " + CREATED_AT +
                    ", " + UPDATED_AT +
                    ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

            // Compiled once and reused for every record.
            stmt = db.compileStatement(sql);

            for (int i = 0; i < shopCurrencyList.size(); i++) {
                ShopCurrency shopCurrency = shopCurrencyList.get(i);

                // Records that fail isValid are skipped without notice and leave any stored row
                // with that id unchanged.
                if (shopCurrency.isValid()) {
                    stmt.bindString(1, shopCurrency.id);

                    // TextUtils.isEmpty covers both null and "", storing either as SQL NULL.
                    if (TextUtils.isEmpty(shopCurrency.shopId))
                        stmt.bindNull(2);
                    else {
                        stmt.bindString(2, shopCurrency.shopId);
                    }

                    if (TextUtils.isEmpty(shopCurrency.currencyId))
                        stmt.bindNull(3);
                    else {
                        stmt.bindString(3, shopCurrency.currencyId);
                    }

                    // The three flags are bound in column-list order at indexes 4, 5 and 6. For
                    // example, isDefault true with autoUpdate false stores 1 and 0.
                    stmt.bindLong(4, shopCurrency.isDefault ? 1 : 0);
                    stmt.bindLong(5, shopCurrency.autoUpdate ? 1 : 0);
                    stmt.bindLong(6, shopCurrency.isActive ? 1 : 0);

                    // The timestamps skip the empty check, so an empty string is stored as is
                    // rather than as NULL.
                    stmt.bindString(7, shopCurrency.createdAt);
                    stmt.bindString(8, shopCurrency.updatedAt);

                    stmt.execute();
                    // Resets all parameters to NULL before the next record.
                    stmt.clearBindings();
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            db.endTransaction();
        }
    }

    public static String getSyncDate(DatabaseHandler databaseHandler){
        String sync = null;
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        // A descending sort on the TEXT updated_at, limited to one row, yields the textually
        // greatest value; an empty table leaves sync null.
        Cursor cursor = db.query(SHOP_CURRENCY_TABLE, new String[] {UPDATED_AT},null, null, null, null, UPDATED_AT +" DESC","1");
        if (cursor.moveToFirst()) {
            sync = cursor.getString(0);
        }
        cursor.close();
        return sync;
    }

    public static void clear(DatabaseHandler databaseHandler) {
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        // A null where clause deletes every row.
        db.delete(SHOP_CURRENCY_TABLE, null, null);
    }
}
