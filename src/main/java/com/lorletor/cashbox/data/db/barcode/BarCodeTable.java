/*
 * Stores product barcodes in a SQLite table and answers two questions about them: the newest
 * updated_at value, used as a sync date, and the active barcodes for a set of product ids. insert
 * writes a list in one transaction with INSERT OR REPLACE keyed by id, so re-sent barcodes
 * overwrite earlier rows. getBarCodes builds an IN list of escaped literals, runs it with rawQuery
 * and fills only three fields of each result. clear deletes every row.
 */
package com.lorletor.cashbox.data.db.barcode;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.ProductBarcode;

import java.util.ArrayList;
import java.util.List;

public class BarCodeTable {
    private static final String TAG = "BarCodeTable";

    //TABLE
    public static final String BARCODE_TABLE = "barcode";

    //FIELD
    private static final String ID = "id";
    private static final String SHOP_ID = "shop_id";
    private static final String IS_ACTIVE = "is_active";
    private static final String PRODUCT_ID = "product_id";
    private static final String BARCODE_TYPE = "barcode_type";
    private static final String BARCODE = "barcode";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";


    /**
     * getBarCodes selects id, barcode and product_id by name, so its cursor indexes follow that
     * SELECT list rather than this column order.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + BARCODE_TABLE + "(" +
                    ID + " TEXT PRIMARY KEY, " +
                    SHOP_ID + " TEXT," +
                    IS_ACTIVE + " INTEGER," +
                    PRODUCT_ID + " TEXT," +
                    BARCODE_TYPE + " TEXT," +
                    BARCODE + " TEXT," +
                    CREATED_AT + " TEXT," +
                    UPDATED_AT + " TEXT" +
                    ")";

    //INSERT
    public static void insert(DatabaseHandler databaseHandler, List<ProductBarcode> barcodes) {
        SQLiteDatabase writeDb = databaseHandler.getMyWritableDatabase();

        SQLiteStatement statement = null;
        try {
            // Any exception skips setTransactionSuccessful, so endTransaction rolls back the whole
            // batch instead of keeping the rows written so far.
            writeDb.beginTransaction();
            statement = writeDb.compileStatement("INSERT OR REPLACE INTO " + BARCODE_TABLE + " " +
                    "(" + ID + ", " + SHOP_ID + ", " + IS_ACTIVE + ", " + PRODUCT_ID + ", " + BARCODE_TYPE + ", "
                    + BARCODE + ", " + CREATED_AT + ", " + UPDATED_AT + ") " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

            for (int i = 0; i < barcodes.size(); i++) {
                ProductBarcode barcode = barcodes.get(i);

                // Invalid barcodes are skipped without error.
                if (barcode.isValid()) {
                    // id and shopId have no empty-to-NULL branch; bindString rejects null, which
                    // would abort and roll back the batch.
                    statement.bindString(1, barcode.id);
                    statement.bindString(2, barcode.shopId);
                    // The boolean is stored as 1 or 0; getBarCodes returns only rows where this is
                    // 1.
                    statement.bindLong(3, barcode.isActive ? 1 : 0);
                    // Null or empty optional strings become SQL NULL rather than "".
                    if (TextUtils.isEmpty(barcode.productId)) statement.bindNull(4);
                    else statement.bindString(4, barcode.productId);
                    if (TextUtils.isEmpty(barcode.barcodeType)) statement.bindNull(5);
                    else statement.bindString(5, barcode.barcodeType);
                    if (TextUtils.isEmpty(barcode.barcode)) statement.bindNull(6);
                    else statement.bindString(6, barcode.barcode);
                    if (TextUtils.isEmpty(barcode.createdAt)) statement.bindNull(7);
                    else statement.bindString(7, barcode.createdAt);
                    if (TextUtils.isEmpty(barcode.updatedAt)) statement.bindNull(8);
                    else statement.bindString(8, barcode.updatedAt);
                    statement.execute();
                    statement.clearBindings();
                }
            }

            writeDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (statement != null) statement.close();
            writeDb.endTransaction();
        }
    }

    public static String getSyncDate(DatabaseHandler databaseHandler) {
        // Reads through the same writable database handle as the other methods.
        SQLiteDatabase readableDb = databaseHandler.getMyWritableDatabase();
        // Newest first, one row. updated_at is TEXT, so ordering is by string comparison and gives
        // the latest only when timestamps share a year-first, fixed-width format; SQLite sorts
        // NULL last in DESC, so null comes back only when every row has null.
        Cursor cursor = readableDb.query(BARCODE_TABLE, new String[]{UPDATED_AT}, null, null, null, null,
                UPDATED_AT + " DESC", "1");
        String syncDate = null;
        // An empty table leaves syncDate null.
        if (cursor.moveToFirst()) {
            syncDate = cursor.getString(0);
        }
        cursor.close();
        return syncDate;
    }

    public static void clear(DatabaseHandler databaseHandler) {
        SQLiteDatabase writableDb = databaseHandler.getMyWritableDatabase();
        writableDb.delete(BARCODE_TABLE, null, null);
    }

    public static List<ProductBarcode> getBarCodes(DatabaseHandler databaseHandler, List<String> productIds) {
        // An empty id list returns a new empty list without touching the database.
        if (productIds.isEmpty()) {
            return new ArrayList<>();
        }

        List<ProductBarcode> barcodes = new ArrayList<>();
        SQLiteDatabase writableDb = databaseHandler.getMyWritableDatabase();
        StringBuilder builder = new StringBuilder(PRODUCT_ID + " IN(");

        for (int i = 0; i < productIds.size(); i++) {
            String id = productIds.get(i);
            if (i > 0) {
                builder.append(",");
            }
            // sqlEscapeString wraps each id in single quotes and doubles any quote inside it, so
            // ids ["a", "b'c"] build product_id IN('a','b''c').
            builder.append(DatabaseUtils.sqlEscapeString(id));
        }

        // Appending ")" closes the IN list; for the ids above the query ends in WHERE is_active =
        // 1 AND product_id IN('a','b''c').
        String query = "SELECT " + ID + ", " + BARCODE + ", " + PRODUCT_ID + " FROM " + BARCODE_TABLE
                + " WHERE " + IS_ACTIVE + " = 1 AND " + builder.append(")");
        Cursor cursor = writableDb.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                // Only id, barcode and productId are set on each result; the other fields are not
                // filled here.
                ProductBarcode barcode = new ProductBarcode();

                // Indexes 0 to 2 follow the SELECT list order id, barcode, product_id, not the
                // table's column order.
                barcode.id = cursor.getString(0);
                barcode.barcode = cursor.getString(1);
                barcode.productId = cursor.getString(2);

                barcodes.add(barcode);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return barcodes;
    }
}
