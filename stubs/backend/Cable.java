package backend;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import static backend.Backend.obj;
import static backend.Backend.str;

/**
 * Part of the backend stand-in: the ActionCable-style web socket at "/cable?token=...". A
 * connection is welcomed and pinged every 3 seconds; one with an unknown token is told it is
 * unauthorized and not served. Commands are {"command", "identifier", "data"}, the identifier being
 * the channel's JSON text:
 * GetDataChannel (company_id, shop_id, device_id, trade_point_id): confirmed, then the device's
 * order prefix is sent as {"order_prefix": "..."}; afterwards every row the shop's data changes
 * by is pushed as {"identifier", "message": {"table", "action": "update", "data": row}}.
 * SellBoxChannel (company_id, shop_id, trade_point_id, device_id): the action
 * "recalculate_order" is answered with {"identifier", "message": {"event": "message", "data"}}.
 */
final class Cable {

    private static final String DATA_SYNC = "GetDataChannel";
    private static final String MARKETING = "SellBoxChannel";

    private final Backend b;
    private final List<Connection> mConnections = new CopyOnWriteArrayList<>();

    Cable(Backend backend) {
        b = backend;
    }

    MockResponse upgrade(String userId) {
        return new MockResponse().withWebSocketUpgrade(new Connection(userId));
    }

    void startPings() {
        ScheduledExecutorService pings = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "cable-pings");
            thread.setDaemon(true);
            return thread;
        });
        pings.scheduleAtFixedRate(() -> {
            String ping = obj("type", "ping", "message", System.currentTimeMillis() / 1000).toString();
            for (Connection connection : mConnections) connection.mSocket.send(ping);
        }, 3, 3, TimeUnit.SECONDS);
    }

    /** Stops serving the open connections (the server's sockets can't be cancelled from here). */
    void closeAll() {
        for (Connection connection : mConnections) connection.mGone = true;
        mConnections.clear();
    }

    void broadcast(String shopId, String table, JsonObject row) {
        for (Connection connection : mConnections) {
            for (Subscription subscription : connection.mSubscriptions) {
                if (subscription.is(DATA_SYNC, shopId)) {
                    connection.mSocket.send(obj("identifier", subscription.raw,
                            "message", obj("table", table, "action", "update", "data", row)).toString());
                }
            }
        }
    }

    int subscribers(String shopId) {
        int count = 0;
        for (Connection connection : mConnections) {
            for (Subscription subscription : connection.mSubscriptions) if (subscription.is(DATA_SYNC, shopId)) count++;
        }
        return count;
    }

    private static final class Subscription {
        final String raw;
        final JsonObject identifier;

        Subscription(String raw) {
            this.raw = raw;
            this.identifier = Backend.parse(raw);
        }

        boolean is(String channel, String shopId) {
            return channel.equals(str(identifier, "channel")) && shopId.equals(str(identifier, "shop_id"));
        }
    }

    private final class Connection extends WebSocketListener {
        private final String mUserId;
        private final List<Subscription> mSubscriptions = new CopyOnWriteArrayList<>();
        private WebSocket mSocket;
        private volatile boolean mGone;

        Connection(String userId) {
            mUserId = userId;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            mSocket = webSocket;
            webSocket.send(obj("type", "welcome").toString());
            if (mUserId == null) {
                // An ActionCable server closes the socket after sending this disconnect message.
                // This stub leaves the socket open, marks the connection gone so that onMessage
                // ignores its later commands, and never adds it to the connections that get pings
                // and pushes.
                webSocket.send(obj("type", "disconnect", "reason", "unauthorized", "reconnect", false).toString());
                mGone = true;
            } else {
                mConnections.add(this);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (b) {
                if (mGone) return;
                JsonObject command = Backend.parse(text);
                Subscription subscription = new Subscription(str(command, "identifier"));
                String channel = str(subscription.identifier, "channel");
                String shopId = str(subscription.identifier, "shop_id");
                JsonObject shop = Backend.find(b.shops, shopId);
                boolean known = (DATA_SYNC.equals(channel) || MARKETING.equals(channel)) && shop != null
                        && str(shop, "company_id").equals(str(subscription.identifier, "company_id"));
                switch (String.valueOf(str(command, "command"))) {
                    case "subscribe":
                        String type = known ? "confirm_subscription" : "reject_subscription";
                        webSocket.send(obj("identifier", subscription.raw, "type", type).toString());
                        if (!known) return;
                        mSubscriptions.add(subscription);
                        if (DATA_SYNC.equals(channel)) {
                            String deviceId = str(subscription.identifier, "device_id");
                            webSocket.send(obj("order_prefix", b.prefixFor(deviceId)).toString());
                        }
                        break;
                    case "unsubscribe":
                        mSubscriptions.removeIf(s -> s.identifier.equals(subscription.identifier));
                        break;
                    case "message":
                        JsonObject data = Backend.parse(str(command, "data"));
                        boolean subscribed = false;
                        for (Subscription s : mSubscriptions) {
                            subscribed |= s.identifier.equals(subscription.identifier);
                        }
                        if (subscribed && MARKETING.equals(channel)
                                && "recalculate_order".equals(str(data, "action"))) {
                            JsonObject result = b.sales.recalculate(shopId, Backend.obj(data, "order"));
                            webSocket.send(obj("identifier", subscription.raw,
                                    "message", obj("event", "message", "data", result)).toString());
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            mConnections.remove(this);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            mConnections.remove(this);
        }
    }
}
