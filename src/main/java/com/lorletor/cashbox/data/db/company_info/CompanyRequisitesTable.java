/*
 * Holds the company's registration details (INN, company name, juridical address) in a four-column
 * SQLite table. insert upserts a list by id in one transaction, clear deletes all rows, and
 * getRequisite reads one row back into a CompanyRequisite. getSyncDate never queries the table.
 * Every method reaches the database through DatabaseHandler.getMyWritableDatabase.
 */
package com.lorletor.cashbox.data.db.company_info;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.CompanyRequisite;

import java.util.List;

public class CompanyRequisitesTable {
    public static final String COMPANY_REQUISITE_TABLE = "company_requisite";

    private static final String TAG = CompanyRequisitesTable.class.getSimpleName();

    private static final String ID = "id";
    private static final String INN = "inn";
    private static final String NAME = "company_name";
    private static final String ADDRESS = "juridical_address";

    /**
     * The order of these four columns is what getRequisite reads by index, so reordering them
     * breaks that mapping.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + COMPANY_REQUISITE_TABLE + "("
            + ID + " TEXT PRIMARY KEY,"
            + INN + " TEXT,"
            + NAME + " TEXT,"
            + ADDRESS + " TEXT)";

    /**
     * Skips items that fail isValid; a row with an existing id is replaced whole, and empty fields
     * are written as NULL.
     */
    public static void insert(DatabaseHandler db, List<CompanyRequisite> items) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        SQLiteStatement statement = null;
        try {
            database.beginTransaction();
            statement = database.compileStatement("INSERT OR REPLACE INTO "
                    + COMPANY_REQUISITE_TABLE
                    + " ("
                    + ID + ", "
                    + INN + ", "
                    + NAME + ", "
                    + ADDRESS + ") VALUES (?, ?, ?, ?)");

            for (int i = 0; i < items.size(); i++) {
                CompanyRequisite requisite = items.get(i);
                if (requisite.isValid()) {
                    // id is bound unguarded; a null id makes bindString throw, and the catch
                    // leaves the batch rolled back.
                    statement.bindString(1, requisite.id);
                    if (TextUtils.isEmpty(requisite.inn))
                        statement.bindNull(2);
                    else
                        statement.bindString(2, requisite.inn);
                    if (TextUtils.isEmpty(requisite.companyName))
                        statement.bindNull(3);
                    else
                        statement.bindString(3, requisite.companyName);
                    if (TextUtils.isEmpty(requisite.juridicalAddress))
                        statement.bindNull(4);
                    else
                        statement.bindString(4, requisite.juridicalAddress);

                    statement.execute();
                    statement.clearBindings();
                }
            }

            // Marks the batch for commit; reached only if every row executed without an exception.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (statement != null) statement.close();
            database.endTransaction();
        }
    }

    /**
     * Returns null whatever the table holds, which matches what the other tables' getSyncDate
     * returns for an empty table.
     */
    public static String getSyncDate(DatabaseHandler db) {
        return null;
    }

    public static void clear(DatabaseHandler db) {
        SQLiteDatabase database = db.getMyWritableDatabase();
        database.delete(COMPANY_REQUISITE_TABLE, null, null);
    }

    public static CompanyRequisite getRequisite(DatabaseHandler db) {
        CompanyRequisite companyRequisite = null;
        SQLiteDatabase database = db.getMyWritableDatabase();
        // SELECT * with LIMIT 1 and no ORDER BY; when several rows exist, which one comes back is
        // not fixed.
        Cursor cursor = database.rawQuery("SELECT * FROM " + COMPANY_REQUISITE_TABLE + " LIMIT 1", null);
        if (cursor.moveToFirst()) {
            companyRequisite = new CompanyRequisite();
            // Columns are read by position 0 to 3, relying on CREATE_TABLE order: id, inn,
            // company_name, juridical_address.
            companyRequisite.id = cursor.getString(0);
            companyRequisite.inn = cursor.getString(1);
            companyRequisite.companyName = cursor.getString(2);
            companyRequisite.juridicalAddress = cursor.getString(3);
        }
        cursor.close();
        // Null when the table is empty; otherwise fields stored as NULL come back as null.
        return companyRequisite;
    }
}
