/*
 * Keeps a local SQLite copy of invoice product rows. CREATE_TABLE defines the schema, insert
 * writes a batch of items in one transaction, getSyncDate reads the newest updated_at value, and
 * clear empties the table. insert and CREATE_TABLE share the column constants, so a new column
 * must be added to the schema, to the INSERT column list, to the placeholder list and to the bind
 * calls, keeping their order aligned. Rows are keyed by the text id, so inserting an item whose id
 * already exists replaces the stored row instead of adding a second one.
 */
package com.lorletor.cashbox.data.db.invoice_product;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.InvoiceProduct;

import java.util.List;

public class InvoiceProductTable {
    private static final String TAG = "InvoiceProductTable";

    public static final String INVOICE_PRODUCT_TABLE = "invoice_product";

    // InvoiceProduct Table Columns Names
    private static final String ID = "id";
    private static final String COUNT = "count";
    private static final String COST = "cost";
    private static final String COST_WITH_TAX = "cost_with_tax";
    private static final String EXPIRATION_DATE = "expiration_date";
    private static final String DOCUMENT_ID = "document_id";
    private static final String PRODUCT_TYPE = "product_type";
    private static final String PRODUCT_ID = "product_id";
    private static final String COST_PRICE = "cost_price";
    private static final String BALANCE = "balance";
    private static final String ADD_COST = "additional_cost";
    private static final String UNIT_TYPE = "unit_type";
    private static final String UNIT_ID = "unit_id";
    private static final String UNIT_COUNT = "unit_count";
    private static final String IS_ACTIVE = "is_active";
    private static final String RECEIVED_PRODUCT_ID = "received_product_id";
    private static final String PER_UNIT_COST_PRICE = "per_unit_cost_price";
    private static final String SHOP_ID = "shop_id";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";


    /**
     * SQLite has no boolean type, so is_active is kept as INTEGER 1 or 0. Dates and ids are kept
     * as TEXT, and quantities and money as REAL.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + INVOICE_PRODUCT_TABLE + "("
            + ID + " TEXT PRIMARY KEY,"
            + COUNT + " REAL,"
            + COST + " REAL,"
            + COST_WITH_TAX + " REAL,"
            + EXPIRATION_DATE + " TEXT" + ","
            + DOCUMENT_ID + " TEXT"+ ","
            + PRODUCT_TYPE + " TEXT" + ","
            + PRODUCT_ID + " TEXT" + ","
            + COST_PRICE + " REAL,"
            + BALANCE+ " REAL,"
            + ADD_COST + " REAL,"
            + UNIT_TYPE + " TEXT" + ","
            + UNIT_ID + " TEXT" + ","
            + UNIT_COUNT+ " REAL,"
            + IS_ACTIVE + " INTEGER,"
            + RECEIVED_PRODUCT_ID + " TEXT,"
            + PER_UNIT_COST_PRICE+ " REAL,"
            + SHOP_ID+ " TEXT,"
            + CREATED_AT+ " TEXT,"
            + UPDATED_AT+ " TEXT"
            + ")";

    /**
     * Writes the items with one compiled statement inside a single transaction. If any bind or
     * execute throws, the exception is only printed and endTransaction runs without
     * setTransactionSuccessful, so the whole batch rolls back, including rows written before the
     * failure. An empty list commits an empty transaction.
     */
    public static void insert(DatabaseHandler db, List<InvoiceProduct> invoiceProductList) {
        SQLiteDatabase myWA = db.getMyWritableDatabase();
        SQLiteStatement insert = null;
        try {
            myWA.beginTransaction();
            // The 20 placeholders map to bind indexes 1 to 20 in the order of this column list. OR
            // REPLACE deletes any existing row with the same id before inserting the new one.
            insert = myWA.compileStatement(
                    "INSERT OR REPLACE INTO " + INVOICE_PRODUCT_TABLE + " ("

                            + ID + ", "
                            + COUNT + ", "
                            + COST + ", "
                            + COST_WITH_TAX + ", "
                            + EXPIRATION_DATE+ ", "
                            + DOCUMENT_ID+ ", "
                            + PRODUCT_TYPE+ ", "
                            + PRODUCT_ID+ ", "
                            + COST_PRICE+ ", "
                            + BALANCE+ ", "
                            + ADD_COST + ", "
                            + UNIT_TYPE + ", "
                            + UNIT_ID + ", "
                            + UNIT_COUNT+ ", "
                            + IS_ACTIVE + ", "
                            + RECEIVED_PRODUCT_ID + ", "
                            + PER_UNIT_COST_PRICE+ ", "
                            + SHOP_ID+ ", "
                            + CREATED_AT + ", "
                            + UPDATED_AT
                            + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            for(int i = 0; i < invoiceProductList.size(); i++) {
                InvoiceProduct invoiceProduct = invoiceProductList.get(i);

                // Items whose isValid() returns false are skipped without error and leave any
                // stored row with the same id unchanged.
                if (!invoiceProduct.isValid()) continue;

                insert.bindString(1, invoiceProduct.id);

                insert.bindDouble(2, invoiceProduct.count);
                insert.bindDouble(3, invoiceProduct.cost);
                insert.bindDouble(4, invoiceProduct.costWithTax);
                // TextUtils.isEmpty is true for both null and "", so either one is stored as SQL
                // NULL. For example, an expirationDate of "" is saved as NULL, not as an empty
                // string.
                if (TextUtils.isEmpty(invoiceProduct.expirationDate)) insert.bindNull(5); else insert.bindString(5, invoiceProduct.expirationDate);
                if (TextUtils.isEmpty(invoiceProduct.documentId)) insert.bindNull(6); else insert.bindString(6, invoiceProduct.documentId);
                if (TextUtils.isEmpty(invoiceProduct.productType)) insert.bindNull(7); else insert.bindString(7, invoiceProduct.productType);
                if (TextUtils.isEmpty(invoiceProduct.productId)) insert.bindNull(8); else insert.bindString(8, invoiceProduct.productId);
                insert.bindDouble(9, invoiceProduct.costPrice);
                insert.bindDouble(10, invoiceProduct.balance);
                insert.bindDouble(11, invoiceProduct.additionalCost);
                if (TextUtils.isEmpty(invoiceProduct.unitType)) insert.bindNull(12); else insert.bindString(12, invoiceProduct.unitType);
                if (TextUtils.isEmpty(invoiceProduct.unitId)) insert.bindNull(13); else insert.bindString(13, invoiceProduct.unitId);
                insert.bindDouble(14, invoiceProduct.unitCount);
                insert.bindLong(15, invoiceProduct.isActive ? 1 : 0);
                if (TextUtils.isEmpty(invoiceProduct.receivedProductId)) insert.bindNull(16); else insert.bindString(16, invoiceProduct.receivedProductId);
                insert.bindDouble(17, invoiceProduct.perUnitCostPrice);
                if (TextUtils.isEmpty(invoiceProduct.shopId)) insert.bindNull(18); else insert.bindString(18, invoiceProduct.shopId);
                // createdAt and updatedAt are bound without an empty check. bindString throws
                // IllegalArgumentException on null, which reaches the catch and rolls back the
                // batch.
                insert.bindString(19, invoiceProduct.createdAt);
                insert.bindString(20, invoiceProduct.updatedAt);

                insert.execute();
                // Resets all 20 parameters so that a value from this item cannot carry over into
                // the next one.
                insert.clearBindings();
            }
            myWA.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Runs on success and on failure. insert is still null if compileStatement itself
            // threw, which is why it is checked before close.
            if (insert != null) insert.close();
            myWA.endTransaction();
        }
    }

    /**
     * Returns the largest updated_at by text ordering, or null when the table is empty and
     * moveToFirst returns false. SQLite sorts NULL lowest, so NULL values come last under DESC and
     * are returned only when every row is NULL. The result is the latest time only if all stored
     * values share a format that sorts chronologically as text.
     */
    public static String getSyncDate(DatabaseHandler db) {
        SQLiteDatabase myWA = db.getMyWritableDatabase();
        String[] columns = {UPDATED_AT};
        Cursor cursor = myWA.query(INVOICE_PRODUCT_TABLE, columns, null, null, null,
                null, UPDATED_AT + " DESC", "1");

        String syncDate = null;
        if (cursor.moveToFirst()) {
            syncDate = cursor.getString(0);
        }
        cursor.close();
        return syncDate;
    }

    /**
     * A delete with no WHERE clause removes every row. It runs outside any explicit transaction.
     */
    public static void clear(DatabaseHandler db) {
        SQLiteDatabase myWA = db.getMyWritableDatabase();
        myWA.delete(INVOICE_PRODUCT_TABLE, null, null);
    }

}
