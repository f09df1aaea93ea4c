// Stand-in for the SDK's platform order server: a tiny HTTP server on this machine (JDK
// com.sun.net.httpserver) that the example and the tests start at the config's server_url,
// http://127.0.0.1:18080. POST /open/create_order makes an order and answers its order_id,
// additional and expire_at; POST /open/purchase_order answers state "ok" for a known order with a
// purchase token and "failed" otherwise. HTTP 200 only on success, 400 for a bad request.
package com.welrevio.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class PlatformServer {
    /** Orders made, by order id: the create_order body, plus "purchase_token" once validated. */
    public final Map<String, Map<String, Object>> orders = new ConcurrentHashMap<>();
    private final AtomicInteger orderCount = new AtomicInteger();
    private final Gson gson = new Gson();
    private HttpServer server;

    /** Serves on 127.0.0.1:port; after stop() the same server can be started again, its orders kept. */
    public synchronized PlatformServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/open/create_order", exchange -> answer(exchange, this::createOrder));
        server.createContext("/open/purchase_order", exchange -> answer(exchange, this::purchaseOrder));
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private Map<String, Object> createOrder(Map<String, Object> body) {
        if (body.get("uid") == null || body.get("product_id") == null) {
            return null;
        }
        String orderId = "order-" + orderCount.incrementAndGet();
        orders.put(orderId, new HashMap<>(body));
        Map<String, Object> reply = new HashMap<>();
        reply.put("order_id", orderId);
        reply.put("additional", body.get("additional"));
        reply.put("expire_at", System.currentTimeMillis() / 1000 + 1800);
        return reply;
    }

    private Map<String, Object> purchaseOrder(Map<String, Object> body) {
        Map<String, Object> order = orders.get(String.valueOf(body.get("order_id")));
        Object token = body.get("purchase_token");
        boolean ok = order != null && token != null && !token.toString().isEmpty();
        if (ok) {
            order.put("purchase_token", token);
        }
        Map<String, Object> reply = new HashMap<>();
        reply.put("state", ok ? "ok" : "failed");
        return reply;
    }

    /** Reads the POSTed JSON object, runs the handler on it, and answers its reply (400 for none). */
    private void answer(HttpExchange exchange, Function<Map<String, Object>, Map<String, Object>> handler) throws IOException {
        Map<String, Object> reply = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            try {
                Map<String, Object> body = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
                reply = body == null ? null : handler.apply(body);
            } catch (JsonSyntaxException e) {
                // not JSON: a bad request
            }
        }
        byte[] out = (reply == null ? "{\"error\":\"bad request\"}" : gson.toJson(reply)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 400 : 200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
