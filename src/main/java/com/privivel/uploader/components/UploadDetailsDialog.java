/*
 * Builds a non-modal window that lists every order in the upload queue manager's detailed
 * snapshot, with a header row and status chip per order and one row per file. `show()` brings an
 * already-open window to the front, or builds a new stage, renders it once, and starts a
 * one-second `Timeline` that calls `rebuild`. On each tick `rebuild` throws away all cards and
 * recreates them from a fresh snapshot. The static `openInstance` field is the only shared state,
 * and the window's hidden handler stops the ticker and clears it. The helper methods turn order
 * and file statuses into localized text and inline styles, and turn byte counts into 1024-based
 * size and speed strings.
 */
package com.privivel.uploader.components;

import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.UploadFileEntry;
import com.privivel.uploader.navigation.ScreenNavigator;
import com.privivel.uploader.upload.UploadQueueManager;

import java.util.List;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * Live, per-order upload details dialog — opened by clicking the upload progress bar.
 * Shows every order in the snapshot with a file-by-file breakdown so the user can
 * see what is uploading, retrying or failed.
 *
 * Data is pulled from {@link UploadQueueManager#getDetailedSnapshot()} and
 * refreshed once per second while the dialog is open.
 */
public final class UploadDetailsDialog {

    /** Non-modal, reused while open so repeated clicks don't stack windows. */
    private static Stage openInstance;

    /**
     * The class has no instances; its only entry point is the static `show()`.
     */
    private UploadDetailsDialog() {}

    public static void show() {
        // A window that is still showing is reused, so repeated clicks never open a second window
        // with its own second ticker.
        if (openInstance != null && openInstance.isShowing()) {
            openInstance.toFront();
            openInstance.requestFocus();
            return;
        }

        UploadQueueManager manager = UploadQueueManager.getInstance();

        Stage dialog = new Stage();
        // The stage is recorded before it is shown, so the next `show()` call finds it through the
        // check above.
        openInstance = dialog;
        // With no modality the main window stays usable while this one keeps refreshing.
        dialog.initModality(Modality.NONE);
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle(I18n.t("uploadDetails.title"));
        ScreenNavigator.applyIcon(dialog);

        Label heading = new Label(I18n.t("uploadDetails.title"));
        heading.getStyleClass().add("text-heading");

        Label subtitle = new Label();
        subtitle.getStyleClass().add("text-muted");
        subtitle.setStyle("-fx-font-size: 11px;");

        VBox header = new VBox(2, heading, subtitle);

        VBox listBox = new VBox(14);
        listBox.setPadding(new Insets(4, 0, 4, 0));

        ScrollPane scroll = new ScrollPane(listBox);
        scroll.setFitToWidth(true);
        // The viewport height limits how tall the dialog grows; orders beyond it are reached by
        // scrolling.
        scroll.setPrefViewportHeight(380);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");

        StyledButton closeBtn = StyledButton.secondary(I18n.t("common.close"));
        closeBtn.setOnAction(e -> dialog.close());

        HBox footer = new HBox(closeBtn);
        footer.setAlignment(Pos.CENTER_RIGHT);

        VBox root = new VBox(14, header, scroll, footer);
        root.setPadding(new Insets(24));
        root.getStyleClass().add("card");
        root.setMinWidth(460);
        root.setPrefWidth(520);

        Scene scene = new Scene(root);
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);

        // Initial render + live ticker
        rebuild(manager, listBox, subtitle);
        // Key frame handlers run on the JavaFX thread, so `rebuild` can change nodes directly; the
        // `INDEFINITE` cycle count keeps polling until the hidden handler stops it.
        Timeline ticker = new Timeline(new KeyFrame(Duration.seconds(1),
                e -> rebuild(manager, listBox, subtitle)));
        ticker.setCycleCount(Animation.INDEFINITE);
        ticker.play();

        dialog.setOnHidden(e -> {
            ticker.stop();
            // The field is cleared only while it still refers to this dialog, so a later instance
            // recorded in it is not forgotten.
            if (openInstance == dialog) openInstance = null;
        });

        dialog.show();
    }

    /**
     * Each call replaces every child of `listBox` with nodes built from the current snapshot, so
     * no node is kept from one tick to the next.
     */
    private static void rebuild(UploadQueueManager manager, VBox listBox, Label subtitle) {
        List<UploadQueueManager.OrderSnapshot> orders = manager.getDetailedSnapshot();
        listBox.getChildren().clear();

        // An empty snapshot shows one muted placeholder label and blanks the subtitle, instead of
        // leaving an empty list.
        if (orders.isEmpty()) {
            Label empty = new Label(I18n.t("uploadDetails.empty"));
            empty.getStyleClass().add("text-muted");
            empty.setPadding(new Insets(24, 0, 24, 0));
            listBox.getChildren().add(empty);
            subtitle.setText("");
            return;
        }

        subtitle.setText(I18n.t("uploadDetails.subtitle", orders.size()));

        for (UploadQueueManager.OrderSnapshot order : orders) {
            listBox.getChildren().add(buildOrderCard(order));
        }
    }

    /**
     * The spacer grows to push the status chip to the right edge of the header. The count reads
     * completed/total, for example 3 of 5 gives "3/5" plus the files text, and the failed-count
     * suffix is added only when `failedFiles` is above zero.
     */
    private static VBox buildOrderCard(UploadQueueManager.OrderSnapshot order) {
        // Order header row
        Label orderLabel = new Label("#" + order.orderNumber);
        orderLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: -color-text;");

        String counts = order.completedFiles + "/" + order.totalFiles + " " + I18n.t("uploadDetails.files");
        if (order.failedFiles > 0) {
            counts += "  •  " + I18n.t("uploadDetails.failedCount", order.failedFiles);
        }
        Label countLabel = new Label(counts);
        countLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: -color-text-muted;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label statusChip = new Label(orderStatusText(order));
        statusChip.setStyle(orderStatusStyle(order));

        HBox orderHeader = new HBox(8, orderLabel, countLabel, spacer, statusChip);
        orderHeader.setAlignment(Pos.CENTER_LEFT);

        // File rows
        VBox filesBox = new VBox(4);
        filesBox.setPadding(new Insets(2, 0, 0, 6));
        // Files appear in snapshot order; an empty file list leaves the card with only its header.
        for (UploadQueueManager.FileSnapshot file : order.files) {
            filesBox.getChildren().add(buildFileRow(file));
        }

        VBox card = new VBox(8, orderHeader, filesBox);
        card.setPadding(new Insets(12));
        card.setStyle(
                "-fx-background-color: -color-bg-subtle;"
                + " -fx-border-color: -color-border; -fx-border-width: 1;"
                + " -fx-background-radius: 8; -fx-border-radius: 8;");
        return card;
    }

    /**
     * A row always starts with the icon, the name (capped at 190px), the size and a spacer. After
     * that, UPLOADING files get progress widgets and every other status gets one detail label.
     */
    private static HBox buildFileRow(UploadQueueManager.FileSnapshot file) {
        // Status icon
        Label statusIcon = new Label(fileStatusIcon(file.status));
        statusIcon.setStyle("-fx-font-size: 12px; -fx-min-width: 16px;"
                + fileStatusColor(file.status));

        // File name
        Label name = new Label(file.name);
        name.setStyle("-fx-font-size: 12px; -fx-text-fill: -color-text;");
        name.setMaxWidth(190);

        // File size
        Label size = new Label(file.fileSize > 0 ? formatSize(file.fileSize) : "");
        size.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-text-muted;");
        size.setMinWidth(58);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox row = new HBox(8, statusIcon, name, size, spacer);
        row.setAlignment(Pos.CENTER_LEFT);

        if (file.status == UploadFileEntry.Status.UPLOADING) {
            // Mini progress bar + percentage + speed + retry badge
            // ProgressBar: -1 = indeterminate, 0.0-1.0 = determinate
            boolean hasPercent = file.progress > 0.0;
            ProgressBar bar = new ProgressBar(hasPercent ? file.progress : -1);
            bar.setPrefWidth(90);
            bar.setPrefHeight(6);
            bar.setMinHeight(6);
            bar.setMaxHeight(6);
            bar.getStyleClass().add("upload-pbar");

            // The retry text appears only from the second attempt on, so a `retryCount` of 1 shows
            // nothing.
            String retry = file.retryCount > 1
                    ? I18n.t("uploadDetails.retrying", file.retryCount) : "";

            row.getChildren().add(bar);

            if (hasPercent) {
                Label pct = new Label((int) Math.round(file.progress * 100) + "%");
                pct.setStyle("-fx-font-size: 10px; -fx-text-fill: #3b82f6; -fx-font-weight: bold;");
                pct.setMinWidth(32);
                row.getChildren().add(pct);
            }

            // A speed label is added only for a positive speed, so a zero speed leaves no gap in
            // the row.
            if (file.speedBps > 0) {
                Label speed = new Label(formatSpeed(file.speedBps));
                speed.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-text-muted;");
                speed.setMinWidth(60);
                row.getChildren().add(speed);
            }

            if (!retry.isEmpty()) {
                Label retryLbl = new Label(retry);
                retryLbl.setStyle("-fx-font-size: 9px; -fx-text-fill: -color-text-muted;");
                row.getChildren().add(retryLbl);
            }
        } else {
            Label detail = new Label(fileDetailText(file));
            detail.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-text-muted;");
            row.getChildren().add(detail);
        }
        return row;
    }

    // ────────────────────────────────────────────────────────────────
    //  Status helpers
    // ────────────────────────────────────────────────────────────────

    private static String orderStatusText(UploadQueueManager.OrderSnapshot order) {
        // These switch expressions have no default case, so adding a constant to the status enum
        // stops this class from compiling until a case is added here.
        return switch (order.status) {
            case IN_PROGRESS -> I18n.t("uploadDetails.statusUploading");
            case QUEUED      -> I18n.t("uploadDetails.statusQueued");
            // A completed order that has failed files is labelled partial rather than done;
            // `orderStatusStyle` makes the same split for the chip colour.
            case COMPLETED   -> order.failedFiles > 0
                    ? I18n.t("uploadDetails.statusPartial")
                    : I18n.t("uploadDetails.statusDone");
            case FAILED      -> I18n.t("uploadDetails.statusFailed");
            case CANCELLED   -> I18n.t("uploadDetails.statusCancelled");
        };
    }

    private static String orderStatusStyle(UploadQueueManager.OrderSnapshot order) {
        String color = switch (order.status) {
            case IN_PROGRESS -> "#3b82f6";
            case QUEUED      -> "#6b7280";
            case COMPLETED   -> order.failedFiles > 0 ? "#f59e0b" : "#22c55e";
            case FAILED      -> "#ef4444";
            case CANCELLED   -> "#f59e0b";
        };
        // The very large radius rounds the chip into a pill whatever its text length.
        return "-fx-font-size: 10px; -fx-font-weight: bold; -fx-text-fill: white;"
                + " -fx-background-color: " + color + ";"
                + " -fx-padding: 1 8; -fx-background-radius: 9999px;";
    }

    private static String fileStatusIcon(UploadFileEntry.Status status) {
        return switch (status) {
            case COMPLETED  -> "✓";
            case UPLOADING  -> "↑";
            case FAILED     -> "✕";
            case PENDING    -> "⋯";
        };
    }

    private static String fileStatusColor(UploadFileEntry.Status status) {
        return switch (status) {
            case COMPLETED -> " -fx-text-fill: #22c55e;";
            case UPLOADING -> " -fx-text-fill: #3b82f6; -fx-font-weight: bold;";
            case FAILED    -> " -fx-text-fill: #ef4444; -fx-font-weight: bold;";
            case PENDING   -> " -fx-text-fill: -color-text-muted;";
        };
    }

    private static String fileDetailText(UploadQueueManager.FileSnapshot file) {
        return switch (file.status) {
            case COMPLETED -> I18n.t("uploadDetails.done");
            case PENDING   -> I18n.t("uploadDetails.waiting");
            case UPLOADING -> file.retryCount > 1
                    ? I18n.t("uploadDetails.retrying", file.retryCount)
                    : I18n.t("uploadDetails.uploading");
            // A failed file with a message shows its shortened form from `friendly`; without a
            // message it shows the generic failed text.
            case FAILED    -> file.errorMessage != null
                    ? friendly(file.errorMessage)
                    : I18n.t("uploadDetails.statusFailed");
        };
    }

    /**
     * The thresholds are powers of 1024, and `String.format` uses the default locale, so the
     * decimal separator can vary. For example, 1_572_864 gives "1.5 MB", 2_048 gives "2 KB" and
     * 500 gives "500 B".
     */
    private static String formatSize(long bytes) {
        if (bytes >= 1_073_741_824L) return String.format("%.1f GB", bytes / 1_073_741_824.0);
        if (bytes >= 1_048_576L)     return String.format("%.1f MB", bytes / 1_048_576.0);
        if (bytes >= 1_024L)         return String.format("%.0f KB", bytes / 1_024.0);
        return bytes + " B";
    }

    /**
     * There is no GB/s step, so very high speeds stay in MB/s. `%.0f` rounds half up, so 1_536 B/s
     * gives "2 KB/s".
     */
    private static String formatSpeed(long bytesPerSec) {
        if (bytesPerSec >= 1_048_576L) return String.format("%.1f MB/s", bytesPerSec / 1_048_576.0);
        if (bytesPerSec >= 1_024L)     return String.format("%.0f KB/s", bytesPerSec / 1_024.0);
        return bytesPerSec + " B/s";
    }

    /** Compact, user-friendly errors. */
    private static String friendly(String raw) {
        if (raw == null) return "";
        // Matching is done on a lowercased copy, so it ignores case. "not found" is checked first,
        // so a message that also mentions a connection maps to the missing-file text.
        String m = raw.toLowerCase();
        if (m.contains("not found")) return I18n.t("uploadDetails.errFileMissing");
        if (m.contains("timed out") || m.contains("connection"))
            return I18n.t("uploadDetails.errConnection");
        // Any other message is shown raw; past 40 characters it is cut to its first 40 plus an
        // ellipsis.
        return raw.length() > 40 ? raw.substring(0, 40) + "…" : raw;
    }
}
