/*
 * Stand-in for the remote media service (https://api.media-service.example) that SdkClient calls.
 * It runs in-process on 127.0.0.1 and a free port; the media.service.url system property, set to
 * url(), points HttpClient at it. It answers every path SdkClient calls, in the reply shapes that
 * SdkClient parses: sign-in accepts one demo app (ACCESSER, APP_SECRET) and issues fresh tokens;
 * content is a small catalogue of formats, play URLs and free programs; billing answers unpaid
 * (no product is ordered) and keeps the pre-orders it creates; /acs/sdk/ keeps each report.
 */
package app.sdk.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaServiceStub {

    public static final String ACCESSER = "demo-accesser";
    public static final String APP_SECRET = "demo-secret";
    private static final String[][] SPECS = {{"movie_hd", "HD", "1080p"}, {"movie_sd", "SD", "480p"}};
    private static final List<String> FREE_PROGRAMS = List.of("free-1", "free-2");
    private static final Map<String, String> EXTERNAL_IDS = Map.of("ext-42", "prog-42");
    private static final Map<String, Integer> PRICES = Map.of("vip-month", 1500, "vip-year", 12800);

    /** Products that count as ordered; empty, so billing answers unpaid. */
    public final Set<String> paidProducts = ConcurrentHashMap.newKeySet();
    /** Each JSON that reached /acs/sdk/, in order. */
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();

    /** Each pre-order by its code, with the status and refund reason of its last change. */
    public final Map<String, JsonObject> orders = new ConcurrentHashMap<>();

    private final HttpServer server;
    private volatile String appToken;
    private volatile String userToken;
    private volatile String refreshToken;

    public MediaServiceStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject reply = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()), body,
                exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestHeaders().getFirst("X-Auth-Token"));
        byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String path, Map<String, String> query, String body, String authorization, String xAuthToken) {
        switch (path) {
            case "/ums_api/openapi/init":
            case "/ums_api/member/openapi/login":
                return signIn(query);
            case "/services/open/jetsenx/user/refreshToken":
                return refresh(JsonParser.parseString(body).getAsJsonObject());
            case "/acs/sdk/":
                reports.add(JsonParser.parseString(body).getAsJsonObject());
                return code("200", null, null);
        }
        if (path.startsWith("/services/open/jetsenx/common/")) {
            if (!("Bearer " + appToken).equals(authorization)) {
                return code("401", path.endsWith("getFreeSeries") ? "msg" : "message", "invalid app token");
            }
            return content(path.substring(path.lastIndexOf('/') + 1), body);
        }
        if (path.startsWith("/bms_api/openapi/")) {
            if (userToken == null || !userToken.equals(xAuthToken)) {
                return ret("0", "invalid user token", null);
            }
            return billing(path.substring(path.lastIndexOf('/') + 1), query, body);
        }
        return null;
    }

    private JsonObject signIn(Map<String, String> query) {
        if (!ACCESSER.equals(query.get("accesser")) || !md5(ACCESSER + APP_SECRET + query.get("reqtime")).equals(query.get("token"))) {
            return ret("0", "accesser or signature rejected", null);
        }
        JsonObject data = issueTokens();
        appToken = "app-" + UUID.randomUUID();
        data.addProperty("appToken", appToken);
        data.addProperty("userToken", userToken);
        data.addProperty("memberCode", "member-" + query.get("uid"));
        return ret("1", "ok", data);
    }

    private JsonObject refresh(JsonObject request) {
        if (refreshToken == null || !refreshToken.equals(request.get("refreshToken").getAsString())) {
            return code("1001", "message", "refresh token expired");
        }
        JsonObject data = issueTokens();
        data.addProperty("token", userToken);
        JsonObject reply = code("1000", null, null);
        reply.add("data", data);
        return reply;
    }

    private JsonObject issueTokens() {
        userToken = "user-" + UUID.randomUUID();
        refreshToken = "refresh-" + UUID.randomUUID();
        JsonObject data = new JsonObject();
        data.addProperty("refreshToken", refreshToken);
        return data;
    }

    private JsonObject content(String call, String body) {
        JsonObject data = new JsonObject();
        switch (call) {
            case "getMovieSpecifications":
                JsonArray specs = new JsonArray();
                for (String[] spec : SPECS) {
                    JsonObject format = new JsonObject();
                    format.addProperty("code", spec[0]);
                    format.addProperty("name", spec[1]);
                    format.addProperty("desc", spec[2]);
                    specs.add(format);
                }
                data.add("specs", specs);
                break;
            case "getFreeSeries":
                data.add("list", new Gson().toJsonTree(FREE_PROGRAMS));
                break;
            case "getVideoUrls":
            case "getFreeVideoUrls":
                JsonArray videoUrls = new JsonArray();
                for (JsonElement element : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("progCodes")) {
                    String program = element.getAsString();
                    if (call.equals("getFreeVideoUrls") && !FREE_PROGRAMS.contains(program)) {
                        return code("403", "message", "not a free program: " + program);
                    }
                    for (String[] spec : SPECS) {
                        String specCode = spec[0].substring(spec[0].indexOf('_') + 1);
                        JsonObject video = new JsonObject();
                        video.addProperty("specCode", specCode);
                        video.addProperty("url", "https://cdn.media-service.example/" + program + "/" + specCode + ".m3u8");
                        videoUrls.add(video);
                    }
                }
                data.add("videoUrls", videoUrls);
                break;
            default:
                return null;
        }
        JsonObject reply = code("200", null, null);
        reply.add("data", data);
        return reply;
    }

    private JsonObject billing(String call, Map<String, String> query, String body) {
        JsonObject data = new JsonObject();
        String productCode = query.get("productCode");
        switch (call) {
            case "orderAuth":
            case "orderAuthByExternalId":
                if (!paidProducts.contains(productCode)) {
                    return ret("0", "product " + productCode + " is not ordered", null);
                }
                String program = call.equals("orderAuth") ? query.get("programCode") : EXTERNAL_IDS.get(query.get("programCode"));
                if (program == null) {
                    return ret("0", "unknown external id " + query.get("programCode"), null);
                }
                data.addProperty("programCode", program);
                return ret("1", "ok", data);
            case "getAllAssetPrices":
                JsonArray prices = new JsonArray();
                PRICES.forEach((product, price) -> {
                    JsonObject item = new JsonObject();
                    item.addProperty("productCode", product);
                    item.addProperty("price", price);
                    prices.add(item);
                });
                data.add("prices", prices);
                return ret("1", "ok", data);
            case "createPreOrder":
                String orderCode = "order-" + UUID.randomUUID();
                JsonObject order = new JsonObject();
                order.addProperty("productCode", productCode);
                order.addProperty("status", "unpaid");
                order.addProperty("payFee", 0);
                orders.put(orderCode, order);
                data.addProperty("orderCode", orderCode);
                data.addProperty("preTime", (int) (System.currentTimeMillis() / 1000));
                return ret("1", "ok", data);
            case "getPayQrcodeUrl":
                String payOrder = JsonParser.parseString(body).getAsJsonObject().get("orderCode").getAsString();
                if (!orders.containsKey(payOrder)) {
                    return ret("0", "unknown order " + payOrder, null);
                }
                data.addProperty("codeUrl", "pay://media-service.example/" + payOrder);
                data.addProperty("qrcodeUrl", "https://api.media-service.example/qrcode/" + payOrder + ".png");
                return ret("1", "ok", data);
            case "changeOrderDetail":
                JsonObject changed = orders.get(query.get("orderCode"));
                if (changed == null) {
                    return ret("0", "unknown order " + query.get("orderCode"), null);
                }
                changed.addProperty("status", "action " + query.get("actionType"));
                changed.addProperty("refundReason", query.get("refundReason"));
                data.addProperty("orderCode", query.get("orderCode"));
                data.add("payFee", changed.get("payFee"));
                return ret("1", "order changed", data);
            default:
                return null;
        }
    }

    private static JsonObject ret(String ret, String desc, JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ret", ret);
        reply.addProperty("desc", desc);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    private static JsonObject code(String code, String messageKey, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        if (messageKey != null) {
            reply.addProperty(messageKey, message);
        }
        return reply;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
