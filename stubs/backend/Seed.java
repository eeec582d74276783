package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static backend.Backend.obj;

/**
 * Part of the backend stand-in: the state it starts from. One account (Backend.LOGIN and
 * Backend.PASSWORD), two companies with three shops and four trade points, and in every shop a
 * small catalogue in each table the app's loaders fill, a loyalty client with two cards, and one
 * paid sale and one sale on debt.
 */
final class Seed {

    /** Creation and update time of every seeded row. */
    static final String TIME = "2024-01-10T09:00:00.000+05:00";

    private Seed() {
    }

    static void fill(Backend b) {
        b.password = Backend.PASSWORD;
        b.user = obj("id", "u1", "first_name", "Bobur", "last_name", "Aliev",
                "email", "cashier@lorletor.example", "phone", Backend.LOGIN);

        JsonObject trade = company(b, "c1", "Lorletor Trade", "301234567", "Tashkent, Amir Temur street 1");
        JsonObject cafe = company(b, "c2", "Lorletor Cafe", "302345678", "Tashkent, Navoi street 12");
        shop(b, trade, "s1", "Chilonzor market", "tp1", "Cash desk 1", "tp2", "Cash desk 2");
        shop(b, trade, "s2", "Yunusobod store", "tp3", "Cash desk");
        shop(b, cafe, "s3", "Cafe on Navoi", "tp4", "Bar");

        for (String company : new String[]{"c1", "c2"}) {
            b.sales.addClient(company, row("cl-" + company, "first_name", "Aziz", "last_name", "Karimov",
                    "patronymic", "", "full_name", "Aziz Karimov", "phone", "+998901112233", "email", "",
                    "sex", "male", "birthday", "1990-05-01"));
            b.sales.addCard(company, row("card1-" + company, "client_id", "cl-" + company, "card_number", "1000000001",
                    "loyalty_type", "discount", "loyalty_type_alt_name", "Discount", "loyalty_name", "Silver 5%",
                    "loyalty_percent", 5, "valid_thru", "2030-12-31", "pay_conditions", Collections.emptyList(),
                    "balance", 0));
            b.sales.addCard(company, row("card2-" + company, "client_id", "cl-" + company, "card_number", "2000000002",
                    "loyalty_type", "bonus", "loyalty_type_alt_name", "Bonus", "loyalty_name", "Bonus 3%",
                    "loyalty_percent", 3, "valid_thru", "2030-12-31", "pay_conditions", Collections.emptyList(),
                    "balance", 15000));
        }

        // one paid sale and one on debt, made the way the app makes them
        JsonObject sale = b.sales.create("s1", order("tp1", "s1-v1", 2, 3000, "s1-ip1", "s1-pl-cat1"));
        b.sales.pay("s1", sale, payments(obj("amount", "6000", "currency_id", "cur-uzs", "pay_type_id", "pt-cash")));
        JsonObject debt = b.sales.create("s1", order("tp1", "s1-v3", 1, 4000, "s1-ip3", null));
        b.sales.pay("s1", debt, payments(obj("amount", "1000", "currency_id", "cur-uzs", "pay_type_id", "pt-cash"),
                obj("amount", "3000", "currency_id", "cur-uzs", "pay_type_id", "pt-debt")));
    }

    private static JsonObject order(String tradePoint, String variant, double count, double price, String batch,
                                    String priceList) {
        return obj("trade_point_id", tradePoint, "description", "", "is_draft", false,
                "order_products", Collections.singletonList(obj("variant_id", variant, "count", count,
                        "price", price, "batch_object_id", batch, "price_list_id", priceList,
                        "unit_type", "Unit", "unit_id", "u-pcs")));
    }

    private static List<JsonObject> payments(JsonObject... payments) {
        List<JsonObject> list = new ArrayList<>();
        Collections.addAll(list, payments);
        return list;
    }

    /** Adds the company and returns its requisites. */
    private static JsonObject company(Backend b, String id, String name, String inn, String address) {
        b.companies.add(obj("id", id, "name", name, "country_id", "uz", "city_id", "tashkent",
                "is_active", true, "created_at", TIME, "updatedAt", TIME));
        return obj("id", "req-" + id, "company_id", id, "company_name", name + " LLC", "inn", inn,
                "juridical_address", address);
    }

    /** A shop with its trade points (id and name pairs) and its catalogue. */
    private static void shop(Backend b, JsonObject requisite, String s, String name, String... tradePoints) {
        b.shops.add(row(s, "company_id", Backend.str(requisite, "company_id"), "name", name, "city_id", "tashkent",
                "shop_type", "retail", "is_tax_use", true, "is_active", true, "timezone", "Asia/Tashkent",
                "weight_products_prefix", "2"));
        Map<String, List<JsonObject>> t = new HashMap<>();
        b.tables.put(s, t);

        for (int i = 0; i < tradePoints.length; i += 2) {
            add(t, "trade_points", row(tradePoints[i], "shop_id", s, "name", tradePoints[i + 1],
                    "stock_id", s + "-st1", "cashbox_id", s + "-cb1", "is_default", i == 0, "is_active", true));
        }
        add(t, "stocks", row(s + "-st1", "shop_id", s, "name", "Main stock", "description", "Sales floor",
                "address", "Tashkent", "write_off_type", "fifo", "country_id", "uz", "city_id", "tashkent",
                "is_active", true));
        add(t, "cashboxes", row(s + "-cb1", "shop_id", s, "name", "Cashbox 1", "is_default", true,
                "status", "active", "contractor_checking_account_id", s + "-acc1", "is_active", true));
        add(t, "requisites_for_mobile", requisite);
        add(t, "cash_receipt_settings", row(s + "-crs1", "shop_id", s, "shop_name", name,
                "requisites", "INN " + Backend.str(requisite, "inn"), "top_text", "Welcome",
                "bottomText", "Thank you for your purchase", "logo_file_name", "", "logo_content_type", "",
                "logo_file_size", "", "logo_updated_at", TIME, "logo_56", "", "logo_80", ""));
        add(t, "shop_assistants", obj("id", s + "-a1", "first_name", "Dilnoza", "last_name", "Yusupova",
                "full_name", "Dilnoza Yusupova", "phone", "+998901234500", "sales_commission", 5));

        add(t, "units", row("u-pcs", "name", "Piece", "symbol", "pcs", "kind", "quantity", "is_metric", false,
                "is_calculate", true, "is_default", true));
        add(t, "units", row("u-kg", "name", "Kilogram", "symbol", "kg", "kind", "weight", "is_metric", true,
                "is_calculate", true, "is_default", false));
        add(t, "shop_units", row(s + "-su1", "shop_id", s, "unit_id", "u-pcs"));
        add(t, "shop_units", row(s + "-su2", "shop_id", s, "unit_id", "u-kg"));
        add(t, "currencies", row("cur-uzs", "name", "Uzbek sum", "symbol", "sum", "iso_code", "UZS",
                "unit", "tiyin", "is_active", true));
        add(t, "currencies", row("cur-usd", "name", "US dollar", "symbol", "$", "iso_code", "USD",
                "unit", "cent", "is_active", true));
        add(t, "shop_currencies", row(s + "-sc1", "shop_id", s, "currency_id", "cur-uzs", "is_default", true,
                "auto_update", false, "is_active", true));
        add(t, "shop_currencies", row(s + "-sc2", "shop_id", s, "currency_id", "cur-usd", "is_default", false,
                "auto_update", true, "is_active", true));
        add(t, "shop_currency_rates", row(s + "-scr1", "shop_currency_id", s + "-sc2", "value", 12500,
                "apply_at", TIME, "source", "cbu"));
        add(t, "taxes", row(s + "-tax1", "shop_id", s, "tax_name", "VAT 12%", "value", 12, "is_active", true,
                "country_tax_id", "uz-vat-12"));
        add(t, "taxes", row(s + "-tax0", "shop_id", s, "tax_name", "No VAT", "value", 0, "is_active", true,
                "country_tax_id", "uz-vat-0"));
        String[][] payTypes = {{"pt-cash", "cash", "Cash"}, {"pt-card", "card", "Card"},
                {"pt-debt", "debt", "Debt"}, {"pt-bonus", "bonus_card", "Bonus card"}};
        for (String[] payType : payTypes) {
            add(t, "pay_types", row(payType[0], "name", payType[1]));
            add(t, "shop_pay_types", row(s + "-" + payType[0], "shop_id", s, "pay_type_id", payType[0],
                    "alt_name", payType[2], "is_active", true));
        }
        add(t, "price_roundings", row(s + "-pr1", "name", "To hundreds", "mask", "X00.00", "is_default", true));

        add(t, "categories", row(s + "-cat1", "shop_id", s, "name", "Drinks", "ancestry_depth", 0, "is_active", true));
        add(t, "categories", row(s + "-cat2", "shop_id", s, "name", "Juices", "ancestry", s + "-cat1",
                "ancestry_depth", 1, "is_active", true));
        add(t, "categories", row(s + "-cat3", "shop_id", s, "name", "Groceries", "ancestry_depth", 0,
                "is_active", true));
        // price lists of the root categories: cost * 1.3, rounded to hundreds
        for (String category : new String[]{"cat1", "cat3"}) {
            add(t, "prices", row(s + "-pl-" + category, "shop_id", s, "name", "Retail",
                    "category_id", s + "-" + category, "price_rounding_id", s + "-pr1",
                    "formula", "price*1.3", "converted_formula", "price*1.3",
                    "start_date", "2024-01-01T00:00:00.000+05:00", "is_active", "saved"));
        }
        add(t, "invoices", row(s + "-inv1", "shop_id", s, "stock_id", s + "-st1", "user_id", "u1",
                "document_number", "1", "document_date", "2024-01-05T10:00:00.000+05:00", "document_type", "receipt",
                "status", "saved", "currency_id", "cur-uzs", "contractor_id", "ct1", "inventory_id", "",
                "relocation_id", "", "note", "", "cost", 0, "cost_tax", 0, "cost_with_tax", 0, "additional_cost", 0));

        product(t, s, 1, "cat1", "Mineral water 0.5 l", "u-pcs", "tax1", "4780000000011", 2300, 100, false, "0");
        product(t, s, 2, "cat2", "Apple juice", "u-pcs", "tax1", "4780000000028", 9000, 40, false, "0");
        product(t, s, 3, "cat3", "Bread", "u-pcs", "tax0", "4780000000035", 3000, 50, true, "4000");
        product(t, s, 4, "cat3", "Cheese", "u-kg", "tax1", "4780000000042", 60000, 12.5, false, "0");
        // Apple juice comes in two volumes: its second variant is v5
        variant(t, s, 5, 2, false);
        add(t, "invoice_products", invoiceLine(s, 5, "u-pcs", 16000, 20));
        add(t, "option_types", row(s + "-ot1", "shop_id", s, "name", "Volume", "is_active", true));
        add(t, "option_type_values", row(s + "-otv1", "shop_id", s, "option_type_id", s + "-ot1", "name", "1 l",
                "is_active", true));
        add(t, "option_type_values", row(s + "-otv2", "shop_id", s, "option_type_id", s + "-ot1", "name", "2 l",
                "is_active", true));
        add(t, "product_option_types", row(s + "-pot1", "shop_id", s, "product_id", s + "-p2",
                "option_type_id", s + "-ot1"));
        add(t, "product_option_type_values", row(s + "-potv1", "shop_id", s, "product_option_type_id", s + "-pot1",
                "name", "1 l", "is_active", true));
        add(t, "product_option_type_values", row(s + "-potv2", "shop_id", s, "product_option_type_id", s + "-pot1",
                "name", "2 l", "is_active", true));
        add(t, "variant_option_type_values", row(s + "-vo1", "shop_id", s, "variant_id", s + "-v2",
                "product_option_type_value_id", s + "-potv1", "is_active", true));
        add(t, "variant_option_type_values", row(s + "-vo2", "shop_id", s, "variant_id", s + "-v5",
                "product_option_type_value_id", s + "-potv2", "is_active", true));
        add(t, "product_packs", row(s + "-pack1", "shop_id", s, "product_id", s + "-p1", "name", "Box of 12",
                "count", 12, "count_in_units", "12", "is_active", true, "ancestry", "", "ancestry_depth", "0"));
        // more tags and taggings than the app asks for in a page (4)
        String[] tags = {"New", "Sale", "Local", "Imported", "Organic"};
        for (int i = 1; i <= tags.length; i++) {
            add(t, "tags", row(s + "-tag" + i, "shop_id", s, "name", tags[i - 1]));
            add(t, "taggings", row(s + "-tg" + i, "shop_id", s, "tag_id", s + "-tag" + i,
                    "taggable_id", s + "-p" + (i % 4 + 1)));
        }
        add(t, "favorites", obj("id", s + "-fav1", "variant_id", s + "-v1", "position", 0, "isActive", true));
        add(t, "favorites", obj("id", s + "-fav2", "variant_id", s + "-v3", "position", 1, "isActive", true));
    }

    /** Product n with its default variant vn, barcode, vendor code and a stock line on inv1. */
    private static void product(Map<String, List<JsonObject>> t, String s, int n, String category, String name,
                                String unit, String tax, String barcode, double cost, double stock,
                                boolean fixPrice, String retailPrice) {
        add(t, "products", row(s + "-p" + n, "shop_id", s, "category_id", s + "-" + category,
                "shop_tax_id", s + "-" + tax, "unit_id", unit, "sku", "SKU-" + n, "vendor_code", "VC100" + n,
                "name", name, "text", name,
                "retail_price", retailPrice, "wholesale_price", retailPrice, "is_fractionary", unit.equals("u-kg"),
                "is_fix_price", fixPrice, "is_active", true, "is_published", true, "weight_code", "0000" + n,
                "count", 0));
        variant(t, s, n, n, true);
        add(t, "product_barcodes", row(s + "-bc" + n, "shop_id", s, "product_id", s + "-p" + n, "barcode", barcode,
                "barcode_type", "ean13", "is_active", true));
        add(t, "product_vendor_codes", row(s + "-pvc" + n, "shop_id", s, "product_id", s + "-p" + n,
                "vendor_code", "VC100" + n, "is_active", true));
        add(t, "invoice_products", invoiceLine(s, n, unit, cost, stock));
    }

    private static void variant(Map<String, List<JsonObject>> t, String s, int n, int product, boolean isDefault) {
        String productId = s + "-p" + product;
        JsonObject owner = Backend.find(t.get("products"), productId);
        add(t, "variants", row(s + "-v" + n, "shop_id", s, "product_id", productId, "sku", "SKU-" + n,
                "vendor_code", "VC200" + n, "retail_price", Backend.str(owner, "retail_price"),
                "wholesale_price", Backend.str(owner, "wholesale_price"), "position", n,
                "is_active", true, "is_default", isDefault, "is_published", true));
    }

    /** A stock line of variant n: its balance in the product's unit, at the given cost a unit. */
    private static JsonObject invoiceLine(String s, int n, String unit, double cost, double stock) {
        return row(s + "-ip" + n, "document_id", s + "-inv1", "product_type", "Variant", "product_id", s + "-v" + n,
                "shop_id", s, "unit_id", unit, "unit_type", "Unit", "count", stock, "unit_count", 1, "balance", stock,
                "cost_price", cost, "per_unit_cost_price", cost, "cost", cost * stock, "cost_with_tax", cost * stock,
                "additional_cost", 0, "is_active", true, "received_product_id", s + "-rp" + n);
    }

    private static JsonObject row(String id, Object... pairs) {
        JsonObject row = obj(pairs);
        row.addProperty("id", id);
        row.addProperty("created_at", TIME);
        row.addProperty("updated_at", TIME);
        return row;
    }

    private static void add(Map<String, List<JsonObject>> t, String dataType, JsonObject row) {
        t.computeIfAbsent(dataType, key -> new ArrayList<>()).add(row);
    }
}
