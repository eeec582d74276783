/*
 * Stores shop_unit rows, pairing a shop_id with a unit_id, in a local SQLite table keyed by a TEXT
 * id. insert writes a list of ShopUnit objects in one transaction with INSERT OR REPLACE,
 * getSyncDate returns the highest updated_at string, and clear deletes every row. Each method
 * fetches the database from the given DatabaseHandler.
 */
package com.lorletor.cashbox.data.db.shop_unit;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.ShopUnit;

import java.util.List;

public class ShopUnitTable {
    private static final String TAG = "ShopUnitTable";
    public static final String SHOP_UNIT_TABLE = "shop_unit";

    private static final String ID = "id";
    private static final String SHOP_ID = "shop_id";
    private static final String UNIT_ID = "unit_id";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    public static final String CREATE_TABLE = "CREATE TABLE " + SHOP_UNIT_TABLE + "("
            + ID + " TEXT PRIMARY KEY, "
            + SHOP_ID + " TEXT,"
            + UNIT_ID + " TEXT,"
            + CREATED_AT + " TEXT,"
            + UPDATED_AT + " TEXT"
            + ")";

    /**
     * Any exception is only printed, such as from a null list or from a null createdAt or
     * updatedAt passed to bindString. endTransaction then rolls back all rows of the batch, since
     * setTransactionSuccessful was not reached.
     */
    public static void insert(DatabaseHandler db, List<ShopUnit> shopUnits) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        SQLiteStatement statement = null;
        try {
            database.beginTransaction();
            String sql = "INSERT OR REPLACE INTO " + SHOP_UNIT_TABLE
                    + " (" + ID
                    + ", " + SHOP_ID
                    + ", " + UNIT_ID
                    + ", " + CREATED_AT
                    + ", " + UPDATED_AT
                    + ")"
                    + " VALUES (?, ?, ?, ?, ?)";
            statement = database.compileStatement(sql);

            for (int i = 0; i < shopUnits.size(); i++) {
                ShopUnit shopUnit = shopUnits.get(i);
                // Items whose isValid is false are skipped without affecting the others.
                if (shopUnit.isValid()) {
                    statement.bindString(1, shopUnit.id);
                    // Null or empty shopId and unitId are stored as SQL NULL rather than empty
                    // text.
                    if (TextUtils.isEmpty(shopUnit.shopId)) {
                        statement.bindNull(2);
                    } else {
                        statement.bindString(2, shopUnit.shopId);
                    }
                    if (TextUtils.isEmpty(shopUnit.unitId)) {
                        statement.bindNull(3);
                    } else {
                        statement.bindString(3, shopUnit.unitId);
                    }
                    statement.bindString(4, shopUnit.createdAt);
                    statement.bindString(5, shopUnit.updatedAt);
                    statement.execute();
                    // Clearing resets all five parameters before the next unit is bound.
                    statement.clearBindings();
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // statement is still null when the failure came before compileStatement returned, so
            // it is closed only if it was compiled.
            if (statement != null) {
                statement.close();
            }
            database.endTransaction();
        }
    }

    public static String getSyncDate(DatabaseHandler db) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        String syncDate = null;
        // Descending TEXT order with limit 1 yields the string that sorts highest; with no rows
        // the method returns null.
        Cursor cursor = database.query(SHOP_UNIT_TABLE, new String[]{UPDATED_AT}, null, null, null, null, UPDATED_AT + " DESC", "1");
        if (cursor.moveToFirst()) {
            syncDate = cursor.getString(0);
        }
        cursor.close();
        return syncDate;
    }

    public static void clear(DatabaseHandler db) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        // A null where clause deletes every row.
        database.delete(SHOP_UNIT_TABLE, null, null);
    }

}
