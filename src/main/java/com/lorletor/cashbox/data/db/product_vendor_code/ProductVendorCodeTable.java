/*
 * Keeps a local SQLite copy of product vendor code records. CREATE_TABLE gives the schema, insert
 * writes a whole list inside one transaction, getSyncDate reads back the greatest updated_at
 * stored, and clear empties the table. Every method gets its database from the shared
 * DatabaseHandler. What getSyncDate returns therefore depends on the last committed insert, and it
 * becomes null after clear.
 */
package com.lorletor.cashbox.data.db.product_vendor_code;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.ProductVendorCode;

import java.util.List;

public class ProductVendorCodeTable {
    private static final String TAG = "ProductVendorCodeTable";

    public static final String PRODUCT_VENDOR_CODE_TABLE = "product_vendor_code";

    private static final String ID = "id";
    private static final String SHOP_ID = "shop_id";
    private static final String PRODUCT_ID = "product_id";
    private static final String VENDOR_CODE = "vendor_code";
    private static final String IS_ACTIVE = "is_active";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    /**
     * id is the primary key, so it is the value INSERT OR REPLACE matches on; is_active holds the
     * 1 or 0 written by insert.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + PRODUCT_VENDOR_CODE_TABLE
            + "("
            + ID + " TEXT PRIMARY KEY, "
            + SHOP_ID + " TEXT,"
            + PRODUCT_ID + " TEXT,"
            + VENDOR_CODE + " TEXT,"
            + IS_ACTIVE + " INTEGER,"
            + CREATED_AT + " TEXT,"
            + UPDATED_AT + " TEXT"
            + ")";

    public static void insert(DatabaseHandler DBHandler, List<ProductVendorCode> productVendorCodeList){
        SQLiteDatabase db = DBHandler.getMyWritableDatabase();
        SQLiteStatement stmt = null;
        try {
            db.beginTransaction();

            // The column list fixes the bind indexes used below, from id at 1 to updated_at at 7,
            // so a new column needs both a placeholder and a bind. A row whose id already exists
            // is replaced whole, so if the same id appears twice in the list, the later record
            // wins.
            String sql = "INSERT OR REPLACE INTO " + PRODUCT_VENDOR_CODE_TABLE
                    + " (" + ID +
                    ", " + SHOP_ID +
                    ", " + PRODUCT_ID +
                    ", " + VENDOR_CODE +
                    ", " + IS_ACTIVE +
                    ", " + CREATED_AT +
                    ", " + UPDATED_AT +
                    ") VALUES (?, ?, ?, ?, ?, ?, ?)";

            // Compiled once and reused for every record in the loop instead of reparsing the SQL
            // per row.
            stmt = db.compileStatement(sql);

            for (int i = 0; i < productVendorCodeList.size(); i++) {
                ProductVendorCode productVendorCode = productVendorCodeList.get(i);

                // A record that fails isValid is skipped without notice, and any stored row with
                // the same id stays unchanged.
                if (productVendorCode.isValid()) {
                    stmt.bindString(1, productVendorCode.id);

                    // TextUtils.isEmpty is true for both null and "", so either one is stored as
                    // SQL NULL rather than an empty string.
                    if (TextUtils.isEmpty(productVendorCode.shopId))
                        stmt.bindNull(2);
                    else {
                        stmt.bindString(2, productVendorCode.shopId);
                    }

                    if (TextUtils.isEmpty(productVendorCode.productId))
                        stmt.bindNull(3);
                    else {
                        stmt.bindString(3, productVendorCode.productId);
                    }

                    if (TextUtils.isEmpty(productVendorCode.vendorCode))
                        stmt.bindNull(4);
                    else {
                        stmt.bindString(4, productVendorCode.vendorCode);
                    }

                    stmt.bindLong(5, productVendorCode.isActive ? 1 : 0);

                    // The timestamps are bound without the empty check used above, so an empty
                    // string is stored as is.
                    stmt.bindString(6, productVendorCode.createdAt);
                    stmt.bindString(7, productVendorCode.updatedAt);

                    stmt.execute();
                    // Resets every parameter to NULL before the next record binds its own values.
                    stmt.clearBindings();
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            db.endTransaction();
        }
    }

    public static String getSyncDate(DatabaseHandler databaseHandler){
        String sync = null;
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        // Sorts updated_at in descending order and keeps one row. The values are bound as strings,
        // so the comparison is textual: among "a", "c" and "b" it returns "c". An empty table
        // leaves sync null.
        Cursor cursor = db.query(PRODUCT_VENDOR_CODE_TABLE, new String[] {UPDATED_AT},null, null, null, null, UPDATED_AT +" DESC","1");
        if (cursor.moveToFirst()) {
            sync = cursor.getString(0);
        }
        cursor.close();
        return sync;
    }

    public static void clear(DatabaseHandler databaseHandler) {
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        // A null where clause deletes every row.
        db.delete(PRODUCT_VENDOR_CODE_TABLE, null, null);
    }
}
