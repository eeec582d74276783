/*
 * Copies price-list records from the server response model into a local SQLite table and reads
 * back a sync marker. insert writes a whole list in one transaction through one compiled INSERT OR
 * REPLACE statement, so a record whose id is already stored overwrites that row. getSyncDate
 * returns the greatest stored updated_at string, which a caller can use to decide what to fetch
 * next. clear empties the table. Every method gets its database from the given DatabaseHandler and
 * keeps no state of its own.
 */
package com.lorletor.cashbox.data.db.product_price_list;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.ProductPriceList;

import java.util.List;

public class ProductPriceListTable {

    public static final String PRICE_LIST_TABLE = "product_price_list";
    private static final String TAG = "ProductPriceListTable";

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String SHOP_ID = "shop_id";
    private static final String FORMULA = "formula";
    private static final String CATEGORY_ID = "category_id";
    private static final String START_DATE = "start_date";
    private static final String IS_ACTIVE = "is_active";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";
    private static final String CONVERT_FORM = "converted_formula";
    private static final String ROUNDING_ID = "price_rounding_id";

    /**
     * The primary key on id is what makes the REPLACE in insert update an existing row instead of
     * adding a second one.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + PRICE_LIST_TABLE + "(" +
                    ID + " TEXT PRIMARY KEY, " +
                    NAME + " TEXT," +
                    SHOP_ID + " TEXT," +
                    FORMULA + " TEXT," +
                    CATEGORY_ID + " TEXT," +
                    START_DATE + " TEXT," +
                    IS_ACTIVE + " INTEGER," +
                    CREATED_AT + " TEXT," +
                    UPDATED_AT + " TEXT," +
                    CONVERT_FORM + " TEXT, " +
                    ROUNDING_ID + " TEXT)";

    /**
     * Writes each object whose isValid() returns true and silently skips the rest. Any exception
     * is printed and swallowed, so the caller is not told. Because setTransactionSuccessful is
     * then never reached, the whole batch is rolled back rather than saved in part. An empty list
     * commits an empty transaction.
     */
    public static void insert(DatabaseHandler handler, List<ProductPriceList> objectList) {
        SQLiteDatabase db = handler.getMyWritableDatabase();
        SQLiteStatement statement = null;
        try {
            db.beginTransaction();
            // Compiled once and reused for every row; the eleven placeholders follow the column
            // list, and the bind indices below must keep that order.
            statement = db.compileStatement(
                    "INSERT OR REPLACE INTO " + PRICE_LIST_TABLE +
                            " (" +
                            ID + ", " +
                            NAME + ", " +
                            SHOP_ID + ", " +
                            FORMULA + ", " +
                            CATEGORY_ID + ", " +
                            START_DATE + ", " +
                            IS_ACTIVE + ", " +
                            CREATED_AT + ", " +
                            UPDATED_AT + ", " +
                            CONVERT_FORM + ", " +
                            ROUNDING_ID + ")" +
                            " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            for (int i = 0; i < objectList.size(); i++) {
                ProductPriceList object = objectList.get(i);
                if (object.isValid()) {
                    statement.bindString(1, object.id);
                    // For optional text fields, both null and "" are stored as SQL NULL.
                    if (TextUtils.isEmpty(object.name)) {
                        statement.bindNull(2);
                    } else {
                        statement.bindString(2, object.name);
                    }
                    if(TextUtils.isEmpty(object.shopId)) {
                        statement.bindNull(3);
                    } else {
                        statement.bindString(3, object.shopId);
                    }
                    if(TextUtils.isEmpty(object.formula)) {
                        statement.bindNull(4);
                    } else {
                        statement.bindString(4, object.formula);
                    }
                    if(TextUtils.isEmpty(object.categoryId)) {
                        statement.bindNull(5);
                    } else {
                        statement.bindString(5, object.categoryId);
                    }
                    if(TextUtils.isEmpty(object.startDate)) {
                        statement.bindNull(6);
                    } else {
                        statement.bindString(6, object.startDate);
                    }
                    // These four values are bound without a null check, and bindString rejects
                    // null, so one null here rolls back the whole batch. isActive is bound as
                    // text; the column's INTEGER affinity stores it as a number when the text is a
                    // well-formed integer.
                    statement.bindString(7, object.isActive);
                    statement.bindString(8, object.createdAt);
                    statement.bindString(9, object.updatedAt);
                    if(TextUtils.isEmpty(object.convertedFormula)) {
                        statement.bindNull(10);
                    } else {
                        statement.bindString(10, object.convertedFormula);
                    }
                    if(TextUtils.isEmpty(object.priceRoundingId)) {
                        statement.bindNull(11);
                    } else {
                        statement.bindString(11, object.priceRoundingId);
                    }
                    statement.execute();
                    // Resets every parameter so that no value from this row carries into the next.
                    statement.clearBindings();
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (statement != null) statement.close();
            // Commits only if setTransactionSuccessful ran; otherwise every row written in this
            // call is undone.
            db.endTransaction();
        }
    }

    /**
     * Orders by updated_at descending and keeps one row, so the result is the greatest value in
     * text order, or null on an empty table.
     */
    public static String getSyncDate(DatabaseHandler handler) {
        SQLiteDatabase db = handler.getMyWritableDatabase();
        Cursor cursor = db.query(
                PRICE_LIST_TABLE,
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

    public static void clear(DatabaseHandler handler) {
        SQLiteDatabase db = handler.getMyWritableDatabase();
        // With no WHERE clause, every row is deleted, but the table itself remains.
        db.delete(PRICE_LIST_TABLE, null, null);
    }
}
