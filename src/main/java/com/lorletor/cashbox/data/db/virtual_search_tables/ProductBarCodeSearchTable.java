/*
 * Maintains an SQLite FTS4 full-text table that maps barcodes to product ids for prefix lookup.
 * insert first removes the rows matching each incoming product id and barcode pair. It then writes
 * the valid items inside one transaction through a single compiled statement. search runs a prefix
 * MATCH on the barcode column and returns the stored product ids, and clear empties the table.
 * Barcodes are lowercased both on write and in the query, so the two sides compare in the same
 * case.
 */
package com.lorletor.cashbox.data.db.virtual_search_tables;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.ProductBarcode;
import com.lorletor.cashbox.utils.LogManager;

import java.util.ArrayList;
import java.util.List;

public class ProductBarCodeSearchTable {

    public static final String PRODUCT_BAR_CODE_SEARCH = "product_bar_code_search";
    private static final String ID = "id";
    private static final String SHOP_ID = "shop_id";
    private static final String BARCODE = "barcode";
    private static final String TAG = ProductBarCodeSearchTable.class.getSimpleName();

    /**
     * FTS4 columns are untyped and every column is full-text indexed, so id and shop_id are stored
     * as text next to the searchable barcode.
     */
    public static final String CREATE_TABLE =
            "CREATE VIRTUAL TABLE " + PRODUCT_BAR_CODE_SEARCH + " USING FTS4(" +
                    ID + ", " +
                    SHOP_ID + ", " +
                    BARCODE + ")";

    /**
     * An empty list deletes nothing and writes nothing, but a transaction is still opened and
     * committed.
     */
    public static void insert(DatabaseHandler databaseHandler, List<ProductBarcode> items) {
        // 1st, delete existing rows
        delete(databaseHandler, items);

        // 2nd, insert items
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();

        SQLiteStatement statement = null;
        try {
            db.beginTransaction();
            // No rowid is bound, so the REPLACE clause cannot collapse rows by id; the delete step
            // above is what keeps a re-sent barcode from appearing twice.
            String sql = "INSERT OR REPLACE INTO " + PRODUCT_BAR_CODE_SEARCH + " (" +
                    ID + ", " +
                    SHOP_ID + ", " +
                    BARCODE +
                    ") VALUES (?, ?, ?)";
            statement = db.compileStatement(sql);

            for (int i = 0; i < items.size(); i++) {
                ProductBarcode itemResponse = items.get(i);
                if (itemResponse.isValid()) {
                    statement.bindString(1, itemResponse.productId);
                    // bindString rejects null, so a missing shop id or barcode is stored as an
                    // empty string instead.
                    if (TextUtils.isEmpty(itemResponse.shopId)) {
                        statement.bindString(2, "");
                    } else {
                        statement.bindString(2, itemResponse.shopId);
                    }
                    if (TextUtils.isEmpty(itemResponse.barcode)) {
                        statement.bindString(3, "");
                    } else {
                        statement.bindString(3, itemResponse.barcode.toLowerCase());
                    }
                    statement.execute();
                    // Resetting the bindings keeps one item's values from carrying over into the
                    // next run of the reused statement.
                    statement.clearBindings();
                }
            }

            // This is reached only when every row executed; an exception skips it, so
            // endTransaction rolls back all rows inserted in this call.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (statement != null) statement.close();
            db.endTransaction();
        }
    }

    /**
     * Deletes the rows that insert wrote for the given valid items. The id column holds the
     * product id, and a product can have several barcodes, so a row is matched by its product id
     * and its lowercased barcode. A null or empty list returns early.
     */
    private static void delete(DatabaseHandler databaseHandler, List<ProductBarcode> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        StringBuilder whereClause = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();
        for (ProductBarcode item : items) {
            if (!item.isValid()) continue;
            if (whereClause.length() > 0) whereClause.append(" OR ");
            whereClause.append("(" + ID + " = ? AND " + BARCODE + " = ?)");
            whereArgs.add(item.productId);
            whereArgs.add(item.barcode.toLowerCase());
        }
        if (whereArgs.isEmpty()) return;
        int deleteCount = databaseHandler.getMyWritableDatabase().delete(PRODUCT_BAR_CODE_SEARCH,
                whereClause.toString(), whereArgs.toArray(new String[0]));
        LogManager.printLog(TAG, "delete count => " + deleteCount);
    }

    /**
     * key must be non-null. Double quotes are stripped so they cannot open an FTS phrase, the text
     * is lowercased to match the stored barcodes, and a trailing * turns it into a prefix query.
     * sqlEscapeString then wraps it in single quotes. For example, key 4006"38 becomes barcode
     * MATCH '400638*'.
     */
    public static List<SearchItem> search(DatabaseHandler databaseHandler, String key) {
        String sqlQuery = "SELECT * FROM "
                + PRODUCT_BAR_CODE_SEARCH
                + " WHERE "
                + BARCODE + " MATCH "
                + DatabaseUtils.sqlEscapeString(key.replace("\"", "").toLowerCase() + "*");
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        LogManager.printLog(TAG, "search -> " + sqlQuery);

        Cursor cursor = db.rawQuery(sqlQuery, null);
        List<SearchItem> result = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                SearchItem searchItem = new SearchItem();
                // Column 0 is id, which insert fills with the product id, so a product with two
                // matching barcodes is returned twice.
                searchItem.productId = cursor.getString(0);

                result.add(searchItem);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return result;
    }

    public static void clear(DatabaseHandler databaseHandler) {
        // A null where clause deletes every row.
        databaseHandler.getMyWritableDatabase().delete(PRODUCT_BAR_CODE_SEARCH, null, null);
    }
}
