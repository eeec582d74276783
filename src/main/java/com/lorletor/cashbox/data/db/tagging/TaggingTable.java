/*
 * Keeps tagging rows, each linking a tag id to a taggable id within a shop, in a local SQLite
 * table. insert writes a batch in one transaction, getSyncDate returns the highest updated_at, and
 * clear empties the table. The database comes from the given DatabaseHandler.
 */
package com.lorletor.cashbox.data.db.tagging;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.Tagging;

import java.util.List;

public class TaggingTable {
    public static final String TAGGING_TABLE = "tagging";

    private static final String TAG = "TaggingTable";

    private static final String ID = "id";
    private static final String TAG_ID = "tag_id";
    private static final String TAGGABLE_ID = "taggable_id";
    private static final String SHOP_ID = "shop_id";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    public static final String CREATE_TABLE = "CREATE TABLE " + TAGGING_TABLE + "(" +
            ID + " TEXT PRIMARY KEY, " +
            TAG_ID + " TEXT," +
            TAGGABLE_ID + " TEXT," +
            SHOP_ID + " TEXT," +
            CREATED_AT + " TEXT," +
            UPDATED_AT + " TEXT" +
            ")";

    /**
     * Rows whose isValid() is false are skipped. The others are written with INSERT OR REPLACE
     * keyed on id, so re-sent records replace older copies. Any exception is printed and the
     * transaction is left unmarked, so nothing from this call is kept.
     */
    static public void insert(DatabaseHandler handler, List<Tagging> data) {
        SQLiteDatabase db = handler.getMyWritableDatabase();
        SQLiteStatement stmt = null;
        try {
            db.beginTransaction();
            // The six placeholders map in order to id, tag_id, taggable_id, shop_id, created_at
            // and updated_at. The bind indexes below must keep this order.
            stmt = db.compileStatement("INSERT OR REPLACE INTO "
                    + TAGGING_TABLE + " (" +
                    ID + ", " +
                    TAG_ID + ", " +
                    TAGGABLE_ID + ", " +
                    SHOP_ID + ", " +
                    CREATED_AT + ", " +
                    UPDATED_AT + ")" +
                    " VALUES (?, ?, ?, ?, ?, ?)");
            for (int i = 0; i < data.size(); i++) {
                Tagging p = data.get(i);
                if (p.isValid()) {
                    stmt.bindString(1, p.id);
                    // Empty or null foreign ids are stored as NULL.
                    if(TextUtils.isEmpty(p.tagId))stmt.bindNull(2); else stmt.bindString(2, p.tagId);
                    if(TextUtils.isEmpty(p.taggableId))stmt.bindNull(3); else stmt.bindString(3, p.taggableId);
                    if(TextUtils.isEmpty(p.shopId))stmt.bindNull(4); else stmt.bindString(4, p.shopId);

                    // Timestamps go through bindString with no null check. A null value throws and
                    // rolls back the whole batch.
                    stmt.bindString(5, p.createdAt);
                    stmt.bindString(6, p.updatedAt);
                    stmt.execute();
                    // Clears the bound values so each valid record starts from empty bindings.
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
     * Text ordering decides which updated_at counts as highest. SQLite puts NULLs last in
     * descending order, so null comes back only for an empty table or when every value is NULL.
     */
    public static String getSyncDate(DatabaseHandler db) {
        SQLiteDatabase d = db.getMyWritableDatabase();
        Cursor c = d.query(TAGGING_TABLE,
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
     * Deletes every row in one statement, with no explicit transaction.
     */
    static public void clear(DatabaseHandler db) {
        SQLiteDatabase d = db.getMyWritableDatabase();
        d.delete(TAGGING_TABLE, null, null);
    }
}
