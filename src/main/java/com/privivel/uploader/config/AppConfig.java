package com.privivel.uploader.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppConfig {

    private static final Logger log = LoggerFactory.getLogger(AppConfig.class);

    /** Metadata read from app.properties. */
    public static final String APP_NAME;
    public static final String APP_VERSION;
    public static final int APP_BUILD_NUMBER;

    // ── Brand identity (all from app.properties) ──
    public static final String BRAND_DISPLAY_NAME;
    public static final String BRAND_SHORT_NAME;
    public static final String BRAND_COPYRIGHT;
    public static final String BRAND_APP_DIR_NAME;
    public static final String BRAND_ICON_PNG;
    public static final String BRAND_PRIMARY_COLOR;
    public static final String BRAND_ACCENT_COLOR;

    /** URL to check for app updates — derived from lowercase BRAND_SHORT_NAME (e.g. "quickorder", "klick"). */
    public static final String CHECK_UPDATE_URL;

    /** Whether to use FTPS instead of plain FTP. Configurable via app.properties ftp.useFtps. */
    public static final boolean FTP_USE_FTPS;

    /** Per-brand directory for app data. Resolves to ~/<brand.appDirName> (from app.properties). */
    public static final Path APP_DIR;

    private static final File SYSTEM_VENDOR_FILE;
    private static final Path VENDOR_FILE;
    private static final Path LAST_URL_FILE;

    public static boolean isKlick() {
        // Compares the directory name, case-insensitively, rather than the display name, so
        // ".Klick" also matches.
        return ".klick".equalsIgnoreCase(BRAND_APP_DIR_NAME);
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    private static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase().contains("mac");
    }

    /**
     * The Windows path is at the drive root and is shared by all users. On other systems it lives
     * under the current user's home.
     */
    private static File detectSystemVendorFile() {
        if (isWindows()) return new File("C:\\multivendor.json");
        if (isMac()) return new File(System.getProperty("user.home") + "/Library/Application Support/multivendor.json");
        return new File(System.getProperty("user.home") + "/.multivendor.json");
    }

    /**
     * Declared before the static block, so the "" initializer runs first and loadLastUrl() can
     * overwrite it. Placed after the block, this initializer would reset the loaded URL.
     */
    private static String apiBaseUrl = "";
    private static boolean multiVendorMode = false;
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        String version = "1.0.0", name = "QuickOrders Uploader";
        int buildNum = 1;
        String bDisplayName = "QuickOrder Uploader";
        String bShortName = "QuickOrder";
        String bCopyright = "QuickOrder";
        String bAppDirName = ".quickorder";
        String bIconPng = "quickorders.png";
        String bPrimaryColor = "#1e40af";
        String bAccentColor = "#93c5fd";
        boolean bUseFtps = false;
        try (InputStream is = AppConfig.class.getResourceAsStream("/app.properties")) {
            if (is != null) {
                Properties p = new Properties();
                p.load(is);
                version = p.getProperty("app.version", "1.0.0");
                name = p.getProperty("app.name", "QuickOrders Uploader");
                // A non-numeric build number throws here. The catch below then discards every
                // value read after this point, so the later brand keys fall back to their
                // defaults.
                buildNum = Integer.parseInt(p.getProperty("app.build.number", "1").trim());
                bDisplayName = p.getProperty("brand.displayName", bDisplayName);
                bShortName = p.getProperty("brand.shortName", bShortName);
                bCopyright = p.getProperty("brand.copyright", bCopyright);
                bAppDirName = p.getProperty("brand.appDirName", bAppDirName);
                bIconPng = p.getProperty("brand.iconPng", bIconPng);
                bPrimaryColor = p.getProperty("brand.primaryColor", bPrimaryColor);
                bAccentColor = p.getProperty("brand.accentColor", bAccentColor);
                bUseFtps = Boolean.parseBoolean(p.getProperty("ftp.useFtps", "false").trim());
            }
        } catch (Exception ignored) {}
        // System property override: -Dquickorder.ftps=true
        bUseFtps = Boolean.parseBoolean(System.getProperty("quickorder.ftps", String.valueOf(bUseFtps)));
        FTP_USE_FTPS = bUseFtps;
        APP_NAME = name;
        APP_VERSION = version;
        APP_BUILD_NUMBER = buildNum;
        BRAND_DISPLAY_NAME = bDisplayName;
        BRAND_SHORT_NAME = bShortName;
        BRAND_COPYRIGHT = bCopyright;
        BRAND_APP_DIR_NAME = bAppDirName;
        BRAND_ICON_PNG = bIconPng;
        BRAND_PRIMARY_COLOR = bPrimaryColor;
        BRAND_ACCENT_COLOR = bAccentColor;
        // Whitespace is removed and the name lowercased, so a short name of "Quick Order" gives
        // "quickorder" in both the path segment and the file name.
        String brandLower = bShortName.toLowerCase().replaceAll("\\s+", "");
        // System property override: -Dquickorder.updateUrl=<url>
        CHECK_UPDATE_URL = System.getProperty("quickorder.updateUrl",
                "https://storage.releases.example/desktop-releases/" + brandLower + "/check-update-" + brandLower + ".json");

        // Directory creation failure is only logged. Later reads and writes of the JSON files in
        // APP_DIR then fail individually and are logged there.
        APP_DIR = Paths.get(System.getProperty("user.home"), BRAND_APP_DIR_NAME);
        SYSTEM_VENDOR_FILE = detectSystemVendorFile();
        VENDOR_FILE = APP_DIR.resolve("multivendor.json");
        LAST_URL_FILE = APP_DIR.resolve("lasturl.json");
        try { Files.createDirectories(APP_DIR); } catch (IOException e) { log.error("Could not create app directory: {}", e.getMessage()); }
        // Order matters. multiVendorMode must be known before brandApiHost is chosen, and both
        // must be set before loadLastUrl() decides whether to read lasturl.json or the bundled
        // ext.json.
        detectMultiVendorMode();
        // Determine the brand's identity up front (used by setApiBaseUrl to refuse
        // a wrong host). In single-brand mode this is the bundled ext.json host; in
        // multi-vendor mode it stays null so the user's chosen vendor is accepted.
        brandApiHost = multiVendorMode ? null : bundledBrandHost();
        // In single-brand mode this assigns apiBaseUrl directly, without going through
        // setApiBaseUrl, so lasturl.json is neither checked nor rewritten at startup.
        loadLastUrl();
        // MEMORY_FILE is assigned only after APP_DIR exists. Moving this above the APP_DIR
        // assignment would fail to compile because APP_DIR is a final field not yet set.
        MEMORY_FILE = APP_DIR.resolve("memory.json");
    }

    // ── Preferred JVM memory ──

    private static final Path MEMORY_FILE;

    /** Returns the user's preferred max JVM memory in MB, or 0 if not set. */
    public static int getPreferredMemoryMB() {
        File f = MEMORY_FILE.toFile();
        if (!f.exists()) return 0;
        try {
            JsonNode root = mapper.readTree(f);
            return root.path("maxMemoryMB").asInt(0);
        } catch (IOException e) {
            log.warn("Could not read memory.json: {}", e.getMessage());
            return 0;
        }
    }

    /** Saves the preferred max JVM memory in MB. */
    public static void setPreferredMemoryMB(int mb) {
        try {
            mapper.writeValue(MEMORY_FILE.toFile(), mapper.createObjectNode().put("maxMemoryMB", mb));
        } catch (IOException e) {
            log.error("Failed to save memory.json: {}", e.getMessage());
        }
    }

    public static boolean isMultiVendorMode() { return multiVendorMode; }

    /**
     * Any one of the three sources turns multi-vendor mode on. They are checked in the same
     * precedence as getVendors(): system-wide file, then the per-user file in APP_DIR, then the
     * bundled resource.
     */
    private static void detectMultiVendorMode() {
        if (SYSTEM_VENDOR_FILE.exists()) { multiVendorMode = true; return; }
        if (VENDOR_FILE.toFile().exists()) { multiVendorMode = true; return; }
        try (InputStream is = AppConfig.class.getResourceAsStream("/multivendor.json")) {
            if (is != null) multiVendorMode = true;
        } catch (IOException ignored) {}
    }

    public static String getApiBaseUrl() { return apiBaseUrl; }

    /**
     * This build's brand host, derived from the bundled ext.json API URL.
     * In a single-brand build this host is the only accepted API host, so any
     * URL pointing elsewhere is refused.
     * Null in multi-vendor mode (the user picks the host) — then no check applies.
     */
    private static String brandApiHost;

    /**
     * Uses the brandApiHost set during class initialisation. That field must keep no initializer
     * of its own, since it is declared after the static block and an initializer would overwrite
     * the value with null. Blank or null input is ignored, and a refused URL leaves apiBaseUrl and
     * lasturl.json unchanged. One trailing slash is stripped so endpoint() does not produce "//".
     */
    public static void setApiBaseUrl(String url) {
        if (url == null || url.isBlank()) return;
        if (!urlMatchesBrand(url, brandApiHost)) {
            log.warn("Refusing API URL {} — not this brand's host ({}); keeping {}",
                    url, brandApiHost, apiBaseUrl);
            return;
        }
        String clean = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        apiBaseUrl = clean;
        saveLastUrl();
    }

    public static String endpoint(String path) { return apiBaseUrl + "/" + path; }

    public record VendorEntry(String name, String apiurl) {}

    /**
     * Only the first source that exists is used; sources are never merged. An existing file that
     * fails to parse yields an empty list rather than falling through to the next source.
     */
    public static List<VendorEntry> getVendors() {
        if (SYSTEM_VENDOR_FILE.exists()) return parseVendorFile(SYSTEM_VENDOR_FILE);
        File userFile = VENDOR_FILE.toFile();
        if (userFile.exists()) return parseVendorFile(userFile);
        List<VendorEntry> list = new ArrayList<>();
        try {
            InputStream is = AppConfig.class.getResourceAsStream("/multivendor.json");
            if (is != null) { list = parseVendorNode(mapper.readTree(is)); is.close(); }
        } catch (IOException e) { log.warn("Could not load bundled multivendor.json: {}", e.getMessage()); }
        return list;
    }

    private static List<VendorEntry> parseVendorFile(File f) {
        try { return parseVendorNode(mapper.readTree(f)); }
        catch (IOException e) { log.error("Failed to parse {}: {}", f, e.getMessage()); return new ArrayList<>(); }
    }

    /**
     * Entries missing a name or apiurl, or holding only whitespace, are dropped. A root that is
     * not an array gives an empty list.
     */
    private static List<VendorEntry> parseVendorNode(JsonNode root) {
        List<VendorEntry> list = new ArrayList<>();
        if (root != null && root.isArray()) {
            for (JsonNode n : root) {
                String name = n.path("name").asText("").trim();
                String apiurl = n.path("apiurl").asText("").trim();
                if (!name.isBlank() && !apiurl.isBlank()) list.add(new VendorEntry(name, apiurl));
            }
        }
        return list;
    }

    public static void saveVendors(List<VendorEntry> vendors) {
        try { mapper.writeValue(VENDOR_FILE.toFile(), vendors); }
        catch (IOException e) { log.error("Failed to save multivendor.json: {}", e.getMessage()); }
    }

    private static void loadLastUrl() {
        // In single-brand mode the API URL is always the bundled brand's URL;
        // any persisted lasturl.json is ignored.
        if (!multiVendorMode) {
            apiBaseUrl = bundledBrandUrl();
            return;
        }
        File f = LAST_URL_FILE.toFile();
        if (f.exists()) {
            try {
                JsonNode root = mapper.readTree(f);
                String url = root.path("url").asText("");
                if (!url.isBlank()) apiBaseUrl = url;
            } catch (IOException e) { log.warn("Could not read lasturl.json: {}", e.getMessage()); }
        }
    }

    /** The bundled brand's API URL from ext.json — the source of truth in single-brand mode. */
    private static String bundledBrandUrl() {
        try (InputStream is = AppConfig.class.getResourceAsStream("/ext.json")) {
            if (is != null) return resolveExtUrl(mapper.readTree(is));
        } catch (IOException e) {
            log.warn("Could not read bundled ext.json: {}", e.getMessage());
        }
        return "";
    }

    /** Host of the bundled brand's API (from ext.json); null when ext.json is absent. */
    private static String bundledBrandHost() {
        try (InputStream is = AppConfig.class.getResourceAsStream("/ext.json")) {
            if (is != null) {
                String url = resolveExtUrl(mapper.readTree(is));
                return hostOf(url);
            }
        } catch (IOException e) {
            log.warn("Could not read bundled ext.json for brand host: {}", e.getMessage());
        }
        return null;
    }

    /** True when brandHost is null (no check, multi-vendor) or url's host equals it. */
    private static boolean urlMatchesBrand(String url, String brandHost) {
        if (brandHost == null) return true;
        String host = hostOf(url);
        return host != null && host.equalsIgnoreCase(brandHost);
    }

    /**
     * Returns null when URI.create rejects the syntax or when the text has no scheme, as in
     * "host.example/x". urlMatchesBrand treats null as a mismatch.
     */
    private static String hostOf(String url) {
        try { return URI.create(url).getHost(); } catch (Exception e) { return null; }
    }

    private static String resolveExtUrl(JsonNode root) {
        String apiPath = root.path("apiPath").asText("");
        if (apiPath.isBlank()) apiPath = root.path("apiurl").asText("");
        if (!apiPath.isBlank()) {
            if (!apiPath.endsWith("/")) apiPath += "/";
            if (!apiPath.contains("api/v1")) apiPath += "api/v1";
            if (apiPath.endsWith("/")) apiPath = apiPath.substring(0, apiPath.length() - 1);
        }
        return apiPath;
    }

    private static void saveLastUrl() {
        try { mapper.writeValue(LAST_URL_FILE.toFile(), mapper.createObjectNode().put("url", apiBaseUrl)); }
        catch (IOException e) { log.error("Failed to save lasturl.json: {}", e.getMessage()); }
    }

    /**
     * Opens a local file or folder using the OS default handler.
     * On Windows folders go through explorer.exe and files through Desktop.open();
     * on mac "open" is used; elsewhere falls back to Desktop.open().
     */
    public static void openFileOrFolder(File target) throws IOException {
        // A null or non-existent target returns silently without raising an error.
        if (target == null || !target.exists()) return;
        if (isWindows()) {
            if (target.isDirectory()) {
                new ProcessBuilder("explorer.exe", target.getAbsolutePath()).start();
            } else {
                Desktop.getDesktop().open(target);
            }
        } else if (isMac()) {
            new ProcessBuilder("open", target.getAbsolutePath()).start();
        } else {
            onDesktopThread(target, desktop -> desktop.open(target));
        }
    }

    /**
     * Opens a URL via the OS handler on Windows and mac, falling back to
     * Desktop.browse() elsewhere. Mirrors {@link #openFileOrFolder}. An https
     * scheme is added when missing.
     */
    public static void openUrl(String rawUrl) throws IOException {
        if (rawUrl == null || rawUrl.isBlank()) return;
        String url = rawUrl.trim();
        if (!url.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) url = "https://" + url;
        if (isWindows()) {
            URI uri = URI.create(url);
            // URI.create throws IllegalArgumentException here for text that is not a valid URI,
            // before any process is started.
            new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", uri.toASCIIString()).start();
        } else if (isMac()) {
            new ProcessBuilder("open", url).start();
        } else {
            URI uri = URI.create(url);
            onDesktopThread(uri, desktop -> desktop.browse(uri));
        }
    }

    /** A call on the platform's Desktop. */
    interface DesktopCall { void run(Desktop desktop) throws IOException; }

    /**
     * Runs the Desktop call on a thread of its own: on Linux it waits for GTK's lock, which the FX
     * thread holds, so made from the FX thread it never returns and the app freezes. A failure is
     * only logged.
     */
    static void onDesktopThread(Object target, DesktopCall call) {
        Thread opener = new Thread(() -> {
            try { call.run(Desktop.getDesktop()); }
            catch (Exception e) { log.error("Could not open {}: {}", target, e.getMessage(), e); }
        }, "Desktop-Open");
        opener.setDaemon(true);
        opener.start();
    }
}
