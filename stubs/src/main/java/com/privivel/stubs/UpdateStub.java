package com.privivel.stubs;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the release host of the app's update check (AppConfig.CHECK_UPDATE_URL, pointed
 * here with -Dquickorder.updateUrl), which can't be had here. It publishes one release, the build
 * after the app's own (app.properties' app.build.number + 1):
 * GET /desktop-releases/&lt;brand&gt;/check-update-&lt;brand&gt;.json answers the release JSON that
 * update/UpdateCheckService reads, and the installer URLs it names serve a file made at start,
 * sent in chunks so that UpdateDownloadDialog's progress bar moves.
 */
public final class UpdateStub {

    private static final Pattern CHECK = Pattern.compile("/desktop-releases/([^/]+)/check-update-\\1\\.json");
    private static final Pattern INSTALLER = Pattern.compile("/desktop-releases/([^/]+)/([^/]+\\.(exe|dmg))");
    private static final int INSTALLER_SIZE = 4 << 20;
    private static final int CHUNK = 64 << 10;
    private static final long CHUNK_PAUSE_MS = 30;

    private final HttpServer server;
    private final int buildNumber;
    private final String version;
    private final String brand;
    private final byte[] installer;

    private UpdateStub(int port) throws IOException {
        Properties app = appProperties();
        buildNumber = Integer.parseInt(app.getProperty("app.build.number", "1").trim()) + 1;
        version = nextVersion(app.getProperty("app.version", "1.0.0").trim());
        brand = app.getProperty("brand.shortName", "QuickOrder").toLowerCase().replaceAll("\\s+", "");
        installer = makeInstaller(version, buildNumber);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/desktop-releases/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts the stand-in on the port (0 picks a free one). */
    public static UpdateStub start(int port) throws IOException {
        UpdateStub stub = new UpdateStub(port);
        stub.server.start();
        return stub;
    }

    public int port() { return server.getAddress().getPort(); }

    /** The check URL for the app's brand, formed as AppConfig forms it (short name lower-cased, no spaces). */
    public String checkUrl() {
        return "http://localhost:" + port() + "/desktop-releases/" + brand + "/check-update-" + brand + ".json";
    }

    public void stop() { server.stop(0); }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Matcher check = CHECK.matcher(path);
            Matcher file = INSTALLER.matcher(path);
            if (!"GET".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
            } else if (check.matches() && check.group(1).equals(brand)) {
                byte[] json = RestStub.JSON.writeValueAsBytes(release(ex));
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, json.length);
                ex.getResponseBody().write(json);
            } else if (file.matches() && file.group(1).equals(brand) && file.group(2).equals(installerName(file.group(3)))) {
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, installer.length);
                OutputStream out = ex.getResponseBody();
                for (int off = 0; off < installer.length; off += CHUNK) {
                    out.write(installer, off, Math.min(CHUNK, installer.length - off));
                    out.flush();
                    Thread.sleep(CHUNK_PAUSE_MS);
                }
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the app cancelled the download
        }
    }

    /** The published release, with installer URLs on the host the app asked. */
    private ObjectNode release(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "localhost:" + port();
        String base = "http://" + host + "/desktop-releases/" + brand + "/";
        ObjectNode n = RestStub.JSON.createObjectNode();
        n.put("build_number", buildNumber);
        n.put("version", version);
        n.put("required", false);
        n.put("download_url", base + installerName("exe"));
        n.put("download_url_mac", base + installerName("dmg"));
        n.put("release_notes", "Build " + buildNumber + " (version " + version + "):\n"
                + "• Uploads resume faster after a lost connection.\n"
                + "• Hindi and Gujarati texts reviewed.");
        return n;
    }

    private String installerName(String ext) {
        return "Uploader-Setup-v" + version + "." + ext;
    }

    /** The app's app.properties: from the class path, else from the source tree. */
    private static Properties appProperties() throws IOException {
        Properties p = new Properties();
        try (InputStream in = UpdateStub.class.getResourceAsStream("/app.properties")) {
            if (in != null) {
                p.load(in);
                return p;
            }
        }
        for (Path f : new Path[] {Path.of("src/main/resources/app.properties"), Path.of("../src/main/resources/app.properties")}) {
            if (Files.exists(f)) {
                try (InputStream in = Files.newInputStream(f)) { p.load(in); }
                break;
            }
        }
        return p;
    }

    /** "1.0.0" → "1.0.1": the last number raised by one. */
    private static String nextVersion(String current) {
        Matcher m = Pattern.compile("(\\d+)(\\D*)$").matcher(current);
        return m.find() ? current.substring(0, m.start(1)) + (Long.parseLong(m.group(1)) + 1) + m.group(2) : current + ".1";
    }

    /** The installer's bytes: a header naming the release, then seeded pseudo-random filler. */
    private static byte[] makeInstaller(String version, int build) {
        byte[] bytes = new byte[INSTALLER_SIZE];
        new Random(build).nextBytes(bytes);
        byte[] head = ("Stand-in installer, version " + version + ", build " + build + "\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(head, 0, bytes, 0, head.length);
        return bytes;
    }
}
