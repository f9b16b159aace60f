package com.privivel.uploader.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton service for internationalization.
 * Loads message bundles from {@code i18n/messages*.properties} and provides
 * translated strings for the current locale. Supports runtime language switching.
 */
public final class I18nService {

    private static final Logger log = LoggerFactory.getLogger(I18nService.class);

    private static I18nService instance;

    private static final String BUNDLE_BASE = "i18n.messages";
    private static final Path LANGUAGE_FILE = AppConfig.APP_DIR.resolve("language.txt");

    // ── Locales ──────────────────────────────────────────────────────────────

    public static final Locale ENGLISH  = Locale.ENGLISH;
    public static final Locale HINDI    = Locale.of("hi");
    public static final Locale GUJARATI = Locale.of("gu");

    /**
     * Only these locales are accepted from language.txt, and the first one is the fallback in
     * getCurrentLocaleEntry.
     */
    public static final List<LocaleEntry> SUPPORTED_LOCALES = List.of(
            new LocaleEntry(ENGLISH,  "English",     "English"),
            new LocaleEntry(HINDI,    "हिन्दी",        "Hindi"),
            new LocaleEntry(GUJARATI, "ગુજરાતી",       "Gujarati")
    );

    /**
     * A supported locale with its native display name for the language picker.
     */
    public record LocaleEntry(Locale locale, String nativeName, String englishName) {
        @Override
        public String toString() {
            return nativeName;
        }
    }

    // ── State ────────────────────────────────────────────────────────────────

    private Locale currentLocale;
    private ResourceBundle bundle;

    // ── Constructor ──────────────────────────────────────────────────────────

    private I18nService() {
        currentLocale = loadSavedLocale();
        // Throws MissingResourceException if no i18n.messages bundle is found at all; a missing
        // localized file falls back through the standard bundle lookup.
        bundle = ResourceBundle.getBundle(BUNDLE_BASE, currentLocale);
    }

    /**
     * Synchronized so concurrent first calls do not build two instances.
     */
    public static synchronized I18nService getInstance() {
        if (instance == null) {
            instance = new I18nService();
        }
        return instance;
    }

    // ── Public API ───────────────────────────────────────────────────────────

    /**
     * Get a translated string by key.
     * Returns the key wrapped in exclamation marks if the key is missing (makes missing translations visible).
     */
    public String get(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            log.warn("Missing i18n key: {}", key);
            return "!" + key + "!";
        }
    }

    /**
     * Get a translated string with MessageFormat placeholders.
     * Example: {@code get("dialog.error.api_error", 500)} with
     * {@code "API error: {0}"} returns {@code "API error: 500"}.
     */
    public String get(String key, Object... args) {
        String pattern = get(key);
        try {
            // MessageFormat treats single quotes as escapes, so a literal apostrophe in a pattern
            // must be written as two.
            return MessageFormat.format(pattern, args);
        } catch (IllegalArgumentException e) {
            log.warn("Bad i18n format for key '{}': {}", key, e.getMessage());
            // Returns the raw pattern with its placeholders unfilled rather than failing the
            // caller.
            return pattern;
        }
    }

    /**
     * Switch the application language. Saves the preference to disk.
     * Returns {@code true} if the locale actually changed.
     */
    public boolean setLocale(Locale locale) {
        // Throws NullPointerException on a null locale. It does not check SUPPORTED_LOCALES, so an
        // unsupported locale is saved but discarded as English on the next start.
        if (locale.equals(currentLocale)) {
            return false;
        }
        this.currentLocale = locale;
        // Clears the bundle cache so getBundle reloads instead of returning a previously cached
        // bundle.
        ResourceBundle.clearCache();
        this.bundle = ResourceBundle.getBundle(BUNDLE_BASE, currentLocale);
        saveLocale();
        log.info("Language changed to: {} ({})", locale.getDisplayLanguage(), locale.toLanguageTag());
        return true;
    }

    public Locale getCurrentLocale() {
        return currentLocale;
    }

    public LocaleEntry getCurrentLocaleEntry() {
        return SUPPORTED_LOCALES.stream()
                .filter(e -> e.locale().equals(currentLocale))
                .findFirst()
                .orElse(SUPPORTED_LOCALES.getFirst());
    }

    // ── Persistence ──────────────────────────────────────────────────────────

    private Locale loadSavedLocale() {
        try {
            if (Files.exists(LANGUAGE_FILE)) {
                String tag = Files.readString(LANGUAGE_FILE).trim();
                if (!tag.isEmpty()) {
                    Locale loaded = Locale.forLanguageTag(tag);
                    // Validate it's a supported locale
                    if (SUPPORTED_LOCALES.stream().anyMatch(e -> e.locale().equals(loaded))) {
                        return loaded;
                    }
                }
            }
        } catch (IOException e) {
            log.warn("Could not read language preference: {}", e.getMessage());
        }
        return ENGLISH;
    }

    private void saveLocale() {
        try {
            Files.writeString(LANGUAGE_FILE, currentLocale.toLanguageTag());
        } catch (IOException e) {
            log.warn("Failed to save language preference: {}", e.getMessage());
        }
    }
}
