/*
 * Maps PriceRounding objects onto the price_rounding SQLite table with stateless static helpers
 * that share only the DatabaseHandler passed in. CREATE_TABLE defines the schema, which must exist
 * before use. insert upserts a list inside one transaction, getSyncDate returns the greatest
 * updated_at, and clear deletes all rows.
 */
package com.lorletor.cashbox.data.db.price_roundings;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.PriceRounding;

import java.util.List;

public class PriceRoundingTable {

    public static final String PRICE_ROUNDING_TABLE = "price_rounding";

    private static final String TAG = "PriceRoundingTable";

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String MASK = "mask";
    private static final String IS_DEFAULT = "is_default";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";

    /**
     * is_default holds 1 or 0 as written by insert. id as primary key makes insert replace any row
     * with the same id.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + PRICE_ROUNDING_TABLE
            + "("
            + ID + " TEXT PRIMARY KEY, "
            + NAME + " TEXT,"
            + MASK + " TEXT,"
            + IS_DEFAULT + " INTEGER,"
            + CREATED_AT + " TEXT,"
            + UPDATED_AT + " TEXT"
            + ")";

    /**
     * Unlike the other string fields, createdAt and updatedAt are bound as given. An empty string
     * is stored as empty text, while a null throws; that exception is caught and printed, and
     * every row of this call is rolled back.
     */
    public static void insert(DatabaseHandler handler, List<PriceRounding> pricesRoundingList) {
        SQLiteDatabase mainDb = handler.getMyWritableDatabase();
        SQLiteStatement sqLiteStatement = null;
        try {
            mainDb.beginTransaction();

            sqLiteStatement = mainDb.compileStatement("INSERT OR REPLACE INTO " + PRICE_ROUNDING_TABLE + " (id, name, mask, is_default, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?)");
            for (int i = 0; i < pricesRoundingList.size(); i++) {
                PriceRounding priceRounding = pricesRoundingList.get(i);

                if (priceRounding.isValid()) {
                    sqLiteStatement.bindString(1, priceRounding.id);
                    // name and mask are the only strings turned into NULL when empty.
                    if (TextUtils.isEmpty(priceRounding.name))
                        sqLiteStatement.bindNull(2);
                    else
                        sqLiteStatement.bindString(2, priceRounding.name);
                    if (TextUtils.isEmpty(priceRounding.mask))
                        sqLiteStatement.bindNull(3);
                    else
                        sqLiteStatement.bindString(3, priceRounding.mask);
                    sqLiteStatement.bindLong(4, priceRounding.isDefault ? 1 : 0);
                    sqLiteStatement.bindString(5, priceRounding.createdAt);
                    sqLiteStatement.bindString(6, priceRounding.updatedAt);
                    sqLiteStatement.execute();
                    sqLiteStatement.clearBindings();
                }
            }

            mainDb.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Commits only if setTransactionSuccessful was reached, otherwise rolls back all rows
            // of this call.
            mainDb.endTransaction();
            if (sqLiteStatement != null)
                sqLiteStatement.close();
        }
    }

    /**
     * Picks the greatest updated_at by text comparison, and an empty table gives null. Because
     * insert keeps an empty updatedAt as "" rather than NULL, this returns "" when every stored
     * updated_at is "".
     */
    public static String getSyncDate(DatabaseHandler handler) {
        SQLiteDatabase db = handler.getMyWritableDatabase();
        String syncDate = null;

        Cursor cursor = db.query(PRICE_ROUNDING_TABLE,
                new String[]{UPDATED_AT},
                null,
                null,
                null,
                null,
                UPDATED_AT + " DESC",
                "1"
        );

        if (cursor.moveToFirst()) {
            if (!cursor.isNull(0))
                syncDate = cursor.getString(0);
        }

        cursor.close();

        return syncDate;
    }

    /**
     * Deletes all rows; the schema stays.
     */
    public static void clear(DatabaseHandler handler) {
        SQLiteDatabase db = handler.getMyWritableDatabase();

        db.delete(PRICE_ROUNDING_TABLE, null, null);
    }
}
