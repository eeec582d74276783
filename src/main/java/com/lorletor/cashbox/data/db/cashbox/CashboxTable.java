/*
 * Keeps a local SQLite copy of cashbox records built from Cashbox objects. CREATE_TABLE defines
 * the schema, insert upserts a list in one transaction, getSyncDate reads the greatest updated_at
 * string stored, and clear deletes every row. Each method opens the database through
 * DatabaseHandler.getMyWritableDatabase. The column constants are shared by the schema and the
 * statements, so the table must exist from CREATE_TABLE before any other method runs.
 */
package com.lorletor.cashbox.data.db.cashbox;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.Cashbox;

import java.util.List;

public class CashboxTable {
    public static final String CASHBOX_TABLE = "cashbox";

    private static final String TAG = CashboxTable.class.getSimpleName();

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String SHOP_ID = "shop_id";
    private static final String CONTR_CHECKING_ACC_ID = "contractor_checking_account_id";
    private static final String STATUS = "status";
    private static final String IS_DEFAULT = "is_default";
    private static final String IS_ACTIVE = "is_active";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    /**
     * id is the primary key, which lets the INSERT OR REPLACE in insert overwrite an existing row
     * with the same id; booleans are stored as INTEGER 1 or 0.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + CASHBOX_TABLE + "("
            + ID + " TEXT PRIMARY KEY,"
            + NAME + " TEXT,"
            + SHOP_ID + " TEXT,"
            + CONTR_CHECKING_ACC_ID + " TEXT,"
            + STATUS + " TEXT,"
            + IS_DEFAULT + " INTEGER,"
            + IS_ACTIVE + " INTEGER,"
            + CREATED_AT + " TEXT,"
            + UPDATED_AT + " TEXT)";

    /**
     * Items whose isValid returns false are skipped without notice. A replaced row is written
     * whole, so a field bound as NULL here clears whatever the old row held.
     */
    public static void insert(DatabaseHandler db, List<Cashbox> cashboxes) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        SQLiteStatement statement = null;
        try {
            database.beginTransaction();
            // Compiled once and reused for every row; the nine placeholders match the column list
            // by position, so adding a column means changing both lists and every bind index after
            // it.
            statement = database.compileStatement("INSERT OR REPLACE INTO "
                    + CASHBOX_TABLE
                    + " ("
                    + ID + ", "
                    + NAME + ", "
                    + SHOP_ID + ", "
                    + CONTR_CHECKING_ACC_ID + ", "
                    + STATUS + ", "
                    + IS_DEFAULT + ", "
                    + IS_ACTIVE + ", "
                    + CREATED_AT + ", "
                    + UPDATED_AT + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");

            for (int i = 0; i < cashboxes.size(); i++) {
                Cashbox cashbox = cashboxes.get(i);
                if (cashbox.isValid()) {
                    statement.bindString(1, cashbox.id);
                    // TextUtils.isEmpty is true for both null and "", so an empty name is stored
                    // as NULL rather than as an empty string.
                    if (TextUtils.isEmpty(cashbox.name))
                        statement.bindNull(2);
                    else
                        statement.bindString(2, cashbox.name);
                    // shop_id, created_at and updated_at go through bindString with no empty
                    // check; bindString rejects null with IllegalArgumentException, which lands in
                    // the catch and rolls back the whole batch.
                    statement.bindString(3, cashbox.shopId);
                    if (TextUtils.isEmpty(cashbox.contractorCheckingAccountId))
                        statement.bindNull(4);
                    else
                        statement.bindString(4, cashbox.contractorCheckingAccountId);
                    if (TextUtils.isEmpty(cashbox.status))
                        statement.bindNull(5);
                    else
                        statement.bindString(5, cashbox.status);
                    // For example, isDefault true binds 1 and false binds 0.
                    statement.bindLong(6, cashbox.isDefault ? 1 : 0);
                    statement.bindLong(7, cashbox.isActive ? 1 : 0);

                    statement.bindString(8, cashbox.createdAt);

                    statement.bindString(9, cashbox.updatedAt);


                    statement.execute();
                    statement.clearBindings();
                }
            }

            // Reached only if no row threw; without this mark, endTransaction in finally rolls
            // back every row written in this call.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // The error is printed, not rethrown, so a caller cannot tell a rolled-back insert
            // from a successful one.
            e.printStackTrace();
        } finally {
            if (statement != null) statement.close();
            database.endTransaction();
        }
    }

    public static String getSyncDate(DatabaseHandler db) {
        String value = null;
        SQLiteDatabase database = db.getMyWritableDatabase();
        // Sorts the TEXT column as strings and keeps one row; SQLite puts NULL last in descending
        // order, so null is returned only when the table is empty or every updated_at is NULL.
        Cursor cursor = database.query(CASHBOX_TABLE, new String[]{UPDATED_AT}, null, null, null, null, UPDATED_AT + " DESC", "1");
        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }

    public static void clear(DatabaseHandler db) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        database.delete(CASHBOX_TABLE, null, null);
    }
}
