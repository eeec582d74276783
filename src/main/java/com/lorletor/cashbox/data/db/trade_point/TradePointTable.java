/*
 * Keeps trade point records in a local SQLite table and reads single ones back. insert upserts a
 * list in one transaction, getSyncDate returns the highest updated_at, clear deletes all rows, and
 * getTradePoint loads one record by id. Booleans are stored as 1/0 integers, and empty strings are
 * stored as NULL. Every method gets its database from the given DatabaseHandler.
 */
package com.lorletor.cashbox.data.db.trade_point;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.TradePoint;

import java.util.List;

public class TradePointTable {
    public static final String TRADE_POINT_TABLE = "trade_point";

    private static final String TAG = "TradePointTable";

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String SHOP_ID = "shop_id";
    private static final String STOCK_ID = "stock_id";
    private static final String CASHBOX_ID = "cashbox_id";
    private static final String IS_DEFAULT = "is_default";
    private static final String IS_ACTIVE = "is_active";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    public static final String CREATE_TABLE = "CREATE TABLE " + TRADE_POINT_TABLE + "(" +
            ID + " TEXT PRIMARY KEY, " +
            NAME + " TEXT," +
            SHOP_ID + " TEXT," +
            STOCK_ID + " TEXT," +
            CASHBOX_ID + " TEXT," +
            IS_DEFAULT + " INTEGER," +
            IS_ACTIVE + " INTEGER," +
            CREATED_AT + " TEXT," +
            UPDATED_AT + " TEXT" +
            ")";

    /**
     * Upserts each valid trade point, with INSERT OR REPLACE replacing any row with the same id.
     * If any step throws, the stack trace is printed and endTransaction rolls back all rows from
     * this call, because setTransactionSuccessful was not reached.
     */
    static public void insert(DatabaseHandler handler, List<TradePoint> data) {
        SQLiteDatabase db = handler.getMyWritableDatabase();
        SQLiteStatement stmt = null;
        try {
            db.beginTransaction();
            stmt = db.compileStatement("INSERT OR REPLACE INTO "
                    + TRADE_POINT_TABLE + " (" +
                    ID + ", " +
                    NAME + ", " +
                    SHOP_ID + ", " +
                    STOCK_ID + ", " +
                    CASHBOX_ID + ", " +
                    IS_DEFAULT + ", " +
                    IS_ACTIVE + ", " +
                    CREATED_AT + ", " +
                    UPDATED_AT + ")" +
                    " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
            for (int i = 0; i < data.size(); i++) {
                TradePoint p = data.get(i);
                if (p.isValid()) {
                    stmt.bindString(1, p.id);
                    if(TextUtils.isEmpty(p.name))stmt.bindNull(2); else stmt.bindString(2, p.name);
                    if(TextUtils.isEmpty(p.shopId))stmt.bindNull(3); else stmt.bindString(3, p.shopId);
                    if(TextUtils.isEmpty(p.stockId))stmt.bindNull(4); else stmt.bindString(4, p.stockId);
                    if(TextUtils.isEmpty(p.cashboxId))stmt.bindNull(5); else stmt.bindString(5, p.cashboxId);
                    // The flags are stored as 1 for true and 0 for false in the INTEGER columns.
                    stmt.bindLong(6, p.isDefault ? 1 : 0);
                    stmt.bindLong(7, p.isActive ? 1 : 0);
                    // Here empty or null timestamps become NULL instead of going through
                    // bindString, so a record without dates is still stored. getSyncDate then
                    // sorts those NULL rows last.
                    if(TextUtils.isEmpty(p.createdAt)) stmt.bindNull(8); else stmt.bindString(8, p.createdAt);
                    if(TextUtils.isEmpty(p.updatedAt)) stmt.bindNull(9); else stmt.bindString(9, p.updatedAt);
                    stmt.execute();
                    stmt.clearBindings();
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) stmt.close();
            db.endTransaction();
        }
    }

    /**
     * Returns the first updated_at in descending text order, or null if the table is empty or
     * every value is NULL.
     */
    public static String getSyncDate(DatabaseHandler db) {
        SQLiteDatabase d = db.getMyWritableDatabase();
        Cursor c = d.query(TRADE_POINT_TABLE,
                new String[]{UPDATED_AT},
                null, null, null, null, (UPDATED_AT + " DESC"), "1");
        String result = null;
        if (c.moveToFirst()) {
            result = c.getString(0);
        }
        c.close();
        return result;
    }

    static public void clear(DatabaseHandler db) {
        SQLiteDatabase d = db.getMyWritableDatabase();
        d.delete(TRADE_POINT_TABLE, null, null);
    }

    /**
     * sqlEscapeString wraps the id in single quotes and doubles any quote inside it. Returns null
     * when no row has that id.
     */
    public static TradePoint getTradePoint(DatabaseHandler db, String id) {
        SQLiteDatabase d = db.getMyWritableDatabase();

        String select = "SELECT * FROM " + TRADE_POINT_TABLE +
                " WHERE " + ID + " = " + DatabaseUtils.sqlEscapeString(id);
        Cursor c = d.rawQuery(select, null);

        TradePoint tp = null;
        if(c.moveToFirst()){
            tp = new TradePoint();
            // Columns are read by position, so these indexes depend on the column order in
            // CREATE_TABLE. Only the first five columns are copied; isDefault, isActive and the
            // timestamps keep whatever values a new TradePoint starts with.
            tp.id = c.getString(0);
            tp.name = c.getString(1);
            tp.shopId = c.getString(2);
            tp.stockId = c.getString(3);
            tp.cashboxId = c.getString(4);
        }
        c.close();
        return tp;
    }
}
