/*
 * Builds JavaFX labels styled as status badges, each carrying the "badge" style class plus a
 * variant class chosen from an integer status code. A caller-supplied non-blank name replaces the
 * text, while codes 0–5 otherwise get localized text.
 */
package com.privivel.uploader.components;

import com.privivel.uploader.config.I18n;

import javafx.scene.control.Label;

public class StatusBadge extends Label {

    public StatusBadge(String text, String cssClass) {
        super(text);
        getStyleClass().addAll("badge", cssClass);
    }

    public static StatusBadge forStatus(int status, String statusName) {
        // A null, empty or whitespace-only name falls back to the localized text.
        if (statusName != null && !statusName.isBlank()) {
            return new StatusBadge(statusName, cssForStatus(status));
        }
        return forStatus(status);
    }

    public static StatusBadge forStatus(int status) {
        return switch (status) {
            case 0 -> new StatusBadge(I18n.t("status.pending"), "badge-warning");
            case 1 -> new StatusBadge(I18n.t("status.inProgress"), "badge-primary");
            case 2 -> new StatusBadge(I18n.t("status.completed"), "badge-success");
            case 3 -> new StatusBadge(I18n.t("status.cancelled"), "badge-destructive");
            case 4 -> new StatusBadge(I18n.t("status.onHold"), "badge-warning");
            case 5 -> new StatusBadge(I18n.t("status.approved"), "badge-success");
            // Any code outside 0–5, including negatives, becomes the unknown text with the primary
            // style.
            default -> new StatusBadge(I18n.t("status.unknown"), "badge-primary");
        };
    }

    /**
     * Repeats the class choices in forStatus(int), so a named badge for code 4 still gets
     * badge-warning.
     */
    private static String cssForStatus(int status) {
        return switch (status) {
            case 0, 4 -> "badge-warning";
            case 1 -> "badge-primary";
            case 2, 5 -> "badge-success";
            case 3 -> "badge-destructive";
            default -> "badge-primary";
        };
    }
}
