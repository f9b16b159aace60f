package com.privivel.uploader.upload;

import com.privivel.uploader.config.AppState;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.interceptor.Context;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.ContentStreamProvider;
import software.amazon.awssdk.http.SdkHttpRequest;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

/**
 * Uploads files to S3:
 * <ul>
 *   <li>Endpoint: {@code https://<bucketUrl>}</li>
 *   <li>Public URL: {@code https://<bucket>.<bucketUrl>/<key>}</li>
 *   <li>Region: {@code us-east-1}</li>
 *   <li>Payload sent unsigned ({@code x-amz-content-sha256: UNSIGNED-PAYLOAD})</li>
 *   <li>Public-read ACL on every object</li>
 * </ul>
 *
 * <p>The S3 client is cached and reused across uploads. It is only rebuilt when
 * the bucket URL or access key changes.</p>
 */
public class S3UploaderService {

    private static final Logger log = LoggerFactory.getLogger(S3UploaderService.class);

    private static final Object LOCK = new Object();
    /**
     * Written only while holding LOCK; volatile lets the unlocked fast path in getOrCreateClient
     * see a fully built client without taking the lock.
     */
    private static volatile S3Client cachedClient;
    /**
     * Read on the fast path without the lock, so a reader can pair a new client with an old
     * endpoint for a moment; the locked re-check settles it.
     */
    private static String cachedEndpoint;
    private static String cachedAccessKey;

    /**
     * Uploads a local file to S3 synchronously, blocking the calling thread.
     *
     * @param file     local file to upload
     * @param key      S3 object key path
     * @param onUpload optional callback — invoked with cumulative bytes sent as the body is streamed,
     *                 and called once more with the full file size if the request completes.
     *                 Progress fires while the file is actually being read (driven by the
     *                 AWS SDK reading the body), not before the request is submitted.
     * @return public S3 URL for the uploaded file
     * @throws software.amazon.awssdk.core.exception.SdkException on upload failure
     */
    public static String uploadSync(File file, String key, Consumer<Long> onUpload) {
        AppState state = AppState.getInstance();
        // Only the first four characters of the access key are logged; a key of four characters or
        // fewer is shown as "(null)", the same as a missing key.
        log.info("S3 upload — bucket={} bucketUrl={} accessKey={}... key={}",
                state.getBucketName(), state.getBucketUrl(),
                state.getAwsAccessKeyId() != null && state.getAwsAccessKeyId().length() > 4
                        ? state.getAwsAccessKeyId().substring(0, 4) + "****"
                        : "(null)",
                key);
        S3Client s3 = getOrCreateClient(state);

        String contentType;
        try {
            // probeContentType may return null or throw; both fall back to
            // application/octet-stream below, so a failed probe never stops the upload.
            contentType = Files.probeContentType(file.toPath());
        } catch (Exception e) {
            contentType = null;
        }
        if (contentType == null) contentType = "application/octet-stream";

        PutObjectRequest request = PutObjectRequest.builder()
                .bucket(state.getBucketName())
                .key(key)
                .contentType(contentType)
                .acl(ObjectCannedACL.PUBLIC_READ)
                .build();

        // The onUpload callback is wired onto the body stream rather than fired before the
        // call, so progress only advances while bytes are actually being read. If the stream
        // never gets read (request fails early), the callback never fires either.
        s3.putObject(request, countingBody(file, contentType, onUpload));
        // Reports the full length even when the stream callbacks already reached it, so the caller
        // sees the final total once more; a failed putObject throws first and skips this.
        if (onUpload != null) onUpload.accept(file.length());

        // Virtual-hosted style URL built from the same state values as the request; a key with
        // spaces or other unsafe characters is placed in the URL without encoding.
        String url = "https://" + state.getBucketName() + "." + state.getBucketUrl() + "/" + key;
        log.info("Uploaded {} → {}", file.getName(), url);
        return url;
    }

    /**
     * Async version returning a {@link CompletableFuture}.
     * Runs in the common ForkJoinPool.
     */
    public static CompletableFuture<String> upload(File file, String key, Consumer<Long> onUpload) {
        // The caller's thread never blocks; an SdkException from uploadSync completes the future
        // exceptionally instead of being thrown here.
        return CompletableFuture.supplyAsync(() -> uploadSync(file, key, onUpload));
    }

    // ── Client management ─────────────────────────────────────────────────

    private static S3Client getOrCreateClient(AppState state) {
        // These two values are the cache key; a changed secret key alone does not rebuild the
        // client.
        String endpoint = state.getBucketUrl();
        String accessKey = state.getAwsAccessKeyId();

        // Fast path: client already built for these credentials
        if (cachedClient != null
                && Objects.equals(endpoint, cachedEndpoint)
                && Objects.equals(accessKey, cachedAccessKey)) {
            return cachedClient;
        }

        synchronized (LOCK) {
            // Double-check after acquiring lock
            if (cachedClient != null
                    && Objects.equals(endpoint, cachedEndpoint)
                    && Objects.equals(accessKey, cachedAccessKey)) {
                return cachedClient;
            }

            // Close the old client if credentials changed
            if (cachedClient != null) {
                try {
                    cachedClient.close();
                    log.info("Closed previous S3 client (endpoint/credentials changed)");
                } catch (Exception e) {
                    log.warn("Error closing old S3 client: {}", e.getMessage());
                }
                cachedClient = null;
            }

            // The closed client is no longer cached, so if buildClient throws, a later call builds
            // a new client rather than returning the closed one.
            cachedClient = buildClient(state);
            // The endpoint and key are assigned after cachedClient, so an unlocked reader can
            // briefly see the new client with the old values and fall through to the lock.
            cachedEndpoint = endpoint;
            cachedAccessKey = accessKey;
            return cachedClient;
        }
    }

    /**
     * Explicitly closes and clears the cached S3 client, so the next upload
     * builds a fresh client with the current credentials.
     */
    public static void invalidateClient() {
        synchronized (LOCK) {
            if (cachedClient != null) {
                try {
                    cachedClient.close();
                    log.info("S3 client invalidated");
                } catch (Exception e) {
                    log.warn("Error closing S3 client during invalidation: {}", e.getMessage());
                }
                cachedClient = null;
                cachedEndpoint = null;
                cachedAccessKey = null;
            }
        }
    }

    /**
     * Shuts down the cached S3 client, releasing its threads and connections.
     */
    public static void shutdown() {
        invalidateClient();
    }

    // ── Private ────────────────────────────────────────────────────────────

    private static S3Client buildClient(AppState state) {
        AwsBasicCredentials creds = AwsBasicCredentials.create(
                state.getAwsAccessKeyId(), state.getAwsSecretAccessKey());
        String bucketUrl = state.getBucketUrl();
        String endpoint = "https://" + bucketUrl;
        log.info("S3 client — endpoint={}", endpoint);
        try {
            return S3Client.builder()
                    .credentialsProvider(StaticCredentialsProvider.create(creds))
                    .endpointOverride(new URI(endpoint))
                    .region(Region.US_EAST_1)
                    // Send the payload unsigned
                    .overrideConfiguration(ClientOverrideConfiguration.builder()
                            .addExecutionInterceptor(UNSIGNED_PAYLOAD_INTERCEPTOR)
                            .build())
                    .build();
        } catch (Exception e) {
            log.error("Failed to build S3 client with endpoint {}: {}", endpoint, e.getMessage());
            // URISyntaxException and builder failures are wrapped unchecked so callers of
            // uploadSync see one runtime failure type.
            throw new RuntimeException("Invalid S3 endpoint: " + endpoint, e);
        }
    }

    private static final ExecutionInterceptor UNSIGNED_PAYLOAD_INTERCEPTOR =
            new ExecutionInterceptor() {
                @Override
                public SdkHttpRequest modifyHttpRequest(
                        Context.ModifyHttpRequest ctx, ExecutionAttributes attrs) {
                    // Added to every request this client sends, marking the body hash as not
                    // computed.
                    return ctx.httpRequest().toBuilder()
                            .putHeader("x-amz-content-sha256", "UNSIGNED-PAYLOAD")
                            .build();
                }
            };

    /**
     * Builds a {@link RequestBody} that streams the file and reports cumulative bytes read
     * through {@code onProgress}, if given.
     */
    private static RequestBody countingBody(File file, String contentType, Consumer<Long> onProgress) {
        // The length is taken once; if the file changes size before the body is read, the declared
        // Content-Length no longer matches.
        long length = file.length();
        // The SDK may call the provider more than once, for example on a retry; each call opens a
        // new stream, so counts restart from zero.
        ContentStreamProvider provider = () -> {
            try {
                InputStream in = new BufferedInputStream(new FileInputStream(file));
                return onProgress == null ? in : new CountingInputStream(in, onProgress);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
        return RequestBody.fromContentProvider(provider, length, contentType);
    }

    /** Counts bytes read through the wrapped stream and invokes the callback with the running total. */
    private static final class CountingInputStream extends FilterInputStream {
        private final Consumer<Long> cb;
        private long count;
        CountingInputStream(InputStream in, Consumer<Long> cb) { super(in); this.cb = cb; }
        @Override public int read() throws IOException {
            int b = super.read();
            // A read returning -1 at end of stream is neither counted nor reported.
            if (b >= 0) { count++; cb.accept(count); }
            return b;
        }
        @Override public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            // Fires once per chunk with the running total; a 10,000-byte file read in 8,192-byte
            // chunks reports 8192, then 10000.
            if (n > 0) { count += n; cb.accept(count); }
            return n;
        }
    }
}
