/*
 * Stores the links between product variants and option type values in a local SQLite table. insert
 * upserts a list of these links by id in one transaction, and getSyncDate returns the greatest
 * stored updated_at value. clear deletes every link. The methods share only the DatabaseHandler
 * passed to each call.
 */
package com.lorletor.cashbox.data.db.product_variant_option_type_value;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.ProductVariantOptionTypeValue;

import java.util.List;

public class ProductVariantOptionTypeValueTable {
    public static final String PRODUCT_VARIANT_OPTION_TYPE_VALUE_TABLE = "product_variant_option_type_value";
    private static final String TAG = "ProductVariantOptionTypeValueTable";

    private static final String ID = "id";
    private static final String SHOP_ID = "shop_id";
    private static final String VARIANT_ID = "variant_id";
    private static final String IS_ACTIVE = "is_active";
    private static final String PROD_TYPE_ID = "product_option_type_value_id";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    /**
     * The two reference columns, variant_id and product_option_type_value_id, are plain TEXT with
     * no foreign key.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + PRODUCT_VARIANT_OPTION_TYPE_VALUE_TABLE + "(" +
                    ID + " TEXT PRIMARY KEY, " +
                    SHOP_ID + " TEXT," +
                    VARIANT_ID + " TEXT," +
                    IS_ACTIVE + " INTEGER," +
                    PROD_TYPE_ID + " TEXT," +
                    CREATED_AT + " TEXT," +
                    UPDATED_AT + " TEXT)";

    /**
     * Writes each object that passes isValid(), replacing any row with the same id. Unlike the
     * other tables, every field except id and isActive can be NULL, including both timestamps. Any
     * exception is printed and dropped, and because the transaction is then not marked successful,
     * the entire batch is rolled back.
     */
    public static void insert(DatabaseHandler handler, List<ProductVariantOptionTypeValue> objectList) {
        SQLiteDatabase db = handler.getMyWritableDatabase();
        SQLiteStatement statement = null;
        try {
            db.beginTransaction();
            // Compiled once for the whole list; the seven placeholders follow the column order,
            // and the bind indices depend on it.
            statement = db.compileStatement(
                    "INSERT OR REPLACE INTO " + PRODUCT_VARIANT_OPTION_TYPE_VALUE_TABLE +
                            " (" +
                            ID + ", " +
                            SHOP_ID + ", " +
                            VARIANT_ID + ", " +
                            IS_ACTIVE + ", " +
                            PROD_TYPE_ID + ", " +
                            CREATED_AT + ", " +
                            UPDATED_AT + ")" +
                            " VALUES (?, ?, ?, ?, ?, ?, ?)");
            for (int i = 0; i < objectList.size(); i++) {
                ProductVariantOptionTypeValue object = objectList.get(i);
                if (object.isValid()) {
                    // id is bound without a check, so a null id throws and rolls back the batch.
                    statement.bindString(1, object.id);
                    if (TextUtils.isEmpty(object.shopId)) {
                        statement.bindNull(2);
                    } else {
                        statement.bindString(2, object.shopId);
                    }
                    if(TextUtils.isEmpty(object.variantId)) {
                        statement.bindNull(3);
                    } else {
                        statement.bindString(3, object.variantId);
                    }
                    // true is stored as 1 and false as 0.
                    statement.bindLong(4, object.isActive ? 1 : 0);
                    if(TextUtils.isEmpty(object.productOptionTypeValueId)) {
                        statement.bindNull(5);
                    } else {
                        statement.bindString(5, object.productOptionTypeValueId);
                    }
                    // Here timestamps are optional: a null or empty createdAt or updatedAt is
                    // stored as NULL.
                    if(TextUtils.isEmpty(object.createdAt)) {
                        statement.bindNull(6);
                    } else {
                        statement.bindString(6, object.createdAt);
                    }
                    if(TextUtils.isEmpty(object.updatedAt)) {
                        statement.bindNull(7);
                    } else {
                        statement.bindString(7, object.updatedAt);
                    }
                    statement.execute();
                    // Drops this row's values so that the next object binds from a clean state.
                    statement.clearBindings();
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This ends the transaction before closing the statement; the commit still depends
            // only on whether setTransactionSuccessful ran.
            db.endTransaction();
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Returns the greatest updated_at in text order. SQLite sorts NULL lowest, so in descending
     * order rows with a NULL updated_at come last. The result is null only when the table is empty
     * or every updated_at is NULL.
     */
    public static String getSyncDate(DatabaseHandler handler) {
        SQLiteDatabase db = handler.getMyWritableDatabase();
        Cursor cursor = db.query(
                PRODUCT_VARIANT_OPTION_TYPE_VALUE_TABLE,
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
     * Removes every row in one delete with no condition.
     */
    public static void clear(DatabaseHandler handler) {
        SQLiteDatabase db = handler.getMyWritableDatabase();
        db.delete(PRODUCT_VARIANT_OPTION_TYPE_VALUE_TABLE, null, null);
    }
}
