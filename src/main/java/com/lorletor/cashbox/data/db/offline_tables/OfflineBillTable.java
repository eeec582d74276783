/*
 * Stores bills created offline in a local SQLite table and tracks, through the is_synced flag,
 * whether each one has been sent. insert saves bills, getUnSyncedEntries returns those still
 * flagged 0, and updateSyncStatus sets the flag to 1 for given ids. The flow is to read the
 * unsynced bills, send them, then mark their ids. clear removes all rows. Rows are keyed by the
 * text id, so re-inserting a bill replaces it, and its is_synced value is replaced too.
 */
package com.lorletor.cashbox.data.db.offline_tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.db.offline_tables.models.OfflineBill;

import java.util.ArrayList;
import java.util.List;

public class OfflineBillTable {

    public static final String OFFLINE_BILL_TABLE = "offline_bill";

    // Bill Table Columns Names
    private static final String ID = "id";
    private static final String SHOP_ID = "shop_id";
    private static final String TRADE_POINT_ID = "trade_point_id";
    private static final String DESCRIPTION = "description";
    private static final String NUMBER = "_number";
    private static final String DATE = "_date";
    private static final String ASSISTANT_ID = "assistant_id";
    private static final String COMPANY_ID = "company_id";
    private static final String IS_SYNCED = "is_synced";
    private static final String LOYALTY_CARD_ID = "loyalty_card_id";

    public static final String CREATE_TABLE = "CREATE TABLE " + OFFLINE_BILL_TABLE + "("
            + ID + " TEXT PRIMARY KEY,"
            + SHOP_ID + " TEXT,"
            + TRADE_POINT_ID + " TEXT,"
            + DESCRIPTION + " TEXT,"
            + NUMBER + " TEXT,"
            + DATE + " TEXT,"
            + ASSISTANT_ID + " TEXT,"
            + COMPANY_ID+ " TEXT,"
            + IS_SYNCED + " INTEGER,"
            + LOYALTY_CARD_ID + " TEXT"
            + ")";


    /**
     * Uses the same one-transaction batch as the other tables: an exception is printed and the
     * whole list rolls back. id, shopId, tradePointId, number, date and companyId go straight to
     * bindString, so a null in any of them throws and undoes the batch. Only description,
     * assistantId and loyaltyCardId may be null, and an empty string there is stored as "" rather
     * than NULL.
     */
    public static void insert(DatabaseHandler db, List<OfflineBill> bills) {
        SQLiteDatabase myWA = db.getMyWritableDatabase();
        SQLiteStatement insert = null;
        try {
            myWA.beginTransaction();
            insert = myWA.compileStatement(
                    "INSERT OR REPLACE INTO " + OFFLINE_BILL_TABLE + " ("
                            + ID + ", "
                            + SHOP_ID + ", "
                            + TRADE_POINT_ID + ", "
                            + DESCRIPTION + ", "
                            + NUMBER + ", "
                            + DATE + ", "
                            + ASSISTANT_ID + ", "
                            + COMPANY_ID + ", "
                            + IS_SYNCED + ", "
                            + LOYALTY_CARD_ID
                            + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            for(int i = 0; i < bills.size(); i++) {
                OfflineBill bill = bills.get(i);

                insert.bindString(1, bill.id);
                insert.bindString(2, bill.shopId);
                insert.bindString(3, bill.tradePointId);
                if (bill.description == null) insert.bindNull(4); else insert.bindString(4, bill.description);
                insert.bindString(5, bill.number);
                insert.bindString(6, bill.date);
                if (bill.assistantId == null) insert.bindNull(7); else insert.bindString(7, bill.assistantId);
                insert.bindString(8, bill.companyId);
                // A bill inserted with isSynced true is stored as 1 and is never returned by
                // getUnSyncedEntries.
                insert.bindLong(9, bill.isSynced?1:0);
                if (bill.loyaltyCardId == null) insert.bindNull(10); else insert.bindString(10, bill.loyaltyCardId);

                insert.execute();
                insert.clearBindings();
            }

            myWA.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (insert != null) insert.close();
            myWA.endTransaction();
        }
    }

    public static void clear(DatabaseHandler db) {
        SQLiteDatabase myWA = db.getMyWritableDatabase();
        myWA.delete(OFFLINE_BILL_TABLE, null, null);
    }

    /**
     * Returns the bills with is_synced = 0 in whatever order SQLite yields, since there is no
     * ORDER BY, or an empty list when there are none. Columns are read by position. This works
     * because SELECT * returns them in CREATE_TABLE order, from index 0 for id to index 9 for
     * loyalty_card_id, so reordering the schema breaks these reads.
     */
    public static List<OfflineBill> getUnSyncedEntries(DatabaseHandler db) {
        SQLiteDatabase myWA = db.getMyWritableDatabase();
        Cursor cursor = myWA.rawQuery("SELECT * FROM " + OFFLINE_BILL_TABLE + " WHERE " +
                IS_SYNCED + " = 0", null);

        List<OfflineBill> bills = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                OfflineBill bill = new OfflineBill();
                bill.id = cursor.getString(0);
                bill.shopId = cursor.getString(1);
                bill.tradePointId = cursor.getString(2);
                bill.description = cursor.getString(3);
                bill.number = cursor.getString(4);
                bill.date = cursor.getString(5);
                bill.assistantId = cursor.getString(6);
                bill.companyId = cursor.getString(7);
                // Any stored value other than 1 reads back as false. Because the query filters on
                // 0, every bill returned here has isSynced false.
                bill.isSynced = cursor.getInt(8) == 1;
                bill.loyaltyCardId = cursor.getString(9);
                bills.add(bill);

            } while (cursor.moveToNext());
        }
        cursor.close();

        return bills;
    }

    /**
     * Marks the given ids as synced with a raw UPDATE. Each id is quoted by sqlEscapeString, which
     * wraps it in single quotes and doubles any inner quote. For example, ids a and o'k give WHERE
     * id IN ('a','o''k'). Ids that match no row are ignored.
     */
    public static void updateSyncStatus(DatabaseHandler db, List<String> ids) {
        SQLiteDatabase myWA = db.getMyWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(IS_SYNCED, 1);

        StringBuilder values = new StringBuilder("IN (");
        for (int i = 0; i < ids.size(); i++) {
            values.append(DatabaseUtils.sqlEscapeString(ids.get(i)));
            // A comma goes only between entries, so the last id is followed directly by the
            // closing parenthesis appended in the statement below.
            if (i < ids.size()-1) values.append(",");
        }

        myWA.execSQL("UPDATE " + OFFLINE_BILL_TABLE + " SET " + IS_SYNCED + " = 1 WHERE " + ID + " " +
                values.append(")"));
    }
}
