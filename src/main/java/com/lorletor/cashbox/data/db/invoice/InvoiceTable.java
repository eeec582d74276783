/*
 * Caches invoice documents in a SQLite table with nineteen columns: document identity and status,
 * related ids for user, stock, shop, contractor, currency, inventory and relocation, and cost
 * figures. insert writes a list in one transaction, getSyncDate reads the newest updated_at, and
 * clear removes all rows. All three use the shared column constants, so the schema and the
 * statements stay aligned.
 */
package com.lorletor.cashbox.data.db.invoice;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.Invoice;

import java.util.List;

public class InvoiceTable {

    private static final String TAG = "InvoiceTable";

    public static final String INVOICE_TABLE        = "invoice";

    private static final String ID                      = "id";
    private static final String DOCUMENT_TYPE           = "document_type";
    private static final String DOCUMENT_NUMBER         = "document_number";
    private static final String DOCUMENT_DATE           = "document_date";
    private static final String STATUS                  = "status";
    private static final String ADD_COST                = "additional_cost";
    private static final String NOTE                    = "note";
    private static final String USER_ID                 = "user_id";
    private static final String STOCK_ID                = "stock_id";
    private static final String SHOP_ID                 = "shop_id";
    private static final String CONTRACTOR_ID           = "contractor_id";
    private static final String CURRENCY_ID             = "currency_id";
    private static final String INVENTORY_ID            = "inventory_id";
    private static final String RELOCATION_ID           = "relocation_id";
    private static final String COST                    = "cost";
    private static final String COST_WITH_TAX           = "cost_with_tax";
    private static final String COST_TAX                = "cost_tax";
    private static final String CREATED_AT              = "created_at";
    private static final String UPDATED_AT              = "updated_at";

    /**
     * Money fields are REAL, so amounts are kept as floating point; the rest are TEXT. Because id
     * is the primary key, the INSERT OR REPLACE in insert replaces an invoice with the same id
     * instead of adding a second row.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + INVOICE_TABLE + "("
            + ID                + " TEXT PRIMARY KEY,"
            + DOCUMENT_TYPE     + " TEXT,"
            + DOCUMENT_NUMBER   + " TEXT,"
            + DOCUMENT_DATE     + " TEXT,"
            + STATUS            + " TEXT,"
            + ADD_COST          + " REAL,"
            + NOTE              + " TEXT,"
            + USER_ID           + " TEXT,"
            + STOCK_ID          + " TEXT,"
            + SHOP_ID           + " TEXT,"
            + CONTRACTOR_ID     + " TEXT,"
            + CURRENCY_ID       + " TEXT,"
            + INVENTORY_ID      + " TEXT,"
            + RELOCATION_ID     + " TEXT,"
            + COST              + " REAL,"
            + COST_WITH_TAX     + " REAL,"
            + COST_TAX          + " REAL,"
            + CREATED_AT        + " TEXT,"
            + UPDATED_AT        + " TEXT"
            + ")";

    /**
     * Upserts the valid invoices of the list in a single transaction. The nineteen placeholders
     * map in order to the column list, so binding index n must match the nth column; adding a
     * column to the statement means shifting its index and every later one. An exception reaches
     * the catch before setTransactionSuccessful, and endTransaction then rolls back the whole
     * batch.
     */
    public static void insert(DatabaseHandler databaseHandler, List<Invoice> invoiceList) {
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        SQLiteStatement insert = null;
        try {
            db.beginTransaction();
            int size = invoiceList.size();
            insert = db.compileStatement("INSERT OR REPLACE INTO " + InvoiceTable.INVOICE_TABLE + " (" +
                    ID + ", " +
                    DOCUMENT_TYPE + ", " +
                    DOCUMENT_NUMBER + ", " +
                    DOCUMENT_DATE + ", " +
                    STATUS + ", " +
                    ADD_COST + ", " +
                    NOTE + ", " +
                    USER_ID + ", " +
                    STOCK_ID + ", " +
                    SHOP_ID + ", " +
                    CONTRACTOR_ID + ", " +
                    CURRENCY_ID + ", " +
                    INVENTORY_ID + ", " +
                    RELOCATION_ID + ", " +
                    COST + ", " +
                    COST_WITH_TAX + ", " +
                    COST_TAX + ", " +
                    CREATED_AT + ", " +
                    UPDATED_AT + ") VALUES (" +
                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            for (int i = 0; i < size; i++) {
                Invoice invoice = invoiceList.get(i);
                // Invalid invoices are skipped, and the rest of the list is still written.
                if (invoice.isValid()) {

                    insert.bindString(1, invoice.id);
                    // Each optional text field becomes NULL when it is null or empty, so an empty
                    // document number or note is stored the same way as a missing one.
                    if (TextUtils.isEmpty(invoice.documentType)) {
                        insert.bindNull(2);
                    } else {
                        insert.bindString(2, invoice.documentType);
                    }
                    if (TextUtils.isEmpty(invoice.documentNumber)) {
                        insert.bindNull(3);
                    } else {
                        insert.bindString(3, invoice.documentNumber);
                    }
                    if (TextUtils.isEmpty(invoice.documentDate)) {
                        insert.bindNull(4);
                    } else {
                        insert.bindString(4, invoice.documentDate);
                    }
                    if (TextUtils.isEmpty(invoice.status)) {
                        insert.bindNull(5);
                    } else {
                        insert.bindString(5, invoice.status);
                    }

                    // Numeric fields are always bound as numbers and never become NULL, unlike the
                    // optional text fields around them.
                    insert.bindDouble(6, invoice.additionalCost);

                    if (TextUtils.isEmpty(invoice.note)) {
                        insert.bindNull(7);
                    } else {
                        insert.bindString(7, invoice.note);
                    }
                    if (TextUtils.isEmpty(invoice.userId)) {
                        insert.bindNull(8);
                    } else {
                        insert.bindString(8, invoice.userId);
                    }
                    if (TextUtils.isEmpty(invoice.stockId)) {
                        insert.bindNull(9);
                    } else {
                        insert.bindString(9, invoice.stockId);
                    }
                    if (TextUtils.isEmpty(invoice.shopId)) {
                        insert.bindNull(10);
                    } else {
                        insert.bindString(10, invoice.shopId);
                    }
                    if (TextUtils.isEmpty(invoice.contractorId)) {
                        insert.bindNull(11);
                    } else {
                        insert.bindString(11, invoice.contractorId);
                    }
                    if (TextUtils.isEmpty(invoice.currencyId)) {
                        insert.bindNull(12);
                    } else {
                        insert.bindString(12, invoice.currencyId);
                    }
                    if (TextUtils.isEmpty(invoice.inventoryId)) {
                        insert.bindNull(13);
                    } else {
                        insert.bindString(13, invoice.inventoryId);
                    }
                    if (TextUtils.isEmpty(invoice.relocationId)) {
                        insert.bindNull(14);
                    } else {
                        insert.bindString(14, invoice.relocationId);
                    }
                    insert.bindDouble(15, invoice.cost);
                    insert.bindDouble(16, invoice.costWithTax);
                    insert.bindDouble(17, invoice.costTax);
                    // The timestamps are bound without the empty check, so an empty string is
                    // stored as it is; getSyncDate later orders rows by updated_at.
                    insert.bindString(18, invoice.createdAt);
                    insert.bindString(19, invoice.updatedAt);

                    insert.execute();
                    insert.clearBindings();
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // insert is still null when an exception happened before compileStatement, so close is
            // guarded.
            if (insert != null) {
                insert.close();
            }
            db.endTransaction();
        }
    }

    /**
     * Works like the currency table's getSyncDate: it returns the highest updated_at by text order
     * from one row, or null for an empty table. NULL dates sort last in DESC order, so NULL is
     * returned only if no row has a date.
     */
    public static String getSyncDate(DatabaseHandler databaseHandler) {
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();

        Cursor cursor = db.query(INVOICE_TABLE, new String[]{UPDATED_AT}, null, null, null, null, UPDATED_AT + " DESC", "1");

        String updated_at = null;
        if (cursor.moveToFirst()) {
            updated_at = cursor.getString(0);
        }
        cursor.close();

        return (updated_at);
    }

    public static void clear(DatabaseHandler databaseHandler) {
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();

        // Deletes every invoice row but keeps the table and its schema.
        db.delete(INVOICE_TABLE, null, null);
    }

}
