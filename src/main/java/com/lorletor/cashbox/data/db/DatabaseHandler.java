/*
 * Keeps the app's local SQLite database, named "shop", behind one shared SQLiteOpenHelper
 * instance. Callers get that instance from getInstance and a writable connection from
 * getMyWritableDatabase, which caches the connection in a static field until close clears it.
 * onCreate builds the whole schema of plain tables and FTS4 search tables. onUpgrade drops every
 * table and calls onCreate again, so any version change wipes stored data. clearDb instead asks
 * each table class to empty its own table while keeping the schema.
 */
package com.lorletor.cashbox.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorletor.cashbox.data.db.assistant.AssistantTable;
import com.lorletor.cashbox.data.db.barcode.BarCodeTable;
import com.lorletor.cashbox.data.db.cash_receipt_settings.CashReceiptSettingsTable;
import com.lorletor.cashbox.data.db.cashbox.CashboxTable;
import com.lorletor.cashbox.data.db.category.CategoryTable;
import com.lorletor.cashbox.data.db.company.CompanyTable;
import com.lorletor.cashbox.data.db.company_info.CompanyRequisitesTable;
import com.lorletor.cashbox.data.db.currency.CurrencyTable;
import com.lorletor.cashbox.data.db.favorites.FavoriteProductTable;
import com.lorletor.cashbox.data.db.invoice.InvoiceTable;
import com.lorletor.cashbox.data.db.invoice_product.InvoiceProductTable;
import com.lorletor.cashbox.data.db.option_type.OptionTypeTable;
import com.lorletor.cashbox.data.db.option_type_value.OptionTypeValueTable;
import com.lorletor.cashbox.data.db.pay_type.PayTypeTable;
import com.lorletor.cashbox.data.db.price_roundings.PriceRoundingTable;
import com.lorletor.cashbox.data.db.product.ProductTable;
import com.lorletor.cashbox.data.db.product_option_type.ProductOptionTypeTable;
import com.lorletor.cashbox.data.db.product_option_type_value.ProductOptionTypeValueTable;
import com.lorletor.cashbox.data.db.product_pack.ProductPackTable;
import com.lorletor.cashbox.data.db.product_price_list.ProductPriceListTable;
import com.lorletor.cashbox.data.db.product_variant.ProductVariantTable;
import com.lorletor.cashbox.data.db.product_variant_option_type_value.ProductVariantOptionTypeValueTable;
import com.lorletor.cashbox.data.db.product_vendor_code.ProductVendorCodeTable;
import com.lorletor.cashbox.data.db.shop.ShopTable;
import com.lorletor.cashbox.data.db.shop_currency.ShopCurrencyTable;
import com.lorletor.cashbox.data.db.shop_currency_rate.ShopCurrencyRateTable;
import com.lorletor.cashbox.data.db.shop_pay_type.ShopPayTypeTable;
import com.lorletor.cashbox.data.db.shop_tax.ShopTaxTable;
import com.lorletor.cashbox.data.db.shop_unit.ShopUnitTable;
import com.lorletor.cashbox.data.db.stock.StockTable;
import com.lorletor.cashbox.data.db.tag.TagTable;
import com.lorletor.cashbox.data.db.tagging.TaggingTable;
import com.lorletor.cashbox.data.db.trade_point.TradePointTable;
import com.lorletor.cashbox.data.db.unit.UnitTable;
import com.lorletor.cashbox.data.db.virtual_search_tables.ProductBarCodeSearchTable;
import com.lorletor.cashbox.data.db.virtual_search_tables.ProductSearchTable;
import com.lorletor.cashbox.data.db.virtual_search_tables.ProductVariantSearchTable;
import com.lorletor.cashbox.data.db.virtual_search_tables.ProductVendorCodeSearchTable;
import com.lorletor.cashbox.utils.LogManager;

/**
 * The constructor is private, so getInstance is the only way to obtain a helper, and every caller
 * shares the one file-backed database and the cached connection.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Log tag passed to LogManager by the constructor, close, onCreate and onUpgrade.
     */
    private static final String TAG = "DatabaseHandler";
    /**
     * Name of the database file that SQLiteOpenHelper creates in the app's database directory;
     * changing it points the app at a new, empty database.
     */
    private static final String DB_NAME = "shop";
    /**
     * Schema version handed to SQLiteOpenHelper; raising it (for example from 8 to 9) makes the
     * next open run onUpgrade, which deletes all rows in every table. Lowering it would reach
     * SQLiteOpenHelper's default onDowngrade, which throws because it is not overridden here.
     */
    private static final int DATABASE_VERSION = 8;
    /**
     * Set once by getInstance and never reset, including by close, so the same helper is reused
     * for the life of the process.
     */
    private static DatabaseHandler mInstance;
    /**
     * Static cache of the writable connection; getMyWritableDatabase refills it when it is null or
     * closed, and close sets it back to null.
     */
    private static SQLiteDatabase myWritableDb;

    /**
     * Passing a null cursor factory selects SQLite's default cursors. SQLiteOpenHelper does not
     * open the file here; the file is opened, and onCreate or onUpgrade runs, on the first
     * getWritableDatabase call.
     */
    private DatabaseHandler(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        LogManager.printLog(TAG, "initialising db...");
    }

    /**
     * Only the first call's context is used to build the helper; contexts passed on later calls
     * are ignored because mInstance is already set.
     */
    public static DatabaseHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseHandler(context);
        }
        return mInstance;
    }

    /**
     * Returns the cached connection while it is open; if it has never been fetched or was closed,
     * it asks SQLiteOpenHelper for a writable database again, which may trigger onCreate or
     * onUpgrade on first open.
     */
    public SQLiteDatabase getMyWritableDatabase() {
        if ((myWritableDb == null) || (!myWritableDb.isOpen())) {
            myWritableDb = this.getWritableDatabase();
        }
        return myWritableDb;
    }

    /**
     * Empties data by delegating to each table class with the shared helper rather than dropping
     * tables, so the schema and version stay intact. If getInstance was never called there is
     * nothing to clear, so it returns early. The offline_bill, offline_order and offline_payment
     * tables created in onCreate are not among the tables passed here, so their rows remain after
     * this call.
     */
    public void clearDb() {
        if (mInstance == null) {
            return;
        }
        BarCodeTable.clear(mInstance);
        CashboxTable.clear(mInstance);
        CategoryTable.clear(mInstance);
        CompanyTable.clear(mInstance);
        CurrencyTable.clear(mInstance);
        InvoiceTable.clear(mInstance);
        InvoiceProductTable.clear(mInstance);
        OptionTypeTable.clear(mInstance);
        OptionTypeValueTable.clear(mInstance);
        PayTypeTable.clear(mInstance);
        ProductTable.clear(mInstance);
        ProductOptionTypeTable.clear(mInstance);
        ProductOptionTypeValueTable.clear(mInstance);
        ProductPackTable.clear(mInstance);
        ProductPriceListTable.clear(mInstance);
        ProductVariantTable.clear(mInstance);
        ProductVariantOptionTypeValueTable.clear(mInstance);
        ProductVendorCodeTable.clear(mInstance);
        ShopTable.clear(mInstance);
        ShopCurrencyTable.clear(mInstance);
        ShopCurrencyRateTable.clear(mInstance);
        ShopPayTypeTable.clear(mInstance);
        ShopTaxTable.clear(mInstance);
        ShopUnitTable.clear(mInstance);
        StockTable.clear(mInstance);
        TagTable.clear(mInstance);
        TaggingTable.clear(mInstance);
        TradePointTable.clear(mInstance);
        UnitTable.clear(mInstance);
        FavoriteProductTable.clear(mInstance);
        PriceRoundingTable.clear(mInstance);
        AssistantTable.clear(mInstance);
        CashReceiptSettingsTable.clear(mInstance);
        CompanyRequisitesTable.clear(mInstance);
        // The four FTS4 search tables are cleared with the rest, so searches do not return rows
        // whose source tables were just emptied.
        ProductSearchTable.clear(mInstance);
        ProductVariantSearchTable.clear(mInstance);
        ProductBarCodeSearchTable.clear(mInstance);
        ProductVendorCodeSearchTable.clear(mInstance);
    }

    /**
     * Matches the synchronized close of SQLiteOpenHelper so closing cannot interleave with another
     * synchronized call on this helper. After it returns myWritableDb is null, so the next
     * getMyWritableDatabase reopens a connection.
     */
    @Override
    public synchronized void close() {
        LogManager.printLog(TAG, "close");
        super.close();
        // The null check covers a helper that was closed before any connection was fetched.
        if (myWritableDb != null) {
            myWritableDb.close();
            myWritableDb = null;
        }
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not yet exist, and onUpgrade
     * calls it again after dropping everything. Each table keys rows by a TEXT id; columns such as
     * is_active and is_default are INTEGER because SQLite has no boolean type, and timestamps are
     * kept as TEXT.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        LogManager.printLog(TAG, "onCreate");
        // Relations between tables, such as barcode.product_id to product.id, are plain TEXT
        // columns with no declared foreign keys, so SQLite does not check or cascade them.
        db.execSQL("CREATE TABLE barcode(id TEXT PRIMARY KEY, shop_id TEXT,is_active INTEGER,product_id TEXT,barcode_type TEXT,barcode TEXT,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE cashbox(id TEXT PRIMARY KEY,name TEXT,shop_id TEXT,contractor_checking_account_id TEXT,status TEXT,is_default INTEGER,is_active INTEGER,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE category(id TEXT PRIMARY KEY,name TEXT,shop_id TEXT,ancestry TEXT,ancestry_depth INTEGER,is_active INTEGER,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE company(id TEXT PRIMARY KEY,name TEXT,country_id TEXT,city_id TEXT,is_active INTEGER,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE currency(id TEXT PRIMARY KEY,name TEXT,symbol TEXT,iso_code TEXT,unit TEXT,is_active INTEGER,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE invoice(id TEXT PRIMARY KEY,document_type TEXT,document_number TEXT,document_date TEXT,status TEXT,additional_cost REAL,note TEXT,user_id TEXT,stock_id TEXT,shop_id TEXT,contractor_id TEXT,currency_id TEXT,inventory_id TEXT,relocation_id TEXT,cost REAL,cost_with_tax REAL,cost_tax REAL,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE invoice_product(id TEXT PRIMARY KEY,count REAL,cost REAL,cost_with_tax REAL,expiration_date TEXT,document_id TEXT,product_type TEXT,product_id TEXT,cost_price REAL,balance REAL,additional_cost REAL,unit_type TEXT,unit_id TEXT,unit_count REAL,is_active INTEGER,received_product_id TEXT,per_unit_cost_price REAL,shop_id TEXT,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE option_type(id TEXT PRIMARY KEY, shop_id TEXT,is_active INTEGER,name TEXT,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE option_type_value(id TEXT PRIMARY KEY, shop_id TEXT,option_type_id TEXT,is_active INTEGER,name TEXT,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE pay_type(id TEXT PRIMARY KEY, name TEXT,created_at TEXT,updated_at TEXT)");
        // Prices in product and product_variant are stored as TEXT, unlike the REAL cost columns
        // of invoice and invoice_product, so code reading them must parse the strings.
        db.execSQL("CREATE TABLE product(id TEXT PRIMARY KEY, name TEXT,shop_id TEXT,_text TEXT,is_active INTEGER,unit_id TEXT,shop_tax_id TEXT,category_id TEXT,sku TEXT,is_published INTEGER,vendor_code TEXT,count REAL,created_at TEXT,updated_at TEXT,is_fractionary INTEGER, weight_code TEXT,is_fix_price INTEGER,retail_price TEXT,wholesale_price TEXT)");
        db.execSQL("CREATE TABLE product_option_type(id TEXT PRIMARY KEY, shop_id TEXT,product_id TEXT,option_type_id TEXT,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE product_option_type_value(id TEXT PRIMARY KEY, shop_id TEXT,product_option_type_id TEXT,is_active INTEGER,name TEXT,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE product_pack(id TEXT PRIMARY KEY, shop_id TEXT,product_id TEXT,is_active INTEGER,name TEXT,count REAL,created_at TEXT,updated_at TEXT,ancestry TEXT,ancestry_depth TEXT,count_in_units TEXT)");
        db.execSQL("CREATE TABLE product_price_list(id TEXT PRIMARY KEY, name TEXT,shop_id TEXT,formula TEXT,category_id TEXT,start_date TEXT,is_active INTEGER,created_at TEXT,updated_at TEXT,converted_formula TEXT, price_rounding_id TEXT)");
        db.execSQL("CREATE TABLE product_variant(id TEXT PRIMARY KEY, shop_id TEXT,product_id TEXT,is_active INTEGER,sku TEXT,vendor_code TEXT,position INTEGER,is_published INTEGER,is_default INTEGER,created_at TEXT,updated_at TEXT,retail_price TEXT,wholesale_price TEXT)");
        db.execSQL("CREATE TABLE product_variant_option_type_value(id TEXT PRIMARY KEY, shop_id TEXT,variant_id TEXT,is_active INTEGER,product_option_type_value_id TEXT,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE product_vendor_code(id TEXT PRIMARY KEY, shop_id TEXT,product_id TEXT,vendor_code TEXT,is_active INTEGER,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE shop(id TEXT PRIMARY KEY, name TEXT,company_id TEXT,city_id TEXT,timezone TEXT,is_active INTEGER,is_tax_use INTEGER,shop_type TEXT,created_at TEXT,updated_at TEXT,weight_products_prefix TEXT)");
        db.execSQL("CREATE TABLE shop_currency(id TEXT PRIMARY KEY, shop_id TEXT,currency_id TEXT,is_default INTEGER,auto_update INTEGER,is_active INTEGER,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE shop_currency_rate(id TEXT PRIMARY KEY, shop_currency_id TEXT,value TEXT,apply_at TEXT,source TEXT,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE shop_pay_type(id TEXT PRIMARY KEY, shop_id TEXT,pay_type_id TEXT,created_at TEXT,updated_at TEXT,alt_name TEXT,is_active INTEGER)");
        db.execSQL("CREATE TABLE shop_tax(id TEXT PRIMARY KEY, shop_id TEXT,tax_name TEXT,value REAL,is_active INTEGER,country_tax_id TEXT,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE shop_unit(id TEXT PRIMARY KEY, shop_id TEXT,unit_id TEXT,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE stock(id TEXT PRIMARY KEY, name TEXT,description TEXT,shop_id TEXT,country_id TEXT,city_id TEXT,address TEXT,write_off_type TEXT,is_active INTEGER,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE tag(id TEXT PRIMARY KEY, name TEXT,shop_id TEXT,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE tagging(id TEXT PRIMARY KEY, tag_id TEXT,taggable_id TEXT,shop_id TEXT,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE trade_point(id TEXT PRIMARY KEY, name TEXT,shop_id TEXT,stock_id TEXT,cashbox_id TEXT,is_default INTEGER,is_active INTEGER,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE unit(id TEXT PRIMARY KEY, name TEXT,symbol TEXT,kind TEXT,is_metric INTEGER,is_calculate INTEGER,is_default INTEGER,created_at TEXT,updated_at TEXT)");
        // The favorites table has no shop_id or timestamp columns, unlike most tables here; it
        // links to a variant by variant_id and orders entries by position.
        db.execSQL("CREATE TABLE favorites(id TEXT PRIMARY KEY,variant_id TEXT,position INTEGER,is_active INTEGER)");
        db.execSQL("CREATE TABLE price_rounding(id TEXT PRIMARY KEY, name TEXT,mask TEXT,is_default INTEGER,created_at TEXT,updated_at TEXT)");
        db.execSQL("CREATE TABLE assistant(id TEXT PRIMARY KEY, first_name TEXT,last_name INTEGER,full_name TEXT,phone TEXT,sales_commission INTEGER)");
        db.execSQL("CREATE TABLE cash_receipt_setting(id TEXT PRIMARY KEY, shop_id TEXT,shop_name TEXT,requisites TEXT,top_text TEXT,bottom_text TEXT,logo_file_name TEXT,logo_content_type TEXT,logo_file_size TEXT,logo_updated_at TEXT,created_at TEXT,updated_at TEXT,logo_56 TEXT,logo_80 TEXT)");
        db.execSQL("CREATE TABLE company_requisite(id TEXT PRIMARY KEY,inn TEXT,company_name TEXT,juridical_address TEXT)");
        // FTS4 virtual tables ignore column types and index every column for full-text MATCH
        // queries; each row carries the id of the record it indexes together with its shop_id so
        // results can be limited to one shop.
        db.execSQL("CREATE VIRTUAL TABLE product_search USING FTS4(id, shop_id, name, sku, weight_code)");
        db.execSQL("CREATE VIRTUAL TABLE product_variant_search USING FTS4(id, shop_id, product_id, vendor_code, sku, is_default)");
        db.execSQL("CREATE VIRTUAL TABLE product_bar_code_search USING FTS4(id, shop_id, barcode)");
        db.execSQL("CREATE VIRTUAL TABLE product_vendor_code_search USING FTS4(id, shop_id, product_id, vendor_code)");
        // The three offline tables are tied together by bill_id: orders and payments reference
        // offline_bill.id. The is_synced flag on a bill is the only sync state stored in this
        // schema.
        db.execSQL("CREATE TABLE offline_bill(id TEXT PRIMARY KEY,shop_id TEXT,trade_point_id TEXT,description TEXT,_number TEXT,_date TEXT,assistant_id TEXT,company_id TEXT,is_synced INTEGER,loyalty_card_id TEXT)");
        db.execSQL("CREATE TABLE offline_order(id TEXT PRIMARY KEY,bill_id TEXT,variant_id TEXT,price_list_id TEXT,count REAL,price REAL,cost_price REAL,shop_tax_id TEXT,unit_id TEXT,unit_type TEXT,batch_object_id TEXT,expiration_date TEXT)");
        db.execSQL("CREATE TABLE offline_payment(id TEXT PRIMARY KEY,bill_id TEXT,currency_id TEXT,pay_type_id TEXT,amount REAL,_date TEXT,shop_currency_rate_id TEXT,converted_amount REAL)");
    }

    /**
     * Performs no data migration: every table from onCreate is dropped and rebuilt, whatever
     * oldVersion and newVersion are, so all local data is discarded. SQLiteOpenHelper runs this
     * inside its own transaction and records newVersion only after it returns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogManager.printLog(TAG, "onUpgrade: oloVersion = " + oldVersion + ", newVersion = " + newVersion);
        // IF EXISTS lets the drops succeed on databases made by older schema versions that lacked
        // some of these tables.
        db.execSQL("DROP TABLE IF EXISTS barcode");
        db.execSQL("DROP TABLE IF EXISTS cashbox");
        db.execSQL("DROP TABLE IF EXISTS category");
        db.execSQL("DROP TABLE IF EXISTS company");
        db.execSQL("DROP TABLE IF EXISTS currency");
        db.execSQL("DROP TABLE IF EXISTS invoice");
        db.execSQL("DROP TABLE IF EXISTS invoice_product");
        db.execSQL("DROP TABLE IF EXISTS option_type");
        db.execSQL("DROP TABLE IF EXISTS option_type_value");
        db.execSQL("DROP TABLE IF EXISTS pay_type");
        db.execSQL("DROP TABLE IF EXISTS product");
        db.execSQL("DROP TABLE IF EXISTS product_option_type");
        db.execSQL("DROP TABLE IF EXISTS product_option_type_value");
        db.execSQL("DROP TABLE IF EXISTS product_pack");
        db.execSQL("DROP TABLE IF EXISTS product_price_list");
        db.execSQL("DROP TABLE IF EXISTS product_variant");
        db.execSQL("DROP TABLE IF EXISTS product_variant_option_type_value");
        db.execSQL("DROP TABLE IF EXISTS product_vendor_code");
        db.execSQL("DROP TABLE IF EXISTS shop");
        db.execSQL("DROP TABLE IF EXISTS shop_currency");
        db.execSQL("DROP TABLE IF EXISTS shop_currency_rate");
        db.execSQL("DROP TABLE IF EXISTS shop_pay_type");
        db.execSQL("DROP TABLE IF EXISTS shop_tax");
        db.execSQL("DROP TABLE IF EXISTS shop_unit");
        db.execSQL("DROP TABLE IF EXISTS stock");
        db.execSQL("DROP TABLE IF EXISTS tag");
        db.execSQL("DROP TABLE IF EXISTS tagging");
        db.execSQL("DROP TABLE IF EXISTS trade_point");
        db.execSQL("DROP TABLE IF EXISTS unit");
        db.execSQL("DROP TABLE IF EXISTS favorites");
        db.execSQL("DROP TABLE IF EXISTS price_rounding");
        db.execSQL("DROP TABLE IF EXISTS assistant");
        db.execSQL("DROP TABLE IF EXISTS cash_receipt_setting");
        db.execSQL("DROP TABLE IF EXISTS company_requisite");
        // Dropping an FTS4 virtual table also removes the shadow tables SQLite created to hold its
        // index.
        db.execSQL("DROP TABLE IF EXISTS product_search");
        db.execSQL("DROP TABLE IF EXISTS product_variant_search");
        db.execSQL("DROP TABLE IF EXISTS product_bar_code_search");
        db.execSQL("DROP TABLE IF EXISTS product_vendor_code_search");
        // The offline tables are dropped too, so bills not yet synced are lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS offline_bill");
        db.execSQL("DROP TABLE IF EXISTS offline_order");
        db.execSQL("DROP TABLE IF EXISTS offline_payment");

        // Rebuilds the current schema on the same connection, leaving the database in the state a
        // fresh install would have.
        onCreate(db);
    }

}
