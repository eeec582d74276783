/*
 * Keeps an FTS4 table of products that supports prefix search by name and by weight code. insert
 * deletes the existing rows for every id in the batch, then writes the valid items in one
 * transaction using one compiled statement. search and searchWeightCode each MATCH against a
 * single column and return the product ids from column 0. Names are lowercased on write, and
 * queries are lowercased before matching. clear wipes the table.
 */
package com.lorletor.cashbox.data.db.virtual_search_tables;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.Product;
import com.lorletor.cashbox.utils.LogManager;

import java.util.ArrayList;
import java.util.List;

public class ProductSearchTable {

    public static final String PRODUCT_SEARCH = "product_search";
    private static final String ID = "id";
    private static final String SHOP_ID = "shop_id";
    private static final String NAME = "name";
    private static final String SKU = "sku";
    private static final String WEIGHT_CODE = "weight_code";
    private static final String TAG = ProductSearchTable.class.getSimpleName();

    public static final String CREATE_TABLE =
            "CREATE VIRTUAL TABLE " + PRODUCT_SEARCH + " USING FTS4(" +
                    ID + ", " +
                    SHOP_ID + ", " +
                    NAME + ", " +
                    SKU + ", " +
                    WEIGHT_CODE + ")";

    public static void insert(DatabaseHandler databaseHandler, List<Product> items) {
        // 1st, delete existing rows
        delete(databaseHandler, items);

        // 2nd, insert items
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();

        SQLiteStatement statement = null;
        try {
            db.beginTransaction();
            // No rowid is bound here, so duplicates are prevented by the delete step rather than
            // by REPLACE.
            String sql = "INSERT OR REPLACE INTO " + PRODUCT_SEARCH + " (" +
                    ID + ", " +
                    SHOP_ID + ", " +
                    NAME + ", " +
                    SKU + ", " +
                    WEIGHT_CODE +
                    ") VALUES (?, ?, ?, ?, ?)";
            statement = db.compileStatement(sql);

            for (int i = 0; i < items.size(); i++) {
                Product itemResponse = items.get(i);
                // delete has already removed the rows for every id in the list, so an item that is
                // now invalid drops out of the table and gets no new row.
                if (itemResponse.isValid()) {
                    statement.bindString(1, itemResponse.id);
                    // Empty or null fields are bound as empty strings, because bindString rejects
                    // null.
                    if (TextUtils.isEmpty(itemResponse.shopId)) {
                        statement.bindString(2, "");
                    } else {
                        statement.bindString(2, itemResponse.shopId);
                    }
                    if (TextUtils.isEmpty(itemResponse.name)) {
                        statement.bindString(3, "");
                    } else {
                        // The name is lowercased to pair with the lowercased query in search,
                        // while sku and weight code are stored as given.
                        statement.bindString(3, itemResponse.name.toLowerCase());
                    }
                    if (TextUtils.isEmpty(itemResponse.sku)) {
                        statement.bindString(4, "");
                    } else {
                        statement.bindString(4, itemResponse.sku);
                    }
                    if (TextUtils.isEmpty(itemResponse.weightCode)) {
                        statement.bindString(5, "");
                    } else {
                        statement.bindString(5, itemResponse.weightCode);
                    }
                    statement.execute();
                    statement.clearBindings();
                }
            }

            // An exception skips this call, so endTransaction rolls back every row inserted in
            // this call.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (statement != null) statement.close();
            db.endTransaction();
        }
    }

    /**
     * Builds one IN list from every item id, valid or not, quoting each id with sqlEscapeString;
     * the counter i adds a comma after all but the last. For example, ids a and b'c give id IN
     * ('a','b''c'). A null or empty list returns before touching the database.
     */
    private static void delete(DatabaseHandler databaseHandler, List<Product> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        StringBuilder whereClause = new StringBuilder();
        whereClause.append('(');
        int i = 0;
        for (Product item : items) {
            whereClause.append(DatabaseUtils.sqlEscapeString(item.id));
            if (i < items.size() - 1) {
                whereClause.append(',');
            }
            i++;
        }
        whereClause.append(')');
        String id = ID + " IN " + whereClause;
        databaseHandler.getMyWritableDatabase().delete(PRODUCT_SEARCH, id, null);
    }

    /**
     * key must be non-null; quotes are stripped, the key is lowercased and * is appended, as in
     * the barcode search. The default tokenizer splits names into words, so the prefix can hit any
     * word: key "cof" gives name MATCH 'cof*', which finds "iced coffee".
     */
    public static List<SearchItem> search(DatabaseHandler databaseHandler, String key) {
        String sqlQuery = "SELECT * FROM "
                + PRODUCT_SEARCH
                + " WHERE "
                + NAME + " MATCH "
                + DatabaseUtils.sqlEscapeString(key.replace("\"", "").toLowerCase() + "*");
        LogManager.printLog(TAG, "search -> " + sqlQuery);

        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);
        List<SearchItem> result = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                SearchItem searchItem = new SearchItem();
                // Column 0 is id, the product id.
                searchItem.productId = cursor.getString(0);

                result.add(searchItem);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return result;
    }

    public static void clear(DatabaseHandler databaseHandler) {
        // A null where clause removes every row.
        databaseHandler.getMyWritableDatabase().delete(PRODUCT_SEARCH, null, null);
    }

    /**
     * weightCode must be non-null. Unlike search, double quotes are kept and the query is not
     * logged. For example, weightCode "21" gives weight_code MATCH '21*'.
     */
    public static List<SearchItem> searchWeightCode(DatabaseHandler databaseHandler, String weightCode) {
        String sqlQuery = "SELECT * FROM "
                + PRODUCT_SEARCH
                + " WHERE "
                + WEIGHT_CODE
                + " MATCH "
                + DatabaseUtils.sqlEscapeString(weightCode.toLowerCase() + "*");

        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);
        List<SearchItem> result = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                SearchItem searchItem = new SearchItem();
                searchItem.productId = cursor.getString(0);
                result.add(searchItem);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return result;
    }
}
