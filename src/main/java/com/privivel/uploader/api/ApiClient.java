/*
 * Shared HTTP layer for the API classes that extend it. Each helper serialises a body to JSON with
 * the shared mapper, builds a request against the configured base URL, adds a bearer token from
 * AppState when one exists, and runs the blocking send on CompletableFuture's default async
 * executor, returning raw text or bytes for the subclasses to parse. IO and interrupt failures
 * become RuntimeExceptions carrying a localised message from friendlyNetworkError, so the returned
 * future completes exceptionally. In postTo, postBytes and delete, a 400 or 401 received while a
 * token is held, outside auth and dealer signup paths, fails the call. On the first such reply it
 * also clears AppState and sends the UI to the login screen, guarded by an AtomicBoolean that
 * stays set until resetSessionExpiredFlag runs.
 */
package com.privivel.uploader.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.privivel.uploader.components.Toast;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.navigation.ScreenNavigator;
import com.privivel.uploader.screens.LoginView;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralised HTTP client – uses the built-in JDK HttpClient (no extra dep).
 * All requests are async; callers use CompletableFuture chains.
 */
public class ApiClient {

    private static final Logger log = LoggerFactory.getLogger(ApiClient.class);

    /**
     * One mapper is shared by every subclass; JavaTimeModule lets java.time values serialise, and
     * disabling WRITE_DATES_AS_TIMESTAMPS writes them as ISO-8601 text instead of numeric
     * timestamps.
     */
    static final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    /**
     * A single HttpClient is reused for all requests; it carries only the connect timeout, while
     * each request sets its own overall timeout.
     */
    private static final HttpClient httpClient = buildHttpClient();

    /** Tracks whether the "session expired" redirect has already been triggered. */
    private static final AtomicBoolean sessionExpiredHandled = new AtomicBoolean(false);

    /**
     * Used by postTo, postFormData, patch and delete; postBytes sets two minutes instead.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    // ─── Core POST helpers ────────────────────────────────────────────────────

    static CompletableFuture<String> post(String endpoint, Object body) {
        return post(endpoint, body, DEFAULT_TIMEOUT_SECONDS);
    }

    static CompletableFuture<String> post(String endpoint, Object body, int timeoutSeconds) {
        // Endpoints are expected without a leading slash: a base ending in /api/v1 with endpoint
        // myaddress gives .../api/v1/myaddress.
        String url = AppConfig.getApiBaseUrl() + "/" + endpoint;
        return postTo(url, endpoint, body, timeoutSeconds);
    }

    /**
     * POST to the /api/v3/ base derived from the configured base URL.
     */
    static CompletableFuture<String> postV3(String endpoint, Object body) {
        String url = toV3Base(AppConfig.getApiBaseUrl()) + "/" + endpoint;
        return postTo(url, endpoint, body, DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * Normalises any API base URL to the v3 equivalent.
     * <ul>
     *   <li>Contains v1 → replaces {@code /api/v1} with {@code /api/v3}</li>
     *   <li>Ends with another version → replaces it with {@code /api/v3}</li>
     *   <li>Any other (no version suffix) → appends {@code /api/v3}</li>
     * </ul>
     */
    static String toV3Base(String base) {
        // Null or blank input is returned unchanged rather than turned into a v3 path.
        if (base == null || base.isBlank()) return base;
        // String.replace swaps every occurrence, even mid-path, so .../api/v1/extra becomes
        // .../api/v3/extra.
        if (base.contains("/api/v1")) return base.replace("/api/v1", "/api/v3");
        // The regex needs the version as the final segment, so .../api/v2 becomes .../api/v3, and
        // a base already ending in /api/v3 is rewritten to itself.
        if (base.matches(".*/api/v\\d+$")) return base.replaceAll("/api/v\\d+$", "/api/v3");
        // No version in URL — append /api/v3 to the base
        return base.endsWith("/") ? base + "api/v3" : base + "/api/v3";
    }

    private static CompletableFuture<String> postTo(String url, String endpoint,
                                                     Object body, int timeoutSeconds) {
        // The blocking send runs inside supplyAsync so the calling thread, such as the JavaFX
        // thread, is not held; Jackson's serialisation errors are IOExceptions and take the same
        // catch path as network failures.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String json = mapper.writeValueAsString(body);
                log.debug("POST {}", url);

                var builder = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(Duration.ofSeconds(timeoutSeconds))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json));

                // Always inject JWT when a token is available
                String token = AppState.getInstance().getToken();
                if (token != null && !token.isBlank()) {
                    builder.header("Authorization", "Bearer " + token);
                }

                // Both the timeout and the connect timeout surface here as IOException subclasses,
                // which friendlyNetworkError sorts by type.
                HttpResponse<String> response = httpClient.send(builder.build(),
                        HttpResponse.BodyHandlers.ofString());
                log.debug("Response {} status={}", url, response.statusCode());

                // 401/400 on an auth-required endpoint → session expired or invalid token.
                if ((response.statusCode() == 400 || response.statusCode() == 401) && handleSessionExpiry(response.statusCode(), endpoint)) {
                    // Reached only when handleSessionExpiry has accepted the status, so the future
                    // fails with the session message; a 400 or 401 it declines, for example from
                    // auth/login, falls through and its body is returned for the caller to parse.
                    throw new RuntimeException(I18n.t("error.sessionExpired"));
                }

                // If we got an HTTP-level error, log the actual backend response for diagnostics
                if (response.statusCode() >= 400) {
                    // Error bodies are only logged, not thrown, so callers parse them the same way
                    // as success replies.
                    log.warn("HTTP {} from {}: {}", response.statusCode(), url, response.body());
                }

                return response.body();
            } catch (IOException | InterruptedException e) {
                log.error("HTTP POST error: {}", e.getMessage(), e);
                // The original exception is kept as the cause, while the message is the localised
                // text chosen from its type.
                throw new RuntimeException(friendlyNetworkError(e), e);
            }
        });
    }

    /**
     * POST with Content-Type: application/x-www-form-urlencoded.
     * Sends { "data": url-encoded JSON }.
     * JWT token is injected if available.
     */
    static CompletableFuture<String> postFormData(String endpoint, Object body) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String url = AppConfig.getApiBaseUrl() + "/" + endpoint;
                String json = mapper.writeValueAsString(body);
                // The whole JSON becomes a single form field: the body {"a":1} is sent as
                // data=%7B%22a%22%3A1%7D.
                String form = "data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
                log.debug("POST (form) {}", url);

                var builder = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(Duration.ofSeconds(DEFAULT_TIMEOUT_SECONDS))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(form));

                String token = AppState.getInstance().getToken();
                if (token != null && !token.isBlank()) {
                    builder.header("Authorization", "Bearer " + token);
                }

                HttpResponse<String> response = httpClient.send(builder.build(),
                        HttpResponse.BodyHandlers.ofString());
                log.debug("Response {} status={}", url, response.statusCode());
                // The body is returned for every status code, including 4xx replies.
                return response.body();
            } catch (IOException | InterruptedException e) {
                log.error("HTTP POST (form) error: {}", e.getMessage(), e);
                throw new RuntimeException(friendlyNetworkError(e), e);
            }
        });
    }

    /**
     * POST that returns raw bytes instead of a String.
     */
    static CompletableFuture<byte[]> postBytes(String endpoint, Object body) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String url = AppConfig.getApiBaseUrl() + "/" + endpoint;
                String json = mapper.writeValueAsString(body);
                var builder = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(Duration.ofMinutes(2))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json));
                String token = AppState.getInstance().getToken();
                if (token != null && !token.isBlank())
                    builder.header("Authorization", "Bearer " + token);
                HttpResponse<byte[]> response = httpClient.send(builder.build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                // Same expiry rule as postTo; any other error status fails the download, so an
                // error body is never handed back as the file.
                if ((response.statusCode() == 400 || response.statusCode() == 401)
                        && handleSessionExpiry(response.statusCode(), endpoint)) {
                    throw new RuntimeException(I18n.t("error.sessionExpired"));
                }
                if (response.statusCode() >= 400) {
                    // The message names the endpoint rather than the full URL.
                    throw new RuntimeException("HTTP " + response.statusCode() + " from " + endpoint);
                }
                return response.body();
            } catch (IOException | InterruptedException e) {
                log.error("HTTP POST (bytes) error: {}", e.getMessage(), e);
                throw new RuntimeException(friendlyNetworkError(e), e);
            }
        });
    }

    static CompletableFuture<String> patch(String endpoint, Object body) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String url = AppConfig.getApiBaseUrl() + "/" + endpoint;
                String json = mapper.writeValueAsString(body);
                log.debug("PATCH {} body={}", url, json);

                var builder = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(Duration.ofSeconds(DEFAULT_TIMEOUT_SECONDS))
                        .header("Content-Type", "application/json")
                        .method("PATCH", HttpRequest.BodyPublishers.ofString(json));

                String token = AppState.getInstance().getToken();
                if (token != null && !token.isBlank()) builder.header("Authorization", "Bearer " + token);

                HttpResponse<String> response = httpClient.send(builder.build(),
                        HttpResponse.BodyHandlers.ofString());
                log.debug("Response {} status={}", url, response.statusCode());

                // The body is returned for every status code, leaving status checks to the parsing
                // caller.
                return response.body();
            } catch (IOException | InterruptedException e) {
                log.error("HTTP PATCH error: {}", e.getMessage(), e);
                throw new RuntimeException(friendlyNetworkError(e), e);
            }
        });
    }

    static CompletableFuture<String> delete(String endpoint) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String url = AppConfig.getApiBaseUrl() + "/" + endpoint;
                log.debug("DELETE {}", url);

                // DELETE carries no body, so no Content-Type header is set.
                var builder = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(Duration.ofSeconds(DEFAULT_TIMEOUT_SECONDS))
                        .DELETE();

                String token = AppState.getInstance().getToken();
                if (token != null && !token.isBlank()) {
                    builder.header("Authorization", "Bearer " + token);
                }

                HttpResponse<String> response = httpClient.send(builder.build(),
                        HttpResponse.BodyHandlers.ofString());
                log.debug("Response {} status={}", url, response.statusCode());

                // Same expiry rule as postTo, applied before the body is returned.
                if ((response.statusCode() == 400 || response.statusCode() == 401)
                        && handleSessionExpiry(response.statusCode(), endpoint)) {
                    throw new RuntimeException(I18n.t("error.sessionExpired"));
                }

                return response.body();
            } catch (IOException | InterruptedException e) {
                log.error("HTTP DELETE error: {}", e.getMessage(), e);
                throw new RuntimeException(friendlyNetworkError(e), e);
            }
        });
    }

    // ─── Session expiry handling ─────────────────────────────────────────────

    private static boolean handleSessionExpiry(int statusCode, String endpoint) {
        // Don't redirect for auth and signup endpoints
        if (endpoint.startsWith("auth/") || endpoint.startsWith("dealer/create")) return false;
        // Only redirect if user was previously logged in (had a token)
        String token = AppState.getInstance().getToken();
        // With no token there is no session to expire, so the 400 or 401 is left to the caller as
        // a normal error reply.
        if (token == null || token.isBlank()) return false;

        log.warn("Session expired (HTTP {}), redirecting to login", statusCode);
        // Only trigger once per session-expiry event
        if (sessionExpiredHandled.compareAndSet(false, true)) {
            // State is cleared before the UI work is queued. Later 400 or 401 replies then find no
            // token and return false at the token check, so they come back as plain bodies instead
            // of session errors.
            AppState.getInstance().clear();
            // Stage access and navigation must run on the JavaFX Application Thread, while this
            // method runs on the async executor thread.
            Platform.runLater(() -> {
                var stage = ScreenNavigator.getInstance().getPrimaryStage();
                // Without a primary stage the toast is skipped, but navigation to the login view
                // still happens.
                if (stage != null) {
                    Toast.warning(stage, I18n.t("error.sessionExpired"));
                }
                ScreenNavigator.getInstance().navigateTo(
                        LoginView::new, AppConfig.BRAND_DISPLAY_NAME + " — Login", 1100.0, 700.0);
            });
        }
        // Returns true even when another caller already won the compareAndSet, so every request
        // hitting expiry fails, but only one clears state and redirects.
        return true;
    }

    /** Allows session expiry to be handled again. */
    public static void resetSessionExpiredFlag() {
        // Until this runs, later expiries still fail their requests but neither clear AppState nor
        // redirect again.
        sessionExpiredHandled.set(false);
    }

    // ─── Network error helpers ────────────────────────────────────────────────

    private static String friendlyNetworkError(Exception e) {
        // Looks one level into the cause, so an IOException wrapping a ConnectException still maps
        // to the connect message.
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        // HttpConnectTimeoutException is a subclass of HttpTimeoutException, so it is checked
        // first to get the connect message rather than the timeout one.
        if (cause instanceof HttpConnectTimeoutException
                || cause instanceof ConnectException) {
            return I18n.t("error.network.connect");
        }
        if (cause instanceof UnknownHostException) {
            return I18n.t("error.network.unreachable");
        }
        if (cause instanceof HttpTimeoutException
                || cause instanceof SocketTimeoutException) {
            return I18n.t("error.network.timeout");
        }
        // Tested on the original exception, after the cause-based checks have not matched.
        if (e instanceof InterruptedException) {
            return I18n.t("error.network.interrupted");
        }
        return I18n.t("error.network.general");
    }

    // ─── HTTP Client setup ────────────────────────────────────────────────────

    private static HttpClient buildHttpClient() {
        // Caps only connection setup at 15 seconds; each request's own timeout bounds the whole
        // exchange.
        return HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .build();
    }
}
