/*
 * Stores PayType objects in the pay_type SQLite table; in this class the constant named
 * OPTION_TYPE_TABLE holds that table name. The static helpers take a DatabaseHandler and keep no
 * state. insert upserts a list in one transaction, getSyncDate returns the greatest updated_at,
 * and clear deletes all rows. The table built from CREATE_TABLE has to exist first.
 */
package com.lorletor.cashbox.data.db.pay_type;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.PayType;

import java.util.List;

public class PayTypeTable {

    public static final String OPTION_TYPE_TABLE = "pay_type";

    private static final String TAG = "PayTypeTable";

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    /**
     * Only four columns. id as primary key lets INSERT OR REPLACE overwrite a pay type with a
     * matching id.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + OPTION_TYPE_TABLE
            + "("
            + ID + " TEXT PRIMARY KEY, "
            + NAME + " TEXT,"
            + CREATED_AT + " TEXT,"
            + UPDATED_AT + " TEXT"
            + ")";

    /**
     * Items failing isValid() are left out. An exception is printed and swallowed, the batch then
     * rolls back in finally, and the caller cannot tell that this happened.
     */
    public static void insert(DatabaseHandler handler, List<PayType> payTypesList) {
        SQLiteDatabase mainDb = handler.getMyWritableDatabase();
        SQLiteStatement sqLiteStatement = null;
        try {
            mainDb.beginTransaction();

            sqLiteStatement = mainDb.compileStatement("INSERT OR REPLACE INTO " + OPTION_TYPE_TABLE + " (id, name, created_at, updated_at) VALUES (?, ?, ?, ?)");
            for (int i = 0; i < payTypesList.size(); i++) {
                PayType payType = payTypesList.get(i);

                if (payType.isValid()) {
                    sqLiteStatement.bindString(1, payType.id);
                    // name, createdAt and updatedAt are written as NULL when empty. Only id goes
                    // through bindString unchecked, and bindString throws on null.
                    if (TextUtils.isEmpty(payType.name))
                        sqLiteStatement.bindNull(2);
                    else
                        sqLiteStatement.bindString(2, payType.name);
                    if (TextUtils.isEmpty(payType.createdAt))
                        sqLiteStatement.bindNull(3);
                    else
                        sqLiteStatement.bindString(3, payType.createdAt);
                    if (TextUtils.isEmpty(payType.updatedAt))
                        sqLiteStatement.bindNull(4);
                    else
                        sqLiteStatement.bindString(4, payType.updatedAt);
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
            mainDb.endTransaction();
        }
    }

    public static String getSyncDate(DatabaseHandler handler) {
        SQLiteDatabase db = handler.getMyWritableDatabase();
        String syncDate = null;

        // Ordered by updated_at descending with limit 1, where NULLs sort last. With rows holding
        // NULL and "x" the result is "x", and an empty table gives null.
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
