/*
 * Wraps the backend's address endpoints in asynchronous calls. Each method hands a request body to
 * the inherited post or patch helper, which returns the raw reply text, then maps that text with
 * the shared Jackson mapper into a PagedResponse of Address or a generic ApiResponse. Parse
 * failures never reach the caller: list calls fall back to a newly constructed PagedResponse, and
 * create/update calls to an ApiResponse with status 0 and a fixed message. Network failures still
 * show up as exceptional completion of the returned future, because thenApply is skipped in that
 * case.
 */
package com.privivel.uploader.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.privivel.uploader.model.Address;
import com.privivel.uploader.model.ApiResponse;
import com.privivel.uploader.model.Filter;
import com.privivel.uploader.model.PagedRequest;
import com.privivel.uploader.model.PagedResponse;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles address-related API calls (myaddress, brandaddress, create/update).
 */
public class AddressApi extends ApiClient {

    private static final Logger log = LoggerFactory.getLogger(AddressApi.class);

    /**
     * Builds a PagedRequest from the filter and page coordinates and always asks for sorting by
     * the name field, whatever the caller wants.
     */
    public static CompletableFuture<PagedResponse<Address>> getAddresses(Filter filter, int page, int pageSize) {
        PagedRequest req = new PagedRequest(filter, page, pageSize);
        req.setSortField("name");
        return post("myaddress", req).thenApply(json -> {
            try {
                // The anonymous TypeReference subclass keeps the full generic type
                // PagedResponse<Address> visible to Jackson at runtime; a plain class literal
                // would lose the Address element type.
                return mapper.readValue(json, new TypeReference<PagedResponse<Address>>() {});
            } catch (Exception e) {
                log.error("getAddresses parse error: {}", e.getMessage());
                // The raw body is logged only at debug level, so normal logs carry just the parse
                // error message.
                log.debug("Raw: {}", json);
                return new PagedResponse<>();
            }
        });
    }

    /**
     * Unpaged variant that sends a plain map with the filter and allrecords set to false instead
     * of page numbers; Map.of throws NullPointerException on a null filter before any request is
     * made.
     */
    public static CompletableFuture<PagedResponse<Address>> getAddresses(Filter filter) {
        Map<String, Object> req = Map.of("filter", filter, "allrecords", false);
        return post("myaddress", req).thenApply(json -> {
            try {
                return mapper.readValue(json, new TypeReference<PagedResponse<Address>>() {});
            } catch (Exception e) {
                log.error("getAddresses parse error: {}", e.getMessage());
                log.debug("Raw: {}", json);
                return new PagedResponse<>();
            }
        });
    }

    /**
     * Same body shape as the unpaged getAddresses but posted to brandaddress; on a parse failure
     * the raw body is not logged.
     */
    public static CompletableFuture<PagedResponse<Address>> getBrandAddresses(Filter filter) {
        Map<String, Object> req = Map.of("filter", filter, "allrecords", false);
        return post("brandaddress", req).thenApply(json -> {
            try {
                return mapper.readValue(json, new TypeReference<PagedResponse<Address>>() {});
            } catch (Exception e) {
                log.error("getBrandAddresses parse error: {}", e.getMessage());
                return new PagedResponse<>();
            }
        });
    }

    public static CompletableFuture<ApiResponse<Object>> createAddress(Address address) {
        return post("myaddress/create", address).thenApply(json -> {
            try {
                return mapper.readValue(json, new TypeReference<ApiResponse<Object>>() {});
            } catch (Exception e) {
                log.error("createAddress parse error: {}", e.getMessage());
                // The fallback gives the caller a response object with status 0 and a user-facing
                // message to inspect, rather than an exception.
                ApiResponse<Object> err = new ApiResponse<>();
                err.setStatus(0);
                err.setMessage("Failed to create address.");
                return err;
            }
        });
    }

    public static CompletableFuture<ApiResponse<Object>> updateAddress(String id, Address address) {
        // The id is concatenated straight into the path, so id abc123 targets
        // myaddress/update/abc123 under the configured base URL.
        return patch("myaddress/update/" + id, address).thenApply(json -> {
            try {
                return mapper.readValue(json, new TypeReference<ApiResponse<Object>>() {});
            } catch (Exception e) {
                log.error("updateAddress parse error: {}", e.getMessage());
                ApiResponse<Object> err = new ApiResponse<>();
                err.setStatus(0);
                err.setMessage("Failed to update address.");
                return err;
            }
        });
    }
}
