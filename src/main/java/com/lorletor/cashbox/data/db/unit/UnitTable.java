/*
 * Keeps measurement unit records in a local SQLite table. insert upserts a batch in one
 * transaction, getSyncDate returns the highest updated_at, clear empties the table, and getUnit
 * resolves a unit through a shop_unit row. Booleans are stored as 1/0 integers. The database comes
 * from the given DatabaseHandler.
 */
package com.lorletor.cashbox.data.db.unit;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.Unit;

import java.util.List;

public class UnitTable {
    public static final String UNIT_TABLE = "unit";

    private static final String TAG = "UnitTable";

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String SYMBOL = "symbol";
    private static final String KIND = "kind";
    private static final String IS_METRIC = "is_metric";
    private static final String IS_CALCULATE = "is_calculate";
    private static final String IS_DEFAULT = "is_default";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    public static final String CREATE_TABLE = "CREATE TABLE " + UNIT_TABLE + "(" +
            ID + " TEXT PRIMARY KEY, " +
            NAME + " TEXT," +
            SYMBOL + " TEXT," +
            KIND + " TEXT," +
            IS_METRIC + " INTEGER," +
            IS_CALCULATE + " INTEGER," +
            IS_DEFAULT + " INTEGER," +
            CREATED_AT + " TEXT," +
            UPDATED_AT + " TEXT" +
            ")";

    /**
     * Writes each unit whose isValid() is true with INSERT OR REPLACE, so an existing row with the
     * same id is overwritten. An exception is printed and, with the transaction left unmarked,
     * every row from this call is rolled back.
     */
    static public void insert(DatabaseHandler handler, List<Unit> data) {
        SQLiteDatabase db = handler.getMyWritableDatabase();
        SQLiteStatement stmt = null;
        try {
            db.beginTransaction();
            stmt = db.compileStatement("INSERT OR REPLACE INTO "
                    + UNIT_TABLE + " (" +
                    ID + ", " +
                    NAME + ", " +
                    SYMBOL + ", " +
                    KIND + ", " +
                    IS_METRIC + ", " +
                    IS_CALCULATE + ", " +
                    IS_DEFAULT + ", " +
                    CREATED_AT + ", " +
                    UPDATED_AT + ")" +
                    " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
            for (int i = 0; i < data.size(); i++) {
                Unit p = data.get(i);
                if (p.isValid()) {
                    stmt.bindString(1, p.id);
                    if(TextUtils.isEmpty(p.name)) stmt.bindNull(2); else stmt.bindString(2, p.name);
                    if(TextUtils.isEmpty(p.symbol)) stmt.bindNull(3); else stmt.bindString(3, p.symbol);
                    if(TextUtils.isEmpty(p.kind)) stmt.bindNull(4); else stmt.bindString(4, p.kind);
                    // The three flags are stored as 1 or 0. getUnit turns them back into booleans
                    // by comparing with 1.
                    stmt.bindLong(5, p.isMetric?1:0);
                    stmt.bindLong(6, p.isCalculate?1:0);
                    stmt.bindLong(7, p.isDefault?1:0);
                    // createdAt and updatedAt go to bindString without a null check. A null value
                    // throws and the batch is rolled back.
                    stmt.bindString(8, p.createdAt);
                    stmt.bindString(9, p.updatedAt);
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
     * Orders by updated_at as text, descending, with limit 1. Returns null for an empty table or
     * when all values are NULL.
     */
    public static String getSyncDate(DatabaseHandler db) {
        SQLiteDatabase d = db.getMyWritableDatabase();
        Cursor c = d.query(UNIT_TABLE,
                new String[]{UPDATED_AT},
                null, null, null, null, (UPDATED_AT + " DESC"), "1");
        String result = null;
        if (c.moveToFirst()) {
            result = c.getString(0);
        }
        c.close();
        return result;
    }

    /**
     * Removes every unit row without touching shop_unit.
     */
    static public void clear(DatabaseHandler db) {
        SQLiteDatabase d = db.getMyWritableDatabase();
        d.delete(UNIT_TABLE, null, null);
    }

    /**
     * The id parameter is matched against shop_unit.id, not unit.id. The join follows that row's
     * unit_id to the unit. Returns null when nothing matches, and otherwise the first row the
     * cursor returns.
     */
    static public Unit getUnit(DatabaseHandler db, String id) {
        SQLiteDatabase d = db.getMyWritableDatabase();
        String query = "SELECT u.* FROM "+UNIT_TABLE+" u" +
                " JOIN shop_unit sh" +
                " ON sh.unit_id = u."+ID +
                " WHERE sh.id = "+DatabaseUtils.sqlEscapeString(id);

        Cursor c = d.rawQuery(query, null);

        Unit unit = null;
        if(c.moveToFirst()){
            unit = new Unit();
            // Positions 0 to 8 follow the CREATE_TABLE column order, because the query selects u.*
            // only.
            unit.id = c.getString(0);
            unit.name = c.getString(1);
            unit.symbol = c.getString(2);
            unit.kind = c.getString(3);
            // A stored 1 reads as true. Any other integer reads as false, so a 2 would come back
            // false.
            unit.isMetric = c.getInt(4)==1;
            unit.isCalculate = c.getInt(5)==1;
            unit.isDefault = c.getInt(6)==1;
            unit.createdAt = c.getString(7);
            unit.updatedAt = c.getString(8);
        }
        c.close();
        return unit;
    }
}
