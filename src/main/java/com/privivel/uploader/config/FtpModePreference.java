/*
 * Stores one FTP connection mode in a text file under the app directory and keeps it in a static
 * cache, so the file is read at most once per run. get loads lazily and falls back to PASV_NAT
 * when the file is missing or unreadable. set updates the cache and then writes the file.
 * nextValue cycles through the enum order, and fallbackOrder builds a retry list that starts with
 * the current mode.
 */
package com.privivel.uploader.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists the user's preferred FTP connection mode across runs.
 */
public final class FtpModePreference {

    private static final Logger log = LoggerFactory.getLogger(FtpModePreference.class);
    private static final Path PREF_FILE = AppConfig.APP_DIR.resolve("ftp_mode.txt");

    public enum Mode {
        PASV_NAT ("Passive + NAT fix"),
        PASV     ("Passive"),
        EPSV     ("Extended Passive"),
        ACTIVE   ("Active");

        public final String label;
        Mode(String label) { this.label = label; }
    }

    private static final Mode DEFAULT = Mode.PASV_NAT;
    private static Mode cached;

    private FtpModePreference() {}

    public static Mode get() {
        if (cached != null) return cached;
        try {
            if (Files.exists(PREF_FILE)) {
                String val = Files.readString(PREF_FILE).trim();
                // Unknown text makes valueOf throw IllegalArgumentException; the broad catch below
                // handles it, so the default is used and cached.
                cached = Mode.valueOf(val);
                return cached;
            }
        } catch (Exception e) {
            log.warn("Failed to read FTP mode preference: {}", e.getMessage());
        }
        cached = DEFAULT;
        return cached;
    }

    public static void set(Mode mode) {
        // The cache changes before the write, so the chosen mode still applies for this run even
        // if saving fails.
        cached = mode;
        try {
            Files.writeString(PREF_FILE, mode.name());
            log.info("FTP mode set to {}", mode);
        } catch (IOException e) {
            log.warn("Failed to save FTP mode preference: {}", e.getMessage());
        }
    }

    public static Mode nextValue() {
        Mode[] all = Mode.values();
        // The modulo wraps the last mode around; for example, ACTIVE has ordinal 3, and (3 + 1) %
        // 4 = 0 gives PASV_NAT.
        Mode next = all[(get().ordinal() + 1) % all.length];
        set(next);
        return next;
    }

    /**
     * Returns a list of modes to try in order, starting with the user's
     * preferred mode, then falling back to other modes.
     */
    public static List<Mode> fallbackOrder() {
        // A LinkedHashSet keeps insertion order and drops the repeat, so a preferred EPSV gives
        // EPSV, PASV_NAT, PASV, ACTIVE.
        LinkedHashSet<Mode> order = new LinkedHashSet<>();
        order.add(get());
        order.add(Mode.PASV_NAT);
        order.add(Mode.EPSV);
        order.add(Mode.PASV);
        order.add(Mode.ACTIVE);
        return new ArrayList<>(order);
    }
}
