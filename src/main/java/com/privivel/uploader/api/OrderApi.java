/*
 * Exposes the order endpoints as static calls that send a request body through the inherited post
 * helper and parse the JSON reply with the shared mapper inside thenApply. List reads return
 * PagedResponse<Order>, order creation returns ApiResponse<CreateOrderResponseItems>, and the
 * remaining actions return untyped ApiResponse<Object>. Parse failures never fail the future: the
 * create, cancel, approve and upload calls return status 0 with a fixed message, and the rest
 * return default-constructed responses. Some calls log the raw request or reply at info level,
 * recording the full payload on each call.
 */
package com.privivel.uploader.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.privivel.uploader.model.ApiResponse;
import com.privivel.uploader.model.CreateOrderRequest;
import com.privivel.uploader.model.CreateOrderResponseItems;
import com.privivel.uploader.model.Filter;
import com.privivel.uploader.model.Order;
import com.privivel.uploader.model.PagedRequest;
import com.privivel.uploader.model.PagedResponse;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static members only; post and mapper come from ApiClient.
 */
public class OrderApi extends ApiClient {

    private static final Logger log = LoggerFactory.getLogger(OrderApi.class);

    /**
     * POST /productOrders
     */
    public static CompletableFuture<PagedResponse<Order>> getOrders(Filter filter, int page, int pageSize) {
        // No sort field is set here, unlike the customer and notification lists.
        var req = new PagedRequest(filter, page, pageSize);
        return post("productOrders", req).thenApply(json -> {
            try { return mapper.readValue(json, new TypeReference<PagedResponse<Order>>() {}); }
            catch (Exception e) {
                log.error("getOrders parse error: {}", e.getMessage());
                // The raw reply reaches the log only at debug level.
                log.debug("Raw: {}", json);
                return new PagedResponse<>();
            }
        });
    }

    /**
     * POST /productOrders/pendingApproval
     */
    public static CompletableFuture<PagedResponse<Order>> getPendingApprovals(Filter filter, int page, int pageSize) {
        var req = new PagedRequest(filter, page, pageSize);
        // This read posts to productOrders/pendingApproval, plural; approveOrder posts to
        // productOrder/pendingApproval, singular, so the two paths must not be swapped.
        return post("productOrders/pendingApproval", req).thenApply(json -> {
            try { return mapper.readValue(json, new TypeReference<PagedResponse<Order>>() {}); }
            catch (Exception e) { log.error("getPendingApprovals parse error: {}", e.getMessage()); return new PagedResponse<>(); }
        });
    }

    public static CompletableFuture<ApiResponse<CreateOrderResponseItems>> createOrder(CreateOrderRequest req) {
        log.info("Creating order — endpoint: productOrder/create");
        return post("productOrder/create", req).thenApply(json -> {
            try {
                // The raw reply is logged first inside the try, so it is recorded even when
                // parsing fails; the catch logs it again at error level.
                log.info("createOrder response: {}", json);
                return mapper.readValue(json, new TypeReference<ApiResponse<CreateOrderResponseItems>>() {});
            } catch (Exception e) {
                log.error("createOrder parse error: {}", e.getMessage());
                log.error("createOrder raw response: {}", json);
                ApiResponse<CreateOrderResponseItems> err = new ApiResponse<>();
                // Status 0 marks failure for the caller; createFolderModeOrder uses the same
                // message, so the two cannot be told apart by text.
                err.setStatus(0); err.setMessage("Failed to create order."); return err;
            }
        });
    }

    /**
     * Identical to createOrder except for the endpoint, so the same CreateOrderRequest shape is
     * sent and the same response type is expected.
     */
    public static CompletableFuture<ApiResponse<CreateOrderResponseItems>> createFolderModeOrder(CreateOrderRequest req) {
        log.info("Creating folder mode order — endpoint: productOrder/createFolderModeOrder");
        return post("productOrder/createFolderModeOrder", req).thenApply(json -> {
            try {
                log.info("createFolderModeOrder response: {}", json);
                return mapper.readValue(json, new TypeReference<ApiResponse<CreateOrderResponseItems>>() {});
            } catch (Exception e) {
                log.error("createFolderModeOrder parse error: {}", e.getMessage());
                log.error("createFolderModeOrder raw response: {}", json);
                ApiResponse<CreateOrderResponseItems> err = new ApiResponse<>();
                err.setStatus(0); err.setMessage("Failed to create order."); return err;
            }
        });
    }

    public static CompletableFuture<ApiResponse<Object>> cancelOrder(String orderId, String userId) {
        // Cancelling posts to the deleteOrder endpoint with both the order id and the user id;
        // Map.of makes both required.
        var body = Map.of("_id", orderId, "user_id", userId);
        return post("productOrder/deleteOrder", body).thenApply(json -> {
            try {
                log.info("cancelOrder response: {}", json);
                return mapper.readValue(json, new TypeReference<ApiResponse<Object>>() {});
            } catch (Exception e) {
                log.error("cancelOrder parse error: {}", e.getMessage());
                ApiResponse<Object> err = new ApiResponse<>();
                err.setStatus(0); err.setMessage("Failed to cancel order."); return err;
            }
        });
    }

    public static CompletableFuture<ApiResponse<Object>> getOrderDetails(String orderNumber, String brandId) {
        // The details come back untyped; a parse failure yields a default ApiResponse with no
        // status or message set here, unlike the write calls.
        var body = Map.of("brand_id", brandId, "order_number", orderNumber);
        return post("productOrders/getorderdetails", body).thenApply(json -> {
            try { return mapper.readValue(json, new TypeReference<ApiResponse<Object>>() {}); }
            catch (Exception e) { log.error("getOrderDetails parse error: {}", e.getMessage()); return new ApiResponse<>(); }
        });
    }

    /**
     * The caller builds the whole approval body as a map; no keys are added or checked here.
     */
    public static CompletableFuture<ApiResponse<Object>> approveOrder(Map<String, Object> approvalRequest) {
        return post("productOrder/pendingApproval", approvalRequest).thenApply(json -> {
            try { return mapper.readValue(json, new TypeReference<ApiResponse<Object>>() {}); }
            catch (Exception e) {
                log.error("approveOrder parse error: {}", e.getMessage());
                ApiResponse<Object> err = new ApiResponse<>();
                err.setStatus(0); err.setMessage("Failed to approve order."); return err;
            }
        });
    }

    /**
     * POST /productOrder/orderImageUpload
     * Sends the order's document/image data to the server.
     */
    public static CompletableFuture<ApiResponse<Object>> orderImageUpload(Map<String, Object> request) {
        // The whole request map, including any document or image data it holds, is written to the
        // log at info level before sending.
        log.info("orderImageUpload request: {}", request);
        return post("productOrder/orderImageUpload", request).thenApply(json -> {
            try {
                log.info("orderImageUpload response: {}", json);
                return mapper.readValue(json, new TypeReference<ApiResponse<Object>>() {});
            } catch (Exception e) {
                log.error("orderImageUpload parse error: {}", e.getMessage());
                ApiResponse<Object> err = new ApiResponse<>();
                err.setStatus(0); err.setMessage("Failed to upload document data."); return err;
            }
        });
    }

    public static CompletableFuture<ApiResponse<Object>> getStartDownload(Map<String, Object> request) {
        // As with approveOrder, the caller's map is sent unchanged; a failure returns a default
        // ApiResponse with nothing set.
        return post("productOrder/getStartDownload", request).thenApply(json -> {
            try { return mapper.readValue(json, new TypeReference<ApiResponse<Object>>() {}); }
            catch (Exception e) { log.error("getStartDownload parse error: {}", e.getMessage()); return new ApiResponse<>(); }
        });
    }
}
