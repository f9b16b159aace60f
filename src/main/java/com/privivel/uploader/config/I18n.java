package com.privivel.uploader.config;

/**
 * Convenience facade for internationalization.
 * Usage: {@code I18n.t("common.cancel")} or {@code I18n.t("dialog.error.fast_count_mismatch", a, b, c)}
 */
public final class I18n {

    private I18n() {}

    /**
     * Get a translated string by key.
     */
    public static String t(String key) {
        // Missing keys come back as "!key!" and do not throw.
        return I18nService.getInstance().get(key);
    }

    /**
     * Get a translated string by key with MessageFormat arguments.
     * Example: {@code I18n.t("dialog.error.api_error", statusCode)}
     */
    public static String t(String key, Object... args) {
        return I18nService.getInstance().get(key, args);
    }
}
