/*
 * Authentication and signup calls built on ApiClient: each method builds a request body, sends it
 * through an inherited helper and maps the reply text to an ApiResponse. When parsing fails, it
 * returns a status-0 ApiResponse with a fixed message. Login also reports the OS name and version,
 * the app version, a random session ID fixed for the JVM run, and total physical memory. Paths
 * under auth/ and dealer/create are excluded from ApiClient's session-expiry redirect.
 * users/forgotPassword, user/changepassword, brand/checkCode and customer/create are not, so when
 * a token is held a 400 or 401 from them fails the call and triggers the redirect.
 */
package com.privivel.uploader.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.model.ApiResponse;
import com.privivel.uploader.model.BrandInfo;
import com.privivel.uploader.model.LoginRequest;
import com.privivel.uploader.model.LoginResponseItems;
import com.privivel.uploader.model.SignupRequest;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles authentication-related API calls: login, password reset, brand code check, signup.
 */
public class AuthApi extends ApiClient {

    private static final Logger log = LoggerFactory.getLogger(AuthApi.class);
    // Stable session ID for the lifetime of this JVM run
    private static final String SESSION_ID = UUID.randomUUID().toString();

    /**
     * Login with email + password, sending OS, app version, session ID and memory details.
     */
    public static CompletableFuture<ApiResponse<LoginResponseItems>> login(
            String email, String password) {

        // The two system properties are joined with a space, so os.name Linux and os.version 6.1
        // are sent as "Linux 6.1".
        LoginRequest req = new LoginRequest(
            email,
            password,
            System.getProperty("os.name") + " " + System.getProperty("os.version"),
            AppConfig.APP_VERSION,
            SESSION_ID,
            getMemoryGB()
        );

        // auth/login is exempt from session-expiry handling, so a 400 or 401 for bad credentials
        // comes back as a body to parse rather than a redirect.
        return post("auth/login", req).thenApply(json -> {
            try {
                return mapper.readValue(json,
                    new TypeReference<ApiResponse<LoginResponseItems>>() {});
            } catch (Exception e) {
                log.error("Failed to parse login response: {}", e.getMessage());
                log.debug("Raw response: {}", json);
                // A status-0 response with a retry message stands in for an unparseable reply, so
                // the login screen always gets an object to read.
                ApiResponse<LoginResponseItems> err = new ApiResponse<>();
                err.setStatus(0);
                err.setMessage("Unexpected server response. Please try again.");
                return err;
            }
        });
    }

    /**
     * Request a password reset.
     * Endpoint: POST users/forgotPassword  body: { "username": "..." }
     */
    public static CompletableFuture<ApiResponse<Object>> forgotPassword(String username) {
        // Map.of throws NullPointerException for a null username before any request is made,
        // outside the returned future.
        Map<String, String> body = Map.of("username", username);
        return post("users/forgotPassword", body).thenApply(json -> {
            try {
                return mapper.readValue(json, new TypeReference<ApiResponse<Object>>() {});
            } catch (Exception e) {
                log.error("Failed to parse forgotPassword response: {}", e.getMessage());
                ApiResponse<Object> err = new ApiResponse<>();
                err.setStatus(0);
                err.setMessage("Unexpected server response.");
                return err;
            }
        });
    }

    /**
     * Change the password.
     * Endpoint: POST user/changepassword
     *   body: { "user_id": "...", "brand_id": "...", "current_password": "...", "new_password": "..." }
     */
    public static CompletableFuture<ApiResponse<Object>> changePassword(
            String userId, String brandId, String currentPassword, String newPassword) {
        // All four values go into Map.of, so a null in any of them throws NullPointerException
        // before sending.
        Map<String, String> body = Map.of(
                "user_id", userId,
                "brand_id", brandId,
                "current_password", currentPassword,
                "new_password", newPassword
        );
        return post("user/changepassword", body).thenApply(json -> {
            try {
                return mapper.readValue(json, new TypeReference<ApiResponse<Object>>() {});
            } catch (Exception e) {
                log.error("Failed to parse changePassword response: {}", e.getMessage());
                ApiResponse<Object> err = new ApiResponse<>();
                err.setStatus(0);
                err.setMessage("Unexpected server response.");
                return err;
            }
        });
    }

    /**
     * Verify a brand code (unique_code). On success returns BrandInfo.
     */
    public static CompletableFuture<ApiResponse<BrandInfo>> checkBrandCode(String uniqueCode) {
        // The parse fallback reports the code as invalid, so an unreadable reply looks the same to
        // the caller as a rejected code.
        Map<String, String> body = Map.of("unique_code", uniqueCode);
        return post("brand/checkCode", body).thenApply(json -> {
            try {
                return mapper.readValue(json, new TypeReference<ApiResponse<BrandInfo>>() {});
            } catch (Exception e) {
                log.error("Failed to parse checkBrandCode response: {}", e.getMessage());
                ApiResponse<BrandInfo> err = new ApiResponse<>();
                err.setStatus(0);
                err.setMessage("Invalid brand code.");
                return err;
            }
        });
    }

    /**
     * Create a new photographer account.
     * Endpoint: POST customer/create
     */
    public static CompletableFuture<ApiResponse<Object>> signupPhotographer(SignupRequest req) {
        return post("customer/create", req).thenApply(json -> {
            try {
                return mapper.readValue(json, new TypeReference<ApiResponse<Object>>() {});
            } catch (Exception e) {
                log.error("signupPhotographer parse error: {}", e.getMessage());
                ApiResponse<Object> err = new ApiResponse<>();
                err.setStatus(0);
                err.setMessage("Unexpected server response.");
                return err;
            }
        });
    }

    /**
     * Create a new dealer account.
     * Endpoint: POST dealer/create
     * Sent as Content-Type: application/x-www-form-urlencoded with a single field "data"
     * containing the URL-encoded JSON payload.
     */
    public static CompletableFuture<ApiResponse<Object>> signupDealer(SignupRequest req) {
        // Sent through postFormData, which returns the body for every status, so any reply,
        // including a 4xx, reaches the parser below.
        return postFormData("dealer/create", req).thenApply(json -> {
            try {
                return mapper.readValue(json, new TypeReference<ApiResponse<Object>>() {});
            } catch (Exception e) {
                log.error("signupDealer parse error: {}", e.getMessage());
                ApiResponse<Object> err = new ApiResponse<>();
                err.setStatus(0);
                err.setMessage("Unexpected server response.");
                return err;
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────

    private static String getMemoryGB() {
        try {
            // The cast needs a JVM whose bean implements the com.sun.management extension; a
            // ClassCastException or missing method is caught as Throwable and reported as Unknown.
            long total = ((OperatingSystemMXBean)
                    ManagementFactory.getOperatingSystemMXBean())
                    .getTotalMemorySize();
            // Integer division truncates to whole gibibytes: 17179869184 bytes gives "16 GB", and
            // about 15.9 GiB gives "15 GB".
            return (total / (1024L * 1024 * 1024)) + " GB";
        } catch (Throwable ignored) {
            return "Unknown";
        }
    }
}
