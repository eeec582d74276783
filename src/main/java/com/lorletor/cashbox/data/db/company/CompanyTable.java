/*
 * Mirrors server company records into a local SQLite table. insert upserts a list by id inside one
 * transaction, getSyncDate returns the greatest updated_at text, and clear deletes all rows. Each
 * method gets its connection from DatabaseHandler.getMyWritableDatabase and relies on the table
 * created from CREATE_TABLE.
 */
package com.lorletor.cashbox.data.db.company;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.Company;

import java.util.List;

public class CompanyTable {
    public static final String COMPANY_TABLE = "company";

    private static final String TAG = CompanyTable.class.getSimpleName();

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String COUNTRY_ID = "country_id";
    private static final String CITY_ID = "city_id";
    private static final String IS_ACTIVE = "is_active";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    /**
     * id as primary key lets INSERT OR REPLACE swap a whole row; is_active holds 1 or 0.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + COMPANY_TABLE + "("
            + ID + " TEXT PRIMARY KEY,"
            + NAME + " TEXT,"
            + COUNTRY_ID + " TEXT,"
            + CITY_ID + " TEXT,"
            + IS_ACTIVE + " INTEGER,"
            + CREATED_AT + " TEXT,"
            + UPDATED_AT + " TEXT)";

    /**
     * Rows failing isValid are skipped; a duplicate id replaces the stored row, and its columns
     * are overwritten even where the new value is NULL.
     */
    public static void insert(DatabaseHandler db, List<Company> items) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        SQLiteStatement statement = null;
        try {
            database.beginTransaction();
            // Seven placeholders map by position to the listed columns.
            statement = database.compileStatement("INSERT OR REPLACE INTO "
                    + COMPANY_TABLE
                    + " ("
                    + ID + ", "
                    + NAME + ", "
                    + COUNTRY_ID + ", "
                    + CITY_ID + ", "
                    + IS_ACTIVE + ", "
                    + CREATED_AT + ", "
                    + UPDATED_AT + ") VALUES (?, ?, ?, ?, ?, ?, ?)");

            for (int i = 0; i < items.size(); i++) {
                Company company = items.get(i);
                if (company.isValid()) {
                    // id is the only column bound without an empty check; every other text field
                    // turns null or "" into NULL.
                    statement.bindString(1, company.id);
                    if (TextUtils.isEmpty(company.name))
                        statement.bindNull(2);
                    else
                        statement.bindString(2, company.name);
                    if (TextUtils.isEmpty(company.countryId))
                        statement.bindNull(3);
                    else
                        statement.bindString(3, company.countryId);
                    if (TextUtils.isEmpty(company.cityId))
                        statement.bindNull(4);
                    else
                        statement.bindString(4, company.cityId);
                    // For example, isActive true stores 1 and false stores 0.
                    statement.bindLong(5, company.isActive ? 1 : 0);
                    if (TextUtils.isEmpty(company.createdAt))
                        statement.bindNull(6);
                    else
                        statement.bindString(6, company.createdAt);
                    if (TextUtils.isEmpty(company.updatedAt))
                        statement.bindNull(7);
                    else
                        statement.bindString(7, company.updatedAt);
                    statement.execute();
                    // Resets the bound values so the next row starts with no parameters set.
                    statement.clearBindings();
                }
            }

            // Without this call, endTransaction rolls back every insert in this batch; an
            // exception on any row skips it.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // Failures are printed and swallowed, so the caller gets no signal that nothing was
            // saved.
            e.printStackTrace();
        } finally {
            if (statement != null) statement.close();
            database.endTransaction();
        }
    }

    public static String getSyncDate(DatabaseHandler db) {
        String value = null;
        SQLiteDatabase database = db.getMyWritableDatabase();
        // A text sort on updated_at, limited to one row; NULLs sort last when descending, and an
        // empty table returns null.
        Cursor cursor = database.query(COMPANY_TABLE, new String[]{UPDATED_AT}, null, null, null, null, UPDATED_AT + " DESC", "1");
        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }

    public static void clear(DatabaseHandler db) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        database.delete(COMPANY_TABLE, null, null);
    }
}
