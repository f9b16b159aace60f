package com.privivel.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static com.privivel.stubs.RestStub.JSON;
import static com.privivel.stubs.RestStub.fail;
import static com.privivel.stubs.RestStub.ok;

/**
 * Stand-in for the lab's REST API: a user's balance, ledger and the PDFs of the ledger, its
 * invoices and payment receipts, all worked out from the ledger entries and invoices held in the
 * {@link Store}. A sales voucher's debit is the total of its invoices; an entry marked unbilled
 * counts only where unbilled rows are asked for. A PDF request refused answers an empty body.
 */
final class LedgerRoutes {

    private LedgerRoutes() {}

    static void register(RestStub stub) {
        Store store = stub.store;
        stub.route("POST user/getUserCurrentBalance", c -> balance(store, c));
        stub.route("POST ledger/customerWiseLedger", c -> ledger(store, c));
        stub.route("POST ledger/downloadCustomerLedger", c -> ledgerPdf(store, c));
        stub.route("POST ledger/downloadPaymentReceipt", c -> receiptPdf(store, c));
        stub.route("POST invoice/generatePdfOfInvoice", c -> invoicePdf(store, c, List.of(c.body.path("_id").asText())));
        stub.route("POST invoice/generatePdfOfGroupInvoice", c -> {
            List<String> ids = new ArrayList<>();
            c.body.path("ids").forEach(id -> ids.add(id.asText()));
            return invoicePdf(store, c, ids);
        });
    }

    private static boolean own(RestStub.Call c, String userId) {
        return c.user.path("_id").asText().equals(userId);
    }

    private static ObjectNode balance(Store store, RestStub.Call c) {
        String userId = c.body.path("user_id").asText();
        if (!own(c, userId)) return fail("You can only see your own balance.");
        double current = 0, unbilled = 0;
        for (ObjectNode e : entries(store, userId, c.body.path("brand_id").asText(), true)) {
            double amount = debit(store, e) - e.path("credit").asDouble();
            if (e.path("unbilled").asBoolean()) unbilled += amount; else current += amount;
        }
        ObjectNode items = JSON.createObjectNode();
        items.put("current_balance", round(current));
        items.put("unbilled_balance", round(unbilled));
        return ok("Balance", items);
    }

    private static ObjectNode ledger(Store store, RestStub.Call c) {
        JsonNode f = c.body.path("filter");
        if (!own(c, f.path("user_id").asText())) return fail("You can only see your own ledger.");
        Ledger l = rows(store, f, f.path("includeUnbilled").asBoolean());
        if ("desc".equalsIgnoreCase(c.body.path("sortOrder").asText())) java.util.Collections.reverse(l.rows);
        ObjectNode n = JSON.createObjectNode();
        n.put("status", 1);
        n.put("message", "Ledger");
        n.put("totalCount", l.rows.size());
        ObjectNode items = n.putObject("items");
        items.put("opening_balance", round(l.opening));
        ArrayNode data = items.putArray("dataItems");
        l.rows.forEach(data::add);
        return n;
    }

    /** The rows of the user's ledger in the filter's date range, with the running balance. */
    private static Ledger rows(Store store, JsonNode f, boolean withUnbilled) {
        Instant begin = instant(f.path("begin").asText(null), Instant.MIN);
        Instant end = instant(f.path("end").asText(null), Instant.MAX);
        Ledger l = new Ledger();
        double balance = 0;
        for (ObjectNode e : entries(store, f.path("user_id").asText(), f.path("brand_id").asText(), withUnbilled)) {
            Instant at = instant(e.path("payment_date").asText(), Instant.MIN);
            double debit = debit(store, e);
            if (at.isBefore(begin)) l.opening += debit - e.path("credit").asDouble();
            balance += debit - e.path("credit").asDouble();
            if (at.isBefore(begin) || at.isAfter(end)) continue;
            ObjectNode row = JSON.createObjectNode();
            for (String k : new String[]{"_id", "voucher_type", "payment_date", "payment_mode", "reference", "remarks", "unbilled"}) {
                if (e.has(k)) row.set(k, e.get(k));
            }
            row.put("debit", round(debit));
            row.put("credit", round(e.path("credit").asDouble()));
            row.put("current_balance", round(balance));
            List<ObjectNode> invoices = invoicesOf(store, e);
            if (e.has("invoice_ids")) {
                row.set("invoice_ids", e.get("invoice_ids"));
                row.putObject("invoice_id").put("order_number", String.join(", ",
                        invoices.stream().map(i -> i.path("order_number").asText()).toList()));
            } else if (!invoices.isEmpty()) {
                ObjectNode i = invoices.get(0);
                row.putObject("invoice_id").put("_id", i.path("_id").asText())
                        .put("order_number", i.path("order_number").asText())
                        .put("invoice_number", i.path("invoice_number").asText());
            }
            l.rows.add(row);
        }
        l.closing = balance;
        return l;
    }

    private static final class Ledger {
        final List<ObjectNode> rows = new ArrayList<>();
        double opening, closing;
    }

    /** The user's entries of the brand, oldest first. */
    private static List<ObjectNode> entries(Store store, String userId, String brandId, boolean withUnbilled) {
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode e : store.where("ledger", "user_id", userId)) {
            if (brandId.equals(e.path("brand_id").asText()) && (withUnbilled || !e.path("unbilled").asBoolean())) out.add(e);
        }
        out.sort(Comparator.comparing((ObjectNode e) -> e.path("payment_date").asText()).thenComparing(e -> e.path("_id").asText()));
        return out;
    }

    private static List<ObjectNode> invoicesOf(Store store, ObjectNode e) {
        List<ObjectNode> out = new ArrayList<>();
        if (e.has("invoice_ids")) e.path("invoice_ids").forEach(id -> add(out, store.byId("invoices", id.asText())));
        else add(out, store.byId("invoices", e.path("invoice_id").asText(null)));
        return out;
    }

    private static void add(List<ObjectNode> list, ObjectNode row) {
        if (row != null) list.add(row);
    }

    /** A sales voucher owes the total of its invoices; other entries carry their own debit. */
    private static double debit(Store store, ObjectNode e) {
        List<ObjectNode> invoices = invoicesOf(store, e);
        if (invoices.isEmpty()) return e.path("debit").asDouble();
        return invoices.stream().mapToDouble(LedgerRoutes::total).sum();
    }

    static double total(ObjectNode invoice) {
        double sum = 0;
        for (JsonNode line : invoice.path("lines")) sum += line.path("quantity").asDouble() * line.path("rate").asDouble();
        return round(sum);
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static Instant instant(String text, Instant otherwise) {
        try { return text == null ? otherwise : OffsetDateTime.parse(text).toInstant(); }
        catch (Exception e) { return otherwise; }
    }

    // ── PDFs ─────────────────────────────────────────────────────────────────

    private static byte[] ledgerPdf(Store store, RestStub.Call c) throws Exception {
        JsonNode f = c.body.path("filter");
        if (!own(c, f.path("user_id").asText())) return new byte[0];
        Ledger l = rows(store, f, false);
        return Pdfs.ledger(brandName(store, f.path("brand_id").asText()), nameOf(c.user),
                f.path("begin").asText(null), f.path("end").asText(null), l.rows, l.opening, l.closing);
    }

    private static byte[] invoicePdf(Store store, RestStub.Call c, List<String> ids) throws Exception {
        String userId = c.body.path("user_id").asText();
        String brandId = c.body.path("brand_id").asText();
        List<ObjectNode> invoices = new ArrayList<>();
        for (String id : ids) {
            ObjectNode i = store.byId("invoices", id);
            if (i == null || !own(c, userId) || !userId.equals(i.path("user_id").asText())
                    || !brandId.equals(i.path("brand_id").asText())) {
                return new byte[0];
            }
            invoices.add(i);
        }
        if (invoices.isEmpty()) return new byte[0];
        return Pdfs.invoices(brandName(store, brandId), nameOf(c.user), invoices);
    }

    private static byte[] receiptPdf(Store store, RestStub.Call c) throws Exception {
        ObjectNode e = store.byId("ledger", c.body.path("_id").asText(null));
        if (e == null || !"Payment In".equals(e.path("voucher_type").asText()) || !own(c, e.path("user_id").asText())
                || !e.path("brand_id").asText().equals(c.body.path("brand_id").asText())) {
            return new byte[0];
        }
        return Pdfs.receipt(brandName(store, e.path("brand_id").asText()), nameOf(c.user), e);
    }

    private static String brandName(Store store, String brandId) {
        ObjectNode b = store.byId("brands", brandId);
        return b != null ? b.path("display_name").asText(b.path("brandname").asText()) : "";
    }

    private static String nameOf(ObjectNode user) {
        return (user.path("firstname").asText("") + " " + user.path("lastname").asText("")).trim();
    }
}
