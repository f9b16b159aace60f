package com.privivel.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The REST stand-in's data: named collections of JSON records (users, brands, orders, ...), held
 * in memory and loaded at start from the seed files in the resources. Ids are 24 lower-case hex
 * characters, like the lab's.
 */
public final class Store {

    /** Seed files, each an object of collection name → array of records. */
    private static final String[] SEEDS = {"/seed-accounts.json", "/seed-orders.json"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, List<ObjectNode>> collections = new ConcurrentHashMap<>();

    static Store fromSeed() throws IOException {
        Store store = new Store();
        for (String seed : SEEDS) {
            try (InputStream in = Store.class.getResourceAsStream(seed)) {
                if (in == null) continue;
                JsonNode root = RestStub.JSON.readTree(in);
                // Keys whose rows are not objects (a "_comment" of strings) hold no records.
                root.fields().forEachRemaining(e -> e.getValue().forEach(row -> {
                    if (row.isObject()) store.list(e.getKey()).add((ObjectNode) row);
                }));
            }
        }
        return store;
    }

    /** The live list of a collection; empty and created on first use. */
    public List<ObjectNode> list(String name) {
        return collections.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
    }

    public ObjectNode byId(String name, String id) {
        if (id == null) return null;
        return list(name).stream().filter(r -> id.equals(r.path("_id").asText())).findFirst().orElse(null);
    }

    /** Adds the record with a new _id and created_at (unless it has them) and returns it. */
    public ObjectNode insert(String name, ObjectNode row) {
        if (!row.hasNonNull("_id")) row.put("_id", newId());
        if (!row.hasNonNull("created_at")) row.put("created_at", now());
        list(name).add(row);
        return row;
    }

    public boolean remove(String name, String id) {
        return list(name).removeIf(r -> id.equals(r.path("_id").asText()));
    }

    /** Rows of a collection whose key equals the value. */
    public List<ObjectNode> where(String name, String key, String value) {
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode r : list(name)) if (value != null && value.equals(r.path(key).asText(null))) out.add(r);
        return out;
    }

    public static String newId() {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        return java.util.HexFormat.of().formatHex(b);
    }

    /** Now as an ISO instant with an offset, as the app parses dates. */
    public static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).toString();
    }
}
