/*
 * Groups lookup and document calls that share one pattern: build a JSON body from maps, send it
 * through the inherited post or postBytes helper, and turn the reply into typed results. The
 * location methods chain by their parameters, states taking a country id and cities a state id,
 * each with the brand id and a status 1 filter. Ledger reads go through parseLedgerResponse, which
 * walks the JSON tree by hand to accept two reply shapes, while the PDF downloads hand back the
 * raw bytes from postBytes without parsing. Parse failures are logged and replaced by
 * default-constructed responses rather than failing the future.
 */
package com.privivel.uploader.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.privivel.uploader.model.ApiResponse;
import com.privivel.uploader.model.City;
import com.privivel.uploader.model.Country;
import com.privivel.uploader.model.Filter;
import com.privivel.uploader.model.LedgerEntry;
import com.privivel.uploader.model.Notification;
import com.privivel.uploader.model.PagedRequest;
import com.privivel.uploader.model.PagedResponse;
import com.privivel.uploader.model.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static methods only; post, postBytes and mapper come from ApiClient.
 */
public class MiscApi extends ApiClient {

    private static final Logger log = LoggerFactory.getLogger(MiscApi.class);

    // ── Location Hierarchy ────────────────────────────────────────────────────

    public static CompletableFuture<PagedResponse<Country>> getCountries(String brandId) {
        // A HashMap is used for the filter, so a null brandId is accepted here rather than
        // throwing as it would inside Map.of; the outer Map.of only needs the filter map itself to
        // be non-null.
        var filter = new HashMap<String, Object>();
        filter.put("brand_id", brandId);
        filter.put("status", 1);
        var body = Map.of("allrecords", false, "filter", filter);
        return post("country", body).thenApply(json -> {
            // A parse error returns a default-constructed PagedResponse with just the message
            // logged, so the caller sees the same result as a reply with no countries.
            try { return mapper.readValue(json, new TypeReference<PagedResponse<Country>>() {}); }
            catch (Exception e) { log.error("getCountries: {}", e.getMessage()); return new PagedResponse<>(); }
        });
    }

    public static CompletableFuture<PagedResponse<State>> getStates(String countryId, String brandId) {
        // Same body shape as getCountries, with the chosen country's id added to the filter.
        var filter = new HashMap<String, Object>();
        filter.put("country_id", countryId);
        filter.put("brand_id", brandId);
        filter.put("status", 1);
        var body = Map.of("allrecords", false, "filter", filter);
        return post("state", body).thenApply(json -> {
            try { return mapper.readValue(json, new TypeReference<PagedResponse<State>>() {}); }
            catch (Exception e) { log.error("getStates: {}", e.getMessage()); return new PagedResponse<>(); }
        });
    }

    public static CompletableFuture<PagedResponse<City>> getCities(String stateId, String brandId) {
        // Same body shape again, narrowed by the chosen state's id.
        var filter = new HashMap<String, Object>();
        filter.put("state_id", stateId);
        filter.put("brand_id", brandId);
        filter.put("status", 1);
        var body = Map.of("allrecords", false, "filter", filter);
        return post("city", body).thenApply(json -> {
            try { return mapper.readValue(json, new TypeReference<PagedResponse<City>>() {}); }
            catch (Exception e) { log.error("getCities: {}", e.getMessage()); return new PagedResponse<>(); }
        });
    }

    // ── Notifications ───────────────────────────────────────────────────────

    public static CompletableFuture<PagedResponse<Notification>> getNotifications(Filter filter, int page, int pageSize) {
        var req = new PagedRequest(filter, page, pageSize);
        // Notifications are sorted by created_at; the request goes to an endpoint under
        // productOrder, not a notification path.
        req.setSortField("created_at");
        return post("productOrder/getNotification", req).thenApply(json -> {
            try { return mapper.readValue(json, new TypeReference<PagedResponse<Notification>>() {}); }
            catch (Exception e) { log.error("getNotifications: {}", e.getMessage()); return new PagedResponse<>(); }
        });
    }

    // ── Credit Ledger ─────────────────────────────────────────────────────────

    public static CompletableFuture<ApiResponse<Object>> getCurrentBalance(String userId, String brandId) {
        // The balance arrives untyped as ApiResponse<Object>; on failure the fallback is a default
        // ApiResponse with no status or message set here, unlike the write calls elsewhere that
        // set status 0.
        var body = Map.of("brand_id", brandId, "user_id", userId);
        return post("user/getUserCurrentBalance", body).thenApply(json -> {
            try { return mapper.readValue(json, new TypeReference<ApiResponse<Object>>() {}); }
            catch (Exception e) { log.error("getCurrentBalance: {}", e.getMessage()); return new ApiResponse<>(); }
        });
    }

    public static CompletableFuture<PagedResponse<LedgerEntry>> getLedger(String userId, String brandId,
                                                                          String begin, String end) {
        var filter = new HashMap<String, Object>();
        filter.put("user_id", userId);
        filter.put("brand_id", brandId);
        // begin and end are added only when given, so the two-argument overload, which passes null
        // for both, sends no date bounds at all; a HashMap is needed because Map.of would throw on
        // those nulls.
        if (begin != null) filter.put("begin", begin);
        if (end != null)   filter.put("end", end);
        // Includes pending/unbilled rows in the response.
        filter.put("includeUnbilled", true);

        // Sorted by payment date, ascending.
        var body = new HashMap<String, Object>();
        body.put("filter", filter);
        body.put("allrecords", false);
        body.put("sortField", "payment_date");
        body.put("sortOrder", "asc");
        // Parsing goes through parseLedgerResponse instead of a TypeReference because the items
        // field arrives in two shapes.
        return post("ledger/customerWiseLedger", body).thenApply(MiscApi::parseLedgerResponse);
    }

    /**
     * Reads the tree field by field: status and totalCount default to 0 when absent, message is
     * set only when present and not null, and rows come from items. Example: status 1, totalCount
     * 2 and items holding dataItems with two rows gives two entries; status 1 with items as a
     * two-row array also gives two; a reply with no items field gives status 1 and an empty list.
     */
    private static PagedResponse<LedgerEntry> parseLedgerResponse(String json) {
        var resp = new PagedResponse<LedgerEntry>();
        try {
            JsonNode root = mapper.readTree(json);
            resp.setStatus(root.path("status").asInt(0));
            resp.setTotalCount(root.path("totalCount").asInt(0));
            if (root.hasNonNull("message")) resp.setMessage(root.path("message").asText());

            var rows = new ArrayList<LedgerEntry>();
            JsonNode items = root.path("items");
            // "items" is either an object holding the array under "dataItems",
            // or the array itself. Handle both.
            JsonNode dataItems = items.isObject() ? items.path("dataItems") : items;
            if (dataItems.isArray()) {
                // Any row that fails to map aborts the rest of the loop and the whole parse.
                for (JsonNode n : dataItems) rows.add(mapper.treeToValue(n, LedgerEntry.class));
            }
            // items is set to the built list even when no array was found, so it is an empty list
            // rather than left unset.
            resp.setItems(rows);
            log.info("customerWiseLedger status={} message={} rows={}",
                    resp.getStatus(), resp.getMessage(), rows.size());
        } catch (Exception e) {
            // The whole raw reply is logged on failure, and a default response (status 0, no
            // items) is returned, as the other lookups do, not the partly filled one.
            log.error("getLedger parse failed: {} | raw={}", e.getMessage(), json);
            return new PagedResponse<>();
        }
        return resp;
    }

    /** Ledger entries without a date range. */
    public static CompletableFuture<PagedResponse<LedgerEntry>> getLedger(String userId, String brandId) {
        return getLedger(userId, brandId, null, null);
    }

    /** Returns raw bytes of the customer ledger PDF. */
    public static CompletableFuture<byte[]> downloadLedger(String userId, String brandId,
                                                            String begin, String end) {
        // Same filter and sort as getLedger, except that includeUnbilled is not sent.
        var filter = new HashMap<String, Object>();
        filter.put("user_id", userId);
        filter.put("brand_id", brandId);
        if (begin != null) filter.put("begin", begin);
        if (end != null)   filter.put("end", end);

        var body = new HashMap<String, Object>();
        body.put("filter", filter);
        body.put("allrecords", false);
        body.put("sortField", "payment_date");
        body.put("sortOrder", "asc");
        // The bytes are returned as postBytes delivers them, with no check here that they form a
        // PDF.
        return postBytes("ledger/downloadCustomerLedger", body);
    }

    /** Customer ledger PDF without a date range. */
    public static CompletableFuture<byte[]> downloadLedger(String userId, String brandId) {
        return downloadLedger(userId, brandId, null, null);
    }

    /** Returns raw bytes of the payment receipt PDF for the given ledger entry. */
    public static CompletableFuture<byte[]> downloadPaymentReceipt(String id, String brandId) {
        // Map.of makes both ids required; a null throws before the request is sent.
        var body = Map.of("brand_id", brandId, "_id", id);
        return postBytes("ledger/downloadPaymentReceipt", body);
    }

    /** Returns raw bytes of the PDF generated by invoice/generatePdfOfInvoice for the given id. */
    public static CompletableFuture<byte[]> downloadInvoice(String id, String userId, String brandId) {
        // All three values are required for the same reason; the user id is sent alongside the
        // invoice id and brand.
        var body = Map.of("_id", id, "user_id", userId, "brand_id", brandId);
        return postBytes("invoice/generatePdfOfInvoice", body);
    }

    /**
     * Downloads a combined PDF for multiple invoices at once.
     * POST invoice/generatePdfOfGroupInvoice.
     */
    public static CompletableFuture<byte[]> downloadGroupInvoice(List<String> ids,
                                                                  String userId, String brandId) {
        // The ids list is placed in the body as is; Jackson writes it as a JSON array, and an
        // empty list is accepted here.
        var body = Map.of("ids", ids, "user_id", userId, "brand_id", brandId);
        return postBytes("invoice/generatePdfOfGroupInvoice", body);
    }
}
