/*
 * Stores shop_tax rows, each with a REAL value and an is_active flag, in a local SQLite table
 * keyed by a TEXT id. insert writes a list of ShopTax objects in one transaction with INSERT OR
 * REPLACE. getSyncDate returns the highest updated_at string, clear deletes every row, and
 * getAllShopTaxes reads back the active rows for one shop_id. The active filter in getAllShopTaxes
 * depends on insert storing isActive as exactly 1 or 0. Each method fetches the database from the
 * given DatabaseHandler and keeps no state.
 */
package com.lorletor.cashbox.data.db.shop_tax;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.ShopTax;

import java.util.ArrayList;
import java.util.List;

public class ShopTaxTable {
    private static final String TAG = "ShopTaxTable";
    public static final String SHOP_TAX_TABLE = "shop_tax";

    private static final String ID = "id";
    private static final String SHOP_ID = "shop_id";
    private static final String TAX_NAME = "tax_name";
    private static final String VALUE = "value";
    private static final String IS_ACTIVE = "is_active";
    private static final String COUNTRY_TAX_ID = "country_tax_id";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    /**
     * Column order matters beyond the schema: getAllShopTaxes reads SELECT * results by position,
     * so id, shop_id, tax_name, value and is_active must stay the first five columns.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + SHOP_TAX_TABLE + "("
            + ID + " TEXT PRIMARY KEY, "
            + SHOP_ID + " TEXT,"
            + TAX_NAME + " TEXT,"
            + VALUE + " REAL,"
            + IS_ACTIVE + " INTEGER,"
            + COUNTRY_TAX_ID + " TEXT,"
            + CREATED_AT + " TEXT,"
            + UPDATED_AT + " TEXT"
            + ")";

    /**
     * Either every valid tax in the list is written or none is. An exception is only printed, and
     * endTransaction rolls back because setTransactionSuccessful is skipped.
     */
    public static void insert(DatabaseHandler db, List<ShopTax> shopTaxes) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        try {
            database.beginTransaction();

            String sql = "INSERT OR REPLACE INTO " + SHOP_TAX_TABLE
                    + " (" + ID
                    + ", " + SHOP_ID
                    + ", " + TAX_NAME
                    + ", " + VALUE
                    + ", " + IS_ACTIVE
                    + ", " + COUNTRY_TAX_ID
                    + ", " + CREATED_AT
                    + ", " + UPDATED_AT
                    + ")"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            SQLiteStatement statement = database.compileStatement(sql);
            // The inner finally closes the statement on both paths before the outer block commits
            // or rolls back. A failure in compileStatement goes straight to the outer catch with
            // no statement to close.
            try {

            for (int i = 0; i < shopTaxes.size(); i++) {
                ShopTax shopTax = shopTaxes.get(i);
                if (shopTax.isValid()) {
                    statement.bindString(1, shopTax.id);
                    // Null and empty strings both become SQL NULL here, and the same goes for
                    // taxName and countryTaxId.
                    if (TextUtils.isEmpty(shopTax.shopId)) {
                        statement.bindNull(2);
                    } else {
                        statement.bindString(2, shopTax.shopId);
                    }
                    if (TextUtils.isEmpty(shopTax.taxName)) {
                        statement.bindNull(3);
                    } else {
                        statement.bindString(3, shopTax.taxName);
                    }
                    // value is bound as a double to match the REAL column, and isActive becomes 1
                    // or 0 for the INTEGER column.
                    statement.bindDouble(4, shopTax.value);
                    statement.bindLong(5, shopTax.isActive ? 1 : 0);
                    if (TextUtils.isEmpty(shopTax.countryTaxId)) {
                        statement.bindNull(6);
                    } else {
                        statement.bindString(6, shopTax.countryTaxId);
                    }
                    // bindString throws on null, so a null createdAt or updatedAt ends the loop
                    // and the whole batch is rolled back.
                    statement.bindString(7, shopTax.createdAt);
                    statement.bindString(8, shopTax.updatedAt);
                    statement.execute();
                    // Clearing between rows resets all eight parameters so nothing carries over to
                    // the next item.
                    statement.clearBindings();
                }
            }
            } finally {
                statement.close();
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    public static String getSyncDate(DatabaseHandler db) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        String syncDate = null;
        // Sorting updated_at descending as TEXT with limit 1 returns the string that sorts
        // highest; an empty table returns null.
        Cursor cursor = database.query(SHOP_TAX_TABLE, new String[]{UPDATED_AT}, null, null, null, null, UPDATED_AT + " DESC", "1");
        if (cursor.moveToFirst()) {
            syncDate = cursor.getString(0);
        }
        cursor.close();
        return syncDate;
    }

    public static void clear(DatabaseHandler db) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        // Passing null as the where clause removes all rows.
        database.delete(SHOP_TAX_TABLE, null, null);
    }

    public static List<ShopTax> getAllShopTaxes(DatabaseHandler db, String shopId) {
        List<ShopTax> shopTaxes = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = db.getMyWritableDatabase();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT")
                .append(" * FROM ").append(SHOP_TAX_TABLE)
                .append(" WHERE ").append(SHOP_ID)
                .append(" = ").append(DatabaseUtils.sqlEscapeString(shopId))
                .append(" AND ").append(IS_ACTIVE).append(" = 1");
        Cursor cursor = sqLiteDatabase.rawQuery(sb.toString(), null);
        // Only the first five columns are copied into each ShopTax; countryTaxId, createdAt and
        // updatedAt are not read. No matching rows gives an empty list, not null.
        if (cursor.moveToFirst()) {
            do {
                ShopTax shopTax = new ShopTax();
                shopTax.id = cursor.getString(0);
                shopTax.shopId = cursor.getString(1);
                shopTax.taxName = cursor.getString(2);
                shopTax.value = cursor.getDouble(3);
                // Only rows with is_active = 1 reach this point, so isActive comes out true for
                // each result.
                shopTax.isActive = cursor.getInt(4) == 1;
                shopTaxes.add(shopTax);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return shopTaxes;
    }

}
