/*
 * Builds and shows a window for one upload receipt, then offers to save that receipt as a text
 * file. show lays out a header, a scrolling list with one row per file from buildFileRow, and an
 * export and close footer. Export opens a save chooser and writes lines built from the same
 * receipt. humanSize and displayDate are shared by the window and the export. friendly shortens
 * error text for the rows only, while the export keeps the raw error message.
 */
package com.privivel.uploader.components;

import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.UploadReceipt;
import com.privivel.uploader.navigation.ScreenNavigator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Non-modal dialog that shows a saved {@link UploadReceipt} — every selected file marked
 * ✓ / ✗ with its size or failure reason, plus an export button that
 * writes a plain-text statement.
 */
public final class ReceiptDetailDialog {

    /**
     * Used only when writing the export file fails.
     */
    private static final Logger log = LoggerFactory.getLogger(ReceiptDetailDialog.class);

    /**
     * Only static methods here, so instances are never created.
     */
    private ReceiptDetailDialog() { }

    public static void show(UploadReceipt receipt) {
        // A null receipt opens no window and raises no error.
        if (receipt == null) return;

        Stage dialog = new Stage();
        // Each call creates its own Stage with no modality, so the rest of the app stays usable
        // and several receipts can be open at once.
        dialog.initModality(Modality.NONE);
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle(I18n.t("receipts.detailTitle", receipt.getOrderNumber()));
        ScreenNavigator.applyIcon(dialog);

        // Header: order title + summary line + date
        Label heading = new Label(I18n.t("receipts.detailTitle", receipt.getOrderNumber()));
        heading.getStyleClass().add("text-heading");

        Label summary = new Label(I18n.t("receipts.summary",
                receipt.getUploadedCount(), receipt.getSelectedCount(), receipt.getFailedCount()));
        summary.getStyleClass().add("text-muted");
        summary.setStyle("-fx-font-size: 11px;");

        Label when = new Label(displayDate(receipt.getFinishedAt()));
        when.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-text-muted;");

        VBox header = new VBox(2, heading, summary, when);

        // Per-file rows
        VBox listBox = new VBox(4);
        listBox.setPadding(new Insets(4, 0, 4, 0));
        // Rows follow the order of getFiles, and the export uses the same order.
        for (UploadReceipt.ReceiptFile file : receipt.getFiles()) {
            listBox.getChildren().add(buildFileRow(file));
        }
        // With no files the loop adds nothing, so this placeholder is the list's only child.
        if (receipt.getFiles().isEmpty()) {
            Label empty = new Label(I18n.t("receipts.empty"));
            empty.getStyleClass().add("text-muted");
            listBox.getChildren().add(empty);
        }

        ScrollPane scroll = new ScrollPane(listBox);
        // Fitting to width stretches each row, so its spacer can push the detail label to the
        // right edge.
        scroll.setFitToWidth(true);
        // Long file lists scroll inside this viewport instead of making the dialog taller.
        scroll.setPrefViewportHeight(380);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");

        // Footer: export + close
        StyledButton exportBtn = StyledButton.secondary(I18n.t("receipts.export"));
        // The dialog is the owner, so the save chooser and the toasts attach to this window.
        exportBtn.setOnAction(e -> exportAsText(dialog, receipt));

        StyledButton closeBtn = StyledButton.primary(I18n.t("common.close"));
        closeBtn.setOnAction(e -> dialog.close());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox footer = new HBox(8, exportBtn, spacer, closeBtn);
        footer.setAlignment(Pos.CENTER_LEFT);

        VBox root = new VBox(14, header, scroll, footer);
        root.setPadding(new Insets(24));
        root.getStyleClass().add("card");
        root.setMinWidth(480);
        root.setPrefWidth(540);

        Scene scene = new Scene(root);
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        // show returns at once rather than waiting for the dialog to close.
        dialog.show();
    }

    /** One row per file: status icon · name · (size or short error). */
    private static HBox buildFileRow(UploadReceipt.ReceiptFile file) {
        // Only the exact status "uploaded" counts as success; any other value, including null, is
        // shown as a failure.
        boolean ok = "uploaded".equals(file.getStatus());

        Label icon = new Label(ok ? "✓" : "✕");
        icon.setStyle("-fx-font-size: 12px; -fx-min-width: 16px; -fx-font-weight: bold;"
                + (ok ? " -fx-text-fill: #22c55e;" : " -fx-text-fill: #ef4444;"));

        Label name = new Label(file.getName());
        name.setStyle("-fx-font-size: 12px; -fx-text-fill: -color-text;");
        // Caps the name width so a long name is cut off instead of pushing the detail label out of
        // view.
        name.setMaxWidth(260);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Successful files show their size; failed ones show a shortened error, or a generic
        // failure text when there is no message.
        String detail = ok
                ? humanSize(file.getFileSize())
                : (file.getErrorMessage() != null ? friendly(file.getErrorMessage()) : I18n.t("receipts.statusFailed"));
        Label detailLbl = new Label(detail);
        detailLbl.setStyle("-fx-font-size: 10px; -fx-text-fill: -color-text-muted;");

        HBox row = new HBox(8, icon, name, spacer, detailLbl);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(2, 0, 2, 6));
        return row;
    }

    /** Writes a plain-text receipt to a file chosen by the user. */
    private static void exportAsText(Stage owner, UploadReceipt receipt) {
        FileChooser fc = new FileChooser();
        fc.setTitle(I18n.t("receipts.export"));
        // For example, order 1042 suggests "Order-1042-receipt.txt".
        fc.setInitialFileName("Order-" + receipt.getOrderNumber() + "-receipt.txt");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Text", "*.txt"));
        File out = fc.showSaveDialog(owner);
        // Cancelling the chooser returns null, so nothing is written and no toast appears.
        if (out == null) return;

        StringBuilder sb = new StringBuilder();
        sb.append("Upload Receipt — Order #").append(receipt.getOrderNumber()).append('\n');
        sb.append("Date: ").append(displayDate(receipt.getFinishedAt())).append('\n');
        sb.append("Files: ").append(receipt.getUploadedCount()).append(" of ")
          .append(receipt.getSelectedCount()).append(" uploaded");
        // For example, 3 of 4 uploaded with 1 failed gives "Files: 3 of 4 uploaded, 1 failed";
        // with no failures the clause is left off.
        if (receipt.getFailedCount() > 0) sb.append(", ").append(receipt.getFailedCount()).append(" failed");
        sb.append("\n\n");
        for (UploadReceipt.ReceiptFile f : receipt.getFiles()) {
            boolean ok = "uploaded".equals(f.getStatus());
            sb.append(ok ? "[OK] " : "[ X] ").append(f.getName()).append("  ").append(humanSize(f.getFileSize()));
            // Successful lines add the uploaded URL, and failed lines add the full raw error, not
            // the shortened one used in the window.
            if (ok && f.getUploadedUrl() != null) sb.append("  ").append(f.getUploadedUrl());
            else if (!ok && f.getErrorMessage() != null) sb.append("  — ").append(f.getErrorMessage());
            sb.append('\n');
        }
        try {
            // writeString replaces any existing file at that path; UTF-8 keeps the dash characters
            // intact.
            Files.writeString(out.toPath(), sb.toString(), StandardCharsets.UTF_8);
            Toast.success(owner, I18n.t("receipts.exported"));
        } catch (IOException e) {
            // Logs only the exception message, while the user just sees the error toast.
            log.warn("Receipt export failed for order #{}: {}", receipt.getOrderNumber(), e.getMessage());
            Toast.error(owner, I18n.t("receipts.exportFailed"));
        }
    }

    /** Formats a byte count as B / KB / MB / GB; zero or negative shows a dash. */
    private static String humanSize(long bytes) {
        // Worked values: 512 gives "512 B", 1536 gives 1.5 KB, which rounds to "2 KB", and 5242880
        // gives "5.0 MB".
        if (bytes <= 0) return "—";
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format("%.0f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format("%.1f MB", mb);
        return String.format("%.2f GB", mb / 1024.0);
    }

    /** ISO-8601 offset timestamp → "dd MMM yyyy, HH:mm"; unparseable input is returned as is. */
    private static String displayDate(String iso) {
        // Null or blank input shows as an empty string.
        if (iso == null || iso.isBlank()) return "";
        try {
            // The text must carry an offset, and the time is shown in that offset, not converted
            // to local time; month abbreviations follow the default locale.
            return OffsetDateTime.parse(iso)
                    .format(DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm"));
        } catch (Exception e) {
            return iso;
        }
    }

    /** Map a raw exception message to a friendly translated string where possible. */
    private static String friendly(String raw) {
        if (raw == null) return "";
        String m = raw.toLowerCase();
        // Matches are checked case-insensitively and in this order, so a message containing "not
        // found" maps to the missing-file text even if it also mentions a connection.
        if (m.contains("not found")) return I18n.t("uploadDetails.errFileMissing");
        if (m.contains("timed out") || m.contains("connection")) return I18n.t("uploadDetails.errConnection");
        // Unmatched messages longer than 40 characters keep their first 40 plus an ellipsis, so a
        // 55-character message shows as 41 characters.
        return raw.length() > 40 ? raw.substring(0, 40) + "…" : raw;
    }
}
