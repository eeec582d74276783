/*
 * Keeps an FTS4 table that links lowercased vendor codes to product ids for prefix search. insert
 * deletes the rows whose id appears in the batch, then writes the valid items in one transaction
 * with one compiled statement. search MATCHes only the vendor_code column and returns product ids,
 * and clear empties the table.
 */
package com.lorletor.cashbox.data.db.virtual_search_tables;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.ProductVendorCode;
import com.lorletor.cashbox.utils.LogManager;

import java.util.ArrayList;
import java.util.List;

public class ProductVendorCodeSearchTable {

    public static final String PRODUCT_VENDOR_CODE_SEARCH = "product_vendor_code_search";
    private static final String ID = "id";
    private static final String SHOP_ID = "shop_id";
    private static final String NAME = "product_id";
    private static final String VENDOR_CODE = "vendor_code";
    private static final String TAG = ProductVendorCodeSearchTable.class.getSimpleName();

    /**
     * The columns are id, shop_id, NAME's column product_id, and vendor_code, in that order;
     * search reads index 2 for the product id.
     */
    public static final String CREATE_TABLE =
            "CREATE VIRTUAL TABLE " + PRODUCT_VENDOR_CODE_SEARCH + " USING FTS4(" +
                    ID + ", " +
                    SHOP_ID + ", " +
                    NAME + ", " +
                    VENDOR_CODE + ")";

    public static void insert(DatabaseHandler databaseHandler, List<ProductVendorCode> items) {
        // 1st, delete existing rows
        delete(databaseHandler, items);

        // 2nd, insert items
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        SQLiteStatement statement = null;

        try {
            db.beginTransaction();
            // Without a bound rowid, REPLACE does not merge rows, so the earlier delete is what
            // avoids duplicates.
            String sql = "INSERT OR REPLACE INTO " + PRODUCT_VENDOR_CODE_SEARCH + " (" +
                    ID + ", " +
                    SHOP_ID + ", " +
                    NAME + ", " +
                    VENDOR_CODE +
                    ") VALUES (?, ?, ?, ?)";
            statement = db.compileStatement(sql);

            for (int i = 0; i < items.size(); i++) {
                ProductVendorCode itemResponse = items.get(i);
                if (itemResponse.isValid()) {
                    // The id column receives the item id, matching the delete.
                    statement.bindString(1, itemResponse.id);
                    // Empty values are bound as empty strings, since bindString rejects null.
                    if (TextUtils.isEmpty(itemResponse.shopId)) {
                        statement.bindString(2, "");
                    } else {
                        statement.bindString(2, itemResponse.shopId);
                    }
                    if (TextUtils.isEmpty(itemResponse.productId)) {
                        statement.bindString(3, "");
                    } else {
                        statement.bindString(3, itemResponse.productId);
                    }
                    if (TextUtils.isEmpty(itemResponse.vendorCode)) {
                        statement.bindString(4, "");
                    } else {
                        // The vendor code is lowercased to match the lowercased key in search.
                        statement.bindString(4, itemResponse.vendorCode.toLowerCase());
                    }
                    statement.execute();
                    statement.clearBindings();
                }
            }

            // On an exception this is skipped, and endTransaction rolls back the rows inserted so
            // far.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }
            db.endTransaction();
        }
    }

    /**
     * Deletes by item id across the whole list, valid or not. Each id is quoted with
     * sqlEscapeString and comma-separated except after the last, so ids 1 and 2 give id IN
     * ('1','2'). A null or empty list returns immediately.
     */
    private static void delete(DatabaseHandler databaseHandler, List<ProductVendorCode> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        StringBuilder whereClause = new StringBuilder();
        whereClause.append('(');
        int i = 0;
        for (ProductVendorCode item : items) {
            whereClause.append(DatabaseUtils.sqlEscapeString(item.id));
            if (i < items.size() - 1) {
                whereClause.append(',');
            }
            i++;
        }
        whereClause.append(')');
        String id = ID + " IN " + whereClause;
        databaseHandler.getMyWritableDatabase().delete(PRODUCT_VENDOR_CODE_SEARCH, id, null);
    }

    /**
     * key must be non-null. Quotes are stripped, the key is lowercased and * is appended, so key
     * "X12" gives vendor_code MATCH 'x12*'.
     */
    public static List<SearchItem> search(DatabaseHandler databaseHandler, String key) {
        String sqlQuery = "SELECT * FROM "
                + PRODUCT_VENDOR_CODE_SEARCH
                + " WHERE "
                + VENDOR_CODE + " MATCH "
                + DatabaseUtils.sqlEscapeString(key.replace("\"", "").toLowerCase() + "*");
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        LogManager.printLog(TAG, "search -> " + sqlQuery);

        Cursor cursor = db.rawQuery(sqlQuery, null);
        List<SearchItem> result = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                SearchItem searchItem = new SearchItem();
                // Index 2 is the product_id column filled from productId; the row's own id at
                // index 0 is not returned.
                searchItem.productId = cursor.getString(2);

                result.add(searchItem);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return result;
    }

    public static void clear(DatabaseHandler databaseHandler) {
        // A null where clause deletes all rows.
        databaseHandler.getMyWritableDatabase().delete(PRODUCT_VENDOR_CODE_SEARCH, null, null);
    }
}
