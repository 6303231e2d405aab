/*
 * Stand-in for the pay, order, update, report and details servers (billing services that are not
 * rebuilt here). It runs in-process on 127.0.0.1 (any free port) with the JDK's HTTP server and
 * answers each address that the code posts to with JSON computed from the request. Orders are
 * unpaid unless a test's own call marks one paid (markPaid). A void is accepted once for an order
 * issued here or sent to a submit address and not paid, refused for any other. The
 * order-creation answer is signed on its own with the sorted name=value MD5 rule, so that the
 * client's signature check really checks.
 */
package com.weltaria.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class StandInPayServer {

    /** One request as it arrived: its path, its form or query fields, and its raw body. */
    public static class Request {
        public final String path;
        public final Map<String, String> params;
        public final byte[] body;
        public final Headers headers;

        Request(String path, Map<String, String> params, byte[] body, Headers headers) {
            this.path = path;
            this.params = params;
            this.body = body;
            this.headers = headers;
        }
    }

    /** The key the order-creation answer is signed with; the game signs with "". */
    public volatile String signKey = "";
    /** The newest version code the update check knows. */
    public volatile int latestVerCode = 1;
    /** The minimum amount of each channel, in yuan. */
    public final Map<String, String> minFees = new ConcurrentHashMap<String, String>();

    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, Integer> paid = new ConcurrentHashMap<String, Integer>();
    private final Map<String, String> cardOfOrder = new ConcurrentHashMap<String, String>();
    private final Set<String> followed = ConcurrentHashMap.newKeySet();
    /** Orders issued here or sent to a submit address, and not voided since. */
    private final Set<String> openOrders = ConcurrentHashMap.newKeySet();
    private final AtomicInteger orderCount = new AtomicInteger();

    public StandInPayServer() throws IOException {
        minFees.put("alipay", "1.00");
        minFees.put("cardpay", "1.00");
        minFees.put("tenpay", "1.00");
        minFees.put("unionpay", "1.00");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the code as its payment.server setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Marks an order (or the card number it was paid with) paid. */
    public void markPaid(String orderOrCard) {
        markPaid(orderOrCard, 0);
    }

    /** Marks it paid after the given number of status queries answered "pending". */
    public void markPaid(String orderOrCard, int pendingQueries) {
        paid.put(orderOrCard, pendingQueries);
    }

    /** The requests that reached a path, oldest first. */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<Request>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.path.equals(path)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> params = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        requests.add(new Request(path, params, body, exchange.getRequestHeaders()));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        JSONObject answer;
        try {
            answer = answer(path, params, body);
        } catch (Exception e) {
            answer = null;
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] out = ascii(answer.toString()).getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private JSONObject answer(String path, Map<String, String> p, byte[] body) throws Exception {
        JSONObject a = new JSONObject().put("respCode", "200").put("respMsg", "ok");
        switch (path) {
            case "/vcoin/trade": {
                String order = newOrder("V");
                openOrders.add(order);
                a.put("vivoOrder", order).put("orderAmount", p.get("orderAmount"))
                        .put("storeOrder", p.get("storeOrder")).put("vivoSignature", sign(p, signKey + "order"));
                Map<String, String> fields = new HashMap<String, String>();
                for (java.util.Iterator<String> keys = a.keys(); keys.hasNext();) {
                    String key = keys.next();
                    fields.put(key, a.getString(key));
                }
                return a.put("signMethod", "MD5").put("signature", sign(fields, signKey));
            }
            case "/onlinePay/card/submitOrder":
            case "/onlinePay/submitOrder":
            case "/onlinePay/tenpay/submitOrder":
                if (p.get("vivoOrder") != null) {
                    openOrders.add(p.get("vivoOrder"));
                    if (p.get("cardNo") != null) {
                        cardOfOrder.put(p.get("vivoOrder"), p.get("cardNo"));
                    }
                }
                return a.put("vivoOrder", p.get("vivoOrder")).put("orderAmount", p.get("orderAmount"));
            case "/onlinePay/card/queryStatus":
                return a.put("vivoOrder", p.get("vivoOrder")).put("payResult", status(p.get("vivoOrder")));
            case "/onlinePay/voidOrder":
            case "/vpay/vPay/voidOrder": {
                String field = p.containsKey("vivoOrder") ? "vivoOrder" : "orderNumber";
                String order = p.get(field);
                boolean open = order != null && openOrders.contains(order);
                if (!open || isPaid(order)) {
                    return new JSONObject().put("respCode", "400").put("respMsg", open ? "order is paid" : "no such open order")
                            .put(field, order);
                }
                openOrders.remove(order);
                return a.put(field, order);
            }
            case "/vcoin/submitCZK":
            case "/vcoin/getChannelParams":
                if (p.get("orderNumber") != null) {
                    openOrders.add(p.get("orderNumber"));
                    if (p.get("cardNumber") != null) {
                        cardOfOrder.put(p.get("orderNumber"), p.get("cardNumber"));
                    }
                }
                return a.put("orderNumber", p.get("orderNumber")).put("orderAmount", p.get("orderAmount"));
            case "/vcoin/recharge/submitczk":
            case "/vcoin/recharge/channelparams": {
                String order = newOrder("R");
                if (p.get("cardNumber") != null) {
                    cardOfOrder.put(order, p.get("cardNumber"));
                }
                String amount = p.containsKey("rechargeAmount") ? p.get("rechargeAmount") : p.get("selectAmount");
                return a.put("rechargeOrderNumber", order).put("rechargeOrderAmount", amount);
            }
            case "/vcoin/queryPayResult":
                return a.put("orderNumber", p.get("orderNumber")).put("payResult", status(p.get("orderNumber")));
            case "/vcoin/recharge/queryresult":
                return a.put("rechargeOrderNumber", p.get("rechargeOrderNumber"))
                        .put("payResult", status(p.get("rechargeOrderNumber")));
            case "/vcoin/epay":
                return a.put("orderNumber", p.get("orderNumber")).put("deductAmount", p.get("deductAmount"));
            case "/vcoin/game/follow/query":
                return a.put("showNotice", empty(p.get("gamePackageName")) ? 0 : 1)
                        .put("followed", followed.contains(p.get("uid") + "/" + p.get("gamePackageName")) ? 1 : 0);
            case "/vcoin/game/follow":
                followed.add(p.get("uid") + "/" + p.get("gamePackageName"));
                return a;
            case "/vcoin/activity/details":
                if (empty(p.get("activityId"))) {
                    return new JSONObject().put("respCode", "404").put("respMsg", "no such activity");
                }
                return a.put("description", "<html><body><h3>活动 " + p.get("activityId") + "</h3><p>"
                        + p.get("packageName") + "</p></body></html>");
            case "/vcoin/event/report":
                return a.put("received", readAll(new GZIPInputStream(new ByteArrayInputStream(body))).length);
            case "/vcoin/activity/actionDetails":
            case "/vcoin/payReport":
                return a;
            case "/upapk/apk/query": {
                int verCode = Integer.parseInt(p.get("verCode"));
                return a.put("hasNewVersion", latestVerCode > verCode).put("verCode", latestVerCode)
                        .put("verName", latestVerCode + ".0")
                        .put("downloadUrl", url() + "/upapk/download/" + p.get("appName") + "-" + latestVerCode + ".apk");
            }
            case "/pay/queryMinFee":
                for (Map.Entry<String, String> fee : minFees.entrySet()) {
                    a.put(fee.getKey(), fee.getValue());
                }
                return a;
            default:
                return null;
        }
    }

    /** "0" paid, "1" pending, "2" not paid. */
    private String status(String order) {
        String key = paidKey(order);
        Integer pending = key == null ? null : paid.get(key);
        if (pending == null) {
            return "2";
        }
        if (pending > 0) {
            paid.put(key, pending - 1);
            return "1";
        }
        return "0";
    }

    private boolean isPaid(String order) {
        String key = paidKey(order);
        return key != null && Integer.valueOf(0).equals(paid.get(key));
    }

    /** The order, or the card it was paid with, as markPaid named it; null when neither was. */
    private String paidKey(String order) {
        return paid.containsKey(order) ? order : cardOfOrder.get(order);
    }

    private String newOrder(String prefix) {
        return prefix + System.currentTimeMillis() + orderCount.incrementAndGet();
    }

    private static boolean empty(String s) {
        return s == null || s.length() == 0 || "null".equals(s);
    }

    /** MD5 over the fields sorted by name as name=value joined by &, then & and the key. */
    static String sign(Map<String, String> fields, String key) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(fields).entrySet()) {
            if (!empty(e.getValue()) && !"signature".equals(e.getKey()) && !"signMethod".equals(e.getKey())) {
                text.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        text.append(key);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // the code sends the city field in GBK, every other field in UTF-8
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, "city".equals(name) ? java.nio.charset.Charset.forName("GBK") : StandardCharsets.UTF_8));
        }
    }

    /** Non-ASCII characters as \\u escapes, so any client charset reads the answer. */
    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder();
        for (char c : json.toCharArray()) {
            if (c < 128) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
