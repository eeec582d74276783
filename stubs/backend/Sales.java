package backend;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

import backend.Backend.ApiError;

import static backend.Backend.find;
import static backend.Backend.list;
import static backend.Backend.num;
import static backend.Backend.obj;
import static backend.Backend.ok;
import static backend.Backend.str;

/**
 * Part of the backend stand-in: the sell box of a shop. Orders are created, priced from the
 * catalogue (units, packs, taxes, loyalty cards) and paid, which writes the stock off and pushes
 * the changed stock lines to the shop's devices; sales on debt are listed and paid off; sales are
 * found by number and returned; the sales history lists what was paid; clients and loyalty cards
 * are searched, added and replaced; offline sales are stored as sales; and the marketing channel's
 * recalculation prices an unsaved order the same way. Each order is kept in one JSON shape that
 * holds the fields of every view the app reads (order, bill, debt bill, refund bill, detail).
 */
final class Sales {

    private static final int DEBTS_PER_PAGE = 20;
    private static final double CENT = 0.005;

    private final Backend b;
    private final List<JsonObject> mOrders = new ArrayList<>();
    private final Map<String, Integer> mNumbers = new HashMap<>();
    private final List<JsonObject> mClients = new ArrayList<>();
    private final List<JsonObject> mCards = new ArrayList<>();

    Sales(Backend backend) {
        b = backend;
    }

    void clear() {
        mOrders.clear();
        mNumbers.clear();
        mClients.clear();
        mCards.clear();
    }

    void addClient(String companyId, JsonObject client) {
        client.addProperty("company_id", companyId);
        mClients.add(client);
    }

    void addCard(String companyId, JsonObject card) {
        card.addProperty("company_id", companyId);
        card.addProperty("is_active", true);
        mCards.add(card);
    }

    List<JsonObject> ordersOf(String shopId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject order : mOrders) if (shopId.equals(str(order, "shop_id"))) result.add(order.deepCopy());
        return result;
    }

    MockResponse route(JsonObject company, JsonObject shop, String method, String rest, HttpUrl url, JsonObject body) {
        String s = str(shop, "id");
        String c = str(company, "id");
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        if (rest.equals("/sell_box/orders") && post) return ok(obj("order", create(s, Backend.obj(body, "order"))));
        if (rest.equals("/sell_box/orders") && get) return debts(s, url);
        if (rest.startsWith("/sell_box/orders/") && get) return ok(obj("order", order(s, tail(rest))));
        if (rest.equals("/sell_box/pay") && post) return pay(s, Backend.obj(body, "pay"));
        if (rest.equals("/sell_box/pay") && method.equals("PUT")) return payDebt(s, Backend.obj(body, "pay"));
        if (rest.equals("/sell_box/refund") && get) return ok(obj("order", sale(s, url.queryParameter("number"))));
        if (rest.equals("/sell_box/refund") && post) return refund(s, Backend.obj(body, "order"));
        if (rest.equals("/sell_box/sales_history") && get) return history(s, url);
        if (rest.startsWith("/sell_box/sales_history/") && get) {
            JsonObject order = order(s, tail(rest));
            String tradePoint = url.queryParameter("trade_point_id");
            if (tradePoint != null && !tradePoint.equals(str(order, "trade_point_id"))) throw notFound("Order");
            return ok(obj("order", order));
        }
        if (rest.equals("/sell_box/loyalty_cards") && get) return search(s, c, url);
        if (rest.equals("/sell_box/loyalty_cards") && post) return newCard(c, Backend.obj(body, "loyalty_card"));
        if (rest.startsWith("/sell_box/loyalty_cards/") && post) {
            return replaceCard(c, tail(rest), Backend.obj(body, "loyalty_card"));
        }
        if (rest.equals("/sell_box/clients") && post) return newClient(s, c, body);
        if (rest.equals("/mobile_api/offline_sales") && post) return offlineSales(s, body);
        throw new ApiError(404, 0, "Not found: " + method + " " + rest);
    }

    // region ================== Orders and payments ==================

    /** Creates a new (unpaid) sale: the trade point, card, products and their stock are checked. */
    JsonObject create(String s, JsonObject in) {
        JsonObject tradePoint = tradePoint(s, str(in, "trade_point_id"));
        JsonObject card = card(companyOf(s), str(in, "loyalty_card_id"));
        if (str(in, "loyalty_card_id") != null && card == null) throw new ApiError(422, 0, "Loyalty card not found");
        List<JsonObject> lines = new ArrayList<>();
        for (JsonObject product : list(in, "order_products")) {
            JsonObject line = line(s, product, card);
            String batch = str(product, "batch_object_id");
            if (batch != null) {
                JsonObject stock = find(b.table(s, "invoice_products"), batch);
                if (stock == null) throw new ApiError(422, 0, "Unknown stock line " + batch);
                if (num(stock, "balance") < num(line, "count_in_units") - 1e-9) {
                    throw new ApiError(422, 0, "Not enough stock of " + str(line, "name"));
                }
            }
            lines.add(line);
        }
        if (lines.isEmpty()) throw new ApiError(422, 0, "The order has no products");
        JsonObject order = newOrder(s, tradePoint, "sale", lines);
        order.addProperty("description", str(in, "description"));
        order.addProperty("is_draft", "true".equals(str(in, "is_draft")));
        JsonObject assistant = find(b.table(s, "shop_assistants"), str(in, "shop_assistant_id"));
        if (assistant != null) {
            order.addProperty("shop_assistant_id", str(assistant, "id"));
            order.add("shop_assistant", obj("id", str(assistant, "id"), "first_name", str(assistant, "first_name"),
                    "last_name", str(assistant, "last_name")));
        }
        if (card != null) {
            JsonObject client = find(mClients, str(card, "client_id"));
            order.addProperty("loyalty_card_id", str(card, "id"));
            order.addProperty("loyalty_program_status", "applied");
            order.addProperty("client_full_name", str(client, "full_name"));
            order.add("client", obj("name", str(client, "full_name"), "balance", num(card, "balance")));
        }
        mOrders.add(order);
        return order;
    }

    private MockResponse pay(String s, JsonObject pay) {
        JsonObject order = order(s, str(pay, "order_id"));
        String tradePoint = str(pay, "trade_point_id");
        if (tradePoint != null && !tradePoint.equals(str(order, "trade_point_id"))) {
            throw new ApiError(422, 0, "The order belongs to another trade point");
        }
        String error = pay(s, order, list(pay, "payments"));
        List<JsonObject> errors = error == null ? null
                : Collections.singletonList(obj("code", 422, "id", str(order, "id"), "title", error));
        return Backend.json(200, obj("data", obj("order", order), "errors", errors));
    }

    /**
     * Pays a new order: the payments must cover the amount due (a debt payment covers its part,
     * cash may exceed it and the rest is given back as change). Returns the reason when they
     * don't; otherwise closes the order (or leaves it on debt), writes the stock off and settles
     * the loyalty card's bonuses.
     */
    String pay(String s, JsonObject order, List<JsonObject> in) {
        if (!"new".equals(str(order, "status"))) throw new ApiError(422, 0, "The order is already paid");
        if (in.isEmpty()) throw new ApiError(422, 0, "No payments");
        List<JsonObject> payments = payments(s, in, "payment");
        double due = num(order, "amount_payable");
        double paid = sum(payments, null);
        double bonus = sum(payments, "bonus_card");
        JsonObject card = card(companyOf(s), str(order, "loyalty_card_id"));
        if (bonus > 0 && (card == null || num(card, "balance") < bonus - CENT)) return "Not enough bonuses on the card";
        if (paid < due - CENT) return "The payments do not cover the amount due";
        double change = round(paid - due);
        if (change > CENT && change > sum(payments, "cash") + CENT) return "Only cash can exceed the amount due";
        order.add("order_payments", Backend.tree(payments));
        if (change > CENT) order.add("change_payments", Backend.tree(Collections.singletonList(change(s, change))));
        double debt = sum(payments, "debt");
        order.addProperty("debt_sum", debt);
        order.addProperty("status", debt > 0 ? "debt" : "closed");
        order.addProperty("date", Backend.now());
        for (JsonObject line : list(order, "order_products")) {
            writeOff(s, str(line, "variant_id"), str(line, "batch_object_id"), num(line, "count_in_units"));
        }
        if (card != null) {
            card.addProperty("balance", round(num(card, "balance") + num(order, "loyalty_accruals") - bonus));
        }
        return null;
    }

    /** The sales on debt (or of another status) of a trade point, 20 a page. */
    private MockResponse debts(String s, HttpUrl url) {
        String status = url.queryParameter("status");
        String tradePoint = url.queryParameter("trade_point_id");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject order : mOrders) {
            if (s.equals(str(order, "shop_id")) && (status == null || status.equals(str(order, "status")))
                    && (tradePoint == null || tradePoint.equals(str(order, "trade_point_id")))) {
                found.add(0, order);
            }
        }
        int page = url.queryParameter("page") == null ? 1 : Math.max(1, Integer.parseInt(url.queryParameter("page")));
        List<JsonObject> slice = found.subList(Math.min(found.size(), (page - 1) * DEBTS_PER_PAGE),
                Math.min(found.size(), page * DEBTS_PER_PAGE));
        return ok(obj("current_page", page, "limit_value", DEBTS_PER_PAGE,
                "total_page", (found.size() + DEBTS_PER_PAGE - 1) / DEBTS_PER_PAGE, "orders", slice));
    }

    /**
     * Pays a debt off, wholly or in part; what exceeds it is given back as change. The sale's debt
     * payments shrink to what is still owed.
     */
    private MockResponse payDebt(String s, JsonObject pay) {
        JsonObject order = order(s, str(pay, "order_id"));
        if (!"debt".equals(str(order, "status"))) throw new ApiError(422, 0, "The order has no debt");
        List<JsonObject> payments = payments(s, list(pay, "payments"), "payment");
        if (payments.isEmpty()) throw new ApiError(422, 0, "No payments");
        if (sum(payments, "debt") > 0) throw new ApiError(422, 0, "A debt can't be paid with debt");
        double debt = num(order, "debt_sum");
        double paid = sum(payments, null);
        double change = round(paid - Math.min(paid, debt));
        if (change > sum(payments, "cash") + CENT) throw new ApiError(422, 0, "Only cash can exceed the debt");
        double left = round(debt - Math.min(paid, debt));
        for (JsonObject payment : list(order, "order_payments")) {
            if (!"debt".equals(str(payment, "pay_type"))) continue;
            payment.addProperty("amount", round(num(payment, "amount") * left / debt));
            payment.addProperty("converted_amount", round(num(payment, "converted_amount") * left / debt));
        }
        for (JsonObject payment : payments) order.getAsJsonArray("order_payments").add(payment);
        if (change > CENT) order.getAsJsonArray("change_payments").add(change(s, change));
        order.addProperty("debt_sum", left);
        if (left < CENT) order.addProperty("status", "closed");
        return ok(obj("order", order));
    }

    // endregion

    // region ================== Returns and history ==================

    /** A paid sale of the shop by its number. */
    private JsonObject sale(String s, String number) {
        for (JsonObject order : mOrders) {
            if (s.equals(str(order, "shop_id")) && "sale".equals(str(order, "order_type"))
                    && !"new".equals(str(order, "status"))
                    && str(order, "number").equals(String.valueOf(number).trim())) {
                return order;
            }
        }
        throw new ApiError(404, 0, "No sale with number " + number);
    }

    /**
     * Returns products of a paid sale: each count at most what is left of its line; the refund
     * payments at most what the returned products cost. The refund is stored as an order of its
     * own and the products go back to their stock lines.
     */
    private MockResponse refund(String s, JsonObject in) {
        JsonObject sale = order(s, str(in, "order_id"));
        if (!"sale".equals(str(sale, "order_type")) || "new".equals(str(sale, "status"))) {
            throw new ApiError(422, 0, "Only paid sales can be returned");
        }
        List<JsonObject> sold = new ArrayList<>();
        List<JsonObject> lines = new ArrayList<>();
        for (JsonObject item : list(in, "order_products")) {
            double count = num(item, "count");
            JsonObject line = find(list(sale, "order_products"), str(item, "id"));
            if (count < 0 || line == null) throw new ApiError(422, 0, "Invalid product to return");
            if (count == 0) continue;
            if (count > num(line, "count") - num(line, "refunded_count") + 1e-9) {
                throw new ApiError(422, 0, "More " + str(line, "name") + " than was sold is returned");
            }
            JsonObject returned = line.deepCopy();
            double share = count / num(line, "count");
            returned.addProperty("id", UUID.randomUUID().toString());
            returned.addProperty("count", count);
            for (String key : new String[]{"count_in_units", "total", "only_tax_total", "cost_price_total",
                    "loyalty_discount", "loyalty_accruals"}) {
                returned.addProperty(key, round(num(line, key) * share));
            }
            sold.add(line);
            lines.add(returned);
        }
        if (lines.isEmpty()) throw new ApiError(422, 0, "Nothing to return");
        JsonObject refund = newOrder(s, tradePoint(s, str(sale, "trade_point_id")), "refund", lines);
        List<JsonObject> payments = payments(s, list(in, "payments"), "refund");
        if (sum(payments, null) > num(refund, "amount_payable") + CENT) {
            throw new ApiError(422, 0, "The refund exceeds the cost of the returned products");
        }
        refund.addProperty("refund_of", str(sale, "id"));
        refund.addProperty("description", str(in, "description"));
        refund.addProperty("status", "closed");
        refund.add("order_payments", Backend.tree(payments));
        for (int i = 0; i < lines.size(); i++) {
            JsonObject line = sold.get(i);
            line.addProperty("refunded_count", num(line, "refunded_count") + num(lines.get(i), "count"));
            writeOff(s, str(line, "variant_id"), str(line, "batch_object_id"), -num(lines.get(i), "count_in_units"));
        }
        mOrders.add(refund);
        return ok(obj("order", refund));
    }

    /**
     * The paid orders (sales and refunds) of a trade point between two days (yyyy-MM-dd, both
     * included), newest first, with the money taken in each currency.
     */
    private MockResponse history(String s, HttpUrl url) {
        LocalDate from = day(url.queryParameter("from_date"), LocalDate.MIN);
        LocalDate to = day(url.queryParameter("to_date"), LocalDate.MAX);
        String tradePoint = url.queryParameter("trade_point_id");
        List<JsonObject> found = new ArrayList<>();
        Map<String, JsonObject> totals = new LinkedHashMap<>();
        for (JsonObject order : mOrders) {
            LocalDate day = OffsetDateTime.parse(str(order, "date")).atZoneSameInstant(Backend.ZONE).toLocalDate();
            if (!s.equals(str(order, "shop_id")) || "new".equals(str(order, "status")) || day.isBefore(from)
                    || day.isAfter(to) || (tradePoint != null && !tradePoint.equals(str(order, "trade_point_id")))) {
                continue;
            }
            found.add(0, order);
            int sign = "refund".equals(str(order, "order_type")) ? -1 : 1;
            for (JsonObject payment : list(order, "order_payments")) total(totals, payment, sign);
            for (JsonObject payment : list(order, "change_payments")) total(totals, payment, -sign);
        }
        JsonObject meta = obj("current_page", 1, "total_pages", 1, "total_items", found.size(),
                "limit_value", found.size());
        return ok(obj("orders", found, "meta", meta, "totals", new ArrayList<>(totals.values())));
    }

    private static void total(Map<String, JsonObject> totals, JsonObject payment, int sign) {
        JsonObject total = totals.computeIfAbsent(str(payment, "currency_id"), id -> obj("currency_id", id,
                "currency_symbol", str(payment, "currency_symbol"), "amount", 0));
        total.addProperty("amount", round(num(total, "amount") + sign * num(payment, "amount")));
    }

    private static LocalDate day(String text, LocalDate fallback) {
        try {
            return text == null ? fallback : LocalDate.parse(text);
        } catch (RuntimeException e) {
            throw new ApiError(422, 0, "Invalid date " + text);
        }
    }

    // endregion

    // region ================== Clients and loyalty cards ==================

    /** The client whose phone or card number is the query, with the client's cards. */
    private MockResponse search(String s, String c, HttpUrl url) {
        String query = url.queryParameter("q") == null ? "" : url.queryParameter("q").trim();
        if (query.isEmpty()) throw new ApiError(422, 0, "Enter a phone or a card number");
        if (url.queryParameter("trade_point_id") != null) tradePoint(s, url.queryParameter("trade_point_id"));
        JsonObject client = null;
        for (JsonObject card : cardsOf(c, null)) {
            if (query.equals(str(card, "card_number"))) client = find(mClients, str(card, "client_id"));
        }
        for (JsonObject candidate : mClients) {
            String phone = Backend.digits(str(candidate, "phone"));
            if (client == null && c.equals(str(candidate, "company_id")) && !phone.isEmpty()
                    && phone.equals(Backend.digits(query))) {
                client = candidate;
            }
        }
        if (client == null) return ok(obj("client", new JsonObject(), "loyalty_cards", new ArrayList<>()));
        return ok(obj("client", client, "loyalty_cards", cardsOf(c, str(client, "id"))));
    }

    private MockResponse newClient(String s, String c, JsonObject in) {
        String firstName = str(in, "first_name");
        String phone = str(in, "phone");
        if (firstName == null || firstName.trim().isEmpty() || Backend.digits(phone).isEmpty()) {
            throw new ApiError(422, 0, "Enter the first name and the phone");
        }
        if (str(in, "trade_point_id") != null) tradePoint(s, str(in, "trade_point_id"));
        for (JsonObject client : mClients) {
            if (c.equals(str(client, "company_id"))
                    && Backend.digits(phone).equals(Backend.digits(str(client, "phone")))) {
                throw new ApiError(422, 0, "A client with this phone already exists");
            }
        }
        String lastName = str(in, "last_name") == null ? "" : str(in, "last_name");
        JsonObject client = obj("id", UUID.randomUUID().toString(), "first_name", firstName, "last_name", lastName,
                "patronymic", str(in, "patronymic"), "full_name", (firstName + " " + lastName).trim(), "phone", phone,
                "email", str(in, "email"), "sex", str(in, "sex"), "birthday", str(in, "birthday"),
                "created_at", Backend.now());
        addClient(c, client);
        return ok(obj("id", str(client, "id")));
    }

    /** A new card of a client, on the company's standard discount program. */
    private MockResponse newCard(String c, JsonObject in) {
        JsonObject client = find(mClients, str(in, "client_id"));
        if (client == null || !c.equals(str(client, "company_id"))) throw notFound("Client");
        addCard(c, obj("id", UUID.randomUUID().toString(), "client_id", str(client, "id"),
                "card_number", freeNumber(c, str(in, "card_number")), "loyalty_type", "discount",
                "loyalty_type_alt_name", "Discount", "loyalty_name", "Silver 5%", "loyalty_percent", 5,
                "valid_thru", "2030-12-31", "pay_conditions", new ArrayList<>(), "balance", 0));
        return ok(Backend.success());
    }

    /** A new number for a card: the old card is closed and the new one keeps its program and balance. */
    private MockResponse replaceCard(String c, String id, JsonObject in) {
        JsonObject old = find(cardsOf(c, null), id);
        if (old == null) throw notFound("Loyalty card");
        JsonObject card = old.deepCopy();
        card.addProperty("card_number", freeNumber(c, str(in, "card_number")));
        card.addProperty("id", UUID.randomUUID().toString());
        old.addProperty("is_active", false);
        mCards.add(card);
        return ok(Backend.success());
    }

    private String freeNumber(String c, String number) {
        if (number == null || number.trim().isEmpty()) throw new ApiError(422, 0, "Enter the card number");
        for (JsonObject card : cardsOf(c, null)) {
            if (number.trim().equals(str(card, "card_number"))) throw new ApiError(422, 0, "This card number is taken");
        }
        return number.trim();
    }

    /** The active cards of a company, or of one of its clients. */
    private List<JsonObject> cardsOf(String c, String clientId) {
        List<JsonObject> cards = new ArrayList<>();
        for (JsonObject card : mCards) {
            if (c.equals(str(card, "company_id")) && "true".equals(str(card, "is_active"))
                    && (clientId == null || clientId.equals(str(card, "client_id")))) {
                cards.add(card);
            }
        }
        return cards;
    }

    private JsonObject card(String c, String id) {
        return id == null ? null : find(cardsOf(c, null), id);
    }

    // endregion

    // region ================== Offline sales and recalculation ==================

    /**
     * Stores the sales a device made offline, each under the number the device gave it; a number
     * already stored is skipped, so a batch sent again is not counted twice.
     */
    private MockResponse offlineSales(String s, JsonObject in) {
        JsonObject tradePoint = tradePoint(s, str(in, "trade_point_id"));
        int created = 0;
        for (JsonObject sale : list(Backend.obj(in, "offline_sales"), "orders")) {
            String number = str(sale, "number");
            boolean known = false;
            for (JsonObject order : mOrders) {
                known |= s.equals(str(order, "shop_id")) && str(order, "number").equals(number);
            }
            if (known) continue;
            JsonObject card = card(companyOf(s), str(sale, "loyalty_card_id"));
            List<JsonObject> lines = new ArrayList<>();
            for (JsonObject product : list(sale, "products")) lines.add(line(s, product, card));
            JsonObject order = newOrder(s, tradePoint, "sale", lines);
            order.addProperty("number", number);
            order.addProperty("date", str(sale, "date") == null ? Backend.now() : str(sale, "date"));
            order.addProperty("description", str(sale, "description"));
            order.addProperty("shop_assistant_id", str(sale, "shop_assistant_id"));
            List<JsonObject> payments = payments(s, list(sale, "payments"), "payment");
            double change = round(sum(payments, null) - num(order, "amount_payable"));
            order.add("order_payments", Backend.tree(payments));
            if (change > CENT) order.add("change_payments", Backend.tree(Collections.singletonList(change(s, change))));
            order.addProperty("debt_sum", sum(payments, "debt"));
            order.addProperty("status", sum(payments, "debt") > 0 ? "debt" : "closed");
            for (JsonObject line : lines) writeOff(s, str(line, "variant_id"), null, num(line, "count_in_units"));
            mOrders.add(order);
            created++;
        }
        return ok(obj("success", true, "created", created));
    }

    /**
     * Prices an unsaved order for the marketing channel the way create and pay would: the card's
     * discount or bonus, the payments with their change, the pay types open to it and the defaults.
     * What can't be priced is reported in errors.
     */
    JsonObject recalculate(String s, JsonObject in) {
        String cardId = str(in, "loyalty_card_id");
        JsonObject card = card(companyOf(s), cardId);
        List<JsonObject> errors = new ArrayList<>();
        if (cardId != null && card == null) {
            errors.add(obj("code", 404, "id", cardId, "title", "Loyalty card not found"));
        }
        List<JsonObject> lines = new ArrayList<>();
        for (JsonObject product : list(in, "order_products")) {
            try {
                lines.add(line(s, product, card));
            } catch (ApiError e) {
                errors.add(obj("code", e.status, "id", str(product, "variant_id"), "title", e.getMessage()));
            }
        }
        List<JsonObject> pays = new ArrayList<>();
        for (JsonObject payment : list(in, "payments")) {
            try {
                pays.add(payment(s, payment, "payment"));
            } catch (ApiError e) {
                errors.add(obj("code", e.status, "id", str(payment, "pay_type_id"), "title", e.getMessage()));
            }
        }
        JsonObject order = totals(new JsonObject(), lines);
        double due = num(order, "amount_payable");
        double change = Math.max(0, round(sum(pays, null) - due));
        JsonObject currency = defaultCurrency(s);
        order.addProperty("loyalty_program_status", card != null ? "applied" : "not_applicable");
        order.addProperty("loyalty_program_id", card != null ? str(card, "id") : null);
        order.addProperty("to_pay_amount", due);
        order.addProperty("change_amount", change);
        order.addProperty("debt_sum", sum(pays, "debt"));
        order.addProperty("currency_id", str(currency, "id"));
        order.addProperty("currency_symbol", str(currency, "symbol"));
        List<JsonObject> payTypes = new ArrayList<>();
        for (JsonObject shopPayType : b.table(s, "shop_pay_types")) {
            JsonObject payType = find(b.table(s, "pay_types"), str(shopPayType, "pay_type_id"));
            boolean open = !"bonus_card".equals(str(payType, "name"))
                    || card != null && "bonus".equals(str(card, "loyalty_type"));
            if ("true".equals(str(shopPayType, "is_active")) && open) {
                payTypes.add(obj("id", str(payType, "id"), "name", str(payType, "name"),
                        "alt_name", str(shopPayType, "alt_name")));
            }
        }
        JsonObject owner = card == null ? null : find(mClients, str(card, "client_id"));
        JsonObject client = card == null ? null : obj("full_name", str(owner, "full_name"),
                "loyalty_name", str(card, "loyalty_name"), "loyalty_type", str(card, "loyalty_type"),
                "loyalty_type_alt_name", str(card, "loyalty_type_alt_name"),
                "loyalty_percent", num(card, "loyalty_percent"), "balance", num(card, "balance"));
        return obj("order", order, "pay_types", obj("all_pay_types", payTypes),
                "payments", obj("pays", pays, "change",
                        change > CENT ? Collections.singletonList(change(s, change)) : Collections.emptyList()),
                "client", client, "defaults", obj("pay_type_id", "pt-cash", "currency_id", str(currency, "id"),
                        "currency_symbol", str(currency, "symbol")), "errors", errors);
    }

    // endregion

    // region ================== Pricing ==================

    /**
     * An order line from the app's product: its count in the chosen unit or pack, the price of a
     * unit, the VAT included, and the card's discount or bonus.
     */
    private JsonObject line(String s, JsonObject in, JsonObject card) {
        JsonObject variant = find(b.table(s, "variants"), str(in, "variant_id"));
        if (variant == null) throw new ApiError(422, 0, "Unknown variant " + str(in, "variant_id"));
        JsonObject product = find(b.table(s, "products"), str(variant, "product_id"));
        double count = num(in, "count");
        double price = num(in, "price");
        if (count <= 0 || price < 0) throw new ApiError(422, 0, "Invalid count or price of " + str(product, "name"));
        boolean pack = "ProductPack".equals(str(in, "unit_type"));
        JsonObject unit = pack ? find(b.table(s, "product_packs"), str(in, "unit_id"))
                : find(b.table(s, "units"), str(product, "unit_id"));
        if (unit == null || pack && !str(product, "id").equals(str(unit, "product_id"))) {
            throw new ApiError(422, 0, "Unknown unit of " + str(product, "name"));
        }
        double perUnit = pack ? num(unit, "count_in_units") : 1;
        double total = round(price * count * perUnit);
        JsonObject tax = find(b.table(s, "taxes"), str(product, "shop_tax_id"));
        double rate = tax == null ? 0 : num(tax, "value");
        boolean discountCard = card != null && "discount".equals(str(card, "loyalty_type"));
        boolean bonusCard = card != null && "bonus".equals(str(card, "loyalty_type"));
        double discountPercent = discountCard ? num(card, "loyalty_percent") : 0;
        double bonusPercent = bonusCard ? num(card, "loyalty_percent") : 0;
        double discount = round(total * discountPercent / 100);
        JsonObject stock = find(b.table(s, "invoice_products"), str(in, "batch_object_id"));
        double cost = stock == null ? 0 : num(stock, "per_unit_cost_price");
        List<String> barcodes = new ArrayList<>();
        for (JsonObject barcode : b.table(s, "product_barcodes")) {
            if (str(product, "id").equals(str(barcode, "product_id"))) barcodes.add(str(barcode, "barcode"));
        }
        JsonObject baseUnit = find(b.table(s, "units"), str(product, "unit_id"));
        List<JsonObject> units = new ArrayList<>();
        units.add(obj("id", str(baseUnit, "id"), "name", str(baseUnit, "name"), "unit_type", "Unit", "per_unit", 1));
        for (JsonObject productPack : b.table(s, "product_packs")) {
            if (str(product, "id").equals(str(productPack, "product_id"))) {
                units.add(obj("id", str(productPack, "id"), "name", str(productPack, "name"),
                        "unit_type", "ProductPack", "per_unit", num(productPack, "count_in_units")));
            }
        }
        String unitType = pack ? "ProductPack" : "Unit";
        return obj("id", UUID.randomUUID().toString(), "variant_id", str(variant, "id"), "name", str(product, "name"),
                "shop_tax_id", str(product, "shop_tax_id"), "batch_object_id", str(in, "batch_object_id"),
                "price_list_id", str(in, "price_list_id"), "expiration_date", str(in, "expiration_date"),
                "unit_type", unitType, "unit_id", str(unit, "id"), "unit_name", str(unit, "name"),
                "unit", obj("id", str(unit, "id"), "name", str(unit, "name"), "unit_type", unitType),
                "product_units", units, "is_fractionary", "true".equals(str(product, "is_fractionary")),
                "count", count, "count_in_units", count * perUnit, "refunded_count", 0, "price", price,
                "price_per_pack", price * perUnit, "total", total, "tax", rate,
                "only_tax_total", round((total - discount) - (total - discount) / (1 + rate / 100)),
                "cost_price", cost, "cost_price_total", round(cost * count * perUnit),
                "loyalty_discount_percent", discountPercent, "loyalty_discount", discount,
                "loyalty_bonus_percent", bonusPercent,
                "loyalty_accruals", round((total - discount) * bonusPercent / 100),
                "special_offers", "", "special_offers_discount_percent", 0, "special_offers_discount", 0,
                "special_offers_bonus_percent", 0, "special_offers_accruals", 0,
                "barcodes", barcodes, "vendor_codes", Collections.singletonList(str(variant, "vendor_code")));
    }

    /** The order's lines and their sums: before and after the card's discount, VAT and bonuses. */
    private static JsonObject totals(JsonObject order, List<JsonObject> lines) {
        double total = 0, discount = 0, accruals = 0, tax = 0;
        for (JsonObject line : lines) {
            total += num(line, "total");
            discount += num(line, "loyalty_discount");
            accruals += num(line, "loyalty_accruals");
            tax += num(line, "only_tax_total");
        }
        order.add("order_products", Backend.tree(lines));
        order.addProperty("variants_total", round(total));
        order.addProperty("loyalty_discount", round(discount));
        order.addProperty("loyalty_accruals", round(accruals));
        order.addProperty("only_tax_total", round(tax));
        order.addProperty("total", round(total - discount));
        order.addProperty("amount_payable", round(total - discount));
        return order;
    }

    private JsonObject newOrder(String s, JsonObject tradePoint, String type, List<JsonObject> lines) {
        JsonObject stock = find(b.table(s, "stocks"), str(tradePoint, "stock_id"));
        JsonObject cashbox = find(b.table(s, "cashboxes"), str(tradePoint, "cashbox_id"));
        JsonObject currency = defaultCurrency(s);
        String userName = str(b.user, "first_name") + " " + str(b.user, "last_name");
        int number = mNumbers.merge(s, 1, Integer::sum);
        return totals(obj("id", UUID.randomUUID().toString(), "shop_id", s, "number", number, "date", Backend.now(),
                "order_type", type, "status", "new", "trade_point_id", str(tradePoint, "id"),
                "trade_point_name", str(tradePoint, "name"), "cashbox_id", str(cashbox, "id"),
                "cashbox_name", str(cashbox, "name"), "stock_id", str(stock, "id"), "stock_name", str(stock, "name"),
                "stock", obj("id", str(stock, "id"), "name", str(stock, "name")), "user_id", str(b.user, "id"),
                "user_name", userName, "user", obj("id", str(b.user, "id"), "first_name", str(b.user, "first_name"),
                        "last_name", str(b.user, "last_name")),
                "currency_id", str(currency, "id"), "currency_symbol", str(currency, "symbol"), "debt_sum", 0,
                "loyalty_program_status", "not_applicable", "special_offers_discount", 0, "special_offers_accruals", 0,
                "ofd_terminal_id", "", "ofd_bill_number", "", "order_payments", new ArrayList<>(),
                "change_payments", new ArrayList<>()), lines);
    }

    /** Payments of the shop's active pay types in its currencies, converted at the latest rate. */
    private List<JsonObject> payments(String s, List<JsonObject> in, String operation) {
        List<JsonObject> payments = new ArrayList<>();
        for (JsonObject payment : in) payments.add(payment(s, payment, operation));
        return payments;
    }

    private JsonObject payment(String s, JsonObject in, String operation) {
        JsonObject shopPayType = active(b.table(s, "shop_pay_types"), "pay_type_id", str(in, "pay_type_id"));
        JsonObject shopCurrency = active(b.table(s, "shop_currencies"), "currency_id", str(in, "currency_id"));
        if (shopPayType == null || shopCurrency == null) throw new ApiError(422, 0, "Unknown pay type or currency");
        double amount = num(in, "amount");
        if (amount <= 0) throw new ApiError(422, 0, "A payment must be positive");
        double rate = 1;
        String applied = "";
        for (JsonObject row : b.table(s, "shop_currency_rates")) {
            if (str(shopCurrency, "id").equals(str(row, "shop_currency_id"))
                    && !"true".equals(str(shopCurrency, "is_default")) && str(row, "apply_at").compareTo(applied) > 0) {
                rate = num(row, "value");
                applied = str(row, "apply_at");
            }
        }
        JsonObject payType = find(b.table(s, "pay_types"), str(in, "pay_type_id"));
        JsonObject currency = find(b.table(s, "currencies"), str(in, "currency_id"));
        return obj("id", UUID.randomUUID().toString(), "pay_type_id", str(payType, "id"),
                "pay_type", str(payType, "name"), "pay_type_alt_name", str(shopPayType, "alt_name"),
                "amount", amount, "converted_amount", round(amount * rate),
                "currency_id", str(currency, "id"), "currency_symbol", str(currency, "symbol"), "date", Backend.now(),
                "operation_type", operation, "transaction_type", operation.equals("refund") ? "outcome" : "income");
    }

    /** Change given back in cash, in the shop's default currency. */
    private JsonObject change(String s, double amount) {
        JsonObject currency = defaultCurrency(s);
        return payment(s, obj("pay_type_id", "pt-cash", "currency_id", str(currency, "id"), "amount", amount),
                "change");
    }

    /** The converted sum of the payments, or of those of one pay type. */
    private static double sum(List<JsonObject> payments, String payType) {
        double sum = 0;
        for (JsonObject payment : payments) {
            if (payType == null || payType.equals(str(payment, "pay_type"))) sum += num(payment, "converted_amount");
        }
        return round(sum);
    }

    /**
     * Takes a quantity (in the product's unit; negative puts it back) from a stock line, the given
     * one or the first of the variant with a balance, and pushes the changed line to the devices.
     */
    private void writeOff(String s, String variantId, String batchId, double quantity) {
        JsonObject line = find(b.table(s, "invoice_products"), batchId);
        for (JsonObject row : b.table(s, "invoice_products")) {
            if (line == null && variantId.equals(str(row, "product_id")) && num(row, "balance") > 0) line = row;
        }
        if (line == null) return;
        line.addProperty("balance", Math.max(0, Math.round((num(line, "balance") - quantity) * 1000) / 1000.0));
        line.addProperty("updated_at", Backend.now());
        b.cable.broadcast(s, "invoice_products", line);
    }

    // endregion

    // region ================== Helpers ==================

    /** The first active row whose key has the value, or null. */
    private static JsonObject active(List<JsonObject> rows, String key, String value) {
        for (JsonObject row : rows) {
            if (value != null && value.equals(str(row, key)) && "true".equals(str(row, "is_active"))) return row;
        }
        return null;
    }

    private JsonObject order(String s, String id) {
        JsonObject order = find(mOrders, id);
        if (order == null || !s.equals(str(order, "shop_id"))) throw notFound("Order");
        return order;
    }

    private JsonObject tradePoint(String s, String id) {
        JsonObject tradePoint = find(b.table(s, "trade_points"), id);
        if (tradePoint == null) throw new ApiError(422, 0, "Unknown trade point");
        return tradePoint;
    }

    private JsonObject defaultCurrency(String s) {
        for (JsonObject row : b.table(s, "shop_currencies")) {
            if ("true".equals(str(row, "is_default"))) return find(b.table(s, "currencies"), str(row, "currency_id"));
        }
        throw new ApiError(422, 0, "The shop has no default currency");
    }

    private String companyOf(String s) {
        return str(find(b.shops, s), "company_id");
    }

    private static String tail(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static ApiError notFound(String what) {
        return new ApiError(404, 0, what + " not found");
    }

    static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    // endregion
}
