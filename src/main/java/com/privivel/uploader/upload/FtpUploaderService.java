package com.privivel.uploader.upload;

import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.FtpModePreference;
import com.privivel.uploader.model.FtpDetail;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FTP/FTPS file upload service backed by Apache Commons Net.
 *
 * <p>Every connect prefers a single IPv4 address of the host; the data
 * connection mode comes from {@link FtpModePreference} or the session
 * override ({@link #setModeOverride}). With {@code AppConfig.FTP_USE_FTPS}
 * set, {@link FTPSClient} is used (implicit TLS on port 990, explicit
 * otherwise).
 *
 * <p>Uploads can either share one connection across many sequential
 * uploads ({@code uploadOnClient}, kept alive by the caller) or open a fresh
 * one per file ({@code uploadSync}, which disconnects in a {@code finally}).
 */
public class FtpUploaderService {

    private static final Logger log = LoggerFactory.getLogger(FtpUploaderService.class);
    private static final int TRANSFER_BUFFER = 1024 * 1024; // 1 MB

    /**
     * True if anything in the cause chain looks like a connection-level
     * failure: a timeout, the server refusing for being over its connection
     * limit ("Too many connections", 421, "maximum number of clients", ...),
     * a PASV problem, or a reset/closed/broken connection.
     */
    public static boolean isConnectionLimitError(Throwable t) {
        // Walks the whole cause chain, so a wrapped IOException inside a RuntimeException from
        // uploadOnClient still matches.
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (cause instanceof SocketTimeoutException) {
                // String.valueOf turns a null message into "null", so a timeout with no message
                // falls through to the message checks below and is skipped there.
                String m = String.valueOf(cause.getMessage()).toLowerCase();
                if (m.contains("read timed") || m.contains("connect timed")
                        || m.contains("timed out")) {
                    return true;
                }
            }
            String msg = cause.getMessage();
            // A cause with no message can only match via the timeout branch above; move on to its
            // own cause.
            if (msg == null) continue;
            String m = msg.toLowerCase();
            // Plain substring tests on the lowercased message: "421" counts only as a reply code
            // (also a login refusal's reply after ": "), so a remote path holding those digits does
            // not match, and "pasv" also matches the whole "pasv" family of reply texts.
            if (m.contains("too many connections")
                    || m.contains("connection limit")
                    || m.startsWith("421") || m.contains("reply 421") || m.contains("response 421")
                    || m.contains(": 421")
                    || m.contains("530 sorry, the maximum number")
                    || m.contains("maximum number of clients")
                    || m.contains("pasv")
                    || m.contains("connection reset")
                    || m.contains("connection closed")
                    || m.contains("broken pipe")) {
                return true;
            }
        }
        return false;
    }

    /** Asynchronous FTP upload (convenience wrapper). */
    public static CompletableFuture<String> upload(File file, String remotePath,
                                                   Consumer<Long> progressCallback) {
        // Runs on the common ForkJoinPool; a failure surfaces as a CompletionException wrapping
        // the RuntimeException from uploadSync.
        return CompletableFuture.supplyAsync(() -> uploadSync(file, remotePath, progressCallback));
    }

    /** Synchronous FTP upload using the default FTP detail from app config.
     *  Opens and closes a fresh connection — prefer {@link #uploadOnClient} for batches. */
    public static String uploadSync(File file, String remotePath, Consumer<Long> progressCallback) {
        FtpDetail detail = getDefaultFtpDetail();
        if (detail == null) throw new RuntimeException("No FTP configuration available.");
        // Connect failure throws before the try, so there is no client to disconnect in that case.
        FTPClient client = createAndConnect(detail);
        try {
            // Passing no detail and no directory set: a dead connection here is not reconnected,
            // and every directory in the path is sent MKD again.
            return uploadOnClient(client, file, remotePath, progressCallback, null);
        } finally {
            disconnect(client);
        }
    }

    /**
     * Upload a single file onto an existing, already-connected client.
     *
     * <p>If the underlying connection has died, the client is reconnected
     * in place using {@code detail} before the upload.
     */
    public static String uploadOnClient(FTPClient client, FtpDetail detail,
                                        File file, String remotePath,
                                        Consumer<Long> progressCallback) {
        return uploadOnClient(client, detail, file, remotePath, progressCallback, null);
    }

    /**
     * Overload taking a caller-owned {@code Set<String> ensuredDirs} that
     * remembers which directories were already created, so each unique
     * directory is only issued MKDs once.
     */
    public static String uploadOnClient(FTPClient client, FtpDetail detail,
                                        File file, String remotePath,
                                        Consumer<Long> progressCallback,
                                        Set<String> ensuredDirs) {
        // isAvailable also catches a socket that is still marked connected but already closed by
        // the peer.
        if (!client.isConnected() || !client.isAvailable()) {
            log.warn("FTP connection lost, reconnecting for {}", file.getName());
            try {
                // Reuses the same client object, so the caller's reference stays valid after a
                // reconnect.
                reconnect(client, detail);
            } catch (IOException re) {
                throw new RuntimeException("FTP reconnect failed: " + re.getMessage(), re);
            }
        }
        return uploadOnClient(client, file, remotePath, progressCallback, ensuredDirs);
    }

    /** Creates the target directory if needed, streams the file with STOR
     *  and waits for the server to confirm the transfer. */
    private static String uploadOnClient(FTPClient client, File file,
                                          String remotePath,
                                          Consumer<Long> progressCallback,
                                          Set<String> ensuredDirs) {
        log.info("FTP uploading {} → {}", file.getName(), remotePath);
        try {
            // Ensure target directory tree exists.
            int lastSlash = remotePath.lastIndexOf('/');
            // A path with no slash, or only a leading one such as "/a.pdf", goes straight into the
            // current directory without MKD.
            if (lastSlash > 0) {
                String dir = remotePath.substring(0, lastSlash);
                // The directory is remembered only after mkdirs succeeds, so a failed attempt is
                // tried again on the next file.
                if (ensuredDirs == null || !ensuredDirs.contains(dir)) {
                    mkdirs(client, dir);
                    if (ensuredDirs != null) ensuredDirs.add(dir);
                }
            }

            long startNanos = System.nanoTime();
            // Resources close in reverse order: the data stream closes first, which ends the
            // transfer before completePendingCommand below.
            try (BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file), TRANSFER_BUFFER);
                 OutputStream out = client.storeFileStream(remotePath)) {
                // storeFileStream returns null when the server rejects STOR; the reply code and
                // text explain why.
                if (out == null) {
                    throw new IOException("FTP storeFileStream returned null for "
                            + remotePath + " (reply " + client.getReplyCode()
                            + ": " + client.getReplyString().trim() + ")");
                }
                byte[] buf = new byte[TRANSFER_BUFFER];
                long sent = 0;
                int n;
                while ((n = fis.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    sent += n;
                    // Reports the cumulative byte count after each chunk of up to 1 MB, not the
                    // chunk size.
                    if (progressCallback != null) progressCallback.accept(sent);
                }
            }

            // After closing the data stream, the server hasn't necessarily
            // completed the operation — call completePendingCommand().
            if (!client.completePendingCommand()) {
                throw new IOException("FTP transfer not completed for "
                        + remotePath + " (reply " + client.getReplyCode()
                        + ": " + client.getReplyString().trim() + ")");
            }

            // Measured from before STOR, so the time includes opening the data connection but not
            // directory creation.
            long elapsedMs = (System.nanoTime() - startNanos) / 1_000_000;
            log.info("FTP uploaded {} ({}) in {} ({}) → {}",
                    file.getName(), formatSize(file.length()),
                    formatDuration(elapsedMs), formatRate(file.length(), elapsedMs), remotePath);
            return remotePath;
        } catch (IOException e) {
            log.error("FTP upload failed for {}: {}", file.getName(), e.getMessage(), e);
            // Every IOException, including the null stream and incomplete transfer above, reaches
            // the caller as a RuntimeException.
            throw new RuntimeException("FTP upload failed: " + e.getMessage(), e);
        }
    }

    /** Create and connect a new FTP client for the given detail.
     *  The returned client can be used for multiple {@link #uploadOnClient} calls
     *  and must then be closed via {@link #disconnect}. */
    public static FTPClient createAndConnect(FtpDetail detail) {
        try {
            // On a refused connect, failed login or failed transfer setup, connectAndLogin has
            // already disconnected before throwing.
            return connectAndLogin(newClient(detail), detail);
        } catch (IOException e) {
            throw new RuntimeException("FTP connection failed: " + e.getMessage(), e);
        }
    }

    /** Disconnect + reconnect a client in place, used when the connection
     *  was found no longer connected or available. */
    private static void reconnect(FTPClient client, FtpDetail detail) throws IOException {
        // Errors on the old connection are ignored; only the new connect can fail the reconnect.
        try { client.disconnect(); } catch (Exception ignored) {}
        connectAndLogin(client, detail);
        log.info("FTP reconnected to {}:{}", detail.getFtp_host(), portOf(detail));
    }

    /** Build an unconnected client of the right flavour (plain FTP or FTPS)
     *  with connect/default timeouts applied. FTPS uses {@code implicit=true}
     *  for port 990 and explicit TLS otherwise. */
    private static FTPClient newClient(FtpDetail detail) {
        FTPClient client;
        if (AppConfig.FTP_USE_FTPS) {
            // Port 990 means implicit TLS from the first byte; any other port negotiates TLS after
            // connecting.
            boolean implicit = (portOf(detail) == 990);
            client = new FTPSClient(implicit);
            // No trust manager of its own: the JVM's trust store checks the server's certificate
            // chain, as for the app's other TLS connections (the default checks only the dates).
            ((FTPSClient) client).setTrustManager(null);
        } else {
            client = new FTPClient();
        }
        // Timeouts in milliseconds: 20 s to open the socket, 25 s for control replies.
        client.setConnectTimeout(20_000);
        client.setDefaultTimeout(25_000);
        return client;
    }

    /** Resolve the control host to one stable address, connect, and log in. */
    private static FTPClient connectAndLogin(FTPClient client, FtpDetail detail) throws IOException {
        String host = detail.getFtp_host();
        int port = portOf(detail);
        log.info("{} connecting to {}:{} user={}",
                client instanceof FTPSClient ? "FTPS" : "FTP", host, port, detail.getFtp_username());
        // Connect by IPv4 address when one exists, so the control connection
        // (and with it the passive data connections) stays on IPv4; fall back
        // to connecting by name otherwise.
        InetAddress addr = resolveIPv4(host);
        if (addr != null) {
            log.info("FTP resolving {} -> {} (IPv4, forces PASV)", host, addr.getHostAddress());
            // The passive NAT workaround below points data connections at this address, so it has
            // to be the IPv4 address in use.
            client.connect(addr, port);
        } else {
            log.warn("FTP no IPv4 address for {} — connecting by name (may use EPSV)", host);
            client.connect(host, port);
        }
        // The welcome reply must be 2xx; a 421 greeting from an overloaded server fails here.
        int reply = client.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            // Disconnects before throwing so a refused or failed session leaves no open socket.
            disconnect(client);
            throw new IOException("FTP server refused connection (reply " + reply + ")");
        }
        log.info("FTP connected, reply: {}", client.getReplyString());

        boolean loginOk = client.login(detail.getFtp_username(), detail.getFtp_password());
        if (!loginOk) {
            // Read before disconnect, which clears the reply text.
            String reason = client.getReplyString();
            disconnect(client);
            throw new IOException("FTP login failed for user " + detail.getFtp_username()
                    + ": " + reason);
        }
        // Transfer settings are applied after login, since servers reject PBSZ/PROT and TYPE
        // before authentication.
        try {
            configureClient(client);
        } catch (IOException e) {
            disconnect(client);
            throw e;
        }
        return client;
    }

    private static int portOf(FtpDetail detail) {
        // A zero or negative port falls back to the standard FTP control port 21, even with FTPS.
        return detail.getFtp_port() > 0 ? detail.getFtp_port() : 21;
    }

    /**
     * Post-login transfer configuration. FTPS gets PBSZ 0 + PROT P first;
     * then binary mode, the data connection mode
     * ({@link #applyDataConnectionMode}), buffer size and data timeout.
     */
    private static void configureClient(FTPClient client) throws IOException {
        if (client instanceof FTPSClient ftps) {
            ftps.execPBSZ(0);   // buffer-size negotiation — must precede PROT
            ftps.execPROT("P"); // protect data connections with TLS too
        }
        // Binary mode keeps line endings and other bytes unchanged; ASCII mode would alter them.
        client.setFileType(FTPClient.BINARY_FILE_TYPE);
        applyDataConnectionMode(client);
        // Matches the 1 MB read buffer used in the upload loop.
        client.setBufferSize(TRANSFER_BUFFER);
        // 25 s without data on a transfer socket ends the transfer with a timeout.
        client.setDataTimeout(Duration.ofSeconds(25));
    }

    /**
     * In-memory override of {@link FtpModePreference} for the current
     * session. Takes priority over the persisted preference when set.
     */
    private static volatile FtpModePreference.Mode modeOverride = null;

    /** Sets a session-scoped override (null clears it). */
    public static void setModeOverride(FtpModePreference.Mode mode) {
        modeOverride = mode;
    }

    /**
     * Configures the data-connection mode, reading the in-memory session
     * override first and the persisted preference otherwise.
     */
    private static void applyDataConnectionMode(FTPClient client) {
        FtpModePreference.Mode mode = modeOverride != null ? modeOverride : FtpModePreference.get();
        switch (mode) {
            case PASV_NAT -> {
                client.enterLocalPassiveMode();
                client.setUseEPSVwithIPv4(false);
                // Ignores the address in the PASV reply and uses the control connection's peer
                // address, for servers that report a private address.
                client.setPassiveNatWorkaroundStrategy(advertised -> client.getRemoteAddress().getHostAddress());
            }
            case PASV -> {
                client.enterLocalPassiveMode();
                client.setUseEPSVwithIPv4(false);
                client.setPassiveNatWorkaroundStrategy(null);
            }
            case EPSV -> {
                client.enterLocalPassiveMode();
                client.setUseEPSVwithIPv4(true);
                client.setPassiveNatWorkaroundStrategy(null);
            }
            // Active mode has the server connect back to this machine.
            case ACTIVE -> client.enterLocalActiveMode();
        }
        log.info("FTP data-connection mode: {}", mode);
    }

    // ── Transfer diagnostics helpers ──────────────────────────────────────

    private static String formatSize(long bytes) {
        if (bytes >= 1_073_741_824L) return String.format("%.2f GB", bytes / 1_073_741_824.0);
        if (bytes >= 1_048_576L)     return String.format("%.1f MB", bytes / 1_048_576.0);
        if (bytes >= 1024)           return String.format("%.0f KB", bytes / 1024.0);
        return bytes + " B";
    }

    private static String formatDuration(long ms) {
        // 125000 ms gives "2m 5s"; seconds are truncated, not rounded.
        if (ms >= 60_000) return String.format("%dm %ds", ms / 60_000, (ms % 60_000) / 1_000);
        if (ms >= 1_000)  return String.format("%.1fs", ms / 1_000.0);
        return ms + "ms";
    }

    private static String formatRate(long bytes, long ms) {
        // Transfers under 1 ms would divide by zero, so no rate is shown.
        if (ms <= 0) return "—";
        // 10485760 bytes in 2000 ms gives 5.00 MB/s.
        double mbps = (bytes / 1_048_576.0) / (ms / 1_000.0);
        return String.format("%.2f MB/s", mbps);
    }

    /** Safely disconnect the FTP client, ignoring I/O errors during close. */
    public static void disconnect(FTPClient client) {
        if (client == null) return;
        try {
            if (client.isConnected()) client.disconnect();
        } catch (IOException e) {
            log.debug("FTP disconnect error (ignored): {}", e.getMessage());
        }
    }

    /** Resolves to an IPv4 address, or null if none found. */
    private static InetAddress resolveIPv4(String host) {
        try {
            for (InetAddress a : InetAddress.getAllByName(host)) {
                // Takes the first IPv4 address in resolver order; a name with only IPv6 addresses
                // returns null.
                if (a instanceof Inet4Address) return a;
            }
        } catch (Exception e) {
            log.warn("Could not resolve IPv4 for {}: {}", host, e.getMessage());
        }
        return null;
    }

    // ── Directory creation ─────────────────────────────────────────────────

    /** Create the full directory tree on the FTP server (idempotent). */
    private static void mkdirs(FTPClient client, String path) throws IOException {
        // Keeps the path absolute or relative as given, as STOR reads it: "/a//b" creates "/a" then
        // "/a/b", while "a/b" creates "a" then "a/b" under the current (login) directory.
        String[] parts = path.split("/");
        StringBuilder current = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (current.length() > 0 || path.startsWith("/")) current.append("/");
            current.append(part);
            String dir = current.toString();
            // Each level is tried in turn, so parents exist before their children.
            boolean made = client.makeDirectory(dir);
            if (!made) {
                int reply = client.getReplyCode();
                // 550 covers both "already exists" and other refusals, which
                // cannot be told apart reliably, so it is treated as "exists".
                // Any other reply fails the upload.
                if (reply == 550) {
                    log.debug("FTP directory already exists (or 550): {}", dir);
                } else {
                    throw new IOException("Cannot create FTP directory '" + dir
                            + "' (reply " + reply + ": " + client.getReplyString().trim() + ")");
                }
            }
        }
    }

    /**
     * Returns the default FTP credential from AppState, or null if none configured.
     */
    public static FtpDetail getDefaultFtpDetail() {
        // Null or empty list and no default entry both return null, and uploadSync throws on null.
        List<FtpDetail> details = AppState.getInstance().getFtpDetails();
        if (details == null || details.isEmpty()) return null;
        // With several entries marked default, the first one in list order wins.
        FtpDetail def = details.stream()
                .filter(FtpDetail::isFtp_isdefault)
                .findFirst()
                .orElse(null);
        if (def != null) {
            log.debug("Using default FTP: host={} port={} user={}",
                    def.getFtp_host(), def.getFtp_port(), def.getFtp_username());
        } else {
            log.debug("No default FTP detail found ({} details exist but none marked default)",
                    details.size());
        }
        return def;
    }
}
