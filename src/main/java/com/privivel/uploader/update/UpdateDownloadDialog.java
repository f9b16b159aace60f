/*
 * Shows a modal window that downloads the update installer into the temp directory on a background
 * thread, reports progress, then opens the installer and exits the JavaFX application. The
 * download begins only when the stage is shown, so nothing runs until show() is called. The worker
 * touches widgets only through Platform.runLater. It shares the volatile cancelled flag and
 * downloadThread with the FX thread, where the Cancel button sets the flag and interrupts the
 * worker.
 */
package com.privivel.uploader.update;

import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.navigation.ScreenNavigator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal dialog showing a download progress bar for the update installer.
 * The window close button is ignored; the Cancel button aborts the download.
 */
public class UpdateDownloadDialog {

    private static final Logger log = LoggerFactory.getLogger(UpdateDownloadDialog.class);

    private final Stage stage;
    private final ProgressBar progressBar;
    private final Label statusLabel;
    private final Button cancelBtn;

    /**
     * Volatile because the worker thread writes these fields and the FX thread reads them, or the
     * reverse.
     */
    private volatile Thread downloadThread;
    private volatile boolean cancelled = false;

    public UpdateDownloadDialog(UpdateResult result, Stage owner) {
        stage = new Stage();
        stage.initOwner(owner);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("Downloading Update");
        ScreenNavigator.applyIcon(stage);
        // Ignore window close requests
        stage.setOnCloseRequest(e -> e.consume());

        Label titleLabel = new Label("Downloading " + AppConfig.APP_NAME + " " + result.getVersion());
        titleLabel.getStyleClass().add("text-heading");

        progressBar = new ProgressBar(0.0);
        progressBar.setPrefWidth(360);
        progressBar.getStyleClass().add("progress-bar-styled");

        statusLabel = new Label("Connecting...");
        statusLabel.getStyleClass().add("text-muted");

        cancelBtn = new Button("Cancel");
        cancelBtn.getStyleClass().add("btn-secondary");
        cancelBtn.setOnAction(e -> {
            // The flag is set before the interrupt; the loop checks both, after each chunk is
            // read.
            cancelled = true;
            if (downloadThread != null) downloadThread.interrupt();
            statusLabel.setText("Cancelled.");
            cancelBtn.setDisable(true);
            // The window closes right away; the worker stops at its next flag check and deletes
            // the partial file itself.
            Platform.runLater(() -> { stage.setOnCloseRequest(null); stage.close(); });
        });

        VBox root = new VBox(16, titleLabel, progressBar, statusLabel, cancelBtn);
        root.setPadding(new Insets(28));
        root.setAlignment(Pos.CENTER);
        root.getStyleClass().add("card");

        Scene scene = new Scene(root, 420, Region.USE_COMPUTED_SIZE);
        ThemeManager.applyTheme(scene);
        stage.setScene(scene);
        stage.setResizable(false);
        stage.sizeToScene();

        // Starting from onShown means the download begins only once the window is visible.
        stage.setOnShown(e -> startDownload(result));
    }

    public void show() {
        stage.show();
    }

    /**
     * Matches os.name case-insensitively; an absent property counts as non-Mac.
     */
    private static boolean isMac() { return System.getProperty("os.name", "").toLowerCase().contains("mac"); }

    private void startDownload(UpdateResult result) {
        String brandTag = AppConfig.BRAND_SHORT_NAME.replaceAll("\\s+", "");
        String ext = isMac() ? ".dmg" : ".exe";
        // E.g. brand "Ab Cd" and version 1.2.3 gives "AbCdUploader-v1.2.3.dmg" on Mac and
        // "AbCdUploader-Update-v1.2.3.exe" elsewhere.
        String fileName = brandTag + "Uploader-" + (isMac() ? "" : "Update-") + "v" + result.getVersion() + ext;
        // A fixed name per version, so an earlier file with that name is overwritten.
        File destFile = new File(System.getProperty("java.io.tmpdir"), fileName);

        downloadThread = new Thread(() -> {
            try {
                URL url = URI.create(result.getDownloadUrl()).toURL();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15_000);
                conn.setReadTimeout(120_000);
                conn.connect();

                // -1 when the server sends no length; the bar then stays at 0 and the label stays
                // "Downloading...".
                long totalBytes = conn.getContentLengthLong();
                Platform.runLater(() -> statusLabel.setText("Downloading..."));

                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(destFile)) {
                    byte[] buf = new byte[8192];
                    long downloaded = 0;
                    int read;
                    while ((read = in.read(buf)) != -1) {
                        if (cancelled || Thread.currentThread().isInterrupted()) {
                            // Close first so the partial file can be deleted on Windows
                            out.close();
                            destFile.delete();
                            return;
                        }
                        out.write(buf, 0, read);
                        downloaded += read;
                        if (totalBytes > 0) {
                            // E.g. 5,242,880 of 20,971,520 bytes gives 0.25 and "5 MB / 20 MB";
                            // the MB figures are truncated by integer division.
                            double progress = (double) downloaded / totalBytes;
                            long dlMB = downloaded / 1_048_576;
                            long totalMB = totalBytes / 1_048_576;
                            // One UI update is queued per 8 KB chunk read.
                            Platform.runLater(() -> {
                                progressBar.setProgress(progress);
                                statusLabel.setText("Downloading... " + dlMB + " MB / " + totalMB + " MB");
                            });
                        }
                    }
                }

                // Download complete — launch the installer
                Platform.runLater(() -> {
                    progressBar.setProgress(1.0);
                    statusLabel.setText("Download complete. Launching installer...");
                    cancelBtn.setDisable(true);
                });

                // An interrupt during this 1.2 s pause lands in the InterruptedException catch, so
                // the installer is not launched.
                Thread.sleep(1200);
                if (isMac()) {
                    Runtime.getRuntime().exec(new String[]{
                        "open", destFile.getAbsolutePath()
                    });
                } else {
                    // The empty string is start's window-title argument, so the quoted path is
                    // taken as the file to open.
                    Runtime.getRuntime().exec(new String[]{
                        "cmd", "/c", "start", "", destFile.getAbsolutePath()
                    });
                }
                // Exits as soon as the launch command is issued, without waiting for the
                // installer.
                Platform.runLater(() -> {
                    stage.close();
                    Platform.exit();
                });

            } catch (InterruptedException ignored) {
            } catch (Exception ex) {
                log.error("Download error: {}", ex.getMessage(), ex);
                // Failure UI appears only if the user did not cancel. It turns Cancel into a Close
                // button and deletes the partial file on the FX thread.
                if (!cancelled) {
                    Platform.runLater(() -> {
                        progressBar.setProgress(0);
                        statusLabel.setText("Download failed. Please try again later.");
                        cancelBtn.setText("Close");
                        cancelBtn.setDisable(false);
                        cancelBtn.setOnAction(e2 -> { stage.setOnCloseRequest(null); stage.close(); });
                        destFile.delete();
                    });
                }
            }
        }, "quickorder-update-download");

        // Daemon, so a running download does not keep the JVM alive after the app exits.
        downloadThread.setDaemon(true);
        downloadThread.start();
    }
}
