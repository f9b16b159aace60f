/*
 * Shows a bottom bar that follows the upload queue manager's observable state. The progress bar is
 * bound to overall progress, listeners refresh the count, percent, status and error-badge labels,
 * and the bar's visibility and layout space are bound to whether an upload is in progress. The
 * listeners do not run at construction, so the labels keep their initial text until a property
 * changes. Clicking the icon, the info text, the bar or the percentage opens the details dialog.
 * The cancel button reads an order number out of the current status text and cancels that order.
 */
package com.privivel.uploader.components;

import com.privivel.uploader.upload.UploadQueueManager;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * A persistent bottom bar showing overall upload progress with queue info.
 * Automatically shows/hides based on upload activity.
 */
public class UploadProgressBar extends HBox {

    public UploadProgressBar() {
        UploadQueueManager manager = UploadQueueManager.getInstance();

        // Upload icon
        Label icon = new Label("☁");
        icon.setStyle("-fx-font-size: 18px; -fx-text-fill: -color-primary;");

        // Status texts
        Label fileCountLabel = new Label();
        fileCountLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: -color-text; -fx-font-weight: bold;");

        Label statusLabel = new Label();
        statusLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: -color-text-muted;");

        VBox infoBox = new VBox(1, fileCountLabel, statusLabel);
        infoBox.setAlignment(Pos.CENTER_LEFT);

        // Make info clickable to open Upload Details
        Runnable openDetails = UploadDetailsDialog::show;
        // The cursor is appended to the existing style, because `setStyle` replaces the whole
        // inline style and would drop the font settings.
        icon.setStyle(icon.getStyle() + " -fx-cursor: hand;");
        icon.setOnMouseClicked(e -> openDetails.run());
        infoBox.setStyle("-fx-cursor: hand;");
        infoBox.setOnMouseClicked(e -> openDetails.run());

        // Progress bar with percentage
        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(200);
        progressBar.setPrefHeight(8);
        progressBar.setMinHeight(8);
        progressBar.setMaxHeight(8);
        progressBar.getStyleClass().add("upload-pbar");

        Label percentLabel = new Label("0%");
        percentLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: -color-text; -fx-font-weight: bold;");
        percentLabel.setMinWidth(35);

        // Error badge (hidden by default)
        Label errorBadge = new Label();
        errorBadge.setStyle("-fx-background-color: #ef4444; -fx-text-fill: white; -fx-font-size: 10px; -fx-padding: 1 6; -fx-background-radius: 9999px; -fx-font-weight: bold;");
        errorBadge.setVisible(false);
        // The badge is both invisible and unmanaged, so the `HBox` gives it no space until errors
        // appear.
        errorBadge.setManaged(false);

        // Cancel current upload button
        Button cancelBtn = new Button("✕");
        cancelBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: -color-text-muted; -fx-font-size: 13px; -fx-padding: 2 6; -fx-cursor: hand;");
        cancelBtn.setOnAction(e -> {
            // Cancel the order currently uploading
            String status = manager.currentStatusProperty().get();
            // Cancelling depends on the status text: without "Order #" or a readable number the
            // click does nothing. For example, "Uploading Order #A-12: x.jpg" cancels "A-12".
            if (status != null && status.contains("Order #")) {
                // Extract order number following "Order #" in the status text
                String orderNum = extractOrderNumber(status);
                if (orderNum != null) {
                    manager.cancelOrder(orderNum);
                }
            }
        });

        // Spacer
        Region spacer = new Region();
        // The growing spacer pushes the progress bar, percentage, badge and cancel button to the
        // right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Make progress bar also clickable
        progressBar.setStyle("-fx-cursor: hand;");
        progressBar.setOnMouseClicked(e -> openDetails.run());
        percentLabel.setStyle(percentLabel.getStyle() + " -fx-cursor: hand;");
        percentLabel.setOnMouseClicked(e -> openDetails.run());

        // Tooltip hint
        Tooltip viewDetails = new Tooltip("Click to view file-by-file progress");
        Tooltip.install(infoBox, viewDetails);
        Tooltip.install(progressBar, viewDetails);

        getChildren().addAll(icon, infoBox, spacer, progressBar, percentLabel, errorBadge, cancelBtn);
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(12);
        setPadding(new Insets(8, 20, 8, 20));
        setStyle("-fx-background-color: linear-gradient(to right, #f0f9ff, #f8fafc); -fx-border-color: -color-border; -fx-border-width: 1 0 0 0;");

        // Bind progress
        progressBar.progressProperty().bind(manager.overallProgressProperty());

        // Update labels
        manager.completedFilesProperty().addListener((obs, o, n) -> updateLabels(manager, fileCountLabel, percentLabel));
        // Both count listeners call `updateLabels`, which reads both current values, so a change
        // to either one refreshes the text from both.
        manager.totalFilesProperty().addListener((obs, o, n) -> updateLabels(manager, fileCountLabel, percentLabel));
        manager.currentStatusProperty().addListener((obs, o, n) -> {
            // The regex keeps "Order #" followed by word characters and dashes and drops the rest,
            // so "Sending Order #A-12 (3/5)" becomes "Order #A-12"; a null status shows as empty
            // text.
            if (n != null && n.contains("Order #")) {
                // Show just the order info in the status label
                statusLabel.setText(n.replaceAll(".*?(Order #[\\w-]+).*", "$1"));
            } else {
                statusLabel.setText(n != null ? n : "");
            }
        });

        // Update error badge
        manager.errorCountProperty().addListener((obs, o, n) -> {
            // The badge text switches between "1 error" and "2 errors"; a count of zero hides it
            // and frees its space again.
            int errors = n.intValue();
            if (errors > 0) {
                errorBadge.setText(errors + " error" + (errors > 1 ? "s" : ""));
                errorBadge.setVisible(true);
                errorBadge.setManaged(true);
            } else {
                errorBadge.setVisible(false);
                errorBadge.setManaged(false);
            }
        });

        // Show/hide
        visibleProperty().bind(manager.uploadInProgressProperty());
        // `managed` is bound as well as `visible`, so a hidden bar also gives up its layout
        // height.
        managedProperty().bind(manager.uploadInProgressProperty());
    }

    private void updateLabels(UploadQueueManager manager, Label fileCountLabel, Label percentLabel) {
        int completed = manager.completedFilesProperty().get();
        int total = manager.totalFilesProperty().get();
        fileCountLabel.setText("Uploading " + completed + "/" + total + " files");
        // The percentage is cut down by the int cast, so 2 of 3 gives 66.67 and shows "66%". A
        // total of zero shows "0%" instead of dividing.
        if (total > 0) {
            int pct = (int)((completed * 100.0) / total);
            percentLabel.setText(pct + "%");
        } else {
            percentLabel.setText("0%");
        }
    }

    /** Extracts the order number that follows "Order #" in the status text. */
    private String extractOrderNumber(String statusText) {
        int idx = statusText.indexOf("Order #");
        if (idx < 0) return null;
        // 7 is the length of "Order #", so `rest` begins right after the '#'.
        String rest = statusText.substring(idx + 7);
        // Take letters, digits and dashes until any other char
        StringBuilder sb = new StringBuilder();
        for (char c : rest.toCharArray()) {
            // The scan stops at the first character that is not a letter, digit or dash, so "Order
            // #123_x" gives "123". If no such characters follow, the result is null.
            if (Character.isLetterOrDigit(c) || c == '-') sb.append(c);
            else break;
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
