/*
 * Maps OptionTypeValue objects onto the option_type_value SQLite table through stateless static
 * helpers that each take a DatabaseHandler. The schema from CREATE_TABLE must exist first. insert
 * writes a list as one all-or-nothing transaction, getSyncDate returns the greatest updated_at,
 * and clear removes every row.
 */
package com.lorletor.cashbox.data.db.option_type_value;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.OptionTypeValue;

import java.util.List;

public class OptionTypeValueTable {

    public static final String OPTION_TYPE_VALUE_TABLE = "option_type_value";

    private static final String TAG = "OptionTypeValueTable";

    private static final String ID = "id";
    private static final String SHOP_ID = "shop_id";
    private static final String OPTION_TYPE_ID = "option_type_id";
    private static final String IS_ACTIVE = "is_active";
    private static final String NAME = "name";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    /**
     * option_type_id is a plain TEXT column with no foreign key, so a value is stored even when no
     * option_type row has that id. id as primary key turns insert into an upsert.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + OPTION_TYPE_VALUE_TABLE
            + "("
            + ID + " TEXT PRIMARY KEY, "
            + SHOP_ID + " TEXT,"
            + OPTION_TYPE_ID + " TEXT,"
            + IS_ACTIVE + " INTEGER,"
            + NAME + " TEXT,"
            + CREATED_AT + " TEXT,"
            + UPDATED_AT + " TEXT"
            + ")";

    /**
     * Invalid items are dropped. On any exception the stack trace is printed,
     * setTransactionSuccessful is skipped, and the whole batch rolls back with no error returned.
     */
    public static void insert(DatabaseHandler dh, List<OptionTypeValue> optionTypeValuesList) {
        SQLiteDatabase mainDb = dh.getMyWritableDatabase();
        SQLiteStatement sqLiteStatement = null;
        try {
            mainDb.beginTransaction();

            sqLiteStatement = mainDb.compileStatement("INSERT OR REPLACE INTO " + OPTION_TYPE_VALUE_TABLE + " (id, shop_id, option_type_id, is_active, name, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?)");
            for (int i = 0; i < optionTypeValuesList.size(); i++) {
                OptionTypeValue optionTypeValue = optionTypeValuesList.get(i);

                if (optionTypeValue.isValid()) {
                    sqLiteStatement.bindString(1, optionTypeValue.id);
                    sqLiteStatement.bindString(2, optionTypeValue.shopId);
                    // An empty optionTypeId is allowed and becomes NULL, whereas id and shopId go
                    // through bindString, which throws on null.
                    if (TextUtils.isEmpty(optionTypeValue.optionTypeId))
                        sqLiteStatement.bindNull(3);
                    else
                        sqLiteStatement.bindString(3, optionTypeValue.optionTypeId);
                    sqLiteStatement.bindLong(4, optionTypeValue.isActive ? 1 : 0);
                    if (TextUtils.isEmpty(optionTypeValue.name))
                        sqLiteStatement.bindNull(5);
                    else
                        sqLiteStatement.bindString(5, optionTypeValue.name);
                    if (TextUtils.isEmpty(optionTypeValue.createdAt))
                        sqLiteStatement.bindNull(6);
                    else
                        sqLiteStatement.bindString(6, optionTypeValue.createdAt);
                    if (TextUtils.isEmpty(optionTypeValue.updatedAt))
                        sqLiteStatement.bindNull(7);
                    else
                        sqLiteStatement.bindString(7, optionTypeValue.updatedAt);
                    sqLiteStatement.execute();
                    sqLiteStatement.clearBindings();
                }
            }

            mainDb.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (sqLiteStatement != null)
                sqLiteStatement.close();
            // Commits only if setTransactionSuccessful ran; otherwise everything since
            // beginTransaction is rolled back.
            mainDb.endTransaction();
        }
    }

    /**
     * Gives the greatest non-null updated_at as text. It returns null when the table is empty or
     * every updated_at is NULL, because SQLite places NULLs last in a descending sort. Since
     * values are compared as text, the result is the newest time only when all values use one
     * sortable format.
     */
    public static String getSyncDate(DatabaseHandler dh) {
        SQLiteDatabase db = dh.getMyWritableDatabase();
        String syncDate = null;

        Cursor cursor = db.query(OPTION_TYPE_VALUE_TABLE,
                new String[]{UPDATED_AT},
                null,
                null,
                null,
                null,
                UPDATED_AT + " DESC",
                "1"
        );

        if (cursor.moveToFirst()) {
            if (!cursor.isNull(0))
                syncDate = cursor.getString(0);
        }

        cursor.close();

        return syncDate;
    }

    /**
     * Deletes every row but keeps the table, so getSyncDate afterwards returns null.
     */
    public static void clear(DatabaseHandler dh) {
        SQLiteDatabase db = dh.getMyWritableDatabase();

        db.delete(OPTION_TYPE_VALUE_TABLE, null, null);
    }
}
