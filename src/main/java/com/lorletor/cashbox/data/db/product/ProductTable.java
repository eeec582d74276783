/*
 * Keeps a local SQLite copy of product records. CREATE_TABLE defines the schema, and insert
 * upserts a list of Product objects by id inside one transaction. getSyncDate reads the greatest
 * stored updated_at value, and clear deletes every row. All three methods get the database from
 * DatabaseHandler.getMyWritableDatabase(). Optional text that is null or empty is stored as SQL
 * NULL and booleans as 1 or 0, so readers of these rows see NULL rather than "" for absent values.
 */
package com.lorletor.cashbox.data.db.product;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.cashbox.data.db.DatabaseHandler;
import com.lorletor.cashbox.data.response_model.Product;

import java.util.List;

public class ProductTable {

    private static final String TAG = "ProductTable";

    public static final String PRODUCT_TABLE = "product";

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String SHOP_ID = "shop_id";
    private static final String TEXT = "_text";
    private static final String IS_ACTIVE = "is_active";
    private static final String UNIT_ID = "unit_id";
    private static final String SHOP_TAX_ID = "shop_tax_id";
    private static final String CATEGORY_ID = "category_id";
    private static final String SKU = "sku";
    private static final String IS_PUBLISHED = "is_published";
    private static final String VENDOR_CODE = "vendor_code";
    private static final String COUNT = "count";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";
    private static final String WEIGHT_CODE = "weight_code";
    private static final String IS_FIX_PRICE = "is_fix_price";
    private static final String RETAIL_PRICE = "retail_price";
    private static final String WHOLESALE_PRICE = "wholesale_price";
    private static final String IS_FRACTION = "is_fractionary";

    /**
     * id is the primary key that INSERT OR REPLACE in insert matches on; prices are kept as TEXT
     * and count as REAL, so reading code must parse prices itself.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + PRODUCT_TABLE + "(" +
            ID + " TEXT PRIMARY KEY, " +
            NAME + " TEXT," +
            SHOP_ID + " TEXT," +
            TEXT + " TEXT," +
            IS_ACTIVE + " INTEGER," +
            UNIT_ID + " TEXT," +
            SHOP_TAX_ID + " TEXT," +
            CATEGORY_ID + " TEXT," +
            SKU + " TEXT," +
            IS_PUBLISHED + " INTEGER," +
            VENDOR_CODE + " TEXT," +
            COUNT + " REAL," +
            CREATED_AT + " TEXT," +
            UPDATED_AT + " TEXT," +
            IS_FRACTION + " INTEGER, " +
            WEIGHT_CODE + " TEXT," +
            IS_FIX_PRICE + " INTEGER," +
            RETAIL_PRICE + " TEXT," +
            WHOLESALE_PRICE + " TEXT)";

    public static void insert(DatabaseHandler databaseHandler, List<Product> products) {
        SQLiteDatabase sqLiteDatabase = databaseHandler.getMyWritableDatabase();
        SQLiteStatement stmt = null;

        try {
            sqLiteDatabase.beginTransaction();
            // Compiled once and reused for every product. The nineteen placeholders follow this
            // column list, not the CREATE_TABLE order, so the bind indexes below must change
            // together with it. OR REPLACE overwrites the stored row whose id matches, and if the
            // list holds one id twice the later entry wins.
            stmt = sqLiteDatabase.compileStatement("INSERT OR REPLACE INTO " + PRODUCT_TABLE + " (" +
                    ID + ", " +
                    NAME + ", " +
                    SHOP_ID + ", " +
                    TEXT + ", " +
                    IS_ACTIVE + ", " +
                    UNIT_ID + ", " +
                    SHOP_TAX_ID + ", " +
                    CATEGORY_ID + ", " +
                    SKU + ", " +
                    IS_PUBLISHED + ", " +
                    VENDOR_CODE + ", " +
                    COUNT + ", " +
                    CREATED_AT + ", " +
                    UPDATED_AT + ", " +
                    IS_FRACTION + ", " +
                    WEIGHT_CODE + ", " +
                    IS_FIX_PRICE + ", " +
                    RETAIL_PRICE + ", " +
                    WHOLESALE_PRICE + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            for (int i = 0; i < products.size(); i++) {
                Product product = products.get(i);
                // Products failing isValid are skipped with no record of it; an empty list commits
                // a transaction that changes nothing.
                if (product.isValid()) {
                    stmt.bindString(1, product.id);

                    // Each optional text column gets NULL for a null or empty string, so "" is
                    // never written.
                    if (TextUtils.isEmpty(product.name)) stmt.bindNull(2);
                    else stmt.bindString(2, product.name);

                    if (TextUtils.isEmpty(product.shopId)) stmt.bindNull(3);
                    else stmt.bindString(3, product.shopId);

                    if (TextUtils.isEmpty(product.text)) stmt.bindNull(4);
                    else stmt.bindString(4, product.text);

                    stmt.bindLong(5, product.isActive ? 1 : 0);

                    if (TextUtils.isEmpty(product.unitId)) stmt.bindNull(6);
                    else stmt.bindString(6, product.unitId);

                    if (TextUtils.isEmpty(product.shopTaxId)) stmt.bindNull(7);
                    else stmt.bindString(7, product.shopTaxId);

                    if (TextUtils.isEmpty(product.categoryId)) stmt.bindNull(8);
                    else stmt.bindString(8, product.categoryId);

                    if (TextUtils.isEmpty(product.sku)) stmt.bindNull(9);
                    else stmt.bindString(9, product.sku);

                    stmt.bindLong(10, product.isPublished ? 1 : 0);

                    if (TextUtils.isEmpty(product.vendorCode)) stmt.bindNull(11);
                    else stmt.bindString(11, product.vendorCode);

                    stmt.bindDouble(12, product.count);
                    // The timestamps are bound without an emptiness check: Android's bindString
                    // throws IllegalArgumentException on null, the catch below absorbs it, and
                    // because setTransactionSuccessful is then skipped, every row from this call
                    // is rolled back.
                    stmt.bindString(13, product.createdAt);
                    stmt.bindString(14, product.updatedAt);

                    stmt.bindLong(15, product.isFractionary ? 1 : 0);

                    if (TextUtils.isEmpty(product.weightCode)) stmt.bindNull(16);
                    else stmt.bindString(16, product.weightCode);

                    stmt.bindLong(17, product.isFixPrice ? 1 : 0);

                    if (TextUtils.isEmpty(product.retailPrice)) stmt.bindNull(18);
                    else stmt.bindString(18, product.retailPrice);

                    if (TextUtils.isEmpty(product.wholesalePrice)) stmt.bindNull(19);
                    else stmt.bindString(19, product.wholesalePrice);

                    stmt.execute();
                    // Resets every slot so no value from this product can carry into the next row.
                    stmt.clearBindings();
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) stmt.close();
            // Commits only if setTransactionSuccessful was reached; after any exception the whole
            // batch is discarded and the caller gets no signal beyond the printed stack trace.
            sqLiteDatabase.endTransaction();
        }
    }

    public static String getSyncDate(DatabaseHandler databaseHandler) {
        String syncDate = null;
        // Ordering updated_at DESC with limit "1" returns the greatest value under SQLite text
        // comparison, which is the newest time only when all stored values share one fixed-width
        // format. Returns null when the table is empty.
        Cursor cursor = databaseHandler.getMyWritableDatabase().query(
                ProductTable.PRODUCT_TABLE, new String[]{ProductTable.UPDATED_AT},
                null, null, null, null, ProductTable.UPDATED_AT + " DESC", "1");

        if (cursor.moveToFirst()) syncDate = cursor.getString(0);

        cursor.close();
        return syncDate;
    }

    public static void clear(DatabaseHandler databaseHandler) {
        // A null whereClause removes all rows while the table and its schema stay.
        databaseHandler.getMyWritableDatabase().delete(PRODUCT_TABLE, null, null);
    }
}
