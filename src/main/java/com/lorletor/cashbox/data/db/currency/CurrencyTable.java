/*
 * Stores currency records in a local SQLite table: CREATE_TABLE gives the schema, insert writes a
 * list in one transaction, getSyncDate reads the newest updated_at value and clear empties the
 * table. Every method opens the database through DatabaseHandler.getMyWritableDatabase and uses
 * the same column-name constants, so renaming a column here changes the schema, the writes and the
 * reads together.
 */
package com.lorletor.cashbox.data.db.currency;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.Currency;

import java.util.List;

public class CurrencyTable {

    private static final String TAG = "CurrencyTable";

    public static final String CURRENCY_TABLE        = "currency";

    private static final String ID          = "id";
    private static final String NAME        = "name";
    private static final String SYMBOL      = "symbol";
    private static final String ISO_CODE    = "iso_code";
    private static final String UNIT        = "unit";
    private static final String IS_ACTIVE     = "is_active";
    private static final String CREATED_AT  = "created_at";
    private static final String UPDATED_AT  = "updated_at";

    /**
     * Column order here fixes the column order of the table. Because id is the primary key, two
     * rows cannot share an id, which is what lets the INSERT OR REPLACE in insert act as an
     * upsert. is_active holds 1 or 0.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + CURRENCY_TABLE + "("
            + ID        + " TEXT PRIMARY KEY,"
            + NAME      + " TEXT,"
            + SYMBOL    + " TEXT,"
            + ISO_CODE  + " TEXT,"
            + UNIT      + " TEXT,"
            + IS_ACTIVE  + " INTEGER,"
            + CREATED_AT + " TEXT,"
            + UPDATED_AT + " TEXT"
            + ")";


    /**
     * Writes all valid currencies in one transaction. If any statement throws, the catch skips
     * setTransactionSuccessful and endTransaction rolls back every row of this call, so the table
     * is left as it was before the call.
     */
    public static void insert(DatabaseHandler databaseHandler, List<Currency> currencies) {
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        SQLiteStatement insert = null;
        try {
            db.beginTransaction();
            int size = currencies.size();
            // Compiled once and reused for each row; INSERT OR REPLACE overwrites a stored
            // currency with the same id, replacing all eight columns.
            insert = db.compileStatement("INSERT OR REPLACE INTO " + CurrencyTable.CURRENCY_TABLE + " (" +
                    ID              + ", " +
                    NAME            + ", " +
                    SYMBOL          + ", " +
                    ISO_CODE        + ", " +
                    UNIT            + ", " +
                    IS_ACTIVE       + ", " +
                    CREATED_AT      + ", " +
                    UPDATED_AT      +
                    ") VALUES (" +
                    "?, ?, ?, ?, ?, ?, ?, ?)");

            for (int i = 0; i < size; i++) {
                Currency currency = currencies.get(i);
                // Currencies that fail isValid are skipped without stopping the batch.
                if (currency.isValid()) {
                    insert.bindString(1, currency.id);
                    // Null or empty text is stored as NULL, so reads never see an empty string in
                    // these four columns.
                    if (TextUtils.isEmpty(currency.name)) {
                        insert.bindNull(2);
                    } else {
                        insert.bindString(2, currency.name);
                    }
                    if (TextUtils.isEmpty(currency.symbol)) {
                        insert.bindNull(3);
                    } else {
                        insert.bindString(3, currency.symbol);
                    }
                    if (TextUtils.isEmpty(currency.isoCode)) {
                        insert.bindNull(4);
                    } else {
                        insert.bindString(4, currency.isoCode);
                    }
                    if (TextUtils.isEmpty(currency.unit)) {
                        insert.bindNull(5);
                    } else {
                        insert.bindString(5, currency.unit);
                    }
                    insert.bindLong(6, currency.isActive ? 1 : 0);
                    insert.bindString(7, currency.createdAt);
                    insert.bindString(8, currency.updatedAt);

                    insert.execute();
                    // Clearing stops a value bound for one row from carrying over into the next.
                    insert.clearBindings();
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (insert != null) insert.close();
            db.endTransaction();
        }
    }

    /**
     * Returns the largest updated_at as text, or null when the table is empty. Rows are ordered by
     * string comparison, and SQLite sorts NULL below every value, so NULL comes back only if no
     * row has a date. The result is the latest date only when all dates share one sortable text
     * format.
     */
    public static String getSyncDate(DatabaseHandler databaseHandler) {
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();

        Cursor cursor = db.query(CURRENCY_TABLE, new String[]{UPDATED_AT}, null, null, null, null, UPDATED_AT + " DESC", "1");

        String updated_at = null;
        if (cursor.moveToFirst()) {
            updated_at = cursor.getString(0);
        }
        cursor.close();

        return (updated_at);
    }

    public static void clear(DatabaseHandler databaseHandler) {
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();

        // A null where clause deletes every row; the table itself stays.
        db.delete(CURRENCY_TABLE, null, null);
    }
}
