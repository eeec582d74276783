/*
 * Stores product option type values locally, each row pointing at a product option type through
 * product_option_type_id and carrying a name and an active flag. insert writes a list with INSERT
 * OR REPLACE in one transaction, getSyncDate reports the greatest updated_at text, and clear
 * removes every row. All methods use DatabaseHandler.getMyWritableDatabase().
 */
package com.lorletor.cashbox.data.db.product_option_type_value;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.ProductOptionTypeValue;

import java.util.List;

public class ProductOptionTypeValueTable {

    private static final String TAG = "ProductOptionTypeValueTable";

    public static final String PRODUCT_OPTION_TYPE_VALUE_TABLE = "product_option_type_value";

    private static final String ID = "id";
    private static final String SHOP_ID = "shop_id";
    private static final String PRODUCT_OPTION_TYPE_ID = "product_option_type_id";
    private static final String IS_ACTIVE = "is_active";
    private static final String NAME = "name";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    public static final String CREATE_TABLE = "CREATE TABLE " + PRODUCT_OPTION_TYPE_VALUE_TABLE + "(" +
            ID + " TEXT PRIMARY KEY, " +
            SHOP_ID + " TEXT," +
            PRODUCT_OPTION_TYPE_ID + " TEXT," +
            IS_ACTIVE + " INTEGER," +
            NAME + " TEXT," +
            CREATED_AT + " TEXT," +
            UPDATED_AT + " TEXT)";

    public static void insert(DatabaseHandler databaseHandler, List<ProductOptionTypeValue> productOptionTypeValues) {
        SQLiteDatabase sqLiteDatabase = databaseHandler.getMyWritableDatabase();

        SQLiteStatement stmt = null;
        try {
            sqLiteDatabase.beginTransaction();
            // Seven placeholders in the same order as the listed columns; the id primary key
            // decides whether an existing row is overwritten, and duplicate ids in the list leave
            // the later entry.
            stmt = sqLiteDatabase.compileStatement("INSERT OR REPLACE INTO " + PRODUCT_OPTION_TYPE_VALUE_TABLE + " (" +
                    ID + ", " +
                    SHOP_ID + ", " +
                    PRODUCT_OPTION_TYPE_ID + ", " +
                    IS_ACTIVE + ", " +
                    NAME + ", " +
                    CREATED_AT + ", " +
                    UPDATED_AT + ") VALUES (?, ?, ?, ?, ?, ?, ?)");

            for (int i = 0; i < productOptionTypeValues.size(); i++) {
                ProductOptionTypeValue productOptionTypeValue = productOptionTypeValues.get(i);
                // Values that fail isValid are skipped without notice; an empty list commits with
                // nothing written.
                if (productOptionTypeValue.isValid()) {
                    stmt.bindString(1, productOptionTypeValue.id);

                    if (TextUtils.isEmpty(productOptionTypeValue.shopId)) stmt.bindNull(2);
                    else stmt.bindString(2, productOptionTypeValue.shopId);

                    if (TextUtils.isEmpty(productOptionTypeValue.productOptionTypeId)) stmt.bindNull(3);
                    else stmt.bindString(3, productOptionTypeValue.productOptionTypeId);

                    // The active flag is stored as 1 or 0 in an INTEGER column.
                    stmt.bindLong(4, productOptionTypeValue.isActive ? 1 : 0);

                    // An empty name is written as NULL, so a lookup for "" will not find these
                    // rows.
                    if (TextUtils.isEmpty(productOptionTypeValue.name)) stmt.bindNull(5);
                    else stmt.bindString(5, productOptionTypeValue.name);

                    // Neither timestamp is checked; a null one makes bindString throw, the catch
                    // swallows it, and the whole batch is rolled back.
                    stmt.bindString(6, productOptionTypeValue.createdAt);
                    stmt.bindString(7, productOptionTypeValue.updatedAt);

                    stmt.execute();
                    // Resets every slot before the next value is bound.
                    stmt.clearBindings();
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) stmt.close();
            // Without the success mark from above, this rolls back every insert made in the call.
            sqLiteDatabase.endTransaction();
        }
    }

    public static String getSyncDate(DatabaseHandler databaseHandler) {
        String syncDate = null;
        // Descending text order with limit "1" yields the greatest updated_at string, or null when
        // there are no rows.
        Cursor cursor = databaseHandler.getMyWritableDatabase().query(
                ProductOptionTypeValueTable.PRODUCT_OPTION_TYPE_VALUE_TABLE,
                new String[]{ProductOptionTypeValueTable.UPDATED_AT},
                null, null, null, null, ProductOptionTypeValueTable.UPDATED_AT + " DESC", "1");

        if (cursor.moveToFirst()) syncDate = cursor.getString(0);

        cursor.close();
        return syncDate;
    }

    public static void clear(DatabaseHandler databaseHandler) {
        // Removes every row and keeps the table.
        databaseHandler.getMyWritableDatabase().delete(PRODUCT_OPTION_TYPE_VALUE_TABLE, null, null);
    }
}
