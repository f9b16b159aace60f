/*
 * Wraps the customer and courier endpoints as static calls that each build a request body, send it
 * through the inherited post, patch or delete helpers, and turn the returned JSON text into typed
 * results with the shared mapper. Every method returns a CompletableFuture, and JSON parse
 * failures are caught inside thenApply, so they complete the future with a fallback value instead
 * of an exception. The lookups fall back to a freshly constructed PagedResponse, and the write
 * calls fall back to an ApiResponse with status 0 and a fixed message. No instance state is used.
 */
package com.privivel.uploader.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.privivel.uploader.model.ApiResponse;
import com.privivel.uploader.model.Courier;
import com.privivel.uploader.model.Customer;
import com.privivel.uploader.model.Filter;
import com.privivel.uploader.model.PagedRequest;
import com.privivel.uploader.model.PagedResponse;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods, so it is used without creating an instance; post, patch, delete and
 * mapper come from ApiClient.
 */
public class CustomerApi extends ApiClient {

    private static final Logger log = LoggerFactory.getLogger(CustomerApi.class);

    public static CompletableFuture<PagedResponse<Customer>> getCustomers(Filter filter, int page, int pageSize) {
        // page and pageSize go into the PagedRequest unchecked, and the sort field is set to
        // photographername on every call, whatever the filter holds.
        PagedRequest req = new PagedRequest(filter, page, pageSize);
        req.setSortField("photographername");
        return post("customers", req).thenApply(json -> {
            // The anonymous TypeReference subclass keeps the generic type, so Jackson builds
            // Customer objects inside the page rather than plain maps.
            try { return mapper.readValue(json, new TypeReference<PagedResponse<Customer>>() {}); }
            catch (Exception e) {
                // Only the exception message is logged at error level; the raw body goes to debug,
                // so it is seen only when debug logging is on.
                log.error("getCustomers parse error: {}", e.getMessage());
                log.debug("Raw: {}", json);
                return new PagedResponse<>();
            }
        });
    }

    /** Customers matching the filter, without page/pageSize parameters. */
    public static CompletableFuture<PagedResponse<Customer>> getCustomers(Filter filter) {
        // Map.of rejects nulls, so a null filter throws NullPointerException here before any
        // request is made; allrecords false is sent with no page or size fields.
        var req = Map.of("filter", filter, "allrecords", false);
        return post("customers", req).thenApply(json -> {
            try { return mapper.readValue(json, new TypeReference<PagedResponse<Customer>>() {}); }
            catch (Exception e) {
                log.error("getCustomers parse error: {}", e.getMessage());
                log.debug("Raw: {}", json);
                return new PagedResponse<>();
            }
        });
    }

    /**
     * POST /customer/create
     * Body: Customer model.
     */
    public static CompletableFuture<ApiResponse<Object>> createCustomer(Customer customer) {
        // Customer creation can take long on the server; use a 120s timeout.
        return post("customer/create", customer, 120).thenApply(json -> {
            // The raw reply is logged at info level before parsing, so it is recorded even when
            // parsing then fails.
            log.info("createCustomer response: {}", json);
            try { return mapper.readValue(json, new TypeReference<ApiResponse<Object>>() {}); }
            catch (Exception e) {
                log.error("createCustomer parse error: {}", e.getMessage());
                // The fallback marks failure with status 0 and a fixed message; whatever text the
                // server sent is not kept.
                ApiResponse<Object> err = new ApiResponse<>();
                err.setStatus(0);
                err.setMessage("Failed to create customer.");
                return err;
            }
        });
    }

    /**
     * PATCH /customer/update/:id
     * Sends the Customer DTO as the body.
     */
    public static CompletableFuture<ApiResponse<Object>> updateCustomer(String id, Customer customer) {
        // id is appended to the path as given, with no encoding, and the whole Customer object is
        // sent as the PATCH body.
        return patch("customer/update/" + id, customer).thenApply(json -> {
            try { return mapper.readValue(json, new TypeReference<ApiResponse<Object>>() {}); }
            catch (Exception e) {
                log.error("updateCustomer parse error: {}", e.getMessage());
                ApiResponse<Object> err = new ApiResponse<>();
                err.setStatus(0);
                err.setMessage("Failed to update customer.");
                return err;
            }
        });
    }

    /**
     * DELETE /customer/delete/:id
     * No body — _id is a path parameter.
     */
    public static CompletableFuture<ApiResponse<Object>> deleteCustomer(String customerId) {
        return delete("customer/delete/" + customerId).thenApply(json -> {
            try { return mapper.readValue(json, new TypeReference<ApiResponse<Object>>() {}); }
            catch (Exception e) {
                log.error("deleteCustomer parse error: {}", e.getMessage());
                ApiResponse<Object> err = new ApiResponse<>();
                err.setStatus(0);
                err.setMessage("Failed to delete customer.");
                return err;
            }
        });
    }

    /**
     * POST /customers/resetPassword
     * Body: { "password": newPassword, "_id": customerId }
     */
    public static CompletableFuture<ApiResponse<Object>> resetPassword(String customerId, String newPassword) {
        // Both values are required: Map.of throws NullPointerException on a null id or password
        // before anything is sent.
        var body = Map.of("_id", customerId, "password", newPassword);
        return post("customers/resetPassword", body).thenApply(json -> {
            try { return mapper.readValue(json, new TypeReference<ApiResponse<Object>>() {}); }
            catch (Exception e) {
                log.error("resetPassword parse error: {}", e.getMessage());
                ApiResponse<Object> err = new ApiResponse<>();
                err.setStatus(0);
                err.setMessage("Failed to reset password.");
                return err;
            }
        });
    }

    public static CompletableFuture<PagedResponse<Courier>> getCouriers(String brandId) {
        // allrecords is sent as true here, where the filter-only customer lookup sends false; a
        // null brandId throws inside the inner Map.of.
        var body = Map.of(
            "filter", Map.of("brand_id", brandId),
            "allrecords", true
        );
        return post("courier", body).thenApply(json -> {
            try { return mapper.readValue(json, new TypeReference<PagedResponse<Courier>>() {}); }
            catch (Exception e) {
                log.error("getCouriers parse error: {}", e.getMessage());
                // Unlike the customer lookups, the raw body is not logged on a parse failure.
                return new PagedResponse<>();
            }
        });
    }
}
