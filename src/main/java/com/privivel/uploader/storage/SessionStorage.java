/*
 * Saves and loads login sessions and address usage as JSON files under the app directory, through
 * one shared Jackson mapper. The current session and each per-user session are written through
 * ownerOnly, so their files are restricted before any content goes in. The address history is a
 * single list that every save reads, updates and rewrites whole. Read failures are logged and give
 * null or an empty list, and write failures are logged and swallowed, so the public methods do not
 * throw for I/O.
 */
package com.privivel.uploader.storage;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.model.LastAddressUsed;
import com.privivel.uploader.model.SavedSession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistence layer for sessions and address usage.
 *
 *  AppConfig.APP_DIR/
 *    login.json              – current logged-in session
 *    LoginSessions/          – one JSON per account  (<userId>.json)
 *    address_used.json       – address usage per (user, brand) pair
 */
public class SessionStorage {

    private static final Logger log = LoggerFactory.getLogger(SessionStorage.class);
    private static final ObjectMapper mapper = new ObjectMapper();

    private static final Path SESSIONS_DIR = AppConfig.APP_DIR.resolve("LoginSessions");
    private static final File CURRENT_FILE  = AppConfig.APP_DIR.resolve("login.json").toFile();
    private static final File ADDRESS_FILE  = AppConfig.APP_DIR.resolve("address_used.json").toFile();

    static {
        try {
            // Runs once on class load; if it fails, only a log line is left, and later per-user
            // saves fail and are logged too.
            Files.createDirectories(SESSIONS_DIR);
        } catch (IOException e) {
            log.error("Could not create LoginSessions directory: {}", e.getMessage());
        }
    }

    // ── Current session (login.json) ─────────────────────────────────────────

    public static void saveCurrentSession(SavedSession session) {
        try {
            // Overwrites any previous file, so only one current session is kept.
            mapper.writeValue(ownerOnly(CURRENT_FILE), session);
            log.debug("Saved current session for {}", session.getEmail());
        } catch (IOException e) {
            log.error("Failed to save current session: {}", e.getMessage());
        }
    }

    public static SavedSession loadCurrentSession() {
        // A missing file and an unparsable one both return null, so callers cannot tell them
        // apart.
        if (!CURRENT_FILE.exists()) return null;
        try {
            return mapper.readValue(CURRENT_FILE, SavedSession.class);
        } catch (IOException e) {
            log.warn("Could not load current session: {}", e.getMessage());
            return null;
        }
    }

    public static void clearCurrentSession() {
        if (CURRENT_FILE.exists()) CURRENT_FILE.delete();
    }

    /**
     * A saved session holds the password that auto-login and account switching sign in with, so
     * its file is made readable and writable by its owner alone before it is written (where the
     * file system has POSIX permissions; elsewhere the user's profile folder keeps it).
     */
    private static File ownerOnly(File file) throws IOException {
        // createNewFile does nothing when the file exists, so permissions are set, or reset, on an
        // existing file too; creating the file first means it is restricted before the mapper
        // writes into it.
        file.createNewFile();
        try {
            Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException notPosix) {
            // Windows: no POSIX permissions
        }
        return file;
    }

    // ── Per-user sessions (LoginSessions/<userId>.json) ──────────────────────

    public static void saveUserSession(SavedSession session) {
        // Sessions without a user id are not stored, because the id names the file; saving the
        // same id again replaces the earlier file.
        if (session.getUserId() == null) return;
        File file = SESSIONS_DIR.resolve(session.getUserId() + ".json").toFile();
        try {
            mapper.writeValue(ownerOnly(file), session);
            log.debug("Saved user session for userId={}", session.getUserId());
        } catch (IOException e) {
            log.error("Failed to save user session: {}", e.getMessage());
        }
    }

    public static List<SavedSession> loadAllUserSessions() {
        List<SavedSession> sessions = new ArrayList<>();
        File dir = SESSIONS_DIR.toFile();
        // Only .json files are read, and one that fails to parse is skipped so the others still
        // load; listFiles gives null for a missing or unreadable folder, which yields an empty
        // list, and the order follows the directory listing.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files == null) return sessions;
        for (File f : files) {
            try {
                SavedSession s = mapper.readValue(f, SavedSession.class);
                sessions.add(s);
            } catch (IOException e) {
                log.warn("Could not parse session file {}: {}", f.getName(), e.getMessage());
            }
        }
        return sessions;
    }

    public static void deleteUserSession(String userId) {
        File file = SESSIONS_DIR.resolve(userId + ".json").toFile();
        if (file.exists()) {
            file.delete();
            log.debug("Deleted session for userId={}", userId);
        }
    }

    // ── Address used (address_used.json) ─────────────────────────────────────

    public static LastAddressUsed loadLastAddress(String userId, String brandId) {
        // Both ids must be non-null, since equals is called on them. Among this user's entries for
        // this brand, the highest usedCounter wins: counters 3 and 5 pick the 5; on a tie
        // Stream.max keeps the earlier entry, and no match gives null.
        List<LastAddressUsed> all = loadAddressList();
        return all.stream()
                .filter(a -> userId.equals(a.getUserUniqueId()) && brandId.equals(a.getBrandId()))
                .max((a, b) -> Integer.compare(a.getUsedCounter(), b.getUsedCounter()))
                .orElse(null);
    }

    public static void saveLastAddress(int option, String addressId, String userId, String brandId) {
        List<LastAddressUsed> all = loadAddressList();

        // Find existing entry for same (user, brand, option, addressId)
        boolean found = false;
        // An entry matches only on all four keys, with a null addressId matching only a stored
        // null; the first match has its counter raised by one.
        for (LastAddressUsed a : all) {
            if (userId.equals(a.getUserUniqueId())
                    && brandId.equals(a.getBrandId())
                    && a.getOption() == option
                    && (addressId == null
                        ? a.getSelectedAddressId() == null
                        : addressId.equals(a.getSelectedAddressId()))) {
                a.setUsedCounter(a.getUsedCounter() + 1);
                found = true;
                break;
            }
        }
        if (!found) {
            all.add(new LastAddressUsed(option, addressId, userId, brandId));
        }

        try {
            // The whole list is rewritten; because an unreadable file loads as empty, the next
            // save keeps only the entry just added.
            mapper.writeValue(ADDRESS_FILE, all);
        } catch (IOException e) {
            log.error("Failed to save address_used.json: {}", e.getMessage());
        }
    }

    private static List<LastAddressUsed> loadAddressList() {
        // Missing and unreadable files both give a fresh mutable list, which saveLastAddress needs
        // in order to append.
        if (!ADDRESS_FILE.exists()) return new ArrayList<>();
        try {
            return mapper.readValue(ADDRESS_FILE, new TypeReference<List<LastAddressUsed>>() {});
        } catch (IOException e) {
            log.warn("Could not load address_used.json: {}", e.getMessage());
            return new ArrayList<>();
        }
    }

    // ── Generic helpers ──────────────────────────────────────────────────────

    public static <T> void saveJson(String filename, T object) {
        // The name is resolved against the app directory as given, and any existing file of that
        // name is overwritten.
        File file = AppConfig.APP_DIR.resolve(filename).toFile();
        try {
            mapper.writeValue(file, object);
        } catch (IOException e) {
            log.error("Failed to save {}: {}", filename, e.getMessage());
        }
    }

    public static <T> T loadJson(String filename, Class<T> type) {
        File file = AppConfig.APP_DIR.resolve(filename).toFile();
        // Returns null both for a missing file and for one that fails to parse.
        if (!file.exists()) return null;
        try {
            return mapper.readValue(file, type);
        } catch (IOException e) {
            log.warn("Could not load {}: {}", filename, e.getMessage());
            return null;
        }
    }
}
