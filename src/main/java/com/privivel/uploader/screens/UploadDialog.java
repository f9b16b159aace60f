/*
 * Shows a modal upload dialog for one order after a server check, then uploads the picked files to
 * S3 or FTP in parallel. show asks OrderApi whether uploading is allowed and, on the FX thread,
 * either warns or calls openDialog, which builds the window. The upload button hands a snapshot of
 * the file list to startUpload. startUpload starts one future per file, and each completion raises
 * a shared counter that drives the progress bar. When all futures have settled, the dialog reports
 * success and runs the callback, or lists the per-file errors.
 */
package com.privivel.uploader.screens;

import com.privivel.uploader.api.OrderApi;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.Order;
import com.privivel.uploader.navigation.ScreenNavigator;
import com.privivel.uploader.upload.FtpUploaderService;
import com.privivel.uploader.upload.S3UploaderService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadDialog {

    private static final Logger log = LoggerFactory.getLogger(UploadDialog.class);

    /**
     * Passed to each file chooser; the catch-all second filter still lets any file type be picked.
     */
    private static final List<FileChooser.ExtensionFilter> IMAGE_FILTERS = List.of(
            new FileChooser.ExtensionFilter("Image & Archive Files",
                    "*.jpg", "*.jpeg", "*.png", "*.bmp", "*.tiff", "*.tif",
                    "*.psd", "*.zip", "*.rar", "*.pdf"),
            new FileChooser.ExtensionFilter("All Files", "*.*")
    );

    /**
     * Private constructor, since the class is used only through the static show.
     */
    private UploadDialog() {}

    /**
     * The server reply is awaited asynchronously, and the dialog is only built inside
     * Platform.runLater, because JavaFX stages must be created on the FX thread; onSuccess may be
     * null.
     */
    public static void show(Window owner, Order order, Runnable onSuccess) {
        AppState state = AppState.getInstance();

        // Ask the server whether uploading is allowed; if the call itself fails, open the dialog anyway
        Map<String, Object> checkReq = Map.of(
                "order_number", order.getOrder_number(),
                "brand_id", state.getBrandId()
        );

        OrderApi.getStartDownload(checkReq).thenAccept(resp -> Platform.runLater(() -> {
            // A null reply, or one without success, blocks the upload; the server's message is
            // shown when present, else the localized fallback.
            if (resp == null || !resp.isSuccess()) {
                String msg = (resp != null && resp.getMessage() != null) ? resp.getMessage() : I18n.t("upload.notAllowed");
                new Alert(Alert.AlertType.WARNING, msg, ButtonType.OK).showAndWait();
                return;
            }
            openDialog(owner, order, state, onSuccess);
        })).exceptionally(ex -> {
            Platform.runLater(() -> openDialog(owner, order, state, onSuccess));
            return null;
        });
    }

    private static void openDialog(Window owner, Order order, AppState state, Runnable onSuccess) {
        Stage dialog = new Stage(StageStyle.DECORATED);
        // WINDOW_MODAL blocks input to the owner window only while the dialog is open.
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(owner);
        dialog.setTitle(I18n.t("upload.titleWithOrder", order.getOrder_number()));
        dialog.setMinWidth(540);
        dialog.setMinHeight(420);
        ScreenNavigator.applyIcon(dialog);

        Label title = new Label(I18n.t("upload.title"));
        title.getStyleClass().add("text-heading");

        Label subtitle = new Label(I18n.t("upload.subtitle",
                order.getOrder_number(), order.getCustomerName()));
        subtitle.getStyleClass().add("text-muted");

        ListView<File> fileList = new ListView<>();
        fileList.setPrefHeight(160);
        // Cells are reused while scrolling, so empty cells must clear their text or they would
        // keep an earlier file name; only the name, not the full path, is shown.
        fileList.setCellFactory(lv -> new ListCell<>() {
            @Override protected void updateItem(File f, boolean empty) {
                super.updateItem(f, empty);
                setText(empty || f == null ? null : f.getName());
            }
        });
        VBox.setVgrow(fileList, Priority.ALWAYS);

        StyledButton pickBtn = StyledButton.secondary(I18n.t("common.selectFiles"));
        StyledButton clearBtn = StyledButton.ghost(I18n.t("common.clear"));

        pickBtn.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle(I18n.t("upload.selectFiles"));
            chooser.getExtensionFilters().addAll(IMAGE_FILTERS);
            List<File> files = chooser.showOpenMultipleDialog(dialog);
            // Null means the chooser was cancelled. Files are appended, except one whose name is
            // already listed: its key (brandId/orderNumber/file name) would be the same, and one
            // upload would overwrite the other.
            if (files != null) files.stream()
                    .filter(f -> fileList.getItems().stream().noneMatch(x -> x.getName().equals(f.getName())))
                    .forEach(fileList.getItems()::add);
        });
        clearBtn.setOnAction(e -> fileList.getItems().clear());

        HBox pickerRow = new HBox(8, pickBtn, clearBtn);
        pickerRow.setAlignment(Pos.CENTER_LEFT);

        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setMaxWidth(Double.MAX_VALUE);
        // Hidden and unmanaged, the bar takes no layout space until an upload starts.
        progressBar.setVisible(false);
        progressBar.setManaged(false);

        Label statusLabel = new Label();
        statusLabel.getStyleClass().add("text-muted");
        statusLabel.setWrapText(true);

        StyledButton uploadBtn = StyledButton.primary(I18n.t("common.upload"));
        StyledButton closeBtn = StyledButton.link(I18n.t("common.close"));
        // Close stays enabled during an upload; nothing here cancels the futures, so their
        // callbacks still run after the window closes.
        closeBtn.setOnAction(e -> dialog.close());

        uploadBtn.setOnAction(e -> {
            // Copies the items so startUpload iterates a plain list; an empty list only shows a
            // prompt and starts nothing.
            List<File> files = new ArrayList<>(fileList.getItems());
            if (files.isEmpty()) {
                statusLabel.setText(I18n.t("upload.pleaseSelect"));
                return;
            }
            // Pick and clear are disabled so the list cannot change mid-upload; startUpload
            // re-enables only the upload button.
            uploadBtn.setDisable(true); pickBtn.setDisable(true); clearBtn.setDisable(true);
            progressBar.setProgress(0);
            progressBar.setVisible(true); progressBar.setManaged(true);
            statusLabel.setText(I18n.t("upload.uploading", 0, files.size()));
            startUpload(files, order, state, progressBar, statusLabel, uploadBtn, dialog, onSuccess);
        });

        HBox actionRow = new HBox(8, uploadBtn, closeBtn);
        actionRow.setAlignment(Pos.CENTER_RIGHT);

        VBox root = new VBox(12, title, subtitle, new Label(I18n.t("upload.selectedFiles")) {{ getStyleClass().add("text-label"); }},
                fileList, pickerRow, progressBar, statusLabel, actionRow);
        root.setPadding(new Insets(24));

        Scene scene = new Scene(root, 540, 420);
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        dialog.show();
    }

    private static void startUpload(List<File> files, Order order, AppState state,
                                    ProgressBar progressBar, Label statusLabel,
                                    StyledButton uploadBtn, Stage dialog, Runnable onSuccess) {
        String brandId = state.getBrandId();
        String orderNumber = order.getOrder_number();
        // A non-blank bucket name selects S3; a null or blank one falls back to FTP, whose path is
        // the same key with a leading slash.
        boolean useS3 = state.getBucketName() != null && !state.getBucketName().isBlank();

        // Track progress across all files
        AtomicInteger completed = new AtomicInteger(0);
        int total = files.size();

        List<String> uploadedUrls = new ArrayList<>();
        List<String> errors = new ArrayList<>();

        // Each file gets its own future, so all files upload concurrently; the object key is
        // brandId/orderNumber/file name, which the pick keeps unique within the list.
        List<CompletableFuture<Void>> futures = files.stream().map(file -> {
            // Example: brand b1, order 1001 and file a.jpg give the key b1/1001/a.jpg, or
            // /b1/1001/a.jpg on FTP.
            String key = brandId + "/" + orderNumber + "/" + file.getName();
            CompletableFuture<String> uploadFuture = useS3
                    ? S3UploaderService.upload(file, key, null)
                    : FtpUploaderService.upload(file, "/" + key, null);

            return uploadFuture.thenAccept(url -> {
                // Success and failure callbacks run on upload threads, so the shared lists are
                // guarded by their own locks and the count uses an AtomicInteger.
                synchronized (uploadedUrls) { uploadedUrls.add(url); }
                int done = completed.incrementAndGet();
                Platform.runLater(() -> {
                    // Each callback captures its own done count; with 3 files, the second to
                    // finish sets 2/3, about 0.67. Failures are counted too, so the bar reaches
                    // 1.0 even when some files fail.
                    progressBar.setProgress((double) done / total);
                    statusLabel.setText(I18n.t("upload.uploading", done, total));
                });
            }).exceptionally(ex -> {
                // Failures arrive wrapped in a CompletionException, so the cause's message is
                // preferred, and the plain message is the fallback.
                String errMsg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                synchronized (errors) { errors.add(file.getName() + ": " + errMsg); }
                int done = completed.incrementAndGet();
                Platform.runLater(() -> {
                    progressBar.setProgress((double) done / total);
                    statusLabel.setText(I18n.t("upload.uploading", done, total));
                });
                // Returning null turns the failure into normal completion, so allOf below never
                // fails and its thenRun runs once every file has settled.
                return null;
            });
        }).toList();

        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRun(() -> Platform.runLater(() -> {
                    // Only the upload button comes back; pick and clear stay disabled, so another
                    // click sends the whole same list again.
                    uploadBtn.setDisable(false);
                    if (errors.isEmpty()) {
                        progressBar.setProgress(1.0);
                        statusLabel.setText(I18n.t("upload.success", total));
                        statusLabel.setStyle("-fx-text-fill: #15803d;");
                        // The callback runs only when every file succeeded.
                        if (onSuccess != null) onSuccess.run();
                    } else {
                        // Each error is one line, file name then message, and errors.size() is the
                        // count of failed files.
                        statusLabel.setText(I18n.t("upload.errors", errors.size(), String.join("\n", errors)));
                        statusLabel.setStyle("-fx-text-fill: #b91c1c;");
                        log.warn("Upload errors for order {}: {}", orderNumber, errors);
                    }
                }));
    }
}
