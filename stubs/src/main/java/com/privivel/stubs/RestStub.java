package com.privivel.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * Stand-in for the lab's REST API, which can't be had here. Serves on loopback the routes that
 * the app's api/ classes call, under /api/v1/ and /api/v3/, on data held in memory ({@link Store}).
 * Route groups register themselves with {@link #route}; a route answers a JSON envelope, or raw
 * bytes for the PDF downloads. A call without a known Bearer token gets 401, except on the
 * routes registered as open.
 */
public final class RestStub {

    /** One route's work. Returns a JsonNode (sent as JSON) or a byte[] (sent as a PDF). */
    public interface Route {
        Object handle(Call call) throws Exception;
    }

    /** What a route gets: the body, the caller (null on an open route) and the path's tail. */
    public static final class Call {
        public final String method;
        public final JsonNode body;
        public final ObjectNode user;
        /** The path segment that stands in for "*" in the route, e.g. the id of myaddress/update/{id}. */
        public final String pathParam;

        Call(String method, JsonNode body, ObjectNode user, String pathParam) {
            this.method = method;
            this.body = body;
            this.user = user;
            this.pathParam = pathParam;
        }
    }

    public static final ObjectMapper JSON = new ObjectMapper();

    public final Store store;
    private final HttpServer server;
    private final Map<String, Route> routes = new HashMap<>();
    private final Set<String> openRoutes = ConcurrentHashMap.newKeySet();
    /** token → user id. A restarted stand-in forgets its tokens. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private RestStub(Store store, int port) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        AccountRoutes.register(this);
        OrderRoutes.register(this);
    }

    /** Starts the stand-in on the port (0 picks a free one) with the seed data of the resources. */
    public static RestStub start(int port) throws IOException {
        RestStub stub = new RestStub(Store.fromSeed(), port);
        stub.server.start();
        return stub;
    }

    public int port() { return server.getAddress().getPort(); }

    /** Base URL for the app: http://localhost:PORT/api/v1 */
    public String baseUrl() { return "http://localhost:" + port() + "/api/v1"; }

    public void stop() { server.stop(0); }

    /**
     * Registers a route such as "POST auth/login" or "PATCH myaddress/update/*" (the last segment
     * is then handed to the route as {@link Call#pathParam}). v3 routes are written "v3:POST ...".
     */
    public void route(String key, Route route) { routes.put(key, route); }

    /** Registers a route that needs no token (login, sign-up, forgot password, brand code). */
    public void openRoute(String key, Route route) {
        routes.put(key, route);
        openRoutes.add(key);
    }

    /** Issues a new token for the user and returns it. */
    public String issueToken(ObjectNode user) {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        tokens.put(token, user.path("_id").asText());
        return token;
    }

    /** Forgets every token, as a restarted server would; the app's next call gets 401. */
    public void forgetTokens() { tokens.clear(); }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String version = path.startsWith("/api/v3/") ? "v3:" : "";
            String rest = path.replaceFirst("^/api/v\\d+/", "");
            String method = ex.getRequestMethod();
            String key = version + method + " " + rest;
            String pathParam = null;
            Route route = routes.get(key);
            if (route == null && rest.contains("/")) {
                key = version + method + " " + rest.substring(0, rest.lastIndexOf('/')) + "/*";
                pathParam = rest.substring(rest.lastIndexOf('/') + 1);
                route = routes.get(key);
            }
            if (route == null) {
                send(ex, 404, fail("No route " + method + " " + path));
                return;
            }
            // An open route also knows its caller when a known token comes with it (customer/create
            // serves both the sign-up and a dealer); an unknown token gets 401 there too, but not on auth/.
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            boolean bearer = auth != null && auth.startsWith("Bearer ");
            String userId = bearer ? tokens.get(auth.substring(7)) : null;
            ObjectNode user = userId != null ? store.byId("users", userId) : null;
            if (user == null && (!openRoutes.contains(key) || (bearer && !rest.startsWith("auth/")))) {
                send(ex, 401, fail("Unauthorized"));
                return;
            }
            Object result = route.handle(new Call(method, readBody(ex), user, pathParam));
            if (result instanceof byte[] bytes) {
                ex.getResponseHeaders().set("Content-Type", "application/pdf");
                ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                if (bytes.length > 0) ex.getResponseBody().write(bytes);
            } else {
                send(ex, 200, (JsonNode) result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static JsonNode readBody(HttpExchange ex) throws IOException {
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) { raw = in.readAllBytes(); }
        String text = new String(raw, StandardCharsets.UTF_8);
        if (text.isBlank()) return JSON.createObjectNode();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : text.split("&")) {
                if (pair.startsWith("data=")) {
                    return JSON.readTree(URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8));
                }
            }
            return JSON.createObjectNode();
        }
        return JSON.readTree(text);
    }

    private static void send(HttpExchange ex, int status, JsonNode json) throws IOException {
        byte[] out = JSON.writeValueAsBytes(json);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
    }

    // ── Envelopes ────────────────────────────────────────────────────────────

    /** {status:1, status_code:200, message, items} */
    public static ObjectNode ok(String message, Object items) {
        ObjectNode n = JSON.createObjectNode();
        n.put("status", 1);
        n.put("status_code", 200);
        n.put("message", message);
        n.set("items", JSON.valueToTree(items));
        return n;
    }

    /** A business error: HTTP 200 with {status:0, message}. */
    public static ObjectNode fail(String message) {
        ObjectNode n = JSON.createObjectNode();
        n.put("status", 0);
        n.put("status_code", 400);
        n.put("message", message);
        return n;
    }

    /**
     * A list answer: applies the request's filter, sort and paging to the rows.
     * Id keys (ending in _id, and order_placed_by) and status match exactly; text keys match
     * case-insensitively by "contains" and are OR'ed; keys absent or null are ignored.
     * textOf maps a text key to the row's value where it is not the row's own key of that name.
     */
    public static ObjectNode paged(List<ObjectNode> rows, JsonNode body,
                                   Map<String, Function<ObjectNode, String>> textOf) {
        JsonNode filter = body.path("filter");
        List<ObjectNode> matches = new ArrayList<>();
        for (ObjectNode row : rows) {
            boolean idsMatch = true;
            boolean anyText = false, textMatch = false;
            for (Map.Entry<String, JsonNode> f : (Iterable<Map.Entry<String, JsonNode>>) filter::fields) {
                String k = f.getKey();
                JsonNode v = f.getValue();
                if (v == null || v.isNull()) continue;
                if (k.endsWith("_id") || k.equals("order_placed_by") || k.equals("status")) {
                    JsonNode have = row.get(k);
                    String haveText = have == null ? null : have.isObject() ? have.path("_id").asText() : have.asText();
                    if (have != null && !v.asText().equals(haveText)) idsMatch = false;
                    if (have == null && !k.equals("status")) idsMatch = false;
                } else if (v.isTextual()) {
                    anyText = true;
                    String have = textOf.containsKey(k) ? textOf.get(k).apply(row) : row.path(k).asText("");
                    if (have != null && have.toLowerCase().contains(v.asText().toLowerCase())) textMatch = true;
                }
            }
            if (idsMatch && (!anyText || textMatch)) matches.add(row);
        }
        String sortField = body.path("sortField").asText("");
        if (!sortField.isEmpty()) {
            Comparator<ObjectNode> cmp = Comparator.comparing(r -> r.path(sortField).asText(""));
            if ("desc".equalsIgnoreCase(body.path("sortOrder").asText())) cmp = cmp.reversed();
            matches.sort(cmp);
        }
        int total = matches.size();
        int limit = body.path("limit").asInt(0);
        if (limit > 0 && !body.path("allrecords").asBoolean(false)) {
            int skip = Math.max(0, body.path("skip").asInt(0));
            matches = matches.subList(Math.min(skip, total), Math.min(skip + limit, total));
        }
        ObjectNode n = JSON.createObjectNode();
        n.put("status", 1);
        n.put("message", "ok");
        n.put("totalCount", total);
        ArrayNode items = n.putArray("items");
        matches.forEach(items::add);
        return n;
    }
}
