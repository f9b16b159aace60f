package com.privivel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the lab's S3 bucket, which can't be had here: an HTTPS server on loopback (JDK
 * HttpsServer; no S3-compatible server for the JVM serves virtual-hosted names over TLS) that
 * takes what the app's S3 client sends and what the speed test fetches:
 * <ul>
 *   <li>PutObject: {@code PUT https://<bucket>.<host>/<key>}, signed with the brand's access key,
 *       payload UNSIGNED-PAYLOAD, with an x-amz-acl (public-read);</li>
 *   <li>a plain GET of an object's public URL (public-read objects only, unless signed);</li>
 *   <li>DeleteObject: {@code DELETE https://<bucket>.<host>/<key>}.</li>
 * </ul>
 * Path-style requests ({@code https://<host>/<bucket>/<key>}) are taken as well. Objects are stored
 * as files under root/<bucket>/<key>, their content type and ACL under root/.meta/.
 *
 * <p>The certificate (stubs/src/main/resources/s3-stub-keystore.p12, password "changeit") names
 * s3.stub.test, lab-uploads.s3.stub.test, *.s3.stub.test and localhost; stubs/truststore.p12 holds
 * it for the app's -Djavax.net.ssl.trustStore. Both were made once with keytool:
 * <pre>
 * keytool -genkeypair -alias s3stub -keyalg EC -groupname secp256r1 -validity 36500 -dname CN=s3.stub.test \
 *   -ext SAN=dns:s3.stub.test,dns:lab-uploads.s3.stub.test,dns:*.s3.stub.test,dns:localhost,ip:127.0.0.1 \
 *   -keystore s3-stub-keystore.p12 -storetype PKCS12 -storepass changeit
 * keytool -exportcert -alias s3stub -keystore s3-stub-keystore.p12 -storepass changeit -file s3.cer
 * keytool -importcert -noprompt -alias s3stub -file s3.cer -keystore truststore.p12 -storetype PKCS12 -storepass changeit
 * </pre>
 */
public final class S3Stub {

    public static final String ACCESS_KEY = System.getProperty("stub.s3.accessKey", "stubkey");
    /** The endpoint host without port (the brand's bucket_url is this host and the port). */
    public static final String HOST = System.getProperty("stub.s3.host", "s3.stub.test");
    /** The folder the stand-in stores into when started by StubServer (not committed). */
    public static final Path DEFAULT_ROOT = Path.of(System.getProperty("stub.s3.root", "stubs/data/s3"));

    private final HttpsServer server;
    private final Path root;

    private S3Stub(HttpsServer server, Path root) {
        this.server = server;
        this.root = root;
    }

    /** Starts the stand-in on the port (0 picks a free one), storing under root. */
    public static S3Stub start(int port, Path root) throws Exception {
        Files.createDirectories(root);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        S3Stub stub = new S3Stub(server, root);
        server.createContext("/", stub::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return stub;
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = S3Stub.class.getResourceAsStream("/s3-stub-keystore.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public int port() { return server.getAddress().getPort(); }

    public Path root() { return root; }

    /** The brand's bucket_url for this stand-in: host and port. */
    public String bucketUrl() { return HOST + ":" + port(); }

    public void stop() { server.stop(0); }

    @Override
    public String toString() {
        return "https://" + bucketUrl() + " storing under " + root.toAbsolutePath();
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath().replace("+", "%2B"), StandardCharsets.UTF_8)
                    .replaceFirst("^/", "");
            String bucket;
            String key;
            if (host.endsWith("." + HOST)) {
                bucket = host.substring(0, host.length() - HOST.length() - 1);
                key = path;
            } else {
                int slash = path.indexOf('/');
                bucket = slash < 0 ? path : path.substring(0, slash);
                key = slash < 0 ? "" : path.substring(slash + 1);
            }
            Path file = root.resolve(bucket).resolve(key).normalize();
            Path meta = root.resolve(".meta").resolve(bucket).resolve(key + ".properties").normalize();
            if (bucket.isEmpty() || key.isEmpty() || !file.startsWith(root.resolve(bucket))) {
                error(ex, 400, "InvalidRequest", "Bucket and key needed");
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Only the access key in the header is looked at and the signature is never checked,
            // unlike S3, which rejects a bad signature with SignatureDoesNotMatch.
            boolean signed = auth != null && auth.contains("Credential=" + ACCESS_KEY + "/");
            if (auth != null && !signed) {
                error(ex, 403, "InvalidAccessKeyId", "The access key does not exist");
                return;
            }
            switch (ex.getRequestMethod()) {
                case "PUT" -> {
                    if (!signed) {
                        error(ex, 403, "AccessDenied", "Anonymous PUT not allowed");
                        return;
                    }
                    put(ex, file, meta);
                }
                case "GET" -> get(ex, file, meta, signed);
                case "DELETE" -> {
                    if (!signed) {
                        error(ex, 403, "AccessDenied", "Anonymous DELETE not allowed");
                        return;
                    }
                    Files.deleteIfExists(file);
                    Files.deleteIfExists(meta);
                    ex.sendResponseHeaders(204, -1);
                }
                // HEAD gets 405 in this stub, unlike S3, where HeadObject answers with the
                // object's headers.
                default -> error(ex, 405, "MethodNotAllowed", ex.getRequestMethod() + " not allowed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void put(HttpExchange ex, Path file, Path meta) throws Exception {
        // Any bucket is made on its first PUT here, whereas S3 answers NoSuchBucket for a bucket
        // that does not exist.
        Files.createDirectories(file.getParent());
        Files.createDirectories(meta.getParent());
        Path tmp = Files.createTempFile(file.getParent(), ".put", ".tmp");
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (InputStream in = new DigestInputStream(ex.getRequestBody(), md5)) {
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        Properties p = new Properties();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        p.setProperty("content-type", type != null ? type : "application/octet-stream");
        p.setProperty("acl", String.valueOf(ex.getRequestHeaders().getFirst("x-amz-acl")));
        try (OutputStream out = Files.newOutputStream(meta)) {
            p.store(out, null);
        }
        ex.getResponseHeaders().set("ETag", "\"" + HexFormat.of().formatHex(md5.digest()) + "\"");
        ex.sendResponseHeaders(200, -1);
    }

    private static void get(HttpExchange ex, Path file, Path meta, boolean signed) throws IOException {
        if (!Files.isRegularFile(file)) {
            error(ex, 404, "NoSuchKey", "The specified key does not exist.");
            return;
        }
        Properties p = new Properties();
        if (Files.exists(meta)) {
            try (InputStream in = Files.newInputStream(meta)) { p.load(in); }
        }
        if (!signed && !"public-read".equals(p.getProperty("acl"))) {
            error(ex, 403, "AccessDenied", "Access Denied");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", p.getProperty("content-type", "application/octet-stream"));
        long size = Files.size(file);
        // A Range header is ignored and the whole file is sent, whereas S3 answers 206 with only
        // the asked range.
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>"
                + message + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
