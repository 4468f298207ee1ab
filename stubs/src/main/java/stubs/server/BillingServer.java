// Stand-in for the billing server behind DioInfo.host (a billing service that can't be had here):
// a small HTTP server on this machine serving BillingService's paths and SendService's report path
// with the JSON shapes the app reads ({"code":0,"msg":...,"data":...}). It answers unpaid: the
// user report says not vip, and verification and restore say the order is not valid, unless a
// test's own call marks that purchase token paid (markPaid). A test's own call can also make the
// next verifications answer without data (answerEmpty). It records the requests it got.
// A subscription change (getUpgradeInfo) is offered only to a user whose paid subscription it has
// verified: the token of the latest such purchase, with a replacement mode for an upgrade or a
// downgrade; otherwise it answers without data.
package stubs.server;

import com.android.billingclient.api.ProductDetails;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;
import stubs.store.PlayStore;

public class BillingServer {
    private static final String BASE = "/new/billing/property/";
    // Play Billing's subscription replacement modes: CHARGE_PRORATED_PRICE and DEFERRED.
    private static final int UPGRADE_MODE = 2;
    private static final int DOWNGRADE_MODE = 6;
    private final HttpServer server;
    private final Set<String> paidTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> vipUsers = ConcurrentHashMap.newKeySet();
    private final Map<String, String> subscriptionTokens = new ConcurrentHashMap<>();
    private final AtomicInteger emptyAnswers = new AtomicInteger();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public BillingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The host as the app takes it (DioInfo.host). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A test's own call: the order with this purchase token is paid. */
    public void markPaid(String purchaseToken) {
        paidTokens.add(purchaseToken);
    }

    /** A test's own call: the next verifications answer without data. */
    public void answerEmpty(int times) {
        emptyAnswers.set(times);
    }

    /** The requests received, each as "METHOD path body". */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path + " " + body);
        String userId = query(exchange.getRequestURI().getRawQuery(), "userId");
        try {
            JSONObject answer = new JSONObject().put("code", 0).put("msg", "ok");
            switch (path) {
                case BASE + "userReport":
                    answer.put("data", new JSONObject().put("vip", vipUsers.contains(userId))
                            .put("hasVipRecord", vipUsers.contains(userId)));
                    break;
                case BASE + "issuePrivilegeV2":
                case BASE + "restore":
                    if (path.endsWith("issuePrivilegeV2") && emptyAnswers.getAndUpdate(n -> Math.max(0, n - 1)) > 0) break;
                    JSONObject order = new JSONObject(body).optJSONObject("android");
                    boolean paid = order != null && paidTokens.contains(order.optString("purchaseToken"));
                    if (paid) vipUsers.add(userId);
                    ProductDetails product = order == null ? null : PlayStore.product(order.optString("productId"));
                    if (paid && product != null && product.getProductType().equals("subs")) {
                        subscriptionTokens.put(userId, order.optString("purchaseToken"));
                    }
                    answer.put("data", new JSONObject().put("vip", paid).put("validOrder", paid).put("validOrderType", paid ? 1 : 0)
                            .put("productId", order == null ? "" : order.optString("productId"))
                            .put("expireTime", paid ? System.currentTimeMillis() + 30L * 24 * 3600 * 1000 : 0));
                    break;
                case BASE + "purchaseFailReport":
                    answer.put("data", true);
                    break;
                case BASE + "complete":
                    answer.put("data", new JSONObject());
                    break;
                case BASE + "getUpgradeInfo":
                    String flag = query(exchange.getRequestURI().getRawQuery(), "flag");
                    String token = subscriptionTokens.get(query(exchange.getRequestURI().getRawQuery(), "uid"));
                    if (token != null && (flag.equals("1") || flag.equals("2"))) {
                        answer.put("data", new JSONObject().put("oldPurchaseToken", token)
                                .put("replacementMode", flag.equals("1") ? UPGRADE_MODE : DOWNGRADE_MODE));
                    }
                    break;
                case "/new/billing/inAppBillingVerify/android/report":
                    break;
                default:
                    send(exchange, 404, new JSONObject().put("code", 404).put("msg", "not found"));
                    return;
            }
            send(exchange, 200, answer);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String query(String query, String key) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(key + "=")) return java.net.URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
