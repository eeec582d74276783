/*
 * Stores category records in a local SQLite table and serves the newest updated_at value for
 * syncing. insert writes a whole list inside one transaction with a single reused statement,
 * replacing rows by id. getSyncDate returns the greatest updated_at string, and clear empties the
 * table. Every method goes through DatabaseHandler.getMyWritableDatabase, and the table must
 * already exist from CREATE_TABLE.
 */
package com.lorletor.cashbox.data.db.category;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.Category;

import java.util.List;

public class CategoryTable {
    public static final String CATEGORY_TABLE = "category";

    private static final String TAG = CategoryTable.class.getSimpleName();

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String DEPTH = "ancestry_depth";
    private static final String SHOP_ID = "shop_id";
    private static final String ANCESTRY = "ancestry";
    private static final String IS_ACTIVE = "is_active";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    /**
     * The column order here differs from the field order above, but insert names its columns
     * explicitly, so only the schema depends on this order.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + CATEGORY_TABLE + "("
            + ID + " TEXT PRIMARY KEY,"
            + NAME + " TEXT,"
            + SHOP_ID + " TEXT,"
            + ANCESTRY + " TEXT,"
            + DEPTH + " INTEGER,"
            + IS_ACTIVE + " INTEGER,"
            + CREATED_AT + " TEXT,"
            + UPDATED_AT + " TEXT)";

    /**
     * Only items passing isValid are written; replacement is by id, so a later item with the same
     * id in the same list overwrites an earlier one.
     */
    public static void insert(DatabaseHandler db, List<Category> categories) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        SQLiteStatement statement = null;
        try {
            database.beginTransaction();
            // Eight placeholders, bound by position in the loop below.
            statement = database.compileStatement("INSERT OR REPLACE INTO "
                    + CATEGORY_TABLE
                    + " ("
                    + ID + ", "
                    + NAME + ", "
                    + SHOP_ID + ", "
                    + ANCESTRY + ", "
                    + DEPTH + ", "
                    + IS_ACTIVE + ", "
                    + CREATED_AT + ", "
                    + UPDATED_AT + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

            for (int i = 0; i < categories.size(); i++) {
                Category category = categories.get(i);
                if (category.isValid()) {
                    statement.bindString(1, category.id);
                    if (TextUtils.isEmpty(category.name))
                        statement.bindNull(2);
                    else
                        statement.bindString(2, category.name);
                    // shop_id is bound without an empty check; a null value makes bindString
                    // throw, and the catch then leaves the whole transaction rolled back.
                    statement.bindString(3, category.shopId);
                    if (TextUtils.isEmpty(category.ancestry))
                        statement.bindNull(4);
                    else
                        statement.bindString(4, category.ancestry);
                    // ancestryDepth is bound as a number with no null mapping, so a depth of 0 is
                    // stored as 0, not NULL.
                    statement.bindLong(5, category.ancestryDepth);


                    statement.bindLong(6, category.isActive ? 1 : 0);

                    // Here empty timestamps become NULL instead of throwing, so a row with no
                    // updated_at is saved but ranks last in getSyncDate.
                    if (TextUtils.isEmpty(category.createdAt))
                        statement.bindNull(7);
                    else
                        statement.bindString(7, category.createdAt);

                    if (TextUtils.isEmpty(category.updatedAt))
                        statement.bindNull(8);
                    else
                        statement.bindString(8, category.updatedAt);

                    statement.execute();
                    // Clears the previous row's values before the next row is bound.
                    statement.clearBindings();
                }
            }

            // Only this mark makes endTransaction commit; any exception skips it, and no row from
            // the list is kept.
            database.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (statement != null) statement.close();
            database.endTransaction();
        }
    }

    public static String getSyncDate(DatabaseHandler db) {
        String value = null;
        SQLiteDatabase database = db.getMyWritableDatabase();
        // Orders by the TEXT value, so the result is the largest string, not a parsed date; an
        // empty table gives null.
        Cursor cursor = database.query(CATEGORY_TABLE, new String[]{UPDATED_AT}, null, null, null, null, UPDATED_AT + " DESC", "1");
        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }

    public static void clear(DatabaseHandler db) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        database.delete(CATEGORY_TABLE, null, null);
    }
}
