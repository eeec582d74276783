/*
 * Maps OptionType objects onto the option_type SQLite table through static helpers that keep no
 * state beyond the DatabaseHandler each one receives. CREATE_TABLE gives the schema, and that
 * table must exist before the other methods run. insert upserts a list inside one transaction,
 * getSyncDate reads the greatest stored updated_at, and clear empties the table while keeping its
 * schema.
 */
package com.lorletor.cashbox.data.db.option_type;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.OptionType;

import java.util.List;

public class OptionTypeTable {

    public static final String OPTION_TYPE_TABLE = "option_type";

    private static final String TAG = "OptionTypeTable";

    private static final String ID = "id";
    private static final String SHOP_ID = "shop_id";
    private static final String IS_ACTIVE = "is_active";
    private static final String NAME = "name";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    /**
     * id is the primary key, so the INSERT OR REPLACE in insert overwrites a row with the same id
     * instead of adding a second one.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + OPTION_TYPE_TABLE
            + "("
            + ID + " TEXT PRIMARY KEY, "
            + SHOP_ID + " TEXT,"
            + IS_ACTIVE + " INTEGER,"
            + NAME + " TEXT,"
            + CREATED_AT + " TEXT,"
            + UPDATED_AT + " TEXT"
            + ")";

    /**
     * Items whose isValid() is false are skipped without notice. Any exception is printed and
     * swallowed, so the caller learns nothing; the transaction is then never marked successful,
     * and every row written by this call is rolled back.
     */
    public static void insert(DatabaseHandler handler, List<OptionType> optionTypesList) {
        SQLiteDatabase mainDb = handler.getMyWritableDatabase();
        SQLiteStatement sqLiteStatement = null;
        try {
            mainDb.beginTransaction();

            sqLiteStatement = mainDb.compileStatement("INSERT OR REPLACE INTO " + OPTION_TYPE_TABLE + " (id, shop_id, is_active, name, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?)");
            for (int i = 0; i < optionTypesList.size(); i++) {
                OptionType optionType = optionTypesList.get(i);

                if (optionType.isValid()) {
                    // bindString rejects null, so a null id or shopId reaching this point throws
                    // and undoes the whole batch.
                    sqLiteStatement.bindString(1, optionType.id);
                    sqLiteStatement.bindString(2, optionType.shopId);
                    sqLiteStatement.bindLong(3, optionType.isActive ? 1 : 0);
                    // Empty and null strings both become NULL, so the two cannot be told apart
                    // once stored.
                    if (TextUtils.isEmpty(optionType.name))
                        sqLiteStatement.bindNull(4);
                    else
                        sqLiteStatement.bindString(4, optionType.name);
                    if (TextUtils.isEmpty(optionType.createdAt))
                        sqLiteStatement.bindNull(5);
                    else
                        sqLiteStatement.bindString(5, optionType.createdAt);
                    if (TextUtils.isEmpty(optionType.updatedAt))
                        sqLiteStatement.bindNull(6);
                    else
                        sqLiteStatement.bindString(6, optionType.updatedAt);
                    sqLiteStatement.execute();
                    sqLiteStatement.clearBindings();
                }
            }

            mainDb.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (sqLiteStatement != null) sqLiteStatement.close();
            mainDb.endTransaction();
        }
    }

    public static String getSyncDate(DatabaseHandler handler) {
        SQLiteDatabase db = handler.getMyWritableDatabase();
        String syncDate = null;

        // SQLite sorts NULL below every value, so under DESC with limit 1 a NULL is read only when
        // all updated_at are NULL. For rows holding NULL, "b" and "a" the result is "b", and an
        // empty table gives null. Comparison is by text, so this is the newest time only if all
        // values share one sortable format.
        Cursor cursor = db.query(OPTION_TYPE_TABLE,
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

    public static void clear(DatabaseHandler handler) {
        SQLiteDatabase db = handler.getMyWritableDatabase();

        db.delete(OPTION_TYPE_TABLE, null, null);
    }
}
