/*
 * Stores shop_pay_type rows in a local SQLite table with seven columns keyed by a TEXT id. insert
 * writes a list of ShopPayType objects inside one transaction and replaces any row whose id
 * already exists. getSyncDate returns the highest updated_at string, and clear deletes every row.
 * Each method fetches the database from the given DatabaseHandler and keeps no state between
 * calls.
 */
package com.lorletor.cashbox.data.db.shop_pay_type;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.ShopPayType;

import java.util.List;

public class ShopPayTypeTable {
    private static final String TAG = "ShopPayTypeTable";
    public static final String SHOP_PAY_TYPE_TABLE = "shop_pay_type";

    private static final String ID = "id";
    private static final String SHOP_ID = "shop_id";
    private static final String PAY_TYPE_ID = "pay_type_id";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";
    private static final String ALT_NAME = "alt_name";
    private static final String IS_ACTIVE = "is_active";

    /**
     * The id primary key is what makes INSERT OR REPLACE in insert overwrite an existing row
     * instead of adding a second one.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + SHOP_PAY_TYPE_TABLE + "("
            + ID + " TEXT PRIMARY KEY, "
            + SHOP_ID + " TEXT,"
            + PAY_TYPE_ID + " TEXT,"
            + CREATED_AT + " TEXT,"
            + UPDATED_AT + " TEXT,"
            + ALT_NAME + " TEXT,"
            + IS_ACTIVE + " INTEGER"
            + ")";

    /**
     * All valid rows are committed together or none are. Any exception, including the one a null
     * list raises at size(), is only printed, and endTransaction then rolls back because
     * setTransactionSuccessful was never reached. An empty list commits an empty transaction.
     */
    public static void insert(DatabaseHandler db, List<ShopPayType> shopPayTypes) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        SQLiteStatement statement = null;
        try {
            database.beginTransaction();

            String sql = "INSERT OR REPLACE INTO " + SHOP_PAY_TYPE_TABLE
                    + " (" + ID
                    + ", " + SHOP_ID
                    + ", " + PAY_TYPE_ID
                    + ", " + CREATED_AT
                    + ", " + UPDATED_AT
                    + ", " + ALT_NAME
                    + ", " + IS_ACTIVE
                    + ")"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?)";
            statement = database.compileStatement(sql);

            for (int i = 0; i < shopPayTypes.size(); i++) {
                ShopPayType shopPayType = shopPayTypes.get(i);
                // Items failing isValid are skipped, and the batch goes on with the next one.
                if (shopPayType.isValid()) {
                    statement.bindString(1, shopPayType.id);
                    // TextUtils.isEmpty treats null and "" alike, so an empty shopId is stored as
                    // NULL rather than empty text. The same holds for payTypeId and altName.
                    if (TextUtils.isEmpty(shopPayType.shopId)) {
                        statement.bindNull(2);
                    } else {
                        statement.bindString(2, shopPayType.shopId);
                    }
                    if (TextUtils.isEmpty(shopPayType.payTypeId)) {
                        statement.bindNull(3);
                    } else {
                        statement.bindString(3, shopPayType.payTypeId);
                    }
                    // bindString throws on null, so a null createdAt or updatedAt aborts the loop
                    // and rolls back every row written so far in this batch.
                    statement.bindString(4, shopPayType.createdAt);
                    statement.bindString(5, shopPayType.updatedAt);
                    if (TextUtils.isEmpty(shopPayType.altName)) {
                        statement.bindNull(6);
                    } else {
                        statement.bindString(6, shopPayType.altName);
                    }
                    statement.bindLong(7, shopPayType.isActive ? 1 : 0);
                    statement.execute();
                    // Resetting every parameter to NULL keeps a value from one row from reaching
                    // the next.
                    statement.clearBindings();
                }
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }
            database.endTransaction();
        }
    }

    public static String getSyncDate(DatabaseHandler db) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        String syncDate = null;
        // ORDER BY updated_at DESC with limit 1 picks the value that sorts highest as text; of "b"
        // and "a", "b" is returned. An empty table leaves syncDate null.
        Cursor cursor = database.query(SHOP_PAY_TYPE_TABLE, new String[]{UPDATED_AT}, null, null, null, null, UPDATED_AT + " DESC", "1");
        if (cursor.moveToFirst()) {
            syncDate = cursor.getString(0);
        }
        cursor.close();
        return syncDate;
    }

    public static void clear(DatabaseHandler db) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        // A null where clause deletes all rows.
        database.delete(SHOP_PAY_TYPE_TABLE, null, null);
    }
}
