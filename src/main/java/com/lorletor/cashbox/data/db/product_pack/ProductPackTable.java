/*
 * Holds product pack records locally: each row ties a pack to a product and shop, with a count, an
 * active flag and ancestry columns. insert upserts a list by id in one transaction, getSyncDate
 * gives the greatest updated_at string, and clear empties the table; all go through
 * DatabaseHandler.getMyWritableDatabase(). Empty optional strings are written as NULL and the flag
 * as 1 or 0.
 */
package com.lorletor.cashbox.data.db.product_pack;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.ProductPack;

import java.util.List;

public class ProductPackTable {

    private static final String TAG = "ProductPackTable";

    public static final String PRODUCT_PACK_TABLE = "product_pack";

    private static final String ID = "id";
    private static final String SHOP_ID = "shop_id";
    private static final String PRODUCT_ID = "product_id";
    private static final String IS_ACTIVE = "is_active";
    private static final String NAME = "name";
    private static final String COUNT = "count";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";
    private static final String ANCESTRY = "ancestry";
    private static final String ANCESTRY_DP = "ancestry_depth";
    private static final String COUNT_IN_UN = "count_in_units";


    /**
     * count is REAL while ancestry_depth and count_in_units are TEXT, so those two are stored
     * exactly as the strings received and any numeric use needs parsing.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + PRODUCT_PACK_TABLE + "(" +
            ID + " TEXT PRIMARY KEY, " +
            SHOP_ID + " TEXT," +
            PRODUCT_ID + " TEXT," +
            IS_ACTIVE + " INTEGER," +
            NAME + " TEXT," +
            COUNT + " REAL," +
            CREATED_AT + " TEXT," +
            UPDATED_AT + " TEXT," +
            ANCESTRY + " TEXT," +
            ANCESTRY_DP + " TEXT," +
            COUNT_IN_UN + " TEXT)";

    public static void insert(DatabaseHandler databaseHandler, List<ProductPack> productPacks) {
        SQLiteDatabase sqLiteDatabase = databaseHandler.getMyWritableDatabase();

        SQLiteStatement stmt = null;
        try {
            sqLiteDatabase.beginTransaction();
            // Eleven placeholders follow this column list; an incoming pack whose id is already
            // stored replaces that row, and for duplicate ids within the list the last one wins.
            stmt = sqLiteDatabase.compileStatement("INSERT OR REPLACE INTO " + PRODUCT_PACK_TABLE + " (" +
                    ID + ", " +
                    SHOP_ID + ", " +
                    PRODUCT_ID + ", " +
                    IS_ACTIVE + ", " +
                    NAME + ", " +
                    COUNT + ", " +
                    CREATED_AT + ", " +
                    UPDATED_AT + ", " +
                    ANCESTRY + ", " +
                    ANCESTRY_DP + ", " +
                    COUNT_IN_UN + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            for (int i = 0; i < productPacks.size(); i++) {
                ProductPack productPack = productPacks.get(i);
                // Packs failing isValid are dropped without any record; an empty list commits a
                // no-op transaction.
                if (productPack.isValid()) {
                    stmt.bindString(1, productPack.id);

                    if (TextUtils.isEmpty(productPack.shopId)) stmt.bindNull(2);
                    else stmt.bindString(2, productPack.shopId);

                    if (TextUtils.isEmpty(productPack.productId)) stmt.bindNull(3);
                    else stmt.bindString(3, productPack.productId);

                    stmt.bindLong(4, productPack.isActive ? 1 : 0);

                    if (TextUtils.isEmpty(productPack.name)) stmt.bindNull(5);
                    else stmt.bindString(5, productPack.name);

                    // count is bound as a double into the REAL column, so a pack count of 12 is
                    // stored as 12.0.
                    stmt.bindDouble(6, productPack.count);
                    stmt.bindString(7, productPack.createdAt);
                    // A null timestamp here makes bindString throw; the catch swallows it and the
                    // whole batch is rolled back.
                    stmt.bindString(8, productPack.updatedAt);

                    if (TextUtils.isEmpty(productPack.ancestry)) stmt.bindNull(9);
                    else stmt.bindString(9, productPack.ancestry);

                    // ancestryDepth and countInUnits are strings, treated like the other optional
                    // text: empty becomes NULL.
                    if (TextUtils.isEmpty(productPack.ancestryDepth)) stmt.bindNull(10);
                    else stmt.bindString(10, productPack.ancestryDepth);

                    if (TextUtils.isEmpty(productPack.countInUnits)) stmt.bindNull(11);
                    else stmt.bindString(11, productPack.countInUnits);

                    stmt.execute();
                    // Clears the slots so the next pack starts from all-NULL bindings.
                    stmt.clearBindings();
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) stmt.close();
            // Commits only if the loop finished and setTransactionSuccessful ran; any failure
            // discards every pack from this call.
            sqLiteDatabase.endTransaction();
        }
    }

    public static String getSyncDate(DatabaseHandler databaseHandler) {
        String syncDate = null;
        // Returns the greatest updated_at by text order, limit one, or null for an empty table;
        // the value is the newest time only if all stored values use one fixed-width format.
        Cursor cursor = databaseHandler.getMyWritableDatabase().query(
                ProductPackTable.PRODUCT_PACK_TABLE,
                new String[]{ProductPackTable.UPDATED_AT},
                null, null, null, null, ProductPackTable.UPDATED_AT + " DESC", "1");

        if (cursor.moveToFirst()) syncDate = cursor.getString(0);

        cursor.close();
        return syncDate;
    }

    public static void clear(DatabaseHandler databaseHandler) {
        // Deletes all rows; the table stays for later inserts.
        databaseHandler.getMyWritableDatabase().delete(PRODUCT_PACK_TABLE, null, null);
    }
}
