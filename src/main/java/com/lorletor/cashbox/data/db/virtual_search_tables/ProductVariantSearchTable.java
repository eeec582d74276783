/*
 * Maintains an FTS4 index of product variants that is searched by vendor code prefix. insert
 * removes the rows for every id in the batch. Then, in one transaction, it writes only the
 * variants that are valid, active and published, lowercasing vendor code and sku. search returns
 * both the variant id and the owning product id of each match, and clear empties the table.
 */
package com.lorletor.cashbox.data.db.virtual_search_tables;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.ProductVariant;
import com.lorletor.cashbox.utils.LogManager;

import java.util.ArrayList;
import java.util.List;

public class ProductVariantSearchTable {

    public static final String PRODUCT_VARIANT_SEARCH = "product_variant_search";
    private static final String ID = "id";
    private static final String SHOP_ID = "shop_id";
    private static final String PRODUCT_ID = "product_id";
    private static final String VENDOR_CODE = "vendor_code";
    private static final String SKU = "sku";
    private static final String IS_DEFAULT = "is_default";
    private static final String TAG = ProductVariantSearchTable.class.getSimpleName();

    /**
     * Column order matters: search reads index 0 as the variant id and index 2 as product_id.
     */
    public static final String CREATE_TABLE =
            "CREATE VIRTUAL TABLE " + PRODUCT_VARIANT_SEARCH + " USING FTS4(" +
                    ID + ", " +
                    SHOP_ID + ", " +
                    PRODUCT_ID + ", " +
                    VENDOR_CODE + ", " +
                    SKU + ", " +
                    IS_DEFAULT + ")";

    public static void insert(DatabaseHandler databaseHandler, List<ProductVariant> items) {
        // 1st, delete existing rows
        delete(databaseHandler, items);

        // 2nd, insert items
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        SQLiteStatement statement = null;

        try {
            db.beginTransaction();
            // No rowid is bound, so the preceding delete, not REPLACE, keeps each variant id to
            // one row.
            String sql = "INSERT OR REPLACE INTO " + PRODUCT_VARIANT_SEARCH + " (" +
                    ID + ", " +
                    SHOP_ID + ", " +
                    PRODUCT_ID + ", " +
                    VENDOR_CODE + ", " +
                    SKU + ", " +
                    IS_DEFAULT +
                    ") VALUES (?, ?, ?, ?, ?, ?)";
            statement = db.compileStatement(sql);

            for (int i = 0; i < items.size(); i++) {
                ProductVariant itemResponse = items.get(i);
                if (itemResponse.isValid()) {
                    // Because delete already removed every id in the list, a variant that is now
                    // inactive or unpublished loses its old row and gets none back, so it
                    // disappears from search.
                    if (itemResponse.isActive && itemResponse.isPublished) {
                        statement.bindString(1, itemResponse.id);
                        // bindString rejects null, so empty fields are written as empty strings.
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
                            statement.bindString(4, itemResponse.vendorCode.toLowerCase());
                        }
                        if (TextUtils.isEmpty(itemResponse.sku)) {
                            statement.bindString(5, "");
                        } else {
                            statement.bindString(5, itemResponse.sku.toLowerCase());
                        }
                        // FTS4 keeps values as text, so the flag is stored as the literal string
                        // true or false.
                        statement.bindString(6, itemResponse.isDefault ? "true" : "false");
                        statement.execute();
                        statement.clearBindings();
                    }
                }
            }

            // If any row throws, this is skipped and endTransaction rolls back all of this call's
            // inserts.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Joins every item id, quoted with sqlEscapeString, into one id IN (...) list. A comma follows
     * all but the last id, so ids x and y give id IN ('x','y'). A null or empty list returns at
     * once.
     */
    private static void delete(DatabaseHandler databaseHandler, List<ProductVariant> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        StringBuilder whereClause = new StringBuilder();
        whereClause.append('(');
        int i = 0;
        for (ProductVariant item : items) {
            whereClause.append(DatabaseUtils.sqlEscapeString(item.id));
            if (i < items.size() - 1) {
                whereClause.append(',');
            }
            i++;
        }
        whereClause.append(')');
        String id = ID + " IN " + whereClause;
        databaseHandler.getMyWritableDatabase().delete(PRODUCT_VARIANT_SEARCH, id, null);
    }

    /**
     * key must be non-null. Quotes are removed, the key is lowercased and * is appended for a
     * prefix match on vendor_code only. For example, key AB-1 gives vendor_code MATCH 'ab-1*',
     * which the tokenizer treats as the terms ab and 1*.
     */
    public static List<SearchItem> search(DatabaseHandler databaseHandler, String key) {
        String sqlQuery = "SELECT * FROM "
                + PRODUCT_VARIANT_SEARCH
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
                // These indexes follow the column order declared in CREATE_TABLE.
                searchItem.variantId = cursor.getString(0);
                searchItem.productId = cursor.getString(2);

                result.add(searchItem);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return result;
    }

    public static void clear(DatabaseHandler databaseHandler) {
        // A null where clause removes every row.
        databaseHandler.getMyWritableDatabase().delete(PRODUCT_VARIANT_SEARCH, null, null);
    }
}
