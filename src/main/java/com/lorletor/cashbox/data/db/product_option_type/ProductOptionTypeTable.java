/*
 * Mirrors product option type records in a local SQLite table whose rows carry a shop id, a
 * product id and an option type id. insert upserts a list keyed by id inside a single transaction,
 * getSyncDate returns the greatest stored updated_at, and clear empties the table. Each method
 * obtains the database through DatabaseHandler.getMyWritableDatabase().
 */
package com.lorletor.cashbox.data.db.product_option_type;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.ProductOptionType;

import java.util.List;

public class ProductOptionTypeTable {

    private static final String TAG = "ProductOptionTypeTable";

    public static final String PRODUCT_OPTION_TYPE_TABLE = "product_option_type";

    private static final String ID = "id";
    private static final String SHOP_ID = "shop_id";
    private static final String PRODUCT_ID = "product_id";
    private static final String OPTION_TYPE_ID = "option_type_id";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    public static final String CREATE_TABLE = "CREATE TABLE " + PRODUCT_OPTION_TYPE_TABLE + "(" +
            ID + " TEXT PRIMARY KEY, " +
            SHOP_ID + " TEXT," +
            PRODUCT_ID + " TEXT," +
            OPTION_TYPE_ID + " TEXT," +
            CREATED_AT + " TEXT," +
            UPDATED_AT + " TEXT)";

    public static void insert(DatabaseHandler databaseHandler, List<ProductOptionType> productOptionTypes) {
        SQLiteDatabase sqLiteDatabase = databaseHandler.getMyWritableDatabase();
        SQLiteStatement stmt = null;

        try {
            sqLiteDatabase.beginTransaction();
            // The six placeholders map to this column list in order; a row whose id already exists
            // is replaced whole, so for duplicate ids in the list the last one stays.
            stmt = sqLiteDatabase.compileStatement("INSERT OR REPLACE INTO " + PRODUCT_OPTION_TYPE_TABLE + " (" +
                    ID + ", " +
                    SHOP_ID + ", " +
                    PRODUCT_ID + ", " +
                    OPTION_TYPE_ID + ", " +
                    CREATED_AT + ", " +
                    UPDATED_AT + ") VALUES (?, ?, ?, ?, ?, ?)");

            for (int i = 0; i < productOptionTypes.size(); i++) {
                ProductOptionType productOptionType = productOptionTypes.get(i);
                // Entries failing isValid are silently skipped; an empty list still commits, with
                // no change.
                if (productOptionType.isValid()) {
                    stmt.bindString(1, productOptionType.id);

                    // Null or empty foreign ids are stored as NULL rather than "".
                    if (TextUtils.isEmpty(productOptionType.shopId)) stmt.bindNull(2);
                    else stmt.bindString(2, productOptionType.shopId);

                    if (TextUtils.isEmpty(productOptionType.productId)) stmt.bindNull(3);
                    else stmt.bindString(3, productOptionType.productId);

                    if (TextUtils.isEmpty(productOptionType.optionTypeId)) stmt.bindNull(4);
                    else stmt.bindString(4, productOptionType.optionTypeId);

                    // A null timestamp makes bindString throw; the exception is swallowed and the
                    // entire batch rolls back.
                    stmt.bindString(5, productOptionType.createdAt);
                    stmt.bindString(6, productOptionType.updatedAt);

                    stmt.execute();
                    stmt.clearBindings();
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) stmt.close();
            // endTransaction commits only when setTransactionSuccessful ran above, otherwise it
            // discards every row from this call.
            sqLiteDatabase.endTransaction();
        }
    }

    public static String getSyncDate(DatabaseHandler databaseHandler) {
        String syncDate = null;
        // Picks the greatest updated_at by text comparison, limit one row; null when the table is
        // empty.
        Cursor cursor = databaseHandler.getMyWritableDatabase().query(
                ProductOptionTypeTable.PRODUCT_OPTION_TYPE_TABLE, new String[]{ProductOptionTypeTable.UPDATED_AT},
                null, null, null, null, ProductOptionTypeTable.UPDATED_AT + " DESC", "1");

        if (cursor.moveToFirst()) syncDate = cursor.getString(0);

        cursor.close();
        return syncDate;
    }

    public static void clear(DatabaseHandler databaseHandler) {
        // Deletes all rows; the table remains.
        databaseHandler.getMyWritableDatabase().delete(PRODUCT_OPTION_TYPE_TABLE, null, null);
    }
}
