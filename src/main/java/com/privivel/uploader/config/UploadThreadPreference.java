/*
 * Stores the upload thread count in a text file and caches it in a static int. Stored text that
 * cannot be parsed, or that falls outside 1 to 16, is replaced by 8. setThreadCount clamps its
 * input to that range before caching and saving. nextValue steps up through 1, 2, 3, 4, 6, 8, 12,
 * 16 and then wraps back to 1.
 */
package com.privivel.uploader.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists the user's preferred number of concurrent upload threads.
 */
public final class UploadThreadPreference {

    private static final Logger log = LoggerFactory.getLogger(UploadThreadPreference.class);
    private static final Path PREF_FILE = AppConfig.APP_DIR.resolve("upload_threads.txt");

    private static final int DEFAULT_THREADS = 8;
    private static final int MIN_THREADS = 1;
    private static final int MAX_THREADS = 16;

    /**
     * A value of -1 means nothing has been loaded yet; any positive value is a loaded or set
     * count.
     */
    private static int cached = -1;

    private UploadThreadPreference() {}

    public static int getThreadCount() {
        if (cached > 0) return cached;
        try {
            if (Files.exists(PREF_FILE)) {
                String val = Files.readString(PREF_FILE).trim();
                int parsed = Integer.parseInt(val);
                // An out-of-range stored value such as 20 is ignored, and the default 8 is cached
                // without rewriting the file.
                if (parsed >= MIN_THREADS && parsed <= MAX_THREADS) {
                    cached = parsed;
                    return cached;
                }
            }
        } catch (Exception e) {
            log.warn("Failed to read upload thread preference: {}", e.getMessage());
        }
        cached = DEFAULT_THREADS;
        return cached;
    }

    public static void setThreadCount(int count) {
        // Clamps the input to the range before caching; for example, 0 becomes 1 and 40 becomes
        // 16.
        cached = Math.max(MIN_THREADS, Math.min(MAX_THREADS, count));
        try {
            Files.writeString(PREF_FILE, String.valueOf(cached));
        } catch (IOException e) {
            log.warn("Failed to save upload thread preference: {}", e.getMessage());
        }
    }

    public static int nextValue() {
        int current = getThreadCount();
        int next;
        // Each value moves to the next step up, and values off the ladder round up; for example, 5
        // gives 6, 7 gives 8, and 16 wraps to 1.
        if      (current < 2)  next = 2;
        else if (current < 3)  next = 3;
        else if (current < 4)  next = 4;
        else if (current < 6)  next = 6;
        else if (current < 8)  next = 8;
        else if (current < 12) next = 12;
        else if (current < 16) next = 16;
        else                   next = 1;
        setThreadCount(next);
        return next;
    }
}
