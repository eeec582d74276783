/*
 * Keeps tag records in a local SQLite table. CREATE_TABLE gives the schema, insert upserts a list
 * of Tag objects in one transaction, getSyncDate reads back the highest stored updated_at, and
 * clear deletes every row. Each method gets its database from the given DatabaseHandler through
 * getMyWritableDatabase.
 */
package com.lorletor.cashbox.data.db.tag;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.Tag;

import java.util.List;

public class TagTable {
    public static final String TAG_TABLE = "tag";

    private static final String TAG = "TagTable";

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String SHOP_ID = "shop_id";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    public static final String CREATE_TABLE = "CREATE TABLE " + TAG_TABLE + "(" +
            ID + " TEXT PRIMARY KEY, " +
            NAME + " TEXT," +
            SHOP_ID + " TEXT," +
            CREATED_AT + " TEXT," +
            UPDATED_AT + " TEXT" +
            ")";

    /**
     * Upserts the valid tags in one transaction. INSERT OR REPLACE overwrites any row with the
     * same id, so a tag sent twice leaves one row with the last values. On any exception the stack
     * trace is printed and setTransactionSuccessful is never reached, so endTransaction rolls back
     * every row written in this call.
     */
    static public void insert(DatabaseHandler handler, List<Tag> data) {
        SQLiteDatabase db = handler.getMyWritableDatabase();
        SQLiteStatement stmt = null;
        try {
            db.beginTransaction();
            stmt = db.compileStatement("INSERT OR REPLACE INTO "
                    + TAG_TABLE + " (" +
                    ID + ", " +
                    NAME + ", " +
                    SHOP_ID + ", " +
                    CREATED_AT + ", " +
                    UPDATED_AT + ")" +
                    " VALUES (?, ?, ?, ?, ?)");
            for (int i = 0; i < data.size(); i++) {
                Tag p = data.get(i);
                if (p.isValid()) {
                    stmt.bindString(1, p.id);
                    // An empty or null name or shop id is stored as SQL NULL, not as an empty
                    // string.
                    if(TextUtils.isEmpty(p.name))stmt.bindNull(2); else stmt.bindString(2, p.name);
                    if(TextUtils.isEmpty(p.shopId))stmt.bindNull(3); else stmt.bindString(3, p.shopId);

                    // bindString throws on null, so a tag with a null timestamp aborts the batch
                    // and rolls it back.
                    stmt.bindString(4, p.createdAt);
                    stmt.bindString(5, p.updatedAt);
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
     * Sorts updated_at as text, descending, and takes one row. Returns null when the table is
     * empty or that value is NULL.
     */
    public static String getSyncDate(DatabaseHandler db) {
        SQLiteDatabase d = db.getMyWritableDatabase();
        Cursor c = d.query(TAG_TABLE,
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
        d.delete(TAG_TABLE, null, null);
    }
}
