package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.InetAddress;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the app's backend, which can't be had here, written from the app's callers: the
 * REST API behind ShopApi, SyncShopApi and OfflineSyncApi, and the ActionCable-style web socket
 * of GetDataChannel and SellBoxChannel (Cable). Everything is served on one loopback port by
 * OkHttp's MockWebServer: a Dispatcher routes the REST calls, and "/cable" upgrades to a socket.
 * State lives in memory; reset() seeds it anew (Seed: one account, its companies, shops, trade
 * points and a small catalogue). Requests need the token that login returns in the
 * "Authorization" header; lists page with page/per_page and meta and filter by updated_at; what
 * the app sends (orders, payments, refunds, debt payments, favorites, clients, cards, offline
 * sales) is stored and returned by later reads (Sales).
 */
public final class Backend {

    /** The seeded account. */
    public static final String LOGIN = "+998901234567";
    public static final String PASSWORD = "cashier1";

    static final ZoneOffset ZONE = ZoneOffset.ofHours(5);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");
    private static final Pattern SHOP_PATH = Pattern.compile("^/v1/companies/([^/]+)/shops(?:/([^/]+)(/.*)?)?$");
    private static final int PER_PAGE = 25;

    private static Backend sInstance;

    private final MockWebServer mServer = new MockWebServer();
    private final Random mRandom = new Random();
    final Cable cable = new Cable(this);
    final Sales sales = new Sales(this);

    // state, filled by Seed
    JsonObject user;
    String password;
    final Map<String, String> sessions = new HashMap<>();      // token -> user id
    final Map<String, String> resetCodes = new HashMap<>();    // confirmation code -> login
    final Map<String, String> sms = new HashMap<>();           // phone -> last code sent to it
    final Map<String, String> prefixes = new HashMap<>();      // device id -> offline order prefix
    final List<JsonObject> companies = new ArrayList<>();
    final List<JsonObject> shops = new ArrayList<>();
    final Map<String, Map<String, List<JsonObject>>> tables = new HashMap<>(); // shop -> data_type -> rows

    private Backend() {
    }

    /**
     * Starts the one server of this JVM on the port of the given URL (the app's REST setting),
     * or returns the one already running.
     */
    public static synchronized Backend startAt(String url) throws IOException {
        if (sInstance == null) {
            Backend backend = new Backend();
            backend.reset();
            backend.mServer.setDispatcher(backend.new Router());
            backend.mServer.start(InetAddress.getByName("127.0.0.1"), HttpUrl.get(url).port());
            backend.cable.startPings();
            sInstance = backend;
        }
        return sInstance;
    }

    /** Drops every session, socket and write, and seeds the state anew. */
    public synchronized void reset() {
        cable.closeAll();
        sessions.clear();
        resetCodes.clear();
        sms.clear();
        prefixes.clear();
        companies.clear();
        shops.clear();
        tables.clear();
        sales.clear();
        Seed.fill(this);
    }

    // region ================== Views for runs and tests ==================

    /** The last confirmation code "sent by SMS" to the phone, or null. */
    public synchronized String smsCode(String phone) {
        return sms.get(digits(phone));
    }

    public synchronized String password() {
        return password;
    }

    /** Copies of a shop's rows of one data_type, as get_datas serves them. */
    public synchronized List<JsonObject> rows(String shopId, String dataType) {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject row : table(shopId, dataType)) copies.add(row.deepCopy());
        return copies;
    }

    public synchronized List<JsonObject> companies() {
        return new ArrayList<>(companies);
    }

    public synchronized List<JsonObject> shopsOf(String companyId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject shop : shops) if (companyId.equals(str(shop, "company_id"))) result.add(shop.deepCopy());
        return result;
    }

    /**
     * Stores a row of a shop's data_type (replacing the row with its id), stamps updated_at and
     * pushes it to the devices subscribed to the shop's data sync.
     */
    public synchronized JsonObject save(String shopId, String dataType, JsonObject row) {
        JsonObject stored = row.deepCopy();
        stored.addProperty("updated_at", now());
        List<JsonObject> rows = table(shopId, dataType);
        rows.remove(find(rows, str(stored, "id")));
        rows.add(stored);
        cable.broadcast(shopId, dataType, stored);
        return stored.deepCopy();
    }

    /** Removes a company and its shops, as an administrator would. */
    public synchronized void removeCompany(String companyId) {
        companies.remove(find(companies, companyId));
        shops.removeIf(shop -> companyId.equals(str(shop, "company_id")));
    }

    /** The orders of a shop, in the order they were stored (sales, refunds and offline sales). */
    public synchronized List<JsonObject> orders(String shopId) {
        return sales.ordersOf(shopId);
    }

    /** The order prefix given to a device on its first data-sync subscription, or null. */
    public synchronized String prefixOf(String deviceId) {
        return prefixes.get(deviceId);
    }

    /** The number of requests served so far (socket upgrades included). */
    public int requests() {
        return mServer.getRequestCount();
    }

    /** The number of data-sync subscriptions to a shop. */
    public int subscribers(String shopId) {
        return cable.subscribers(shopId);
    }

    // endregion

    // region ================== Routing ==================

    private final class Router extends Dispatcher {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            try {
                synchronized (Backend.this) {
                    return route(request);
                }
            } catch (ApiError e) {
                return e.response();
            } catch (RuntimeException e) {
                return new ApiError(400, 0, "Bad request: " + e.getMessage()).response();
            }
        }
    }

    private MockResponse route(RecordedRequest request) {
        String method = request.getMethod();
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        if (path.equals("/cable")) return cable.upgrade(sessions.get(url.queryParameter("token")));
        if (path.equals("/v1/login") && method.equals("POST")) return login(body(request));
        if (path.equals("/v1/password") && method.equals("POST")) return requestCode(body(request));
        if (path.equals("/v1/password/check") && method.equals("POST")) return checkCode(body(request));
        if (path.equals("/v1/password") && method.equals("PUT")) return setPassword(body(request));

        String token = request.getHeader("Authorization");
        if (token == null || !sessions.containsKey(token)) {
            throw new ApiError(401, 20, "The session has expired, log in again");
        }
        if (path.equals("/v1/logout") && method.equals("POST")) {
            sessions.remove(token);
            return ok(success());
        }
        if (path.equals("/v1/member/edit") && method.equals("GET")) return ok(obj("user", user));
        if (path.equals("/v1/companies") && method.equals("GET")) {
            List<JsonObject> rows = changedSince(companies, since(url));
            return ok(obj("companies", page(url, rows)), meta(url, rows.size()));
        }

        Matcher m = SHOP_PATH.matcher(path);
        if (!m.matches()) throw new ApiError(404, 0, "Not found: " + method + " " + path);
        JsonObject company = find(companies, m.group(1));
        if (company == null) throw new ApiError(404, 0, "Company not found");
        if (m.group(2) == null && method.equals("GET")) return ok(obj("shops", shopsOf(m.group(1))));
        JsonObject shop = find(shops, m.group(2));
        if (shop == null || !m.group(1).equals(str(shop, "company_id"))) {
            throw new ApiError(404, 0, "Shop not found");
        }
        String shopId = m.group(2);
        String rest = m.group(3) == null ? "" : m.group(3);
        if (rest.equals("/stocks") && method.equals("GET")) return stocks(shopId, url);
        if (rest.equals("/mobile_api/get_datas") && method.equals("GET")) return getDatas(shopId, url);
        if (rest.startsWith("/mobile_api/favorite_products")) return favorites(shopId, method, rest, body(request));
        return sales.route(company, shop, method, rest, url, body(request));
    }

    // endregion

    // region ================== Account ==================

    private MockResponse login(JsonObject body) {
        JsonObject credentials = obj(body, "user");
        if (!isAccount(str(credentials, "login")) || !password.equals(str(credentials, "password"))) {
            throw new ApiError(401, 0, "Invalid login or password");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, str(user, "id"));
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setHeader("Authorization", token).setBody("{\"success\":true}");
    }

    private MockResponse requestCode(JsonObject body) {
        String login = str(obj(body, "user"), "login");
        if (!isAccount(login)) throw new ApiError(404, 0, "No account with this phone number");
        String code = String.format("%04d", mRandom.nextInt(10000));
        resetCodes.put(code, login);
        sms.put(digits(login), code);
        return ok(success());
    }

    private MockResponse checkCode(JsonObject body) {
        if (!resetCodes.containsKey(str(obj(body, "user"), "token"))) {
            throw new ApiError(422, 0, "Invalid confirmation code");
        }
        return ok(success());
    }

    private MockResponse setPassword(JsonObject body) {
        JsonObject user = obj(body, "user");
        String code = str(user, "token");
        String newPassword = str(user, "password");
        if (!resetCodes.containsKey(code)) throw new ApiError(422, 0, "Invalid confirmation code");
        if (newPassword == null || newPassword.isEmpty()) throw new ApiError(422, 0, "Enter a password");
        if (!newPassword.equals(str(user, "password_confirmation"))) {
            throw new ApiError(422, 0, "The passwords do not match");
        }
        password = newPassword;
        resetCodes.remove(code);
        return ok(success());
    }

    private boolean isAccount(String login) {
        return login != null && digits(login).equals(digits(str(user, "phone")));
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    // endregion

    // region ================== Catalogue ==================

    private MockResponse getDatas(String shopId, HttpUrl url) {
        String type = url.queryParameter("data_type");
        if (!tables.get(shopId).containsKey(type)) throw new ApiError(422, 0, "Unknown data_type " + type);
        List<JsonObject> rows = changedSince(table(shopId, type), since(url));
        String tradePointId = url.queryParameter("trade_point_id");
        if (tradePointId != null) {
            JsonObject tradePoint = find(table(shopId, "trade_points"), tradePointId);
            if (tradePoint == null) throw new ApiError(404, 0, "Trade point not found");
            if (type.equals("invoices") || type.equals("invoice_products")) {
                rows = ofStock(shopId, rows, str(tradePoint, "stock_id"), type.equals("invoices"));
            }
        }
        return ok(page(url, rows), meta(url, rows.size()));
    }

    /** Invoices of the trade point's stock, or the lines of those invoices. */
    private List<JsonObject> ofStock(String shopId, List<JsonObject> rows, String stockId, boolean invoices) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject row : rows) {
            JsonObject invoice = invoices ? row : find(table(shopId, "invoices"), str(row, "document_id"));
            if (invoice != null && stockId.equals(str(invoice, "stock_id"))) result.add(row);
        }
        return result;
    }

    /** The shop's stocks, sorted by the "sort" field, descending when asc is "false". */
    private MockResponse stocks(String shopId, HttpUrl url) {
        List<JsonObject> rows = new ArrayList<>(table(shopId, "stocks"));
        String sort = url.queryParameter("sort") == null ? "name" : url.queryParameter("sort");
        rows.sort((a, b) -> String.valueOf(str(a, sort)).compareTo(String.valueOf(str(b, sort))));
        if ("false".equals(url.queryParameter("asc"))) java.util.Collections.reverse(rows);
        return ok(obj("stocks", page(url, rows)), meta(url, rows.size()));
    }

    /** The shop's favorites: listed, added with the device's id, or deleted by id. */
    private MockResponse favorites(String shopId, String method, String rest, JsonObject body) {
        List<JsonObject> rows = table(shopId, "favorites");
        if (rest.equals("/mobile_api/favorite_products") && method.equals("GET")) {
            return ok(obj("favorites", rows));
        }
        if (rest.equals("/mobile_api/favorite_products") && method.equals("POST")) {
            JsonObject favorite = obj(body, "favorite_product");
            String id = str(favorite, "id");
            if (id == null || id.isEmpty()) throw new ApiError(422, 0, "The favorite needs an id");
            if (find(table(shopId, "variants"), str(favorite, "variant_id")) == null) {
                throw new ApiError(422, 0, "Unknown variant");
            }
            rows.remove(find(rows, id));
            rows.add(obj("id", id, "variant_id", str(favorite, "variant_id"),
                    "position", favorite.has("position") ? favorite.get("position").getAsInt() : rows.size(),
                    "isActive", true));
            return new MockResponse().setResponseCode(204);
        }
        String id = rest.substring("/mobile_api/favorite_products/".length());
        if (method.equals("DELETE") && rows.remove(find(rows, id))) return new MockResponse().setResponseCode(204);
        throw new ApiError(404, 0, "Favorite not found");
    }

    // endregion

    // region ================== Helpers ==================

    List<JsonObject> table(String shopId, String dataType) {
        return tables.get(shopId).computeIfAbsent(dataType, key -> new ArrayList<>());
    }

    /** The offline order prefix of a device; a new device gets the next free one. */
    String prefixFor(String deviceId) {
        return prefixes.computeIfAbsent(deviceId, key -> "D" + (prefixes.size() + 1) + "-");
    }

    private static String since(HttpUrl url) {
        String since = url.queryParameter("updated_at");
        return since != null ? since : url.queryParameter("updatedAt");
    }

    /** Rows changed after the given time (all rows when it is null). */
    private static List<JsonObject> changedSince(List<JsonObject> rows, String since) {
        if (since == null) return new ArrayList<>(rows);
        OffsetDateTime after;
        try {
            after = OffsetDateTime.parse(since);
        } catch (DateTimeParseException e) {
            throw new ApiError(422, 0, "Invalid updated_at " + since);
        }
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject row : rows) {
            String updated = row.has("updated_at") ? str(row, "updated_at") : str(row, "updatedAt");
            if (OffsetDateTime.parse(updated).isAfter(after)) result.add(row);
        }
        return result;
    }

    private static int number(HttpUrl url, String name, int fallback) {
        String value = url.queryParameter(name);
        return value == null ? fallback : Math.max(1, Integer.parseInt(value));
    }

    static JsonArray page(HttpUrl url, List<JsonObject> rows) {
        int perPage = number(url, "per_page", PER_PAGE);
        int from = (number(url, "page", 1) - 1) * perPage;
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(rows.size(), from + perPage); i++) page.add(rows.get(i));
        return page;
    }

    static JsonObject meta(HttpUrl url, int total) {
        int perPage = number(url, "per_page", PER_PAGE);
        return obj("current_page", number(url, "page", 1), "total_pages", (total + perPage - 1) / perPage,
                "total_items", total, "limit_value", perPage);
    }

    static String now() {
        return OffsetDateTime.now(ZONE).format(TIME);
    }

    static JsonObject success() {
        return obj("success", true);
    }

    static MockResponse ok(JsonElement data) {
        return ok(data, null);
    }

    static MockResponse ok(JsonElement data, JsonObject meta) {
        return json(200, obj("data", data, "meta", meta));
    }

    static MockResponse json(int status, JsonObject body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static JsonObject body(RecordedRequest request) {
        String text = request.getBody().readUtf8();
        return text.isEmpty() ? new JsonObject() : parse(text);
    }

    static JsonObject parse(String json) {
        return new JsonParser().parse(json).getAsJsonObject();
    }

    /** An object of the given key and value pairs; null values are left out. */
    static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) object.add((String) pairs[i], tree(pairs[i + 1]));
        }
        return object;
    }

    /** JSON of a value: a copy of JSON, an array of a collection, or a primitive. */
    static JsonElement tree(Object value) {
        if (value instanceof JsonElement) return ((JsonElement) value).deepCopy();
        if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object item : (Collection<?>) value) array.add(tree(item));
            return array;
        }
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        return new JsonPrimitive(value.toString());
    }

    /** The object under the key, empty when it is missing. */
    static JsonObject obj(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonObject()
                ? object.getAsJsonObject(key) : new JsonObject();
    }

    static String str(JsonObject object, String key) {
        boolean present = object != null && object.has(key) && !object.get(key).isJsonNull();
        return present ? object.get(key).getAsString() : null;
    }

    static double num(JsonObject object, String key) {
        String value = str(object, key);
        return value == null || value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    static List<JsonObject> list(JsonObject object, String key) {
        List<JsonObject> items = new ArrayList<>();
        if (object != null && object.has(key) && object.get(key).isJsonArray()) {
            for (JsonElement item : object.getAsJsonArray(key)) items.add(item.getAsJsonObject());
        }
        return items;
    }

    static JsonObject find(List<JsonObject> rows, String id) {
        for (JsonObject row : rows) if (id != null && id.equals(str(row, "id"))) return row;
        return null;
    }

    /**
     * A refused request: an HTTP status with {"error": title}, or, for an expired session (code
     * 20), {"errors": [{"code", "title"}]}, the two shapes the app reads.
     */
    static final class ApiError extends RuntimeException {
        final int status;
        final int code;

        ApiError(int status, int code, String title) {
            super(title);
            this.status = status;
            this.code = code;
        }

        MockResponse response() {
            JsonObject body = code == 0 ? obj("error", getMessage())
                    : obj("errors", java.util.Collections.singletonList(obj("code", code, "title", getMessage())));
            return json(status, body);
        }
    }

    // endregion
}
