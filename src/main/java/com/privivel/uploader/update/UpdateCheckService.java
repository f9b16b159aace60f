/*
 * Decides when to query the update endpoint, parses its JSON reply into an UpdateResult, and keeps
 * the outcome plus notification state in one JSON cache file under the app directory.
 * checkForUpdate is the entry point. It fetches from the network when forced or when the last
 * successful check is over 24 hours old. Otherwise it rebuilds a result from the cached fields.
 * saveCache and markNotified each read, modify and rewrite the same file, so each keeps the
 * other's keys. A result is returned only if it reports an update and, unless forced, its build
 * number is above the last one passed to markNotified.
 */
package com.privivel.uploader.update;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.privivel.uploader.config.AppConfig;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks for app updates from the CDN.
 * Checks at most once per day (cached locally), but always allows force-check.
 */
public class UpdateCheckService {

    private static final Logger log = LoggerFactory.getLogger(UpdateCheckService.class);
    /**
     * The single cache file shared by every method here; it holds last_checked, the cached_*
     * fields and last_notified_build.
     */
    private static final String CACHE_FILE = AppConfig.APP_DIR.resolve("update_check.json").toString();
    private static final long CHECK_INTERVAL_HOURS = 24;
    private static final DateTimeFormatter ISO_FMT = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Built once and reused for every fetch: 10 s connect timeout, and redirects are followed
     * except from HTTPS to HTTP.
     */
    private final HttpClient httpClient;

    public UpdateCheckService() {
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    }

    /**
     * Returns true when the file or key is missing, when the timestamp is older than the interval,
     * or on any read or parse error. A corrupt cache therefore leads to a fresh fetch rather than
     * blocking checks.
     */
    public boolean shouldCheck() {
        try {
            File f = new File(CACHE_FILE);
            if (!f.exists()) return true;
            JsonNode root = mapper.readTree(f);
            JsonNode lastCheckedNode = root.get("last_checked");
            if (lastCheckedNode == null || lastCheckedNode.isNull()) return true;
            LocalDateTime lastChecked = LocalDateTime.parse(lastCheckedNode.asText(), ISO_FMT);
            // Times are zone-less local times; e.g. last_checked 10:00 yesterday and now 11:00
            // today gives a cutoff of 11:00 yesterday, so 10:00 is before it and a check is due.
            return lastChecked.isBefore(LocalDateTime.now().minusHours(CHECK_INTERVAL_HOURS));
        } catch (Exception e) {
            log.debug("shouldCheck error: {}", e.getMessage());
            return true;
        }
    }

    /**
     * Check for update.
     * @param force     skip the 24h rate-limit and hit the server; also ignore per-build notification cache
     * @return          UpdateResult only if a *new* update is available (not already notified); otherwise null
     */
    public UpdateResult checkForUpdate(boolean force) {
        UpdateResult result;
        if (force || shouldCheck()) {
            // A failed fetch returns null and leaves the cache untouched, so last_checked stays
            // old and the next call tries the network again.
            result = fetchFromCdn();
            if (result != null) saveCache(result);
        } else {
            // No network here; this is null when no cached build number has been stored yet.
            result = loadCachedResult();
        }

        if (result == null || !result.isUpdateAvailable()) return null;

        // Skip if this build was already notified (unless forced)
        if (!force && alreadyNotified(result.getBuildNumber())) {
            log.debug("Build {} already notified, skipping dialog.", result.getBuildNumber());
            return null;
        }

        return result;
    }

    /** Record that the dialog has been shown for this build number. */
    public void markNotified(int buildNumber) {
        try {
            File f = new File(CACHE_FILE);
            f.getParentFile().mkdirs();
            // If the file's root is not a JSON object, the cast throws, the catch logs it, and
            // nothing is written.
            ObjectNode root = f.exists() ? (ObjectNode) mapper.readTree(f) : mapper.createObjectNode();
            root.put("last_notified_build", buildNumber);
            mapper.writerWithDefaultPrettyPrinter().writeValue(f, root);
        } catch (Exception e) {
            log.warn("markNotified write failed: {}", e.getMessage());
        }
    }

    /**
     * Any doubt (no file, no key, unreadable file) yields false, so the dialog is shown rather
     * than suppressed.
     */
    private boolean alreadyNotified(int buildNumber) {
        try {
            File f = new File(CACHE_FILE);
            if (!f.exists()) return false;
            JsonNode root = mapper.readTree(f);
            JsonNode node = root.get("last_notified_build");
            // E.g. stored 42: buildNumber 42 gives true, buildNumber 43 gives false.
            return node != null && !node.isNull() && node.asInt() >= buildNumber;
        } catch (Exception e) {
            return false;
        }
    }

    private UpdateResult fetchFromCdn() {
        try {
            // The timestamp parameter makes each request URL unique.
            String url = AppConfig.CHECK_UPDATE_URL + "?t=" + System.currentTimeMillis(); // bust CDN cache
            String body = fetchJson(url);
            // Non-200 replies (null from fetchJson) and blank bodies both end as null, the same as
            // a thrown error.
            if (body == null || body.isBlank()) return null;
            return mapper.readValue(body, UpdateResult.class);
        } catch (Exception e) {
            log.debug("Fetch failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Called only after a successful fetch, so last_checked marks the last successful check.
     * Optional strings are written only when non-null; an older value under that key stays in the
     * file.
     */
    private void saveCache(UpdateResult result) {
        try {
            File f = new File(CACHE_FILE);
            f.getParentFile().mkdirs();
            ObjectNode root = f.exists() ? (ObjectNode) mapper.readTree(f) : mapper.createObjectNode();
            // Written with the same ISO_LOCAL_DATE_TIME format that shouldCheck parses.
            root.put("last_checked", LocalDateTime.now().format(ISO_FMT));
            root.put("cached_build_number", result.getBuildNumber());
            root.put("cached_version", result.getVersion());
            root.put("cached_required", result.isRequired());
            if (result.getDownloadUrlWindows() != null) root.put("cached_download_url", result.getDownloadUrlWindows());
            if (result.getDownloadUrlMac() != null) root.put("cached_download_url_mac", result.getDownloadUrlMac());
            if (result.getChangelogUrl() != null) root.put("cached_changelog_url", result.getChangelogUrl());
            if (result.getReleaseNotes() != null) root.put("cached_release_notes", result.getReleaseNotes());
            mapper.writerWithDefaultPrettyPrinter().writeValue(f, root);
        } catch (Exception e) {
            log.warn("saveCache failed: {}", e.getMessage());
        }
    }

    /**
     * Maps the cached_* keys back to the response field names and deserializes through the same
     * mapper, so cached and fresh results go through one mapping. Returns null when no build
     * number was ever cached.
     */
    private UpdateResult loadCachedResult() {
        try {
            File f = new File(CACHE_FILE);
            if (!f.exists()) return null;
            JsonNode root = mapper.readTree(f);
            JsonNode buildNode = root.get("cached_build_number");
            if (buildNode == null || buildNode.isNull()) return null;

            ObjectNode resultNode = mapper.createObjectNode();
            resultNode.put("build_number", buildNode.asInt());
            copyField(root, resultNode, "cached_version", "version");
            copyField(root, resultNode, "cached_required", "required");
            copyField(root, resultNode, "cached_download_url", "download_url");
            copyField(root, resultNode, "cached_download_url_mac", "download_url_mac");
            copyField(root, resultNode, "cached_changelog_url", "changelog_url");
            copyField(root, resultNode, "cached_release_notes", "release_notes");

            return mapper.treeToValue(resultNode, UpdateResult.class);
        } catch (Exception e) {
            log.debug("loadCachedResult error: {}", e.getMessage());
            return null;
        }
    }

    private void copyField(JsonNode src, ObjectNode dst, String srcKey, String dstKey) {
        JsonNode node = src.get(srcKey);
        // Missing or JSON-null source values are skipped, so the target key is absent rather than
        // null.
        if (node != null && !node.isNull()) dst.set(dstKey, node);
    }

    /**
     * 15 s whole-request timeout. Network exceptions propagate to the catch in fetchFromCdn.
     */
    private String fetchJson(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(Duration.ofSeconds(15))
            .header("Accept", "application/json")
            .GET()
            .build();
        HttpResponse<String> resp = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) {
            log.warn("Update check returned HTTP {}", resp.statusCode());
            return null;
        }
        return resp.body();
    }
}
