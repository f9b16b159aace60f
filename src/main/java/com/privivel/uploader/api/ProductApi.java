/*
 * Fetches the product catalogue in steps chained by their parameters: categories for a brand,
 * products in a category, the fields of a product, and its dependent fields from the v3 API
 * through postV3. The category and product lists filter on status 1 and allowOnlyAdmin false, and
 * every reply is parsed with the shared mapper into typed responses, with parse failures turned
 * into default-constructed objects. The two field lookups also write the raw reply to a file in
 * the user's home directory before parsing, ignoring any write error.
 */
package com.privivel.uploader.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.privivel.uploader.model.DependentFieldResponse;
import com.privivel.uploader.model.PagedResponse;
import com.privivel.uploader.model.Product;
import com.privivel.uploader.model.ProductCategory;
import com.privivel.uploader.model.ProductFieldResponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static members only; post, postV3 and mapper come from ApiClient.
 */
public class ProductApi extends ApiClient {

    private static final Logger log = LoggerFactory.getLogger(ProductApi.class);

    /**
     * POST /productCategory
     * Filter: { brand_id, status: 1, allowOnlyAdmin: false }
     */
    public static CompletableFuture<PagedResponse<ProductCategory>> getCategories(String brandId) {
        var filter = new HashMap<String, Object>();
        filter.put("brand_id", brandId);
        filter.put("status", 1);
        filter.put("allowOnlyAdmin", false);
        var body = Map.of("filter", filter, "allrecords", false);
        return post("productCategory", body).thenApply(json -> {
            try {
                // The raw reply is printed to standard output on every call, before parsing, and
                // logged again at error level if parsing fails.
                System.out.println("===== getCategories raw response =====\n" + json + "\n=====================================");
                return mapper.readValue(json, new TypeReference<PagedResponse<ProductCategory>>() {});
            } catch (Exception e) {
                log.error("getCategories parse error: {}", e.getMessage());
                log.error("Raw response: {}", json);
                return new PagedResponse<>();
            }
        });
    }

    /**
     * POST /product
     * Filter: { category_id, brand_id, status: 1, allowOnlyAdmin: false }
     */
    public static CompletableFuture<PagedResponse<Product>> getProducts(String categoryId, String brandId) {
        var filter = new HashMap<String, Object>();
        // Same filter as getCategories, plus the chosen category id.
        filter.put("category_id", categoryId);
        filter.put("brand_id", brandId);
        filter.put("status", 1);
        filter.put("allowOnlyAdmin", false);
        var body = Map.of("filter", filter, "allrecords", false);
        return post("product", body).thenApply(json -> {
            try {
                System.out.println("===== getProducts raw response =====\n" + json + "\n====================================");
                return mapper.readValue(json, new TypeReference<PagedResponse<Product>>() {});
            } catch (Exception e) {
                // Unlike getCategories, the raw reply is not logged on failure, though it was
                // already printed above.
                log.error("getProducts parse error: {}", e.getMessage());
                return new PagedResponse<>();
            }
        });
    }

    /**
     * POST /product/productfields
     * Body: { _id: productId, brand_id, allowOnlyAdmin: false }
     */
    public static CompletableFuture<ProductFieldResponse> getProductFields(String productId, String brandId) {
        // Map.of makes productId and brandId required; a null throws before the request is sent.
        var body = Map.of(
            "_id", productId,
            "brand_id", brandId,
            "allowOnlyAdmin", false
        );
        return post("product/productfields", body).thenApply(json -> {
            try {
                // The raw reply overwrites qo_catalogue.json in the home directory on each call;
                // any write error is ignored, so parsing still runs.
                Files.writeString(Path.of(System.getProperty("user.home"), "qo_catalogue.json"), json);
            } catch (Exception ignored) {}
            try {
                // ProductFieldResponse is not generic, so its class is passed directly instead of
                // a TypeReference.
                return mapper.readValue(json, ProductFieldResponse.class);
            } catch (Exception e) {
                log.error("getProductFields parse error: {}", e.getMessage());
                log.debug("Raw: {}", json);
                return new ProductFieldResponse();
            }
        });
    }

    /**
     * POST dependentfields/productfieldsForItems on the v3 API.
     * Body: { brand_id, product_id }
     */
    public static CompletableFuture<DependentFieldResponse> getDependentFields(String productId, String brandId) {
        var body = Map.of(
            "brand_id", brandId,
            "product_id", productId
        );
        return postV3("dependentfields/productfieldsForItems", body).thenApply(json -> {
            try {
                // A null reply is written as an empty string, so the file is emptied rather than
                // the write throwing on null and leaving the previous reply in place.
                Files.writeString(Path.of(System.getProperty("user.home"), "qo_dependent.json"), json == null ? "" : json);
            } catch (Exception ignored) {}
            // A missing or non-JSON response is treated as "no dependent fields".
            if (json == null || json.isBlank() || !json.trim().startsWith("{")) {
                // Examples: null, blank text, an HTML error page or a JSON array such as [] all
                // end here, while text with spaces before the opening brace passes because of
                // trim.
                log.debug("getDependentFields: non-JSON response, treating as no dependent fields: {}", json);
                return new DependentFieldResponse();
            }
            try {
                return mapper.readValue(json, DependentFieldResponse.class);
            } catch (Exception e) {
                // Logged at warn, not error, and the empty response lets the caller carry on with
                // no dependent fields.
                log.warn("getDependentFields parse error (continuing without dependents): {}", e.getMessage());
                log.debug("Raw: {}", json);
                return new DependentFieldResponse();
            }
        });
    }
}
