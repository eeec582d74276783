/*
 * Keeps favorite product variants in a SQLite table, each with a display position and an active
 * flag. insert loads a list in bulk, and addToFavorite adds or reactivates one variant.
 * removeFromFavorites only clears the flag, so rows are deleted only by clear. getFavorites
 * returns just the active rows in position order, while findByVariantId and getPosition look at
 * all rows, active or not. Reads map columns by index, so they depend on the column order in
 * CREATE_TABLE.
 */
package com.lorletor.cashbox.data.db.favorites;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.db.invoice.InvoiceTable;
import com.lorletor.cashbox.data.response_model.Favorites;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FavoriteProductTable {

    private static final String TAG = InvoiceTable.class.getSimpleName();

    public static final String FAVORITE_TABLE   = "favorites";

    private static final String ID            = "id";
    private static final String VARIANT_ID    = "variant_id";
    private static final String POSITION      = "position";
    private static final String IS_ACTIVE     = "is_active";

    /**
     * The index-based reads in getFavorites and findByVariantId rely on the column order id,
     * variant_id, position, is_active. Adding a column anywhere except the end shifts those
     * indices.
     */
    public static final String CREATE_TABLE     = "CREATE TABLE " + FavoriteProductTable.FAVORITE_TABLE + "("
            + ID            + " TEXT PRIMARY KEY,"
            + VARIANT_ID    + " TEXT,"
            + POSITION      + " INTEGER,"
            + IS_ACTIVE     + " INTEGER)";

    /**
     * Bulk upsert keyed on id inside one transaction. An exception rolls back the whole list
     * because setTransactionSuccessful is never reached. Every row is written as active whatever
     * favorite.isActive holds, and no isValid check is made here.
     */
    public static void insert(DatabaseHandler databaseHandler, List<Favorites> favorites) {
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        SQLiteStatement insert = null;
        try {
            db.beginTransaction();
            int size = favorites.size();
            insert = db.compileStatement("INSERT OR REPLACE INTO " + FavoriteProductTable.FAVORITE_TABLE + " (" +
                    ID          + ", " +
                    VARIANT_ID  + ", " +
                    POSITION    + ", " +
                    IS_ACTIVE   + ") VALUES (" +
                    "?, ?, ?, ?)");

            for (int i = 0; i < size; i++) {
                Favorites favorite = favorites.get(i);
                insert.bindString(1, favorite.id);
                insert.bindString(2, favorite.variantId);
                insert.bindLong(3, favorite.position);
                insert.bindLong(4, 1);

                insert.execute();
                insert.clearBindings();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (insert != null) insert.close();
            db.endTransaction();
        }
    }

    /**
     * Returns an empty list, not null, when no row is active. Because the query is SELECT *, index
     * 2 is position and index 3 is is_active, following the schema order.
     */
    public static List<Favorites> getFavorites(DatabaseHandler databaseHandler) {
        List<Favorites> list = new ArrayList<>();
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        String query = "SELECT * FROM " + FAVORITE_TABLE + " WHERE " + IS_ACTIVE + " = 1 ORDER BY " + POSITION + " ASC";

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Favorites favorite        = new Favorites();
                favorite.id               = cursor.getString(0);
                favorite.variantId        = cursor.getString(1);
                favorite.position         = cursor.getInt(2);
                favorite.isActive         = cursor.getInt(3) == 1;

                list.add(favorite);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return list;
    }

    public static void clear(DatabaseHandler databaseHandler) {
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();

        db.delete(FAVORITE_TABLE, null, null);
    }

    /**
     * Matches on variant_id without checking is_active, so an inactive row is still found; this is
     * what lets addToFavorite reuse it. Returns null when no row matches. If several rows match,
     * LIMIT 1 returns one of them in no set order.
     */
    public static Favorites findByVariantId(DatabaseHandler databaseHandler, String variantId) {
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();

        String query = "SELECT * FROM " + FavoriteProductTable.FAVORITE_TABLE + " WHERE " + VARIANT_ID + " = ? LIMIT 1";
        Cursor cursor = db.rawQuery(query, new String[]{variantId});

        Favorites favorite;
        if (cursor.moveToFirst()) {
            favorite        = new Favorites();
            favorite.id               = cursor.getString(0);
            favorite.variantId        = cursor.getString(1);
            favorite.position         = cursor.getInt(2);
            favorite.isActive         = cursor.getInt(3) == 1;
        } else {
            favorite = null;
        }

        cursor.close();
        return favorite;
    }

    /**
     * A variant already stored, active or not, keeps its id and position and is rewritten with
     * is_active 1, so removing and re-adding it restores its old place. A new variant gets a
     * random UUID as id and the next free position. The item is returned even if the write failed,
     * because the exception is only printed.
     */
    public static Favorites addToFavorite(DatabaseHandler databaseHandler, String variantId) {
        Favorites item = findByVariantId(databaseHandler, variantId);
        if (item == null) {
            item = new Favorites();
            item.id = UUID.randomUUID().toString();
            item.position = getPosition(databaseHandler);
            item.variantId = variantId;
        }

        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        SQLiteStatement insert = null;
        try {
            db.beginTransaction();

            insert = db.compileStatement("INSERT OR REPLACE INTO " + FavoriteProductTable.FAVORITE_TABLE + " (" +
                    ID          + ", " +
                    VARIANT_ID  + ", " +
                    POSITION    + ", " +
                    IS_ACTIVE   + ") VALUES (" +
                    "?, ?, ?, ?)");

            insert.bindString(1, item.id);
            insert.bindString(2, item.variantId);
            insert.bindLong(3, item.position);
            insert.bindLong(4, 1);

            insert.execute();
            insert.clearBindings();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (insert != null) insert.close();
            db.endTransaction();
        }

        return item;
    }

    public static void removeFromFavorites(DatabaseHandler databaseHandler, String variantId) {
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        ContentValues values = new ContentValues();
        // ContentValues stores false as a boolean, which SQLite keeps as 0. The row then no longer
        // matches the is_active = 1 filter in getFavorites, but findByVariantId still finds it.
        values.put(IS_ACTIVE, false);
        db.update(FAVORITE_TABLE, values, VARIANT_ID + " = ?", new String[]{variantId});
    }

    /**
     * Returns one more than the highest position in the table, counting inactive rows. For stored
     * positions 1, 2 and 5 it returns 6; on an empty table it returns 0 + 1 = 1.
     */
    private static int getPosition(DatabaseHandler databaseHandler) {
        SQLiteDatabase db = databaseHandler.getMyWritableDatabase();
        int position = 0;

        String query = "SELECT " + POSITION + " FROM " + FavoriteProductTable.FAVORITE_TABLE + " ORDER BY " + POSITION + " DESC LIMIT 1";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            position = cursor.getInt(0);
        }

        cursor.close();
        return position + 1;
    }
}
