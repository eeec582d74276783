/*
 * Stores stock rows in a local SQLite table keyed by a TEXT id, with name, description, shop,
 * country, city, address, write-off type and an active flag. insert writes a list of Stock objects
 * inside one transaction and replaces rows whose id already exists. getSyncDate returns the
 * highest updated_at string, and clear deletes every row. Each method fetches the database from
 * the given DatabaseHandler and keeps no state between calls.
 */
package com.lorletor.cashbox.data.db.stock;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.Stock;

import java.util.List;

public class StockTable {
    private static final String TAG = "StockTable";
    public static final String STOCK_TABLE = "stock";

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String SHOP_ID = "shop_id";
    private static final String COUNTRY_ID = "country_id";
    private static final String CITY_ID = "city_id";
    private static final String ADDRESS = "address";
    private static final String WRITE_OFF_TYPE = "write_off_type";
    private static final String IS_ACTIVE = "is_active";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    /**
     * The TEXT primary key on id is the conflict that INSERT OR REPLACE in insert resolves, so
     * re-sending a stock with the same id overwrites its row.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + STOCK_TABLE + "("
            + ID + " TEXT PRIMARY KEY, "
            + NAME + " TEXT,"
            + DESCRIPTION + " TEXT,"
            + SHOP_ID + " TEXT,"
            + COUNTRY_ID + " TEXT,"
            + CITY_ID + " TEXT,"
            + ADDRESS + " TEXT,"
            + WRITE_OFF_TYPE + " TEXT,"
            + IS_ACTIVE + " INTEGER,"
            + CREATED_AT + " TEXT,"
            + UPDATED_AT + " TEXT"
            + ")";

    /**
     * The batch is all or nothing: any exception is only printed, and endTransaction rolls back
     * every row because setTransactionSuccessful was not reached. An empty list commits without
     * writing.
     */
    public static void insert(DatabaseHandler db, List<Stock> stocks) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        SQLiteStatement statement = null;
        try {
            database.beginTransaction();
            String sql = "INSERT OR REPLACE INTO " + STOCK_TABLE
                    + " (" + ID
                    + ", " + NAME
                    + ", " + DESCRIPTION
                    + ", " + SHOP_ID
                    + ", " + COUNTRY_ID
                    + ", " + CITY_ID
                    + ", " + ADDRESS
                    + ", " + WRITE_OFF_TYPE
                    + ", " + IS_ACTIVE
                    + ", " + CREATED_AT
                    + ", " + UPDATED_AT
                    + ")"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // Compiled once, the statement is re-bound for each item, with its eleven placeholders
            // in the same order as the column list above.
            statement = database.compileStatement(sql);
            for (int i = 0; i < stocks.size(); i++) {
                Stock stock = stocks.get(i);
                // Stocks failing isValid are skipped, and the loop goes on with the next one.
                if (stock.isValid()) {
                    statement.bindString(1, stock.id);
                    // Each of the seven optional text fields, from name to writeOffType, stores
                    // null or "" as SQL NULL.
                    if (TextUtils.isEmpty(stock.name)) {
                        statement.bindNull(2);
                    } else {
                        statement.bindString(2, stock.name);
                    }
                    if (TextUtils.isEmpty(stock.description)) {
                        statement.bindNull(3);
                    } else {
                        statement.bindString(3, stock.description);
                    }
                    if (TextUtils.isEmpty(stock.shopId)) {
                        statement.bindNull(4);
                    } else {
                        statement.bindString(4, stock.shopId);
                    }
                    if (TextUtils.isEmpty(stock.countryId)) {
                        statement.bindNull(5);
                    } else {
                        statement.bindString(5, stock.countryId);
                    }
                    if (TextUtils.isEmpty(stock.cityId)) {
                        statement.bindNull(6);
                    } else {
                        statement.bindString(6, stock.cityId);
                    }
                    if (TextUtils.isEmpty(stock.address)) {
                        statement.bindNull(7);
                    } else {
                        statement.bindString(7, stock.address);
                    }
                    if (TextUtils.isEmpty(stock.writeOffType)) {
                        statement.bindNull(8);
                    } else {
                        statement.bindString(8, stock.writeOffType);
                    }
                    // isActive is stored as 1 or 0 in the INTEGER column.
                    statement.bindLong(9, stock.isActive ? 1 : 0);
                    // bindString throws on null, so a null createdAt or updatedAt aborts the loop
                    // and rolls back the whole batch.
                    statement.bindString(10, stock.createdAt);
                    statement.bindString(11, stock.updatedAt);
                    statement.execute();
                    // Clearing resets all eleven parameters so no value from this stock reaches
                    // the next.
                    statement.clearBindings();
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // statement stays null if compileStatement failed, hence the check before close.
            if (statement != null) {
                statement.close();
            }
            database.endTransaction();
        }
    }

    public static String getSyncDate(DatabaseHandler db) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        String syncDate = null;
        // updated_at is ordered as TEXT, descending, with limit 1, so the string that sorts
        // highest is returned; an empty table gives null.
        Cursor cursor = database.query(STOCK_TABLE, new String[]{UPDATED_AT}, null, null, null, null, UPDATED_AT + " DESC", "1");
        if (cursor.moveToFirst()) {
            syncDate = cursor.getString(0);
        }
        cursor.close();
        return syncDate;
    }

    public static void clear(DatabaseHandler db) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        // A null where clause removes every row, and the count that delete returns is discarded.
        database.delete(STOCK_TABLE, null, null);
    }

}
