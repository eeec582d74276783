/*
 * Keeps a local SQLite copy of product variants taken from the server response model. insert
 * upserts a list by id inside one transaction, and it turns booleans into 1/0 and empty optional
 * strings into NULL. getSyncDate reports the greatest stored updated_at value so that a caller can
 * resume syncing from it. clear removes every row. Each method opens the database through the
 * DatabaseHandler it is given.
 */
package com.lorletor.cashbox.data.db.product_variant;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.ProductVariant;

import java.util.List;

public class ProductVariantTable {

    public static final String PRODUCT_VARIANT_TABLE = "product_variant";
    private static final String TAG = "ProductVariantTable";

    private static final String ID = "id";
    private static final String SHOP_ID = "shop_id";
    private static final String PRODUCT_ID = "product_id";
    private static final String IS_ACTIVE = "is_active";
    private static final String SKU = "sku";
    private static final String VENDOR_CODE = "vendor_code";
    private static final String POSITION = "position";
    private static final String IS_PUBLISHED = "is_published";
    private static final String IS_DEFAULT = "is_default";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";
    private static final String RETAIL_PRICE = "retail_price";
    private static final String WHOLESALE_PRICE = "wholesale_price";

    /**
     * The flags and position are INTEGER columns, while both prices are kept as TEXT, exactly as
     * the model supplies them.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + PRODUCT_VARIANT_TABLE + "(" +
                    ID + " TEXT PRIMARY KEY, " +
                    SHOP_ID + " TEXT," +
                    PRODUCT_ID + " TEXT," +
                    IS_ACTIVE + " INTEGER," +
                    SKU + " TEXT," +
                    VENDOR_CODE + " TEXT," +
                    POSITION + " INTEGER," +
                    IS_PUBLISHED + " INTEGER," +
                    IS_DEFAULT + " INTEGER," +
                    CREATED_AT + " TEXT," +
                    UPDATED_AT + " TEXT," +
                    RETAIL_PRICE + " TEXT," +
                    WHOLESALE_PRICE + " TEXT)";

    /**
     * Only objects that pass isValid() are written. A matching id replaces the stored row. If any
     * bind or execute throws, the exception is printed and swallowed, and the transaction ends
     * without being marked successful, so none of this call's rows are kept.
     */
    public static void insert(DatabaseHandler handler, List<ProductVariant> objectList) {
        SQLiteDatabase db = handler.getMyWritableDatabase();
        SQLiteStatement statement = null;
        try {
            db.beginTransaction();
            // One statement is compiled and reused for every row; its thirteen placeholders match
            // the column list in order, and the bind indices below depend on that order.
            statement = db.compileStatement(
                    "INSERT OR REPLACE INTO " + PRODUCT_VARIANT_TABLE +
                            " (" +
                            ID + ", " +
                            SHOP_ID + ", " +
                            PRODUCT_ID + ", " +
                            IS_ACTIVE + ", " +
                            SKU + ", " +
                            VENDOR_CODE + ", " +
                            POSITION + ", " +
                            IS_PUBLISHED + ", " +
                            IS_DEFAULT + ", " +
                            CREATED_AT + ", " +
                            UPDATED_AT + ", " +
                            RETAIL_PRICE + ", " +
                            WHOLESALE_PRICE + ")" +
                            " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            for (int i = 0; i < objectList.size(); i++) {
                ProductVariant object = objectList.get(i);
                if (object.isValid()) {
                    statement.bindString(1, object.id);
                    // For optional strings, null and "" both become SQL NULL.
                    if (TextUtils.isEmpty(object.shopId)) {
                        statement.bindNull(2);
                    } else {
                        statement.bindString(2, object.shopId);
                    }
                    if(TextUtils.isEmpty(object.productId)) {
                        statement.bindNull(3);
                    } else {
                        statement.bindString(3, object.productId);
                    }
                    // Each boolean is stored as 1 for true and 0 for false, for example isActive
                    // true gives 1.
                    statement.bindLong(4, object.isActive ? 1 : 0);
                    if(TextUtils.isEmpty(object.sku)) {
                        statement.bindNull(5);
                    } else {
                        statement.bindString(5, object.sku);
                    }
                    if(TextUtils.isEmpty(object.vendorCode)) {
                        statement.bindNull(6);
                    } else {
                        statement.bindString(6, object.vendorCode);
                    }
                    // position is bound as a number with no null branch.
                    statement.bindLong(7, object.position);
                    statement.bindLong(8, object.isPublished ? 1 : 0);
                    statement.bindLong(9, object.isDefault ? 1 : 0);
                    // The timestamps are bound without a check, and bindString rejects null, so a
                    // missing timestamp aborts the batch.
                    statement.bindString(10, object.createdAt);
                    statement.bindString(11, object.updatedAt);
                    // Prices stay strings; an empty or missing price is stored as NULL, not as
                    // zero.
                    if(TextUtils.isEmpty(object.retailPrice)) {
                        statement.bindNull(12);
                    } else {
                        statement.bindString(12, object.retailPrice);
                    }
                    if(TextUtils.isEmpty(object.wholesalePrice)) {
                        statement.bindNull(13);
                    } else {
                        statement.bindString(13, object.wholesalePrice);
                    }
                    statement.execute();
                    // Clears the bound values before the next object is bound.
                    statement.clearBindings();
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The statement is closed and then the transaction is ended, which commits only if
            // setTransactionSuccessful was reached.
            if (statement != null) {
                statement.close();
            }
            db.endTransaction();
        }
    }

    /**
     * Sorting on the TEXT column is lexical, so the newest value is the greatest string, for
     * example "2021-05-02" sorts before "2021-04-30" in descending order. The result is null when
     * the table has no rows.
     */
    public static String getSyncDate(DatabaseHandler handler) {
        SQLiteDatabase db = handler.getMyWritableDatabase();
        Cursor cursor = db.query(
                PRODUCT_VARIANT_TABLE,
                new String[]{UPDATED_AT},
                null,
                null,
                null,
                null,
                UPDATED_AT + " DESC",
                "1");

        String date = null;
        if (cursor.moveToFirst()) {
            date = cursor.getString(0);
        }
        cursor.close();
        return date;
    }

    /**
     * Deletes all variant rows and keeps the table definition.
     */
    public static void clear(DatabaseHandler handler) {
        SQLiteDatabase db = handler.getMyWritableDatabase();
        db.delete(PRODUCT_VARIANT_TABLE, null, null);
    }
}
