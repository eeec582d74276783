/*
 * Static helpers that store Assistant objects in a SQLite table and read them back, always through
 * the DatabaseHandler's writable database. insert writes a whole list inside one transaction with
 * a single compiled INSERT OR REPLACE statement, so a row whose id already exists is overwritten.
 * getAssistants reads every row back by column position, which ties it to the column order in
 * CREATE_TABLE. clear deletes all rows, and getSyncDate returns null without querying.
 */
package com.lorletor.cashbox.data.db.assistant;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.Assistant;

import java.util.ArrayList;
import java.util.List;

public class AssistantTable {
    private static final String TAG = "AssistantTable";

    //TABLE
    public static final String ASSISTANT_TABLE = "assistant";

    //FIELD
    private static final String ID = "id";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String FULL_NAME = "full_name";
    private static final String PHONE = "phone";
    private static final String SALES_COMMISSION = "sales_commission";

    /**
     * Column order here is the order getAssistants reads by index (0 id through 5
     * sales_commission), so adding or reordering columns means updating those indexes too.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + ASSISTANT_TABLE + "(" +
                    ID + " TEXT PRIMARY KEY, " +
                    FIRST_NAME + " TEXT," +
                    LAST_NAME + " INTEGER," +
                    FULL_NAME + " TEXT," +
                    PHONE + " TEXT," +
                    SALES_COMMISSION + " INTEGER" +
                    ")";

    //INSERT
    public static void insert(DatabaseHandler databaseHandler, List<Assistant> assistants) {
        SQLiteDatabase writeDb = databaseHandler.getMyWritableDatabase();
        SQLiteStatement statement = null;

        try {
            // The whole list is written in one transaction: if any step throws, the exception is
            // printed, setTransactionSuccessful is skipped and endTransaction rolls back every row
            // of this call.
            writeDb.beginTransaction();
            // Compiled once and reused for each row; a row with an id already in the table
            // replaces the old row.
            statement = writeDb.compileStatement("INSERT OR REPLACE INTO " + ASSISTANT_TABLE + " " +
                    "(" + ID + ", " + FIRST_NAME + ", " + LAST_NAME + ", " + FULL_NAME + ", " + PHONE + ", " + SALES_COMMISSION + ") " +
                    "VALUES (?, ?, ?, ?, ?, ?)");

            for (int i = 0; i < assistants.size(); i++) {
                Assistant assistant = assistants.get(i);

                // Items that fail isValid are skipped silently while the rest are still written.
                if (assistant.isValid()) {
                    statement.bindString(1, assistant.id);
                    // Null or empty strings are stored as SQL NULL rather than "", so
                    // getAssistants returns null for them.
                    if (TextUtils.isEmpty(assistant.firstName)) statement.bindNull(2);
                    else statement.bindString(2, assistant.firstName);
                    if (TextUtils.isEmpty(assistant.lastName)) statement.bindNull(3);
                    else statement.bindString(3, assistant.lastName);
                    // createFullName is called twice, once for the empty check and once for the
                    // bind.
                    if (TextUtils.isEmpty(assistant.createFullName())) statement.bindNull(4);
                    else statement.bindString(4, assistant.createFullName());
                    if (TextUtils.isEmpty(assistant.phone)) statement.bindNull(5);
                    else statement.bindString(5, assistant.phone);
                    statement.bindLong(6, assistant.salesCommission);
                    statement.execute();
                    // Resets the parameters before the next row binds its own values.
                    statement.clearBindings();
                }
            }

            writeDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // statement is still null when compileStatement itself threw.
            if (statement != null) statement.close();
            writeDb.endTransaction();
        }
    }

    public static String getSyncDate(DatabaseHandler databaseHandler) {
        return null;
    }

    public static void clear(DatabaseHandler databaseHandler) {
        SQLiteDatabase writableDb = databaseHandler.getMyWritableDatabase();
        // A null where clause deletes every row; this runs outside any transaction.
        writableDb.delete(ASSISTANT_TABLE, null, null);
    }

    public static List<Assistant> getAssistants(DatabaseHandler databaseHandler) {
        List<Assistant> assistants = new ArrayList<>();
        SQLiteDatabase writableDb = databaseHandler.getMyWritableDatabase();

        String query = "SELECT * FROM " + ASSISTANT_TABLE;
        // SELECT * returns columns in CREATE_TABLE order, which the index-based reads below rely
        // on; an empty table yields an empty list.
        Cursor cursor = writableDb.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Assistant assistant = new Assistant();

                assistant.id = cursor.getString(0);
                assistant.firstName = cursor.getString(1);
                assistant.lastName = cursor.getString(2);
                assistant.fullName = cursor.getString(3);
                assistant.phone = cursor.getString(4);
                assistant.salesCommission = cursor.getInt(5);

                assistants.add(assistant);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return assistants;
    }
}
