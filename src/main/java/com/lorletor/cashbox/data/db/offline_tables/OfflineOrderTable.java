/*
 * Stores the line items of offline bills in a local SQLite table, each linked to its bill through
 * bill_id. insert writes a list of items in one transaction, getProductsByBillId reads back every
 * item of a single bill, and clear removes all rows. Rows are keyed by the text id, so
 * re-inserting an item with an existing id replaces the stored row. The column order of
 * CREATE_TABLE is relied on when rows are read back by index.
 */
package com.lorletor.cashbox.data.db.offline_tables;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.db.offline_tables.models.OfflineOrder;

import java.util.ArrayList;
import java.util.List;

public class OfflineOrderTable {

    public static final String OFFLINE_ORDER_TABLE = "offline_order";

    // OfflineOrder Table Columns Names
    private static final String ID = "id";
    private static final String BILL_ID = "bill_id";
    private static final String VARIANT_ID = "variant_id";
    private static final String PRICE_LIST_ID = "price_list_id";
    private static final String COUNT = "count";
    private static final String PRICE = "price";
    private static final String COST_PRICE = "cost_price";
    private static final String SHOP_TAX_ID = "shop_tax_id";
    private static final String UNIT_ID = "unit_id";
    private static final String UNIT_TYPE = "unit_type";
    private static final String BATCH_OBJECT_ID = "batch_object_id";
    private static final String EXPIRATION_DATE = "expiration_date";

    /**
     * bill_id is plain TEXT with no foreign key. Items are therefore not checked against
     * offline_bill, and clearing bills does not remove their items.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + OFFLINE_ORDER_TABLE + "("
            + ID + " TEXT PRIMARY KEY,"
            + BILL_ID + " TEXT,"
            + VARIANT_ID + " TEXT,"
            + PRICE_LIST_ID + " TEXT,"
            + COUNT + " REAL,"
            + PRICE + " REAL,"
            + COST_PRICE + " REAL,"
            + SHOP_TAX_ID + " TEXT,"
            + UNIT_ID + " TEXT,"
            + UNIT_TYPE + " TEXT,"
            + BATCH_OBJECT_ID + " TEXT,"
            + EXPIRATION_DATE + " TEXT"
            + ")";


    /**
     * All items are written in one transaction, and any exception is printed and rolls the whole
     * list back. id, billId and variantId are bound with bindString without a null check, so a
     * null in any of them throws and undoes the batch.
     */
    public static void insert(DatabaseHandler db, List<OfflineOrder> orders) {
        SQLiteDatabase myWA = db.getMyWritableDatabase();

        SQLiteStatement insert = null;
        try {
            myWA.beginTransaction();
            insert = myWA.compileStatement(
                    "INSERT OR REPLACE INTO " + OFFLINE_ORDER_TABLE + " ("

                            + ID + ", "
                            + BILL_ID+ ", "
                            + VARIANT_ID + ", "
                            + PRICE_LIST_ID + ", "
                            + COUNT + ", "
                            + PRICE+ ", "
                            + COST_PRICE+ ", "
                            + SHOP_TAX_ID+ ", "
                            + UNIT_ID + ", "
                            + UNIT_TYPE + ", "
                            + BATCH_OBJECT_ID + ", "
                            + EXPIRATION_DATE
                            + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            for (int i = 0; i < orders.size(); i++) {
                OfflineOrder order = orders.get(i);

                insert.bindString(1, order.id);
                insert.bindString(2, order.billId);
                insert.bindString(3, order.variantId);
                // For these optional fields only null becomes SQL NULL. An empty string is stored
                // as "" and reads back as "".
                if (order.priceListId == null) insert.bindNull(4); else insert.bindString(4, order.priceListId);
                insert.bindDouble(5, order.count);
                insert.bindDouble(6, order.price);
                insert.bindDouble(7, order.costPrice);
                if (order.shopTaxId== null) insert.bindNull(8); else insert.bindString(8, order.shopTaxId);
                if (order.unitId == null) insert.bindNull(9); else insert.bindString(9, order.unitId);
                if (order.unitType == null) insert.bindNull(10); else insert.bindString(10, order.unitType);
                if (order.batchObjectId == null) insert.bindNull(11); else insert.bindString(11, order.batchObjectId);
                if (order.expirationDate == null) insert.bindNull(12); else insert.bindString(12, order.expirationDate);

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
        myWA.delete(OFFLINE_ORDER_TABLE, null, null);
    }

    /**
     * Selects the items of one bill by comparing bill_id with the escaped id; for example, a bill
     * id o'k gives WHERE bill_id = 'o''k'. It returns an empty list when the bill has no items,
     * and the order is unspecified because there is no ORDER BY.
     */
    public static List<OfflineOrder> getProductsByBillId(DatabaseHandler db, String billId) {
        SQLiteDatabase myWA = db.getMyWritableDatabase();
        String selectQuery = "SELECT * FROM " + OFFLINE_ORDER_TABLE + " WHERE "
                + BILL_ID + " = " + DatabaseUtils.sqlEscapeString(billId);

        Cursor cursor = myWA.rawQuery(selectQuery, null);

        List<OfflineOrder> orders = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                OfflineOrder order = new OfflineOrder();
                // Indexes 0 to 11 follow the CREATE_TABLE column order that SELECT * returns, from
                // id through expiration_date. Adding or moving a column means shifting these
                // reads.
                order.id = cursor.getString(0);
                order.billId = cursor.getString(1);
                order.variantId = cursor.getString(2);
                order.priceListId = cursor.getString(3);
                order.count = cursor.getDouble(4);
                order.price = cursor.getDouble(5);
                order.costPrice = cursor.getDouble(6);
                order.shopTaxId = cursor.getString(7);
                order.unitId = cursor.getString(8);
                order.unitType = cursor.getString(9);
                order.batchObjectId = cursor.getString(10);
                order.expirationDate = cursor.getString(11);

                orders.add(order);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return orders;
    }

}
