/*
 * Stores payments made against offline bills in a local SQLite table keyed by the text id. insert
 * writes a list of payments in one transaction, getPaymentsByBillId returns all payments carrying
 * a given bill_id, and clear deletes every row. amount and converted_amount are declared REAL but
 * go into and out of the table as strings, so SQLite's type affinity sits between the model and
 * the stored value.
 */
package com.lorletor.cashbox.data.db.offline_tables;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.db.offline_tables.models.OfflinePayment;

import java.util.ArrayList;
import java.util.List;

public class OfflinePaymentTable {

    public static final String OFFLINE_PAYMENT_TABLE = "offline_payment";

    // Payment Table Columns Names
    private static final String ID = "id";
    private static final String BILL_ID = "bill_id";
    private static final String CURRENCY_ID = "currency_id";
    private static final String PAY_TYPE_ID = "pay_type_id";
    private static final String AMOUNT = "amount";
    private static final String DATE = "_date";
    private static final String SHOP_CURRENCY_RATE_ID = "shop_currency_rate_id";
    private static final String CONVERTED_AMOUNT = "converted_amount";

    public static final String CREATE_TABLE = "CREATE TABLE " + OFFLINE_PAYMENT_TABLE + "("
            + ID + " TEXT PRIMARY KEY,"
            + BILL_ID + " TEXT,"
            + CURRENCY_ID + " TEXT,"
            + PAY_TYPE_ID + " TEXT,"
            + AMOUNT + " REAL,"
            + DATE + " TEXT,"
            + SHOP_CURRENCY_RATE_ID + " TEXT,"
            + CONVERTED_AMOUNT + " REAL"
            + ")";


    /**
     * Writes all payments in one transaction, and any exception is printed and rolls the whole
     * list back. Every field except shopCurrencyRateId is bound with bindString, so a null in any
     * other field throws and undoes the batch.
     */
    public static void insert(DatabaseHandler db, List<OfflinePayment> payments) {
        SQLiteDatabase myWA = db.getMyWritableDatabase();
        SQLiteStatement insert = null;
        try {
            myWA.beginTransaction();
            insert = myWA.compileStatement(
                    "INSERT OR REPLACE INTO " + OFFLINE_PAYMENT_TABLE + " ("
                            + ID + ", "
                            + BILL_ID + ", "
                            + CURRENCY_ID + ", "
                            + PAY_TYPE_ID + ", "
                            + AMOUNT + ", "
                            + DATE + ", "
                            + SHOP_CURRENCY_RATE_ID + ", "
                            + CONVERTED_AMOUNT
                            + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

            for (int i = 0; i < payments.size(); i++) {
                OfflinePayment payment = payments.get(i);

                insert.bindString(1, payment.id);
                insert.bindString(2, payment.billId);
                insert.bindString(3, payment.currencyId);
                insert.bindString(4, payment.payTypeId);
                // Text bound into a REAL column is converted by SQLite's REAL affinity when it
                // looks like a number, so "12.5" is stored as the real 12.5. Text that is not
                // numeric is kept as text.
                insert.bindString(5, payment.amount);
                insert.bindString(6, payment.date);
                if (payment.shopCurrencyRateId == null) insert.bindNull(7); else insert.bindString(7, payment.shopCurrencyRateId);
                // converted_amount follows the same affinity rule as amount.
                insert.bindString(8, payment.convertedAmount);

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
        myWA.delete(OFFLINE_PAYMENT_TABLE, null, null);
    }

    /**
     * Finds the payments whose bill_id equals the escaped id, returning an empty list when none
     * match. Columns are read by position in CREATE_TABLE order.
     */
    public static List<OfflinePayment> getPaymentsByBillId(DatabaseHandler db, String billId) {
        SQLiteDatabase myWA = db.getMyWritableDatabase();
        String selectQuery = "SELECT * FROM " + OFFLINE_PAYMENT_TABLE + " WHERE "
                + BILL_ID + " = " + DatabaseUtils.sqlEscapeString(billId);

        Cursor cursor = myWA.rawQuery(selectQuery, null);

        List<OfflinePayment> payments = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                OfflinePayment payment = new OfflinePayment();
                payment.id = cursor.getString(0);
                payment.billId = cursor.getString(1);
                payment.currencyId = cursor.getString(2);
                payment.payTypeId = cursor.getString(3);
                // getString on a REAL value returns SQLite's text form of it. For example, an
                // amount inserted as "10" was stored as 10.0 and comes back as "10.0", not the
                // original string.
                payment.amount = cursor.getString(4);
                payment.date = cursor.getString(5);
                payment.shopCurrencyRateId = cursor.getString(6);
                payment.convertedAmount = cursor.getString(7);

                payments.add(payment);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return payments;
    }

}
