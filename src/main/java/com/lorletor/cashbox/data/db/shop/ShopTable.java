/*
 * Keeps a local SQLite copy of shop records, including each shop's weight products prefix. insert
 * writes a list in one transaction, keyed on id. getSyncDate returns the greatest updated_at
 * stored. getWeightPrefix looks up one shop's prefix by id, and clear removes every row. All
 * methods open the database through the shared DatabaseHandler, so the read methods see whatever
 * the last committed insert left, and both return null after clear.
 */
package com.lorletor.cashbox.data.db.shop;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.Shop;

import java.util.List;

public class ShopTable {

    private static final String TAG = "ShopTable";

    public static final String SHOP_TABLE = "shop";

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String COMPANY_ID = "company_id";
    private static final String CITY_ID = "city_id";
    private static final String TIMEZONE = "timezone";
    private static final String IS_ACTIVE = "is_active";
    private static final String IS_TAX_USE = "is_tax_use";
    private static final String SHOP_TYPE = "shop_type";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";
    /**
     * The field is named PREFIX but the column is weight_products_prefix; getWeightPrefix reads it
     * back.
     */
    private static final String PREFIX = "weight_products_prefix";

    public static final String CREATE_TABLE = "CREATE TABLE " + SHOP_TABLE
            + "("
            + ID + " TEXT PRIMARY KEY, "
            + NAME + " TEXT,"
            + COMPANY_ID + " TEXT,"
            + CITY_ID + " TEXT,"
            + TIMEZONE + " TEXT,"
            + IS_ACTIVE + " INTEGER,"
            + IS_TAX_USE + " INTEGER,"
            + SHOP_TYPE + " TEXT,"
            + CREATED_AT + " TEXT,"
            + UPDATED_AT + " TEXT,"
            + PREFIX + " TEXT"
            + ")";

    public static void insert(DatabaseHandler DBHandler, List<Shop> shopList){
        SQLiteDatabase db = DBHandler.getMyWritableDatabase();
        SQLiteStatement stmt = null;
        try {
            db.beginTransaction();

            // The column list fixes bind indexes 1 through 11, from id to weight_products_prefix.
            // Adding a column means adding a placeholder and a matching bind. An existing id is
            // replaced whole, so if an id appears twice in one list, the later shop wins.
            String sql = "INSERT OR REPLACE INTO " + SHOP_TABLE
                    + " (" + ID +
                    ", " + NAME +
                    ", " + COMPANY_ID +
                    ", " + CITY_ID +
                    ", " + TIMEZONE +
                    ", " + IS_ACTIVE +
                    ", " + IS_TAX_USE +
                    ", " + SHOP_TYPE +
                    ", " + CREATED_AT +
                    ", " + UPDATED_AT +
                    ", " + PREFIX +
                    ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // Compiled once and reused for each shop in the loop.
            stmt = db.compileStatement(sql);

            for (int i = 0; i < shopList.size(); i++) {
                Shop shop = shopList.get(i);

                // A shop that fails isValid is skipped silently, and a stored row with its id
                // stays unchanged.
                if (shop.isValid()) {
                    stmt.bindString(1, shop.id);

                    // TextUtils.isEmpty is true for null and for "", so both are stored as SQL
                    // NULL.
                    if (TextUtils.isEmpty(shop.name))
                        stmt.bindNull(2);
                    else {
                        stmt.bindString(2, shop.name);
                    }

                    if (TextUtils.isEmpty(shop.companyId))
                        stmt.bindNull(3);
                    else {
                        stmt.bindString(3, shop.companyId);
                    }

                    if (TextUtils.isEmpty(shop.cityId))
                        stmt.bindNull(4);
                    else {
                        stmt.bindString(4, shop.cityId);
                    }

                    if (TextUtils.isEmpty(shop.timezone))
                        stmt.bindNull(5);
                    else {
                        stmt.bindString(5, shop.timezone);
                    }

                    // Booleans go into the INTEGER columns as 1 or 0.
                    stmt.bindLong(6, shop.isActive ? 1 : 0);
                    stmt.bindLong(7, shop.isTaxUse ? 1 : 0);

                    if (TextUtils.isEmpty(shop.shopType))
                        stmt.bindNull(8);
                    else {
                        stmt.bindString(8, shop.shopType);
                    }

                    // Here the timestamps also pass through the empty check, so a shop with an
                    // empty updated_at is stored with NULL there. NULL sorts after every text
                    // value in getSyncDate's descending order, so such a row is not picked while
                    // any text value exists.
                    if (TextUtils.isEmpty(shop.createdAt))
                        stmt.bindNull(9);
                    else {
                        stmt.bindString(9, shop.createdAt);
                    }

                    if (TextUtils.isEmpty(shop.updatedAt))
                        stmt.bindNull(10);
                    else {
                        stmt.bindString(10, shop.updatedAt);
                    }

                    if (TextUtils.isEmpty(shop.weightProductsPrefix))
                        stmt.bindNull(11);
                    else {
                        stmt.bindString(11, shop.weightProductsPrefix);
                    }

                    stmt.execute();
                    // Resets all eleven parameters to NULL before the next shop binds its values.
                    stmt.clearBindings();
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (stmt != null) stmt.close();
            db.endTransaction();
        }
    }

    public static String getSyncDate(DatabaseHandler databaseHandler){
        String sync = null;
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        // Returns the textually greatest updated_at through a descending sort limited to one row,
        // or null for an empty table.
        Cursor cursor = db.query(SHOP_TABLE, new String[] {UPDATED_AT},null, null, null, null, UPDATED_AT +" DESC","1");
        if (cursor.moveToFirst()) {
            sync = cursor.getString(0);
        }
        cursor.close();
        return sync;
    }

    public static String getWeightPrefix(DatabaseHandler databaseHandler, String shopId){
        String prefix = null;
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        // Filters on id and keeps one row. Since id is the primary key, at most one row can match,
        // so the ordering does not change the result. The result is null when no shop has that id
        // or when its prefix was stored as NULL, which insert does for an empty prefix.
        Cursor cursor = db.query(
                SHOP_TABLE,
                new String[] {PREFIX},
                "id=?",
                new String[]{shopId}, null, null, UPDATED_AT +" DESC","1");
        if (cursor.moveToFirst()) {
            prefix = cursor.getString(0);
        }
        cursor.close();
        return prefix;
    }

    public static void clear(DatabaseHandler databaseHandler) {
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        // A null where clause deletes every row.
        db.delete(SHOP_TABLE, null, null);
    }
}
