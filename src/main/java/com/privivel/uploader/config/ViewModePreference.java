/*
 * Stores the default view mode, list or grid, in a text file and caches it after the first read.
 * Any stored content other than exactly "grid" counts as list. set normalizes any other string to
 * list before caching and saving.
 */
package com.privivel.uploader.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists the user's default file view mode (LIST or GRID) across sessions.
 */
public final class ViewModePreference {

    private static final Logger log = LoggerFactory.getLogger(ViewModePreference.class);
    private static final Path PREF_FILE = AppConfig.APP_DIR.resolve("viewmode.txt");

    public static final String LIST = "list";
    public static final String GRID = "grid";

    private static String cached;

    private ViewModePreference() {}

    public static String getDefaultViewMode() {
        if (cached != null) return cached;
        try {
            if (Files.exists(PREF_FILE)) {
                String val = Files.readString(PREF_FILE).trim();
                // Empty or any other text, including "list", falls through to LIST, which is then
                // cached.
                if (GRID.equals(val)) { cached = GRID; return GRID; }
            }
        } catch (IOException e) {
            log.warn("Failed to read view mode preference: {}", e.getMessage());
        }
        cached = LIST;
        return LIST;
    }

    public static void setDefaultViewMode(String mode) {
        // GRID.equals(null) is false, so a null mode becomes LIST; the cache is set before the
        // write, so it holds even if saving fails.
        cached = GRID.equals(mode) ? GRID : LIST;
        try {
            Files.writeString(PREF_FILE, cached);
        } catch (IOException e) {
            log.warn("Failed to save view mode preference: {}", e.getMessage());
        }
    }

    public static boolean isGrid() { return GRID.equals(getDefaultViewMode()); }
}
