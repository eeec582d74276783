/*
 * Caches server lists in the local SQLite database and builds the sellable product lists the till
 * shows. Most cache and sync-date methods pass a list or a request to a per-table helper through
 * the one DatabaseHandler field. search, searchByBarCode and getFavoriteProducts share one
 * pipeline: they find variant rows, load price lists, roundings, open invoice lines, currencies,
 * units and packs once, and expand each variant into one UIProduct per open invoice entry (times
 * each matching price list for products without a fixed price). calculatePrice sets the prices and
 * a barcode is attached last. The stock's write-off type is read first because it decides how
 * getInvoices orders and merges invoice lines.
 */
package com.lorletor.cashbox.data.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fathzer.soft.javaluator.DoubleEvaluator;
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
import com.lorletor.cashbox.data.db.virtual_search_tables.SearchItem;
import com.lorletor.cashbox.data.response_model.Assistant;
import com.lorletor.cashbox.data.response_model.CashReceiptSettings;
import com.lorletor.cashbox.data.response_model.Cashbox;
import com.lorletor.cashbox.data.response_model.Category;
import com.lorletor.cashbox.data.response_model.Company;
import com.lorletor.cashbox.data.response_model.CompanyRequisite;
import com.lorletor.cashbox.data.response_model.Currency;
import com.lorletor.cashbox.data.response_model.Favorites;
import com.lorletor.cashbox.data.response_model.Invoice;
import com.lorletor.cashbox.data.response_model.InvoiceProduct;
import com.lorletor.cashbox.data.response_model.OptionType;
import com.lorletor.cashbox.data.response_model.OptionTypeValue;
import com.lorletor.cashbox.data.response_model.PayType;
import com.lorletor.cashbox.data.response_model.PriceRounding;
import com.lorletor.cashbox.data.response_model.Product;
import com.lorletor.cashbox.data.response_model.ProductBarcode;
import com.lorletor.cashbox.data.response_model.ProductOptionType;
import com.lorletor.cashbox.data.response_model.ProductOptionTypeValue;
import com.lorletor.cashbox.data.response_model.ProductPack;
import com.lorletor.cashbox.data.response_model.ProductPriceList;
import com.lorletor.cashbox.data.response_model.ProductVariant;
import com.lorletor.cashbox.data.response_model.ProductVariantOptionTypeValue;
import com.lorletor.cashbox.data.response_model.ProductVendorCode;
import com.lorletor.cashbox.data.response_model.Shop;
import com.lorletor.cashbox.data.response_model.ShopCurrency;
import com.lorletor.cashbox.data.response_model.ShopCurrencyRate;
import com.lorletor.cashbox.data.response_model.ShopPayType;
import com.lorletor.cashbox.data.response_model.ShopTax;
import com.lorletor.cashbox.data.response_model.ShopUnit;
import com.lorletor.cashbox.data.response_model.Stock;
import com.lorletor.cashbox.data.response_model.Tag;
import com.lorletor.cashbox.data.response_model.Tagging;
import com.lorletor.cashbox.data.response_model.TradePoint;
import com.lorletor.cashbox.data.response_model.Unit;
import com.lorletor.cashbox.model.UIProduct;
import com.lorletor.cashbox.model.UIShopCurrencyDetail;
import com.lorletor.cashbox.model.UIShopPayType;
import com.lorletor.cashbox.utils.DateUtils;
import com.lorletor.cashbox.utils.LogManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.util.Precision;

/**
 * The only instance state is the database handler, and nothing read from the database is kept
 * between calls, so every read reflects whatever the cache methods last wrote.
 */
@SuppressWarnings("ConstantConditions")
public class LocalStoreRepo {

    /**
     * Set once in the constructor from DatabaseHandler.getInstance and handed to every table
     * helper and every raw query in this class.
     */
    private DatabaseHandler mDatabaseHandler;
    /**
     * Inclusive bounds for the two-digit prefix that marks a weight barcode; searchByBarCode and
     * search both test against this range, so a code starting with 20 or 29 qualifies and one
     * starting with 19 or 30 does not.
     */
    private static final int MIN_EAN_PREFIX_VALUE = 20;
    private static final int MAX_EAN_PREFIX_VALUE = 29;

    /**
     * The context is used only to fetch the shared handler; no reference to it is kept here.
     */
    public LocalStoreRepo(Context context) {
        mDatabaseHandler = DatabaseHandler.getInstance(context);
    }

    //Company
    public void cacheCompanies(List<Company> companies) {
        CompanyTable.insert(mDatabaseHandler, companies);
    }

    //Shop
    public void cacheShops(List<Shop> shops) {
        ShopTable.insert(mDatabaseHandler, shops);
    }

    public void cacheStocks(List<Stock> stocks) {
        StockTable.insert(mDatabaseHandler, stocks);
    }

    /**
     * Each get...SyncDate method returns the sync marker its table helper records, passed through
     * unchanged, so its format is whatever that helper stores.
     */
    public String getStockSyncDate() {
        return StockTable.getSyncDate(mDatabaseHandler);
    }

    public void cacheTradePoints(List<TradePoint> tradePoints) {
        TradePointTable.insert(mDatabaseHandler, tradePoints);
    }

    public void cacheCategories(List<Category> categories) {
        CategoryTable.insert(mDatabaseHandler, categories);
    }

    public String getCategorySyncDate() {
        return CategoryTable.getSyncDate(mDatabaseHandler);
    }

    //Product
    public void cacheProducts(List<Product> products) {
        // Products go both into their table and into the search table that search() queries with
        // the typed text; a product written without the second insert would be stored but never
        // found by search.
        ProductTable.insert(mDatabaseHandler, products);
        ProductSearchTable.insert(mDatabaseHandler, products);
    }

    public String getProductSyncDate() {
        return ProductTable.getSyncDate(mDatabaseHandler);
    }

    public void cacheProductOptionType(List<ProductOptionType> productOptionType) {
        ProductOptionTypeTable.insert(mDatabaseHandler, productOptionType);
    }

    public String getProductOptionTypeSyncDate() {
        return ProductOptionTypeTable.getSyncDate(mDatabaseHandler);
    }

    public void cacheProductOptionTypeValues(List<ProductOptionTypeValue> productOptionTypeValues) {
        ProductOptionTypeValueTable.insert(mDatabaseHandler, productOptionTypeValues);
    }

    public String getProductOptionTypeValueSyncDate() {
        return ProductOptionTypeValueTable.getSyncDate(mDatabaseHandler);
    }

    public void cacheProductVendorCode(List<ProductVendorCode> productVendorCodes) {
        ProductVendorCodeTable.insert(mDatabaseHandler, productVendorCodes);
        // Vendor codes also feed a search table, whose hits add product ids to the product-id
        // filter in search().
        ProductVendorCodeSearchTable.insert(mDatabaseHandler, productVendorCodes);
    }

    public String getProductVendorCodeSyncDate() {
        return ProductVendorCodeTable.getSyncDate(mDatabaseHandler);
    }

    public void cacheProductPriceLists(List<ProductPriceList> productPriceLists) {
        ProductPriceListTable.insert(mDatabaseHandler, productPriceLists);
    }

    public String getProductPriceListSyncDate() {
        return ProductPriceListTable.getSyncDate(mDatabaseHandler);
    }

    public void cacheProductVariants(List<ProductVariant> productVariants) {
        ProductVariantTable.insert(mDatabaseHandler, productVariants);
        // Variants are indexed separately; hits from this search table filter search() by variant
        // id rather than product id.
        ProductVariantSearchTable.insert(mDatabaseHandler, productVariants);
    }

    public String getProductVariantSyncDate() {
        return ProductVariantTable.getSyncDate(mDatabaseHandler);
    }

    public void cacheProductVariantOptionTypeValues(List<ProductVariantOptionTypeValue> productVariantOptionTypeValues) {
        ProductVariantOptionTypeValueTable.insert(mDatabaseHandler, productVariantOptionTypeValues);
    }

    public String getProductVariantOptionTypeValueSyncDate() {
        return ProductVariantOptionTypeValueTable.getSyncDate(mDatabaseHandler);
    }

    public void cacheProductPacks(List<ProductPack> productPacks) {
        ProductPackTable.insert(mDatabaseHandler, productPacks);
    }

    public String getProductPackSyncDate() {
        return ProductPackTable.getSyncDate(mDatabaseHandler);
    }

    public void cacheTags(List<Tag> tags) {
        TagTable.insert(mDatabaseHandler, tags);
    }

    public String getTagSyncDate() {
        return TagTable.getSyncDate(mDatabaseHandler);
    }

    public void cacheTaggins(List<Tagging> taggings) {
        TaggingTable.insert(mDatabaseHandler, taggings);
    }

    public String getTaggingSyncDate() {
        return TaggingTable.getSyncDate(mDatabaseHandler);
    }

    public void cacheBarCodes(List<ProductBarcode> barCodes) {
        BarCodeTable.insert(mDatabaseHandler, barCodes);
        // Barcodes are indexed for search() and also stay in BarCodeTable, which
        // getBarCodesForCurrentProducts reads to attach one barcode per product to the results.
        ProductBarCodeSearchTable.insert(mDatabaseHandler, barCodes);
    }

    public String getBarCodeSyncDate() {
        return BarCodeTable.getSyncDate(mDatabaseHandler);
    }

    public void cacheOptionTypes(List<OptionType> optionTypes) {
        OptionTypeTable.insert(mDatabaseHandler, optionTypes);
    }

    public String getOptionTypeSyncDate() {
        return OptionTypeTable.getSyncDate(mDatabaseHandler);
    }

    public void cacheOptionTypeValues(List<OptionTypeValue> optionTypeValues) {
        OptionTypeValueTable.insert(mDatabaseHandler, optionTypeValues);
    }

    public String getOptionTypeValueSyncDate() {
        return OptionTypeValueTable.getSyncDate(mDatabaseHandler);
    }

    public void cacheCashboxes(List<Cashbox> cashboxes) {
        CashboxTable.insert(mDatabaseHandler, cashboxes);
    }

    public String getCashboxSyncDate() {
        return CashboxTable.getSyncDate(mDatabaseHandler);
    }

    public void cacheCurrencies(List<Currency> currencies) {
        CurrencyTable.insert(mDatabaseHandler, currencies);
    }

    public void clearCurrencies() {
        CurrencyTable.clear(mDatabaseHandler);
    }

    public void cacheShopCurrencies(List<ShopCurrency> shopCurrencies) {
        ShopCurrencyTable.insert(mDatabaseHandler, shopCurrencies);
    }

    public void cacheShopCurrencyRates(List<ShopCurrencyRate> shopCurrencyRates) {
        ShopCurrencyRateTable.insert(mDatabaseHandler, shopCurrencyRates);
    }

    public void cacheShopTaxes(List<ShopTax> shopTaxes) {
        ShopTaxTable.insert(mDatabaseHandler, shopTaxes);
    }

    public void cacheUnits(List<Unit> units) {
        UnitTable.insert(mDatabaseHandler, units);
    }

    public void cacheShopUnits(List<ShopUnit> shopUnits) {
        ShopUnitTable.insert(mDatabaseHandler, shopUnits);
    }

    public void cachePayTypes(List<PayType> payTypes) {
        PayTypeTable.insert(mDatabaseHandler, payTypes);
    }

    public String getPayTypeSyncDate() {
        return PayTypeTable.getSyncDate(mDatabaseHandler);
    }

    public void cacheShopPayTypes(List<ShopPayType> shopPayTypes) {
        ShopPayTypeTable.insert(mDatabaseHandler, shopPayTypes);
    }

    public void cacheInvoices(List<Invoice> invoices) {
        InvoiceTable.insert(mDatabaseHandler, invoices);
    }

    public String getInvoiceSyncDate() {
        return InvoiceTable.getSyncDate(mDatabaseHandler);
    }

    public void cacheInvoiceProducts(List<InvoiceProduct> invoiceProducts) {
        InvoiceProductTable.insert(mDatabaseHandler, invoiceProducts);
    }

    public String getInvoiceProductSyncDate() {
        return InvoiceProductTable.getSyncDate(mDatabaseHandler);
    }

    public void cachePriceRounding(List<PriceRounding> priceRoundings) {
        PriceRoundingTable.insert(mDatabaseHandler, priceRoundings);
    }

    public String getPriceRoundingSyncDate() {
        return PriceRoundingTable.getSyncDate(mDatabaseHandler);
    }

    public void cacheCashSettings(List<CashReceiptSettings> list) {
        // The table is cleared first so it holds only this batch when getCashReceipt reads it
        // back; the other cache methods here insert without clearing.
        CashReceiptSettingsTable.clear(mDatabaseHandler);
        CashReceiptSettingsTable.insert(mDatabaseHandler, list);
    }

    public CashReceiptSettings getCashReceipt() {
        return CashReceiptSettingsTable.getReceiptSettings(mDatabaseHandler);
    }

    public String getCashReceiptSyncDate() {
        return CashReceiptSettingsTable.getSyncDate(mDatabaseHandler);
    }

    public void cacheAssistants(List<Assistant> assistants) {
        AssistantTable.insert(mDatabaseHandler, assistants);
    }

    public void clearAssistants() {
        AssistantTable.clear(mDatabaseHandler);
    }

    public List<Assistant> getAssistants() {
        return AssistantTable.getAssistants(mDatabaseHandler);
    }

    public void cacheFavorites(List<Favorites> favorites) {
        FavoriteProductTable.insert(mDatabaseHandler, favorites);
    }

    public void clearFavorites() {
        FavoriteProductTable.clear(mDatabaseHandler);
    }

    /**
     * Favorites are added, removed and found by variant id, the same id getFavoriteProducts places
     * in its IN filter.
     */
    public Favorites addToFavorite(String variantId) {
        return FavoriteProductTable.addToFavorite(mDatabaseHandler, variantId);
    }

    public void deleteFromFavorite(String variantId) {
        FavoriteProductTable.removeFromFavorites(mDatabaseHandler, variantId);
    }

    public Favorites findFavoriteByVariantId(String variantId) {
        return FavoriteProductTable.findByVariantId(mDatabaseHandler, variantId);
    }

    public List<UIProduct> getFavoriteProducts(String currentStockId) {
        // A missing or inactive stock leaves writeOffType null, so getInvoices then keeps every
        // open invoice line as its own entry, in no set order, instead of merging lines FIFO or
        // LIFO.
        Stock stock = getStock(currentStockId);
        String writeOffType = null;
        if(stock != null) {
            writeOffType = stock.writeOffType;
        }

        // An empty favorites table returns an empty list at once, which also keeps the IN clause
        // below from being built with nothing inside it.
        List<Favorites> favorites = FavoriteProductTable.getFavorites(mDatabaseHandler);
        if(favorites.isEmpty()) return new ArrayList<>();
        StringBuilder where = new StringBuilder();
        // Builds, for two favorites, " AND vr.id IN('v1','v2')"; sqlEscapeString wraps each id in
        // single quotes and doubles any quote inside it, so every id enters the SQL as a literal
        // string.
        if (!favorites.isEmpty()) {
            where = new StringBuilder(" AND vr.id IN(");
            for (int i = 0; i < favorites.size() ;i++) {
                if(i > 0) where.append(",");
                where.append(DatabaseUtils.sqlEscapeString(favorites.get(i).variantId));
            }
            where.append(")");
        }

        if(favorites.isEmpty()) return new ArrayList<>();
        // variantIds limits the invoice query to the rows found here; productIds is kept free of
        // duplicates and limits the pack query.
        List<UIProduct> uiProducts = new ArrayList<>();
        List<String> variantIds = new ArrayList<>();
        List<String> productIds = new ArrayList<>();

        // Keeps active, published variants of active, published products that have at least one
        // line with a positive balance in a saved invoice, limited to the favorite ids and sorted
        // by product name. The option-value joins are outer joins, so a variant without option
        // values still appears with a null option name, and one with several values yields one row
        // per option name.
        String productSql = "SELECT DISTINCT p.id, vr.id, vr.sku, p.name, povt.name, vr.vendor_code, c.id, c.ancestry, " +
                            "vr.is_default, p.is_fractionary, p.is_fix_price, vr.retail_price, vr.wholesale_price, p.unit_id, p.shop_tax_id " +
                            "FROM product_variant vr " +
                            "LEFT OUTER JOIN product p ON p.id = vr.product_id " +
                            "LEFT OUTER JOIN category c ON c.id = p.category_id " +
                            "LEFT OUTER JOIN product_variant_option_type_value pvot ON pvot.variant_id = vr.id " +
                            "LEFT OUTER JOIN product_option_type_value povt on povt.id = pvot.product_option_type_value_id " +
                            "WHERE (vr.is_active = 1 AND vr.is_published = 1) AND p.is_active = 1 AND p.is_published = 1 " +
                            "AND (SELECT inv.id " +
                            "FROM invoice_product inv " +
                            "join invoice iv ON iv.id = inv.document_id AND iv.status = 'saved' " +
                            "WHERE inv.product_id = vr.id AND inv.balance > 0) is not null "
                            + where + " ORDER BY p.name";
        // Column indexes below follow the SELECT list: 0 is the product id, 1 the variant id, and
        // so on up to 14, the shop tax id.
        Cursor productCursor = mDatabaseHandler.getMyWritableDatabase().rawQuery(productSql, null);
        // moveToFirst is false when no row matched, and the loop is then skipped with uiProducts
        // left empty.
        if (productCursor.moveToFirst()) {
            do {
                UIProduct uiProduct = new UIProduct();
                uiProduct.productId = productCursor.getString(0);
                uiProduct.variantId = productCursor.getString(1);
                uiProduct.sku = productCursor.getString(2);
                uiProduct.productName = productCursor.getString(3);
                uiProduct.optionName = productCursor.getString(4);
                // Price, balance and unit count are placeholders; the copies built per invoice
                // entry below take their real values from the invoice line and the pricing step.
                uiProduct.price = 0.0;
                uiProduct.balance = 0.0;
                uiProduct.unitCount = 0.0;
                uiProduct.unitId = null;
                uiProduct.vendorCode = productCursor.getString(5);
                uiProduct.categoryId = productCursor.getString(6);
                uiProduct.parentCategoryIds = productCursor.getString(7);
                uiProduct.isDefault = productCursor.getInt(8) == 1;
                uiProduct.isFractionary = productCursor.getLong(9) == 1;
                uiProduct.priceListId = null;
                uiProduct.invoiceId = null;
                uiProduct.invoiceProductId = null;
                // Every row passed the favorites filter, so all of them are flagged as favorites.
                uiProduct.isFavorite = true;
                uiProduct.isFixPrice = productCursor.getLong(10) == 1;
                uiProduct.retailPrice = productCursor.getString(11);
                uiProduct.wholeSalePrice = productCursor.getString(12);
                uiProduct.unitId = productCursor.getString(13);
                uiProduct.shopTaxId = productCursor.getString(14);
                uiProducts.add(uiProduct);
                variantIds.add(uiProduct.variantId);
                if(!productIds.contains(uiProduct.productId)) {
                    productIds.add(uiProduct.productId);
                }
            } while (productCursor.moveToNext());
        }
        // The cursor is closed before the lookup queries below open their own cursors on the same
        // database.
        productCursor.close();
        // Price lists are keyed by category id and roundings by price list id; both hold only
        // lists whose is_active is 'saved' and whose start date has been reached.
        Map<String, List<ProductPriceList>> priceLists = getPriceList();
        Map<String, List<PriceRounding>> priceRoundings = getPriceRoundings();

        // Invoice entries keyed by variant id, ordered and merged according to the stock's
        // write-off type.
        Map<String, List<InvoiceProduct>> mMapInvoices = getInvoices(writeOffType, variantIds);
        // getAllShopCurrencies sorts default currencies first, so the loop stops at the first
        // default; with none, the products get an empty currency symbol.
        List<UIShopCurrencyDetail> currencies = getAllShopCurrencies();
        UIShopCurrencyDetail defaultCurrency = null;
        for (UIShopCurrencyDetail currency : currencies) {
            if(currency.isDefault) {
                defaultCurrency = currency;
                break;
            }
        }
        // Units and packs are loaded once for all rows and then looked up per product in memory.
        List<Unit> unitTypes = getUnitTypes();
        Map<String, List<ProductPack>> productPacks = getProductPacks(productIds);

        List<UIProduct> new_products = new ArrayList<>();
        for (UIProduct uiProduct : uiProducts) {
            // Taken from the product's own category or, if it has none, from the first ancestor
            // category that has an entry; null when nothing matches.
            List<ProductPriceList> priceList = findPriceForProduct(uiProduct, priceLists);

            // A variant with no entry here adds nothing to the result; getInvoices also requires
            // the line to be active, which the query above did not check.
            List<InvoiceProduct> iProducts = mMapInvoices.get(uiProduct.variantId);
            List<UIProduct> productList = new ArrayList<>();

            if(iProducts != null && !iProducts.isEmpty()) {
                // Fixed-price products make one entry per invoice entry, priced from the variant's
                // retail_price, with no price list attached.
                if(uiProduct.isFixPrice) {
                    for (InvoiceProduct invoiceProduct : iProducts) {
                        UIProduct newUiProduct = new UIProduct();
                        newUiProduct.productId = uiProduct.productId;
                        newUiProduct.variantId = uiProduct.variantId;
                        newUiProduct.sku = uiProduct.sku;
                        newUiProduct.productName = uiProduct.productName;
                        newUiProduct.optionName = uiProduct.optionName;
                        newUiProduct.categoryId = uiProduct.categoryId;
                        newUiProduct.parentCategoryIds = uiProduct.parentCategoryIds;
                        newUiProduct.vendorCode = uiProduct.vendorCode;
                        newUiProduct.balance = invoiceProduct.balance;
                        newUiProduct.unitCount = invoiceProduct.unitCount;
                        // This invoice unit is replaced further down by the product's unit_id, and
                        // productUnit is looked up from that final value.
                        newUiProduct.unitId = invoiceProduct.unitId;
                        newUiProduct.invoiceId = invoiceProduct.documentId;
                        newUiProduct.invoiceProductId = invoiceProduct.id;
                        newUiProduct.currencyId = invoiceProduct.currencyId;
                        newUiProduct.defaultCurrencySymbol = defaultCurrency != null ? defaultCurrency.symbol : "";
                        newUiProduct.priceListId = null;
                        newUiProduct.expirationDate = invoiceProduct.expirationDate;
                        newUiProduct.isFavorite = true;
                        newUiProduct.isDefault = uiProduct.isDefault;
                        newUiProduct.isFractionary = uiProduct.isFractionary;
                        newUiProduct.isFixPrice = uiProduct.isFixPrice;
                        newUiProduct.retailPrice = uiProduct.retailPrice;
                        newUiProduct.wholeSalePrice = uiProduct.wholeSalePrice;
                        newUiProduct.unitId = uiProduct.unitId;
                        newUiProduct.shopTaxId = uiProduct.shopTaxId;
                        // Resolves the Unit object from the list loaded above; it stays null when
                        // the id matches no unit.
                        newUiProduct.productUnit = findProductUnit(newUiProduct.unitId, unitTypes);
                        newUiProduct.productPackList = findProductPacks(newUiProduct.productId, productPacks);
                        // A copy, so this entry's balance list is its own and not the one held in
                        // the invoice map; getInvoices gives every entry it stores a list, so the
                        // source here is not null.
                        newUiProduct.invoiceBalances = new ArrayList<>(invoiceProduct.invoiceBalances);
                        // retail_price is stored as text; parseDouble throws NumberFormatException
                        // for text that is not a number, and a null or empty value leaves price at
                        // UIProduct's default.
                        if(newUiProduct.isFixPrice && newUiProduct.retailPrice != null && !newUiProduct.retailPrice.isEmpty()) {
                            newUiProduct.price = Double.parseDouble(newUiProduct.retailPrice);
                        }
                        // -1 is the value calculatePrice returns when no currency fits; entries
                        // with no remaining balance are dropped as well.
                        if(newUiProduct.price != -1 && newUiProduct.balance > 0) {
                            productList.add(newUiProduct);
                        }
                    }
                } else {
                    // Products without a fixed price need a price list, and with none they add
                    // nothing. Each price list is paired with each invoice entry, so two lists and
                    // three entries give six results, each with its own priceListId and price.
                    if(priceList != null && !priceList.isEmpty()) {
                        for (ProductPriceList productPriceList : priceList) {
                            for (InvoiceProduct invoiceProduct : iProducts) {
                                UIProduct newUiProduct = new UIProduct();
                                newUiProduct.productId = uiProduct.productId;
                                newUiProduct.variantId = uiProduct.variantId;
                                newUiProduct.sku = uiProduct.sku;
                                newUiProduct.productName = uiProduct.productName;
                                newUiProduct.optionName = uiProduct.optionName;
                                newUiProduct.categoryId = uiProduct.categoryId;
                                newUiProduct.parentCategoryIds = uiProduct.parentCategoryIds;
                                newUiProduct.vendorCode = uiProduct.vendorCode;
                                newUiProduct.balance = invoiceProduct.balance;
                                newUiProduct.unitCount = invoiceProduct.unitCount;
                                newUiProduct.unitId = invoiceProduct.unitId;
                                newUiProduct.invoiceId = invoiceProduct.documentId;
                                newUiProduct.invoiceProductId = invoiceProduct.id;
                                newUiProduct.currencyId = invoiceProduct.currencyId;
                                newUiProduct.defaultCurrencySymbol = defaultCurrency != null ? defaultCurrency.symbol : "";
                                newUiProduct.priceListId = productPriceList.id;
                                newUiProduct.expirationDate = invoiceProduct.expirationDate;
                                newUiProduct.isFavorite = true;
                                newUiProduct.isDefault = uiProduct.isDefault;
                                newUiProduct.isFractionary = uiProduct.isFractionary;
                                newUiProduct.isFixPrice = uiProduct.isFixPrice;
                                newUiProduct.retailPrice = uiProduct.retailPrice;
                                newUiProduct.wholeSalePrice = uiProduct.wholeSalePrice;
                                newUiProduct.unitId = uiProduct.unitId;
                                newUiProduct.shopTaxId = uiProduct.shopTaxId;
                                newUiProduct.productUnit = findProductUnit(newUiProduct.unitId, unitTypes);
                                newUiProduct.productPackList = findProductPacks(newUiProduct.productId, productPacks);
                                newUiProduct.invoiceBalances = new ArrayList<>(invoiceProduct.invoiceBalances);
                                // The roundings are found by this price list's id and may be null,
                                // in which case calculatePrice returns the formula result
                                // unrounded.
                                newUiProduct.price = calculatePrice(priceRoundings.get(productPriceList.id), productPriceList.convertedFormula,
                                        invoiceProduct.currencyId, invoiceProduct.perUnitCostPrice, invoiceProduct.unitCount, currencies);
                                if(newUiProduct.price != -1 && newUiProduct.balance > 0) {
                                    productList.add(newUiProduct);
                                }
                            }
                        }
                    }
                }
                // Added per variant, so the result keeps the query's name order and, within a
                // variant, the invoice order.
                new_products.addAll(productList);
            }
        }

        // productIds is rebuilt from the final entries, so barcodes are fetched only for products
        // that passed the filtering.
        productIds.clear();
        for (UIProduct uiProduct : new_products) {
            if(!productIds.contains(uiProduct.productId)) {
                productIds.add(uiProduct.productId);
            }
        }

        // Each entry gets the first barcode found for its product, or null when the product has
        // none.
        Map<String, String> barCodeMap = getBarCodesForCurrentProducts(productIds);
        for (UIProduct uiProduct : new_products) {
            uiProduct.barCode = barCodeMap.get(uiProduct.productId);
        }

        return new_products;

    }

    public void cacheCompanyInfo(List<CompanyRequisite> companyRequisites) {
        CompanyRequisitesTable.insert(mDatabaseHandler, companyRequisites);
    }

    public void clearCompanyRequisites() {
        CompanyRequisitesTable.clear(mDatabaseHandler);
    }

    public List<UIProduct> searchByBarCode(String searchText, String currentStockId) {
        //search in variant, products, and barcodes tables

        boolean isNeedToCalculateByWeight = false;
        // Quantity put in the basket for every result: 1 for an ordinary code, or the weight read
        // from a weight barcode.
        float count = 1.0f;

        // weight barcodes (prefix 20-29) carry the weight in grams at positions 7-12
        if(!TextUtils.isEmpty(searchText) && searchText.length() >= 12 && TextUtils.isDigitsOnly(searchText)) {
            // The length and digit-only checks above mean this parse and the float parse below
            // cannot meet letters or a string that is too short.
            int prefix = Integer.parseInt(searchText.substring(0, 2));
            if(prefix >= MIN_EAN_PREFIX_VALUE && prefix <= MAX_EAN_PREFIX_VALUE) {
                // Example: for "201234501250" the prefix 20 is in range, characters 7 to 11 are
                // "01250", which parses to 1250 and divides to 1.25, and search then looks the
                // product up by "12345".
                String weightStr = searchText.substring(7, 12);
                float weight = Float.parseFloat(weightStr);
                weight = weight / 1000;
                isNeedToCalculateByWeight = true;
                count = weight;
            }
        }

        // The weight flag makes search look the product up by the code inside the barcode instead
        // of by the whole text.
        List<UIProduct> products = search(searchText, currentStockId, isNeedToCalculateByWeight);
        // Every returned entry gets the same count, including several entries that come from one
        // variant.
        for (UIProduct uiProduct : products) {
            uiProduct.addedToBasket = count;
        }

        return products;
    }

    public List<UIProduct> search(String searchString, String currentStockId, boolean isNeedToCalculateByWeight) {
        // The timings in this method are only written to the log and do not change the result.
        long startTime = System.currentTimeMillis();

        // As in getFavoriteProducts, the stock only supplies the write-off type that getInvoices
        // uses.
        Stock stock = getStock(currentStockId);
        String writeOffType = null;
        if(stock != null) {
            writeOffType = stock.writeOffType;
        }


        long searchVirtualStartTime = System.currentTimeMillis();
        // result collects hits carrying product ids; variantIds collects hits carrying variant
        // ids, and the two become separate filters in separate queries.
        List<SearchItem> result = new ArrayList<>();
        List<SearchItem> variantIds = new ArrayList<>();

        // With the weight flag set, the string must begin with two digits because this parse is
        // unguarded; searchByBarCode sets the flag only after its digit check. Characters 2 to 6
        // are taken as the product code, and the variant search is skipped, so variantIds stays
        // empty.
        if(isNeedToCalculateByWeight && !TextUtils.isEmpty(searchString) && searchString.length() >= 12) {
            int prefix = Integer.parseInt(searchString.substring(0, 2));
            if(prefix >= MIN_EAN_PREFIX_VALUE && prefix <= MAX_EAN_PREFIX_VALUE) {
                String productId = searchString.substring(2, 7);
                result.addAll(ProductSearchTable.searchWeightCode(mDatabaseHandler, productId));
            }
        } else {
            // Otherwise product text, vendor code and barcode matches all add product ids to
            // result; the same id found by more than one of them repeats in the IN list, which SQL
            // ignores.
            result.addAll(ProductSearchTable.search(mDatabaseHandler, searchString));
            LogManager.printLog("TAG", "product size -> " + result.size());
            result.addAll(ProductVendorCodeSearchTable.search(mDatabaseHandler, searchString));
            LogManager.printLog("TAG", "vendor size -> " + result.size());
            result.addAll(ProductBarCodeSearchTable.search(mDatabaseHandler, searchString));
            LogManager.printLog("TAG", "barcode size -> " + result.size());

            // Variant matches are kept apart because they filter on vr.id in the second query.
            variantIds = new ArrayList<>(ProductVariantSearchTable.search(mDatabaseHandler, searchString));

            LogManager.printLog("TAG", "variants size -> " + variantIds.size());
        }

        StringBuilder searchByProductId = new StringBuilder();
        // Left empty when result is empty, in which case the first query is not run at all.
        if (!result.isEmpty()) {
            searchByProductId = new StringBuilder(" AND p.id IN(");
            for (int i = 0; i < result.size() ;i++) {
                if(i > 0) searchByProductId.append(",");
                searchByProductId.append(DatabaseUtils.sqlEscapeString(result.get(i).productId));
            }
            searchByProductId.append(") ");
        }

        StringBuilder searchByVariantId = new StringBuilder();
        if (!variantIds.isEmpty()) {
            searchByVariantId = new StringBuilder(" AND vr.id IN(");
            for (int i = 0; i < variantIds.size() ;i++) {
                if(i > 0) searchByVariantId.append(",");
                searchByVariantId.append(DatabaseUtils.sqlEscapeString(variantIds.get(i).variantId));
            }
            searchByVariantId.append(") ");
        }

        LogManager.printLog("TAG", "search in virtual table request end => " + (System.currentTimeMillis() - searchVirtualStartTime));

        long searchWithIds = System.currentTimeMillis();
        // Nothing matched in any search table, so the method returns before running any join
        // query.
        if(result.isEmpty() && variantIds.isEmpty()) return new ArrayList<>();

        // Filters by the matched product ids and stops at 100 rows, so a broad term yields at most
        // 100 variant rows from this query before they are expanded per invoice entry.
        String query = "SELECT DISTINCT p.id, vr.id, vr.sku, p.name, povt.name, vr.vendor_code, c.id, c.ancestry, " +
                        "vr.is_default, p.is_fractionary, p.is_fix_price, vr.retail_price, vr.wholesale_price, p.unit_id, p.shop_tax_id " +
                        "FROM product_variant vr " +
                        "LEFT OUTER JOIN product p ON p.id = vr.product_id " +
                        "LEFT OUTER JOIN category c ON c.id = p.category_id " +
                        "LEFT OUTER JOIN product_variant_option_type_value pvot ON pvot.variant_id = vr.id " +
                        "LEFT OUTER JOIN product_option_type_value povt on povt.id = pvot.product_option_type_value_id " +
                        "WHERE vr.is_active = 1 AND vr.is_published = 1 "
                        + searchByProductId + "AND p.is_active = 1 AND p.is_published = 1 LIMIT 100";

        LogManager.printLog("TAG", query);
        SQLiteDatabase database = mDatabaseHandler.getMyWritableDatabase();

        List<UIProduct> uiProducts = new ArrayList<>();
        List<String> variantIdList = new ArrayList<>();
        // Holds the getId() values already added and is shared by both queries, so a row whose
        // getId() was seen before is skipped while its product id is still collected for the pack
        // query.
        List<String> locallyCheckedVariantId = new ArrayList<>();
        List<String> productIds = new ArrayList<>();

        // Guarded because with an empty product filter this query would return any active,
        // published variants, up to 100 of them.
        if(!result.isEmpty()) {
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    UIProduct uiProduct = new UIProduct();
                    uiProduct.productId = cursor.getString(0);
                    uiProduct.variantId = cursor.getString(1);
                    uiProduct.sku = cursor.getString(2);
                    uiProduct.productName = cursor.getString(3);
                    uiProduct.optionName = cursor.getString(4);
                    uiProduct.price = 0.0;
                    uiProduct.balance = 0.0;
                    uiProduct.unitCount = 0.0;
                    uiProduct.unitId = null;
                    uiProduct.vendorCode = cursor.getString(5);
                    uiProduct.categoryId = cursor.getString(6);
                    uiProduct.parentCategoryIds = cursor.getString(7);
                    uiProduct.isDefault = cursor.getInt(8) == 1;
                    uiProduct.isFractionary = cursor.getInt(9) == 1;
                    uiProduct.priceListId = null;
                    uiProduct.invoiceId = null;
                    uiProduct.invoiceProductId = null;
                    uiProduct.isFixPrice = cursor.getInt(10) == 1;
                    uiProduct.retailPrice = cursor.getString(11);
                    uiProduct.wholeSalePrice = cursor.getString(12);
                    uiProduct.unitId = cursor.getString(13);
                    uiProduct.shopTaxId = cursor.getString(14);
                    // The getId() check is made before productIds is updated, so a skipped row can
                    // still add its product to the pack lookup.
                    if(!locallyCheckedVariantId.contains(uiProduct.getId())) {
                        uiProducts.add(uiProduct);
                        variantIdList.add(uiProduct.variantId);
                        locallyCheckedVariantId.add(uiProduct.getId());
                    }
                    if(!productIds.contains(uiProduct.productId)) {
                        productIds.add(uiProduct.productId);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        LogManager.printLog("TAG", "search request end => " + (System.currentTimeMillis() - searchWithIds));

        // The second query covers variants matched directly; it shares the de-duplication lists
        // with the first query, so a row whose getId() was already added there is not added again.
        if(!variantIds.isEmpty()) {
            long searchWithVIds = System.currentTimeMillis();
            Cursor cursor = database.rawQuery("SELECT DISTINCT p.id, vr.id, vr.sku, p.name, povt.name, vr.vendor_code, c.id, c.ancestry, vr.is_default, " +
                    "p.is_fractionary, p.is_fix_price, vr.retail_price, vr.wholesale_price, p.unit_id, p.shop_tax_id " +
                    "FROM product_variant vr " +
                    "LEFT OUTER JOIN product p ON p.id = vr.product_id " +
                    "LEFT OUTER JOIN category c ON c.id = p.category_id " +
                    "LEFT OUTER JOIN product_variant_option_type_value pvot ON pvot.variant_id = vr.id " +
                    "LEFT OUTER JOIN product_option_type_value povt on povt.id = pvot.product_option_type_value_id " +
                    "WHERE (vr.is_active = 1 AND vr.is_published = 1) "
                            + searchByVariantId + "AND p.is_active = 1 AND p.is_published = 1 " +
                            " LIMIT 100", null);

            // Columns are read in the same order as the first query, so both loops build identical
            // UIProduct rows.
            if (cursor.moveToFirst()) {
                do {
                    UIProduct uiProduct = new UIProduct();
                    uiProduct.productId = cursor.getString(0);
                    uiProduct.variantId = cursor.getString(1);
                    uiProduct.sku = cursor.getString(2);
                    uiProduct.productName = cursor.getString(3);
                    uiProduct.optionName = cursor.getString(4);
                    uiProduct.price = 0.0;
                    uiProduct.balance = 0.0;
                    uiProduct.unitCount = 0.0;
                    uiProduct.unitId = null;
                    uiProduct.vendorCode = cursor.getString(5);
                    uiProduct.categoryId = cursor.getString(6);
                    uiProduct.parentCategoryIds = cursor.getString(7);
                    uiProduct.priceListId = null;
                    uiProduct.invoiceId = null;
                    uiProduct.invoiceProductId = null;
                    uiProduct.isDefault = cursor.getInt(8) == 1;
                    uiProduct.isFractionary = cursor.getInt(9) == 1;
                    uiProduct.isFixPrice = cursor.getInt(10) == 1;
                    uiProduct.retailPrice = cursor.getString(11);
                    uiProduct.wholeSalePrice = cursor.getString(12);
                    uiProduct.unitId = cursor.getString(13);
                    uiProduct.shopTaxId = cursor.getString(14);
                    if(!locallyCheckedVariantId.contains(uiProduct.getId())) {
                        uiProducts.add(uiProduct);
                        variantIdList.add(uiProduct.variantId);
                        locallyCheckedVariantId.add(uiProduct.getId());
                    }
                    if(!productIds.contains(uiProduct.productId)) {
                        productIds.add(uiProduct.productId);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            LogManager.printLog("TAG", "search request end => " + (System.currentTimeMillis() - searchWithVIds));
        }

        long priceListStart = System.currentTimeMillis();
        LogManager.printLog("TAG", "price list request start");
        // From here the steps match getFavoriteProducts: each lookup is loaded once and every
        // variant is then expanded per invoice entry.
        Map<String, List<ProductPriceList>> priceLists = getPriceList();
        Map<String, List<PriceRounding>> priceRoundings = getPriceRoundings();
        LogManager.printLog("TAG", "price list request end => " + (System.currentTimeMillis() - priceListStart));


        long invoiceStart = System.currentTimeMillis();
        LogManager.printLog("TAG", "invoice request start");
        // Only the variants kept by the two queries are passed, so invoice lines of other variants
        // are not read.
        Map<String, List<InvoiceProduct>> mMapInvoices = getInvoices(writeOffType, variantIdList);
        LogManager.printLog("TAG", "invoice request end => " + (System.currentTimeMillis() - invoiceStart));


        // Inactive currencies are included, so an invoice in such a currency still finds its rate
        // in calculatePrice.
        List<UIShopCurrencyDetail> currencies = getAllShopCurrencies();
        UIShopCurrencyDetail defaultCurrency = null;
        for (UIShopCurrencyDetail currency : currencies) {
            if(currency.isDefault) {
                defaultCurrency = currency;
                break;
            }
        }
        List<Unit> unitTypes = getUnitTypes();
        Map<String, List<ProductPack>> productPacks = getProductPacks(productIds);

        List<UIProduct> new_products = new ArrayList<>();
        for (UIProduct uiProduct : uiProducts) {
            List<ProductPriceList> priceList = findPriceForProduct(uiProduct, priceLists);

            // A variant with no open, active invoice line yields no entry, even when it matched
            // the search text.
            List<InvoiceProduct> iProducts = mMapInvoices.get(uiProduct.variantId);
            List<UIProduct> productList = new ArrayList<>();

            if(iProducts != null && !iProducts.isEmpty()) {
                // Entries made in this branch do not set isFavorite, unlike the matching branch in
                // getFavoriteProducts.
                if(uiProduct.isFixPrice) {
                    for (InvoiceProduct invoiceProduct : iProducts) {
                        UIProduct newUiProduct = new UIProduct();
                        newUiProduct.productId = uiProduct.productId;
                        newUiProduct.variantId = uiProduct.variantId;
                        newUiProduct.sku = uiProduct.sku;
                        newUiProduct.productName = uiProduct.productName;
                        newUiProduct.optionName = uiProduct.optionName;
                        newUiProduct.categoryId = uiProduct.categoryId;
                        newUiProduct.parentCategoryIds = uiProduct.parentCategoryIds;
                        newUiProduct.vendorCode = uiProduct.vendorCode;
                        newUiProduct.balance = invoiceProduct.balance;
                        newUiProduct.unitCount = invoiceProduct.unitCount;
                        newUiProduct.unitId = invoiceProduct.unitId;
                        newUiProduct.invoiceId = invoiceProduct.documentId;
                        newUiProduct.invoiceProductId = invoiceProduct.id;
                        newUiProduct.currencyId = invoiceProduct.currencyId;
                        // The default currency symbol is the same for all entries, whatever
                        // currency the invoice line uses.
                        newUiProduct.defaultCurrencySymbol = defaultCurrency != null ? defaultCurrency.symbol : "";
                        newUiProduct.priceListId = null;
                        newUiProduct.expirationDate = invoiceProduct.expirationDate;
                        newUiProduct.isDefault = uiProduct.isDefault;
                        newUiProduct.isFractionary = uiProduct.isFractionary;
                        newUiProduct.isFixPrice = uiProduct.isFixPrice;
                        newUiProduct.retailPrice = uiProduct.retailPrice;
                        newUiProduct.wholeSalePrice = uiProduct.wholeSalePrice;
                        newUiProduct.unitId = uiProduct.unitId;
                        newUiProduct.shopTaxId = uiProduct.shopTaxId;
                        newUiProduct.productUnit = findProductUnit(newUiProduct.unitId, unitTypes);
                        newUiProduct.productPackList = findProductPacks(newUiProduct.productId, productPacks);
                        newUiProduct.invoiceBalances = new ArrayList<>(invoiceProduct.invoiceBalances);
                        // The price is taken from retail_price only when it is present. Otherwise
                        // the price keeps its default value.
                        if(uiProduct.retailPrice != null && !uiProduct.retailPrice.isEmpty()) {
                            newUiProduct.price = Double.parseDouble(uiProduct.retailPrice);
                        }
                        // The same filter as the price-list branch: entries with price -1 or with
                        // nothing left in stock are dropped.
                        if(newUiProduct.price != -1 && newUiProduct.balance > 0) {
                            productList.add(newUiProduct);
                        }
                    }
                } else {
                    // Same pairing as in getFavoriteProducts: every price list with every invoice
                    // entry, each priced separately.
                    if(priceList != null && !priceList.isEmpty()) {
                        for (ProductPriceList productPriceList : priceList) {
                            for (InvoiceProduct invoiceProduct : iProducts) {
                                UIProduct newUiProduct = new UIProduct();
                                newUiProduct.productId = uiProduct.productId;
                                newUiProduct.variantId = uiProduct.variantId;
                                newUiProduct.sku = uiProduct.sku;
                                newUiProduct.productName = uiProduct.productName;
                                newUiProduct.optionName = uiProduct.optionName;
                                newUiProduct.categoryId = uiProduct.categoryId;
                                newUiProduct.parentCategoryIds = uiProduct.parentCategoryIds;
                                newUiProduct.vendorCode = uiProduct.vendorCode;
                                newUiProduct.balance = invoiceProduct.balance;
                                newUiProduct.unitCount = invoiceProduct.unitCount;
                                newUiProduct.unitId = invoiceProduct.unitId;
                                newUiProduct.invoiceId = invoiceProduct.documentId;
                                newUiProduct.invoiceProductId = invoiceProduct.id;
                                newUiProduct.currencyId = invoiceProduct.currencyId;
                                newUiProduct.defaultCurrencySymbol = defaultCurrency != null ? defaultCurrency.symbol : "";
                                newUiProduct.priceListId = productPriceList.id;
                                newUiProduct.expirationDate = invoiceProduct.expirationDate;
                                newUiProduct.isDefault = uiProduct.isDefault;
                                newUiProduct.isFractionary = uiProduct.isFractionary;
                                newUiProduct.isFixPrice = uiProduct.isFixPrice;
                                newUiProduct.retailPrice = uiProduct.retailPrice;
                                newUiProduct.wholeSalePrice = uiProduct.wholeSalePrice;
                                newUiProduct.unitId = uiProduct.unitId;
                                newUiProduct.shopTaxId = uiProduct.shopTaxId;
                                newUiProduct.productUnit = findProductUnit(newUiProduct.unitId, unitTypes);
                                newUiProduct.productPackList = findProductPacks(newUiProduct.productId, productPacks);
                                newUiProduct.invoiceBalances = new ArrayList<>(invoiceProduct.invoiceBalances);
                                // The invoice's own currency and cost per unit drive the price, so
                                // two entries of one variant can show different prices.
                                newUiProduct.price = calculatePrice(priceRoundings.get(productPriceList.id), productPriceList.convertedFormula, invoiceProduct.currencyId, invoiceProduct.perUnitCostPrice, invoiceProduct.unitCount, currencies);
                                if(newUiProduct.price != -1 && newUiProduct.balance > 0) {
                                    productList.add(newUiProduct);
                                }
                            }
                        }
                    }
                }
                // Only entries that passed the price and balance check are added; productList is
                // new for each variant.
                new_products.addAll(productList);
            }
        }

        //sort products by name
        Collections.sort(new_products, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));

        // Collections.sort just above is stable, so entries with equal names keep the FIFO or LIFO
        // order of their invoice entries.
        LogManager.printLog("TAG", "full time -> " + (System.currentTimeMillis() - startTime));
        LogManager.printLog("TAG", "count -> " + new_products.size());

        // productIds is rebuilt from the final entries, so barcodes are fetched only for products
        // that are returned.
        productIds.clear();
        for (UIProduct uiProduct : new_products) {
            if(!productIds.contains(uiProduct.productId)) {
                productIds.add(uiProduct.productId);
            }
        }

        Map<String, String> barCodeMap = getBarCodesForCurrentProducts(productIds);
        for (UIProduct uiProduct : new_products) {
            uiProduct.barCode = barCodeMap.get(uiProduct.productId);
        }

        return new_products;
    }

    /**
     * Only the first barcode per product id is kept, in the order BarCodeTable.getBarCodes returns
     * them; products without a barcode have no key, so get() gives null for them.
     */
    public Map<String, String> getBarCodesForCurrentProducts(List<String> productIds) {
        Map<String, String> barCodeMap = new HashMap<>();
        List<ProductBarcode> barcodes = BarCodeTable.getBarCodes(mDatabaseHandler, productIds);
        for (ProductBarcode barcode : barcodes) {
            if(!barCodeMap.containsKey(barcode.productId)) {
                barCodeMap.put(barcode.productId, barcode.barcode);
            }
        }
        return barCodeMap;
    }

    /**
     * Returns an empty list rather than null, so every UIProduct has a pack list it can iterate.
     */
    private List<ProductPack> findProductPacks(String productId, Map<String, List<ProductPack>> productPacks) {
        List<ProductPack> packList = productPacks.get(productId);
        return packList == null ? new ArrayList<>() : packList;
    }

    /**
     * A linear scan of the loaded units; a null unitId or one that matches no unit gives null,
     * because equals with a non-matching or null argument returns false.
     */
    private Unit findProductUnit(String unitId, List<Unit> unitTypes) {
        for (Unit unitType : unitTypes) {
            if(unitType.id.equals(unitId)) return unitType;
        }
        return null;
    }

    /**
     * The product's own category wins when it has a non-empty list. Otherwise the ancestry is
     * split on "/" and checked in stored order, and the first ancestor with any entry, even an
     * empty one, is returned: for ancestry "10/25" with lists only under 25, category 10 misses
     * and 25's list is returned. A null ancestry or no match gives null, which callers treat as
     * having no price list.
     */
    private List<ProductPriceList> findPriceForProduct(UIProduct uiProduct, Map<String, List<ProductPriceList>> priceLists) {
        List<ProductPriceList> priceList = priceLists.get(uiProduct.categoryId);
        if (priceList != null && !priceList.isEmpty()) {
            return priceList;
        } else {
            if(uiProduct.parentCategoryIds != null) {
                String[] categories = uiProduct.parentCategoryIds.split("/");
                // Only an ancestry made entirely of slashes splits into zero parts, because split
                // drops trailing empty strings.
                if(categories.length == 0) {
                    return null;
                } else {
                    for (String category : categories) {
                        priceList = priceLists.get(category);
                        if(priceList != null) return priceList;
                    }
                    return null;
                }
            } else {
                return null;
            }
        }
    }


    /**
     * Returns the price of one invoice entry under one price list, or -1.0 when no currency fits.
     * The cost per unit is converted by the invoice currency's rate, put into the formula and
     * evaluated, then rounded by the list's first rounding if it has one.
     */
    private double calculatePrice(List<PriceRounding> roundings, String formula, String currencyId, double perUnitCostPrice, double unitCount, List<UIShopCurrencyDetail> currencies) {
        UIShopCurrencyDetail defaultCurrency = null;
        UIShopCurrencyDetail invoiceCurrency = null;

        // The loop stops at the invoice currency, so a default is recorded only when it appears
        // earlier in the list; getAllShopCurrencies puts defaults first.
        for (UIShopCurrencyDetail currency : currencies) {
            if(currency.currencyId.equals(currencyId)) {
                invoiceCurrency = currency;
                break;
            }
            if(currency.isDefault) {
                defaultCurrency = currency;
            }
        }

        // -1.0 is the value both callers test for to drop the entry.
        if(invoiceCurrency == null && defaultCurrency == null) return -1.0;
        // When the invoice currency is found its rate is used; otherwise the default currency
        // takes its place.
        if(invoiceCurrency != null) {
            defaultCurrency = invoiceCurrency;
        }

        PriceRounding priceRounding = null;
        // Only the first rounding for the price list is applied; any others are ignored.
        if(roundings != null && !roundings.isEmpty()) {
            priceRounding = roundings.get(0);
        }

        double price = perUnitCostPrice;

        // A non-default currency's latest rate multiplies the cost, so a cost of 10.0 at rate 2.5
        // becomes 25.0; a default currency leaves the cost unchanged.
        if(!defaultCurrency.isDefault) {
            price = defaultCurrency.value * price;
        }

        String formul = formula;
        // Every "price" in the converted formula becomes the number as text, so "price*1.2" with
        // 25.0 becomes "25.0*1.2", which DoubleEvaluator evaluates to 30. The original text is
        // kept in formul only for the log line below.
        formula = formula.replaceAll("price", String.valueOf(price));
        Double result = new DoubleEvaluator().evaluate(formula);


        LogManager.printLog("TAG", "pricePerUnit => " + perUnitCostPrice);
        LogManager.printLog("TAG", "priceFormula => " + formul);
        LogManager.printLog("TAG", "convertedPriceFormula => " + formula);
        LogManager.printLog("TAG", "resultPrice => " + result);

        // With no rounding for this price list, the evaluated result is returned unchanged.
        if (priceRounding == null) return result;
        // The mask must contain a dot, or substring throws. The characters before the dot, less
        // one, give how many places to the left of the decimal point to round to: mask "X9.00"
        // gives 1, so Precision.round with scale -1 turns 123.4 into 120.0, rounding halves up.
        int decimalPart = priceRounding.mask.substring(0, priceRounding.mask.indexOf(".")).length() - 1;

        double roundedPrice = Precision.round(result, -decimalPart);
        double resultPrice = roundedPrice;
        // For a positive price and a mask containing a digit 1 to 9, the mask sets the ending:
        // with "X9.00", first becomes "20.00" and second "19.00", their difference 1.00 is
        // subtracted, and 120.0 becomes 119.0. The mask may hold only digits, X and one dot, or
        // the BigDecimal constructors throw.
        if(resultPrice > 0 && priceRounding.mask.matches(".*[1-9].*")) {
            String first = priceRounding.mask.replaceAll("[1-9]", "0");
            first = first.replace("X", "2");
            String second = priceRounding.mask.replaceAll("X", "1");
            LogManager.printLog("TAG", "first -> " + first);
            LogManager.printLog("TAG", "second -> " + second);
            BigDecimal firstB = new BigDecimal(first);
            BigDecimal secondB = new BigDecimal(second);
            BigDecimal minusNum = firstB.subtract(secondB);
            // Building the BigDecimal from the price's decimal text keeps the subtraction exact in
            // decimal before the value is turned back into a double.
            BigDecimal minusResult = new BigDecimal(String.valueOf(resultPrice)).subtract(minusNum);

            resultPrice = minusResult.doubleValue();
        }

        LogManager.printLog("TAG", "mask -> " + priceRounding.mask);
        LogManager.printLog("TAG", "price -> " + result);
        LogManager.printLog("TAG", "decimalPart -> " + roundedPrice);
        LogManager.printLog("TAG", "final result -> " + resultPrice);

        // Masks with only zeros return the rounded price with no ending applied.
        return resultPrice;
    }

    private Map<String, List<InvoiceProduct>> getInvoices(String writeOffType, List<String> variantIds) {
        Map<String, List<InvoiceProduct>> invoiceMap = new HashMap<>();
        StringBuilder where = new StringBuilder();


        // lifo lists the newest documents first and fifo the oldest first; any other type, or
        // none, leaves the order to SQLite.
        String order_by = "";
        if(writeOffType != null && writeOffType.equals("lifo")) {
            //descending order
            order_by = " ORDER BY iv.document_date DESC";
        }

        if(writeOffType != null && writeOffType.equals("fifo")) {
            //ascending order
            order_by = " ORDER BY iv.document_date ASC";
        }

        // With no variant ids the filter is left out, so every open line of every variant is read.
        if(variantIds != null && !variantIds.isEmpty()) {
            where = new StringBuilder(" AND ivp.product_id IN(");
            for (int i = 0; i < variantIds.size() ;i++) {
                if(i > 0) where.append(",");
                where.append(DatabaseUtils.sqlEscapeString(variantIds.get(i)));
            }
            where.append(")");
        }

        String currency_join = ", iv.currency_id";

        // iv.currency_id is placed after all invoice_product columns, so the reads below require
        // invoice_product to have exactly 20 columns in the order the index comments name, with
        // the currency at index 20. Only active lines with a positive balance in saved invoices
        // are read.
        String sql = "SELECT ivp.*" + currency_join + " FROM invoice_product ivp JOIN invoice iv ON iv.id = ivp.document_id " +
                "WHERE ivp.balance > 0 AND ivp.is_active = 1 AND iv.status = 'saved'"
                + where +
                order_by;
        LogManager.printLog("TAG", sql);

        // stoppedVariantIds lists the variants whose merging has ended; they stay in it for the
        // rest of this scan.
        boolean isNeedToAdd = true;
        List<String> stoppedVariantIds = new ArrayList<>();
        SQLiteDatabase database = mDatabaseHandler.getMyWritableDatabase();
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                InvoiceProduct invoiceProduct = new InvoiceProduct();
                // ivp.* is read by position, so a change to the invoice_product column order
                // shifts every index below.
                invoiceProduct.id = cursor.getString(0);//id
                invoiceProduct.count = cursor.getDouble(1);//count
                invoiceProduct.cost = cursor.getDouble(2);//cost
                invoiceProduct.costWithTax = cursor.getDouble(3);//costWithTax
                invoiceProduct.expirationDate = cursor.getString(4);//expiration_date
                invoiceProduct.documentId = cursor.getString(5);//document_id
                invoiceProduct.productType = cursor.getString(6);//product_type
                invoiceProduct.productId = cursor.getString(7);//product_id
                invoiceProduct.costPrice = cursor.getDouble(8);//cost_price
                invoiceProduct.balance = cursor.getDouble(9);//balance
                invoiceProduct.additionalCost = cursor.getDouble(10);//additional_cost
                invoiceProduct.unitType = cursor.getString(11);//unit_type
                invoiceProduct.unitId = cursor.getString(12);//unit_id
                invoiceProduct.unitCount = cursor.getDouble(13);//unit_count
                invoiceProduct.isActive = cursor.getInt(14) == 1;//is_active
                invoiceProduct.receivedProductId = cursor.getString(15);//received_product_id
                invoiceProduct.perUnitCostPrice = cursor.getDouble(16);//per_unit_cost_price
                invoiceProduct.shopId = cursor.getString(17);//shop_id
                invoiceProduct.createdAt = cursor.getString(18);//created_at
                invoiceProduct.updatedAt = cursor.getString(19);//updated_at
                invoiceProduct.currencyId = cursor.getString(20);//currency_id
                // Entries are grouped by product_id, which holds the variant id that callers look
                // up by.
                List<InvoiceProduct> iProducts = invoiceMap.get(invoiceProduct.productId);
                if(iProducts == null) {
                    iProducts = new ArrayList<>();
                    invoiceMap.put(invoiceProduct.productId, iProducts);
                }

                // With FIFO or LIFO each variant keeps one entry: the first line read, into which
                // following lines are merged while their per-unit cost and expiration date match
                // it. For FIFO lines of one variant with (cost 5, balance 3), (5, 2), (6, 4), (5,
                // 1), the entry ends with balance 5 and invoiceBalances [3, 2], and the last two
                // lines are dropped.
                if(writeOffType != null && (writeOffType.equals("fifo") || writeOffType.equals("lifo"))) {
                    if(iProducts.isEmpty()) {
                        invoiceProduct.invoiceBalances = new ArrayList<>();
                        invoiceProduct.invoiceBalances.add(invoiceProduct.balance);
                        iProducts.add(invoiceProduct);
                    } else {
                        // Once a line of a variant fails to match, every following line of that
                        // variant is skipped. Rows are ordered by date only, not grouped by
                        // variant, so this is tracked per variant.
                        isNeedToAdd = !stoppedVariantIds.contains(invoiceProduct.productId);
                        if(!isNeedToAdd) continue;
                        InvoiceProduct product = iProducts.get(0);
                        // Costs are compared as exact double values.
                        if(product.perUnitCostPrice != invoiceProduct.perUnitCostPrice) {
                            isNeedToAdd = false;
                            stoppedVariantIds.add(invoiceProduct.productId);
                            continue;
                        }

                        // Two null dates count as a match; one null and one set, or two different
                        // strings, stop the merge.
                        if(product.expirationDate != null || invoiceProduct.expirationDate != null) {
                            if(product.expirationDate == null || invoiceProduct.expirationDate == null || !product.expirationDate.equals(invoiceProduct.expirationDate)) {
                                isNeedToAdd = false;
                                stoppedVariantIds.add(invoiceProduct.productId);
                                continue;
                            }
                        }

                        if(product.invoiceBalances == null) {
                            product.invoiceBalances = new ArrayList<>();
                        }
                        // The merged line's balance is added to the first entry's balance, and its
                        // own balance is appended to invoiceBalances in read order.
                        product.invoiceBalances.add(invoiceProduct.balance);
                        product.balance += invoiceProduct.balance;
                    }
                } else {
                    // Without FIFO or LIFO, every line becomes its own entry with a one-element
                    // balance list.
                    invoiceProduct.invoiceBalances = new ArrayList<>();
                    invoiceProduct.invoiceBalances.add(invoiceProduct.balance);
                    iProducts.add(invoiceProduct);
                }
                // Rows that finish the body reset the flag. Merged rows recompute it per variant.
                isNeedToAdd = true;
            } while (cursor.moveToNext());
        }
        // Closed after the scan, so the map is fully built before any caller reads it.
        cursor.close();

        return invoiceMap;
    }

    private Map<String, List<ProductPriceList>> getPriceList() {
        Map<String, List<ProductPriceList>> priceListMap = new HashMap<>();
        // Loads only lists whose is_active holds 'saved' and whose start_date is not after the
        // current timestamp string from DateUtils, which is escaped and quoted before it is added
        // to the query.
        String query = "SELECT * FROM product_price_list WHERE is_active = 'saved' AND start_date <= " + DatabaseUtils.sqlEscapeString(DateUtils.getDateTimeWithTimestamp());
        LogManager.printLog("TAG", query);
        SQLiteDatabase database = mDatabaseHandler.getMyWritableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        // Indexes follow the product_price_list column order, with the converted formula at 9;
        // several lists can share one category, and all of them are kept under that key.
        if (cursor.moveToFirst()) {
            do {
                ProductPriceList priceList = new ProductPriceList();
                priceList.id = cursor.getString(0);//id
                priceList.name = cursor.getString(1);//name
                priceList.shopId = cursor.getString(2);//shop_id
                priceList.formula = cursor.getString(3);//formula
                priceList.categoryId = cursor.getString(4);//category_id
                priceList.startDate = cursor.getString(5);//start_date
                priceList.isActive = cursor.getString(6);//is_active
                priceList.createdAt = cursor.getString(7);//created_at
                priceList.updatedAt = cursor.getString(8);//updated_at
                priceList.convertedFormula = cursor.getString(9);
                List<ProductPriceList> priceLists = priceListMap.get(priceList.categoryId);
                if(priceLists == null) {
                    priceLists = new ArrayList<>();
                    priceListMap.put(priceList.categoryId, priceLists);
                }
                priceLists.add(priceList);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return priceListMap;
    }

    private Map<String, List<PriceRounding>> getPriceRoundings() {
        Map<String, List<PriceRounding>> priceRoundingsMap = new HashMap<>();
        // Each rounding row is paired with the id of a price list that uses it and passes the same
        // filters as getPriceList, so the map keys match the loaded price lists. price_rounding is
        // read as six columns, with the list id at index 6.
        String query = "SELECT DISTINCT pr.*, pp.id FROM price_rounding pr JOIN product_price_list pp WHERE pr.id = pp.price_rounding_id AND pp.is_active = 'saved' AND pp.start_date <= " + DatabaseUtils.sqlEscapeString(DateUtils.getDateTimeWithTimestamp());
        LogManager.printLog("TAG", query);
        SQLiteDatabase database = mDatabaseHandler.getMyWritableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                PriceRounding priceRounding = new PriceRounding();
                priceRounding.id = cursor.getString(0);//id
                priceRounding.name = cursor.getString(1);//name
                priceRounding.mask = cursor.getString(2);//mask
                priceRounding.isDefault = cursor.getInt(3) == 1;//is_default
                priceRounding.createdAt = cursor.getString(4);//created_at
                priceRounding.updatedAt = cursor.getString(5);//updated_at
                String priceListId = cursor.getString(6);//priceListId
                // A rounding used by several lists is stored under each list's id; a list with no
                // rounding has no key, and get() gives null.
                List<PriceRounding> priceRoundingList = priceRoundingsMap.get(priceListId);
                if(priceRoundingList == null) {
                    priceRoundingList = new ArrayList<>();
                    priceRoundingsMap.put(priceListId, priceRoundingList);
                }
                priceRoundingList.add(priceRounding);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return priceRoundingsMap;
    }

    private Map<String, List<ProductPack>> getProductPacks(List<String> productIds) {
        Map<String, List<ProductPack>> packMap = new HashMap<>();
        StringBuilder where = new StringBuilder();
        // With no product ids the filter is left out and every active pack is read.
        if(productIds != null && !productIds.isEmpty()) {
            where = new StringBuilder(" AND pp.product_id IN(");
            for (int i = 0; i < productIds.size() ;i++) {
                if(i > 0) where.append(",");
                where.append(DatabaseUtils.sqlEscapeString(productIds.get(i)));
            }
            where.append(")");
        }

        String sql = "SELECT pp.* FROM product_pack pp WHERE pp.is_active = 1" + where;
        LogManager.printLog("TAG", "SQL -> " + sql);
        SQLiteDatabase database = mDatabaseHandler.getMyWritableDatabase();
        // Packs are grouped by product id for findProductPacks; indexes follow the product_pack
        // column order.
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                ProductPack productPack = new ProductPack();
                productPack.id = cursor.getString(0);//id
                productPack.shopId = cursor.getString(1);//shop_id
                productPack.productId = cursor.getString(2);//product_id
                productPack.isActive = cursor.getInt(3) == 1;//is_active
                productPack.name = cursor.getString(4);//name
                productPack.count = cursor.getDouble(5);//count
                productPack.createdAt = cursor.getString(6);//created_at
                productPack.updatedAt = cursor.getString(7);//updated_at
                productPack.ancestry = cursor.getString(8);//ancestry
                productPack.ancestryDepth = cursor.getString(9);//ancestry_depth
                productPack.countInUnits = cursor.getString(10);//count_in_units
                List<ProductPack> packList = packMap.get(productPack.productId);
                if(packList == null) {
                    packList = new ArrayList<>();
                    packMap.put(productPack.productId, packList);
                }
                packList.add(productPack);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return packMap;
    }

    private List<Unit> getUnitTypes() {
        List<Unit> unitTypes = new ArrayList<>();
        // Every unit row is read, with no active filter, for findProductUnit.
        String query = "SELECT * FROM unit";
        SQLiteDatabase database = mDatabaseHandler.getMyWritableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                Unit unitType = new Unit();
                unitType.id = cursor.getString(0);
                unitType.name = cursor.getString(1);
                unitType.symbol = cursor.getString(2);
                unitType.kind = cursor.getString(3);
                unitType.isMetric = cursor.getInt(4) == 1;
                unitType.isCalculate = cursor.getInt(5) == 1;
                unitType.isDefault = cursor.getInt(6) == 1;
                unitType.createdAt = cursor.getString(7);
                unitType.updatedAt = cursor.getString(8);
                unitTypes.add(unitType);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return unitTypes;
    }

    private Stock getStock(String currentStockId) {
        Stock stock = null;
        // The stock id is bound as a parameter rather than concatenated; a missing or inactive
        // stock returns null, which callers treat as having no write-off type.
        String query = "SELECT id, name, description, shop_id, country_id, city_id, address, write_off_type, " +
                "is_active, created_at, updated_at FROM stock WHERE id = ? AND is_active = 1";
        SQLiteDatabase database = mDatabaseHandler.getMyWritableDatabase();
        Cursor cursor = database.rawQuery(query, new String[]{currentStockId});
        if (cursor.moveToFirst()) {
            stock = new Stock();
            stock.id = cursor.getString(0);
            stock.name = cursor.getString(1);
            stock.description = cursor.getString(2);
            stock.shopId = cursor.getString(3);
            stock.countryId = cursor.getString(4);
            stock.cityId = cursor.getString(5);
            stock.address = cursor.getString(6);
            stock.writeOffType = cursor.getString(7);
            stock.isActive = cursor.getInt(8) == 1;
            stock.createdAt = cursor.getString(9);
            stock.updatedAt = cursor.getString(10);
        }
        cursor.close();
        return stock;
    }

    public List<UIShopCurrencyDetail> getShopCurrencies() {
        List<UIShopCurrencyDetail> currencyList = new ArrayList<>();
        // Each currency row takes the value and id of its shop currency's latest rate by apply_at,
        // from two matching subqueries; only active currencies and shop currencies are read,
        // defaults first.
        String query =
                "SELECT DISTINCT c.id, sc.id, c.symbol, c.name, sc.is_default," +
                        "(SELECT scr.value" +
                        " FROM shop_currency_rate scr" +
                        " WHERE scr.shop_currency_id = sc.id" +
                        " ORDER BY scr.apply_at DESC" +
                        " LIMIT 1)," +
                        " (SELECT scr.id" +
                        " FROM shop_currency_rate scr" +
                        " WHERE scr.shop_currency_id = sc.id" +
                        " ORDER BY scr.apply_at DESC" +
                        " LIMIT 1)" +
                        " FROM currency c" +
                        " JOIN shop_currency sc" +
                        " ON c.id = sc.currency_id" +
                        " WHERE c.is_active = 1 AND sc.is_active = 1" +
                        " ORDER BY sc.is_default DESC";
        SQLiteDatabase database = mDatabaseHandler.getMyWritableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        List<String> tempIds = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                UIShopCurrencyDetail currency = new UIShopCurrencyDetail();
                currency.currencyId = cursor.getString(0);//id
                currency.shopCurrencyId = cursor.getString(1);//id
                currency.symbol = cursor.getString(2);//symbol
                currency.name = cursor.getString(3);//name
                currency.isDefault = cursor.getInt(4) == 1;//is_default
                // The rate is read as text so a missing rate can be told apart from a stored zero.
                String val = cursor.getString(5);//value - rate value
                currency.shopCurrencyRateId = cursor.getString(6);//rate id

                // A shop currency with no rate row gets a rate of 1.0.
                currency.value = TextUtils.isEmpty(val) ? 1.0 : Double.parseDouble(val);
                // Each currency id is added once from its first row, which is a default row when
                // the currency has one; non-default currencies with a rate of zero or less are
                // left out, while a default one stays whatever its rate.
                if(!tempIds.contains(currency.currencyId) && !(currency.value <= 0.0 && !currency.isDefault)) {
                    currencyList.add(currency);
                    tempIds.add(currency.currencyId);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return currencyList;
    }

    public List<UIShopCurrencyDetail> getAllShopCurrencies() {
        List<UIShopCurrencyDetail> currencyList = new ArrayList<>();
        // The same query as getShopCurrencies without the active filters, used for pricing, so
        // invoice entries whose currency is inactive still find their rate.
        String query =
                "SELECT DISTINCT c.id, sc.id, c.symbol, c.name, sc.is_default," +
                        "(SELECT scr.value" +
                        " FROM shop_currency_rate scr" +
                        " WHERE scr.shop_currency_id = sc.id" +
                        " ORDER BY scr.apply_at DESC" +
                        " LIMIT 1)," +
                        " (SELECT scr.id" +
                        " FROM shop_currency_rate scr" +
                        " WHERE scr.shop_currency_id = sc.id" +
                        " ORDER BY scr.apply_at DESC" +
                        " LIMIT 1)" +
                        " FROM currency c" +
                        " JOIN shop_currency sc" +
                        " ON c.id = sc.currency_id" +
                        " ORDER BY sc.is_default DESC";
        SQLiteDatabase database = mDatabaseHandler.getMyWritableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        List<String> tempIds = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                UIShopCurrencyDetail currency = new UIShopCurrencyDetail();
                currency.currencyId = cursor.getString(0);//id
                currency.shopCurrencyId = cursor.getString(1);//id
                currency.symbol = cursor.getString(2);//symbol
                currency.name = cursor.getString(3);//name
                currency.isDefault = cursor.getInt(4) == 1;//is_default
                String val = cursor.getString(5);//value - rate value
                currency.shopCurrencyRateId = cursor.getString(6);//rate id

                currency.value = TextUtils.isEmpty(val) ? 1.0 : Double.parseDouble(val);
                // De-duplicated by currency id only; rates of zero or less are kept here, and a
                // missing rate again becomes 1.0.
                if(!tempIds.contains(currency.currencyId)) {
                    currencyList.add(currency);
                    tempIds.add(currency.currencyId);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return currencyList;
    }

    public List<UIShopPayType> getShopPaymentTypes() {
        List<UIShopPayType> paymentTypes = new ArrayList<>();
        // Only shop pay types marked active are joined to their pay type.
        String query = "SELECT p.id, sp.id, p.name, sp.alt_name FROM pay_type p JOIN shop_pay_type sp ON p.id = sp.pay_type_id AND sp.is_active = 1";
        SQLiteDatabase database = mDatabaseHandler.getMyWritableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                UIShopPayType shopPayType = new UIShopPayType();
                shopPayType.payTypeId = cursor.getString(0);
                shopPayType.shopPayTypeId = cursor.getString(1);
                shopPayType.name = cursor.getString(2);
                shopPayType.altName = cursor.getString(3);
                paymentTypes.add(shopPayType);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Entries without altName come first; the rest are ordered by altName descending, ignoring
        // case, so null, "Cash" and "Card" come out in that order.
        Collections.sort(paymentTypes, (o1, o2) -> {
            if((o1.altName == null && o2.altName == null)) return 0;
            if(o1.altName == null) return -1;
            if(o2.altName == null) return 1;

            return o2.altName.compareToIgnoreCase(o1.altName);
        });
        return paymentTypes;
    }

    public TradePoint getTradePoint(String tradePointId) {
        return TradePointTable.getTradePoint(mDatabaseHandler, tradePointId);
    }

    public CompanyRequisite getCompanyRequisites() {
        return CompanyRequisitesTable.getRequisite(mDatabaseHandler);
    }

    public void clearDb() {
        // Delegates the wipe to the handler, which decides what is removed.
        mDatabaseHandler.clearDb();
    }

    public Unit getUnit(String unitId) {
        return UnitTable.getUnit(mDatabaseHandler, unitId);
    }

    /**
     * Taxes are filtered by the given shop id inside the table helper.
     */
    public List<ShopTax> getAllShopTaxes(String shopId) {
        return ShopTaxTable.getAllShopTaxes(mDatabaseHandler, shopId);
    }
}
