/*
 * Builds a JavaFX screen that shows host resource cards and runs a network check against the
 * configured API and an S3-compatible bucket. Pressing start runs four steps in order on one
 * background task: an average API round trip, a timed parallel upload of random payloads, a timed
 * plain-HTTPS download of one uploaded object, and deletion of the test objects. Each result
 * reaches the labels through Platform.runLater. The download needs stream 0's object to exist with
 * a public-read ACL, so it must follow the upload, and cleanup must come after it. The heap card
 * opens a dialog that stores a preferred heap size and can relaunch the JVM with a matching -Xmx.
 */
package com.privivel.uploader.screens;

import com.privivel.uploader.components.ConfirmDialog;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.components.Toast;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.config.UploadThreadPreference;
import com.privivel.uploader.navigation.ScreenNavigator;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

/**
 * The labels that the test writes to are created inside the build methods that the constructor
 * calls, and are kept as fields. runSpeedTest therefore works only after construction has
 * finished. Every write made from the background task goes through Platform.runLater.
 */
public class SpeedTestScreen extends VBox {

    private static final Logger log = LoggerFactory.getLogger(SpeedTestScreen.class);

    // Each parallel stream uploads this many bytes → total = streams × PER_STREAM_BYTES
    private static final int PER_STREAM_BYTES = 8 * 1024 * 1024; // 8 MB per stream
    /**
     * Sent once before the timed run and not counted in the result, so connection setup does not
     * count against the measured upload.
     */
    private static final int WARMUP_BYTES = 256 * 1024;           // 256 KB warm-up single stream
    private static final long ONE_GB_BYTES = 1024L * 1024 * 1024;
    /**
     * The prefix, the stream index and ".bin" form each upload key. For example, 3 streams write
     * _0.bin, _1.bin and _2.bin, and cleanupTestFile rebuilds the same list to delete them.
     */
    private static final String TEST_KEY_PREFIX = "_speedtest/speedtest_temp_";
    private static final String WARMUP_KEY = "_speedtest/speedtest_warmup.bin";
    /**
     * Same key as stream 0. That object exists whenever at least one stream succeeded, and
     * testDownloadSpeed fetches it.
     */
    private static final String TEST_KEY = TEST_KEY_PREFIX + "0.bin"; // download reference

    /**
     * Supplies the bearer token and brand id for testApiPing; the S3 steps fetch the singleton
     * again themselves.
     */
    private final AppState state = AppState.getInstance();
    /**
     * One client serves both the ping and the download. It sets a 15 s connect timeout, and each
     * request adds its own overall timeout: 10 s for ping, 60 s for download.
     */
    private final HttpClient httpClient = buildHttpClient();

    private Label statusLabel;
    private ProgressBar overallProgress;
    private StyledButton startBtn;

    private Label uploadValueLabel;
    private Label uploadStatusLabel;
    private Label uploadEstimateLabel;
    private Label pingValueLabel;
    private Label pingStatusLabel;
    private Label downloadValueLabel;
    private Label downloadStatusLabel;
    private Label summaryLabel;

    /**
     * Volatile because runSpeedTest checks and sets it on the FX thread, while the background task
     * clears it in its finally block; it blocks a second run while one is in progress.
     */
    private volatile boolean running = false;

    /**
     * The children are added top to bottom. The summary card starts hidden and unmanaged, so it
     * takes no space until showSummary reveals it.
     */
    public SpeedTestScreen() {
        getStyleClass().add("main-root");
        setPadding(new Insets(32, 40, 32, 40));
        setSpacing(24);
        setAlignment(Pos.TOP_CENTER);

        getChildren().addAll(
                buildHeader(),
                buildSystemInfo(),
                buildUploadCard(),
                buildSecondaryCards(),
                buildStartSection(),
                buildSummaryCard()
        );

        ThemeManager.animateEntrance(this);
    }

    // ── Header ──────────────────────────────────────────────────────────────

    private VBox buildHeader() {
        StyledButton backBtn = StyledButton.link("← " + I18n.t("common.back"));
        // Returns to the settings screen through the shell singleton; a test still running keeps
        // going in the background.
        backBtn.setOnAction(e -> AppShell.getInstance().showSettings());

        Label title = new Label(I18n.t("speedTest.title"));
        title.getStyleClass().add("text-heading");
        title.setStyle("-fx-font-size: 22px;");

        Label desc = new Label(I18n.t("speedTest.description"));
        desc.getStyleClass().add("text-muted");
        desc.setWrapText(true);

        return new VBox(6, backBtn, title, desc);
    }

    // ── System Info (card grid) ──────────────────────────────────────────────

    private HBox buildSystemInfo() {
        Runtime rt = Runtime.getRuntime();

        // RAM
        long totalRamMB = ((OperatingSystemMXBean)
                ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize() / (1024 * 1024);
        long freeRamMB = ((OperatingSystemMXBean)
                ManagementFactory.getOperatingSystemMXBean()).getFreeMemorySize() / (1024 * 1024);
        boolean ramWarning = freeRamMB < 1024;

        // Disk
        File drive = new File(System.getProperty("user.home"));
        // Measures the partition that holds the user home. Integer division truncates, so 4.9 GB
        // free reads as 4 and triggers the warning for anything below 5.
        long freeDiskGB = drive.getFreeSpace() / ONE_GB_BYTES;
        long totalDiskGB = drive.getTotalSpace() / ONE_GB_BYTES;
        boolean diskWarning = freeDiskGB < 5;

        // App Memory (heap)
        long heapMaxMB = rt.maxMemory() / (1024 * 1024);
        // Used heap is the allocated heap minus its free part. The warning fires above 85% of the
        // maximum: with a 2048 MB max, anything above 1740.8 MB used.
        long heapUsedMB = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        boolean heapWarning = heapUsedMB > heapMaxMB * 0.85;

        // System
        int cpuCores = rt.availableProcessors();
        // Shown as the detail line of the system card, which never takes the warning style.
        String osName = System.getProperty("os.name") + " " + System.getProperty("os.arch");

        // RAM card
        VBox ramCard = buildInfoCard(
                ramWarning ? "⚠" : "💻",
                I18n.t("speedTest.ram"),
                String.format("%,d / %,d MB", freeRamMB, totalRamMB),
                I18n.t("speedTest.ramFree", freeRamMB),
                ramWarning
        );

        // Disk card
        VBox diskCard = buildInfoCard(
                diskWarning ? "⚠" : "💾",
                I18n.t("speedTest.disk"),
                String.format("%d / %d GB", freeDiskGB, totalDiskGB),
                I18n.t("speedTest.diskFree", freeDiskGB),
                diskWarning
        );

        // Memory card (with a link to change it)
        VBox memoryCard = buildMemoryCard(heapUsedMB, heapMaxMB, heapWarning);

        // System card
        VBox sysCard = buildInfoCard(
                "🖥",
                I18n.t("speedTest.system"),
                cpuCores + " cores",
                osName,
                false
        );

        // The four cards share the width equally, because each has Hgrow ALWAYS and the card
        // builders set its max width to Double.MAX_VALUE.
        HBox cards = new HBox(12, ramCard, diskCard, memoryCard, sysCard);
        cards.setAlignment(Pos.CENTER);
        HBox.setHgrow(ramCard, Priority.ALWAYS);
        HBox.setHgrow(diskCard, Priority.ALWAYS);
        HBox.setHgrow(memoryCard, Priority.ALWAYS);
        HBox.setHgrow(sysCard, Priority.ALWAYS);
        return cards;
    }

    /**
     * Stacks an icon-and-title header, a bold value and a muted wrapped detail. A warning turns
     * the value amber and adds an inline amber border to the card.
     */
    private VBox buildInfoCard(String icon, String title, String value, String detail, boolean warning) {
        Label iconLabel = new Label(icon);
        iconLabel.setStyle("-fx-font-size: 16px;");

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: 600;");

        HBox header = new HBox(6, iconLabel, titleLabel);
        header.setAlignment(Pos.CENTER_LEFT);

        Label valueLabel = new Label(value);
        valueLabel.setStyle("-fx-font-size: 15px; -fx-font-weight: bold;" +
                (warning ? " -fx-text-fill: #f59e0b;" : ""));

        Label detailLabel = new Label(detail);
        detailLabel.getStyleClass().add("text-muted");
        detailLabel.setStyle("-fx-font-size: 11px;");
        detailLabel.setWrapText(true);

        VBox card = new VBox(4, header, valueLabel, detailLabel);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(14));
        card.setAlignment(Pos.CENTER_LEFT);
        card.setMaxWidth(Double.MAX_VALUE);

        if (warning) {
            // Amber border for warning state
            card.setStyle("-fx-border-color: #f59e0b; -fx-border-width: 1; -fx-border-radius: 8;");
        }

        return card;
    }

    /**
     * Same layout as buildInfoCard, except that the detail line is a link that opens the heap
     * dialog. The used and max figures are a snapshot taken at construction and are not refreshed.
     */
    private VBox buildMemoryCard(long usedMB, long maxMB, boolean warning) {
        Label iconLabel = new Label(warning ? "⚠" : "🧠");
        iconLabel.setStyle("-fx-font-size: 16px;");

        Label titleLabel = new Label(I18n.t("speedTest.appMemory"));
        titleLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: 600;");

        HBox header = new HBox(6, iconLabel, titleLabel);
        header.setAlignment(Pos.CENTER_LEFT);

        Label valueLabel = new Label(String.format("%d / %d MB", usedMB, maxMB));
        valueLabel.setStyle("-fx-font-size: 15px; -fx-font-weight: bold;" +
                (warning ? " -fx-text-fill: #f59e0b;" : ""));

        // Clickable link to change memory
        StyledButton changeBtn = StyledButton.link(I18n.t("speedTest.changeMemory"));
        changeBtn.setStyle("-fx-font-size: 11px; -fx-padding: 2 0 0 0;");
        changeBtn.setOnAction(e -> showMemoryDialog());

        VBox card = new VBox(4, header, valueLabel, changeBtn);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(14));
        card.setAlignment(Pos.CENTER_LEFT);
        card.setMaxWidth(Double.MAX_VALUE);

        if (warning) {
            card.setStyle("-fx-border-color: #f59e0b; -fx-border-width: 1; -fx-border-radius: 8;");
        }

        return card;
    }

    // ── Memory selection dialog ──────────────────────────────────────────

    private void showMemoryDialog() {
        // Modal to the whole application, and showAndWait blocks the caller until it closes. The
        // transparent stage style, together with the transparent scene fill set below, leaves only
        // the rounded card and its drop shadow visible.
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setTitle(I18n.t("speedTest.memoryTitle"));
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

        Label title = new Label(I18n.t("speedTest.memoryTitle"));
        title.getStyleClass().add("text-heading");

        Label desc = new Label(I18n.t("speedTest.memoryDesc"));
        desc.getStyleClass().add("text-muted");
        desc.setWrapText(true);

        // Current setting info
        long currentMaxMB = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        int savedPref = AppConfig.getPreferredMemoryMB();
        Label currentLabel = new Label(I18n.t("speedTest.memoryCurrent",
                currentMaxMB, savedPref > 0 ? savedPref + " MB" : I18n.t("speedTest.memoryDefault")));
        currentLabel.getStyleClass().add("text-muted");
        currentLabel.setStyle("-fx-font-size: 12px;");

        // Options
        int[] options = {512, 1024, 2048, 4096, 8192};
        String[] labels = {"512 MB", "1 GB", "2 GB", "4 GB", "8 GB"};

        long totalRamMB = ((OperatingSystemMXBean)
                ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize() / (1024 * 1024);

        VBox optionsList = new VBox(6);
        for (int i = 0; i < options.length; i++) {
            int mb = options[i];
            // The options are ascending, so break ends the list at the first size that is too
            // large. For example, 8192 MB of RAM gives a limit of 6144, so 512 MB to 4 GB are
            // offered.
            if (mb > totalRamMB * 0.75) break; // don't suggest more than 75% of total RAM

            // A stored preference must match exactly. With no preference, the option within 15% of
            // the current max heap is marked: a current max of 1980 MB marks 2048, since 68 <
            // 307.2.
            boolean isSelected = (savedPref > 0 && savedPref == mb)
                    || (savedPref == 0 && Math.abs(currentMaxMB - mb) < mb * 0.15);

            Label optLabel = new Label(labels[i]);
            optLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: " + (isSelected ? "bold" : "normal") + ";");

            Label check = new Label(isSelected ? "✓" : "");
            check.setStyle("-fx-font-size: 16px; -fx-text-fill: #22c55e; -fx-font-weight: bold;");

            Pane spacer = new Pane();
            HBox.setHgrow(spacer, Priority.ALWAYS);

            HBox row = new HBox(12, optLabel, spacer, check);
            row.setAlignment(Pos.CENTER_LEFT);
            row.setPadding(new Insets(10, 16, 10, 16));
            // Colours are picked from the dark-mode flag when the dialog opens, and the selected
            // row gets a thicker blue border.
            row.setStyle("-fx-background-color: " + (ThemeManager.isDarkMode() ? "#1e293b" : "#f8fafc") +
                    "; -fx-background-radius: 8; -fx-cursor: hand;" +
                    "-fx-border-color: " + (isSelected ? "#3b82f6" : (ThemeManager.isDarkMode() ? "#334155" : "#e2e8f0")) +
                    "; -fx-border-radius: 8; -fx-border-width: " + (isSelected ? "2" : "1") + ";");

            // The choice is stored before the restart prompt appears, so it stays stored whether
            // or not the restart is accepted.
            row.setOnMouseClicked(e -> {
                AppConfig.setPreferredMemoryMB(mb);
                dialog.close();
                // Opened once this dialog's event loop has ended; opened inside it, the prompt
                // never paints (FX stalls runLater and pulses while a nested loop is being left).
                Platform.runLater(() -> showRestartPrompt(mb));
            });

            optionsList.getChildren().add(row);
        }

        StyledButton cancelBtn = StyledButton.secondary(I18n.t("common.cancel"));
        cancelBtn.setOnAction(e -> dialog.close());

        HBox buttons = new HBox(cancelBtn);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(8, 0, 0, 0));

        VBox root = new VBox(12, title, desc, currentLabel, optionsList, buttons);
        root.setPadding(new Insets(28));
        root.getStyleClass().add("card");
        root.setMinWidth(360);
        root.setMaxWidth(360);
        root.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 24, 0, 0, 6);");

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        // Escape closes without storing anything, the same as the cancel button.
        scene.setOnKeyPressed(ev -> {
            if (ev.getCode() == KeyCode.ESCAPE) dialog.close();
        });
        ThemeManager.applyTheme(scene);

        dialog.setScene(scene);
        // Owned by the primary stage so the modal dialog sits over the main window.
        dialog.initOwner(ScreenNavigator.getInstance().getPrimaryStage());
        dialog.showAndWait();
    }

    private void showRestartPrompt(int memMB) {
        // Sizes of 1024 MB and up are shown in whole GB: 2048 becomes "2 GB", and 512 stays "512
        // MB".
        String sizeLabel = memMB >= 1024 ? (memMB / 1024) + " GB" : memMB + " MB";
        ConfirmDialog.show(
                I18n.t("speedTest.memoryTitle"),
                I18n.t("speedTest.restartPrompt", sizeLabel),
                () -> {
                    try {
                        // Build the java command to relaunch with new memory
                        String javaExe = ProcessHandle.current().info().command().orElse(null);
                        if (javaExe == null) return;

                        String classpath = System.getProperty("java.class.path");
                        // The new process reuses this JVM's class path; if the property is absent,
                        // nothing happens.
                        if (classpath == null) return;

                        // Build new command
                        List<String> cmd = new ArrayList<>();
                        cmd.add(javaExe);
                        // Sets only the heap limit, for example -Xmx4096m for 4096. The same
                        // launcher class is started with a flag marking that the new size was
                        // applied.
                        cmd.add("-Xmx" + memMB + "m");
                        cmd.add("-cp");
                        cmd.add(classpath);
                        cmd.add("com.privivel.uploader.screens.Launcher");
                        cmd.add("--memory-applied");

                        // inheritIO shares this process's console streams with the child. The
                        // child is started before this JVM exits, so an exception from start
                        // leaves the app running.
                        new ProcessBuilder(cmd)
                                .inheritIO()
                                .start();

                        // Close current instance
                        Platform.exit();
                        // Platform.exit stops the FX toolkit, and System.exit(0) then ends this
                        // JVM so that only the relaunched process remains.
                        System.exit(0);

                    } catch (Exception ex) {
                        // Logs the failure, then shows the manual-restart toast only if this
                        // screen is still attached to a window.
                        log.error("Could not restart app: {}", ex.getMessage());
                        // Fallback: tell user manually
                        if (getScene() != null && getScene().getWindow() != null) {
                            Toast.error(getScene().getWindow(),
                                    I18n.t("speedTest.restartManual"));
                        }
                    }
                });
    }

    // ── Hero upload card ──────────────────────────────────────────────────

    private VBox buildUploadCard() {
        Label iconLabel = new Label("⬆");
        iconLabel.setStyle("-fx-font-size: 28px;");

        Label titleLabel = new Label(I18n.t("speedTest.uploadSpeed"));
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: 700;");

        HBox header = new HBox(10, iconLabel, titleLabel);
        header.setAlignment(Pos.CENTER_LEFT);

        // The dash is a placeholder until the first run. The estimate label below is both hidden
        // and unmanaged, so it takes no space until an upload result exists.
        uploadValueLabel = new Label("—");
        uploadValueLabel.setStyle("-fx-font-size: 48px; -fx-font-weight: bold;");

        uploadStatusLabel = new Label(I18n.t("speedTest.waiting"));
        uploadStatusLabel.getStyleClass().add("text-muted");
        uploadStatusLabel.setStyle("-fx-font-size: 14px;");

        uploadEstimateLabel = new Label("");
        uploadEstimateLabel.setStyle("-fx-font-size: 13px;");
        uploadEstimateLabel.getStyleClass().add("text-muted");
        uploadEstimateLabel.setWrapText(true);
        uploadEstimateLabel.setVisible(false);
        uploadEstimateLabel.setManaged(false);

        VBox card = new VBox(10, header, uploadValueLabel, uploadStatusLabel, uploadEstimateLabel);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(24));
        card.setAlignment(Pos.CENTER_LEFT);
        card.setMaxWidth(Double.MAX_VALUE);

        return card;
    }

    // ── Secondary cards row ──────────────────────────────────────────────

    private HBox buildSecondaryCards() {
        // These value and status labels are kept as fields so that runSpeedTest can reset and fill
        // them.
        pingValueLabel = new Label("—");
        pingValueLabel.setStyle("-fx-font-size: 28px; -fx-font-weight: bold;");
        pingStatusLabel = new Label(I18n.t("speedTest.waiting"));
        pingStatusLabel.getStyleClass().add("text-muted");
        VBox pingCard = buildSmallCard("🌐", I18n.t("speedTest.apiLatency"), pingValueLabel, pingStatusLabel);

        downloadValueLabel = new Label("—");
        downloadValueLabel.setStyle("-fx-font-size: 28px; -fx-font-weight: bold;");
        downloadStatusLabel = new Label(I18n.t("speedTest.waiting"));
        downloadStatusLabel.getStyleClass().add("text-muted");
        VBox downloadCard = buildSmallCard("⬇", I18n.t("speedTest.downloadSpeed"), downloadValueLabel, downloadStatusLabel);

        HBox cards = new HBox(16, pingCard, downloadCard);
        cards.setAlignment(Pos.CENTER);
        HBox.setHgrow(pingCard, Priority.ALWAYS);
        HBox.setHgrow(downloadCard, Priority.ALWAYS);
        return cards;
    }

    /**
     * Shared layout for the ping and download cards. The caller creates the value and status
     * labels so that it can keep references to them.
     */
    private VBox buildSmallCard(String icon, String title, Label valueLabel, Label statusLabel) {
        Label iconLabel = new Label(icon);
        iconLabel.setStyle("-fx-font-size: 18px;");
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: 600;");
        HBox header = new HBox(8, iconLabel, titleLabel);
        header.setAlignment(Pos.CENTER_LEFT);

        VBox card = new VBox(8, header, valueLabel, statusLabel);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(18));
        card.setAlignment(Pos.CENTER_LEFT);
        card.setMaxWidth(Double.MAX_VALUE);
        return card;
    }

    // ── Start button + progress ──────────────────────────────────────────

    private VBox buildStartSection() {
        startBtn = StyledButton.primary(I18n.t("speedTest.startTest"));
        // Appends to the existing inline style so the primary button styling is kept.
        startBtn.setStyle(startBtn.getStyle() + "-fx-font-size: 15px; -fx-padding: 12 40;");
        startBtn.setOnAction(e -> runSpeedTest());

        statusLabel = new Label("");
        statusLabel.getStyleClass().add("text-muted");

        overallProgress = new ProgressBar(0);
        overallProgress.setMaxWidth(400);
        // Shown only during a run; runSpeedTest reveals it and its finally block hides it again.
        overallProgress.setVisible(false);

        VBox section = new VBox(12, startBtn, overallProgress, statusLabel);
        section.setAlignment(Pos.CENTER);
        return section;
    }

    // ── Summary card ─────────────────────────────────────────────────────

    private VBox buildSummaryCard() {
        // The card is reached later only through summaryLabel.getParent() cast to VBox, so the
        // label must stay a direct child of this VBox.
        summaryLabel = new Label("");
        summaryLabel.setWrapText(true);
        summaryLabel.setStyle("-fx-font-size: 13px;");

        VBox card = new VBox(8, summaryLabel);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(16, 20, 16, 20));
        card.setVisible(false);
        card.setManaged(false);
        return card;
    }

    // ── Logic ────────────────────────────────────────────────────────────

    private void runSpeedTest() {
        // The check and the set both happen on the FX thread. The button is also disabled, so a
        // second click cannot start an overlapping run.
        if (running) return;
        running = true;
        startBtn.setDisable(true);
        overallProgress.setVisible(true);
        overallProgress.setProgress(0);
        summaryLabel.setText("");
        ((VBox) summaryLabel.getParent()).setVisible(false);
        ((VBox) summaryLabel.getParent()).setManaged(false);

        // Values show "..." and statuses show the testing text, with colours cleared, until each
        // step reports.
        resetLabel(uploadValueLabel, uploadStatusLabel, 48);
        uploadEstimateLabel.setVisible(false);
        uploadEstimateLabel.setManaged(false);
        resetLabel(pingValueLabel, pingStatusLabel, 28);
        resetLabel(downloadValueLabel, downloadStatusLabel, 28);

        // runAsync without an executor runs on the common pool. The steps run one after another
        // inside this single task.
        CompletableFuture.runAsync(() -> {
            try {
                // Step 1: API ping (5 requests, report average)
                updateStatus(I18n.t("speedTest.testingApi"), 0.05);
                // Held in an effectively final local so the runLater lambdas below and the summary
                // can capture it.
                long pingMs = testApiPing();
                Platform.runLater(() -> {
                    pingValueLabel.setText(pingMs + " ms");
                    pingStatusLabel.setText(pingRating(pingMs));
                    pingValueLabel.setStyle(fontStyle(28) + colorStyle(pingRating(pingMs)));
                });

                // Step 2: Upload test (parallel streams)
                updateStatus(I18n.t("speedTest.testingUpload"), 0.15);
                // Returns 0 instead of throwing when credentials are missing or every stream
                // fails, and the rating then shows failed.
                double uploadMbps = testUploadSpeed();
                Platform.runLater(() -> {
                    uploadValueLabel.setText(String.format("%.1f Mbps", uploadMbps));
                    uploadStatusLabel.setText(speedRating(uploadMbps));
                    uploadValueLabel.setStyle(fontStyle(48) + colorStyle(speedRating(uploadMbps)));

                    // The estimate is shown only for a positive speed, because formatEstimate
                    // divides by it.
                    if (uploadMbps > 0) {
                        String estimate = formatEstimate(uploadMbps);
                        uploadEstimateLabel.setText(I18n.t("speedTest.estimatedTime", estimate));
                        uploadEstimateLabel.setVisible(true);
                        uploadEstimateLabel.setManaged(true);
                    }
                });

                // Step 3: Download test
                updateStatus(I18n.t("speedTest.testingDownload"), 0.70);
                // Must follow the upload, because it fetches stream 0's object; if that object is
                // missing, the result is 0.
                double downloadMbps = testDownloadSpeed();
                Platform.runLater(() -> {
                    downloadValueLabel.setText(String.format("%.1f Mbps", downloadMbps));
                    downloadStatusLabel.setText(speedRating(downloadMbps));
                    downloadValueLabel.setStyle(fontStyle(28) + colorStyle(speedRating(downloadMbps)));
                });

                // Step 4: Cleanup
                updateStatus(I18n.t("speedTest.cleaning"), 0.90);
                // Runs after the download so the object is still there while it is being fetched.
                cleanupTestFile();

                // Done
                updateStatus("", 1.0);
                // Summary is built on the FX thread from the three results captured above.
                Platform.runLater(() -> showSummary(pingMs, downloadMbps, uploadMbps));

            } catch (Exception e) {
                // The measurement methods catch their own request errors, so reaching this point
                // skips the remaining steps and the summary. One case is the RuntimeException from
                // buildS3Client for a malformed endpoint.
                log.error("Speed test failed: {}", e.getMessage(), e);
                Platform.runLater(() -> {
                    statusLabel.setText(I18n.t("speedTest.error", e.getMessage()));
                    statusLabel.setStyle("-fx-text-fill: #ef4444;");
                });
            } finally {
                // The flag is cleared before the UI reset is queued. The button comes back
                // labelled as run again.
                running = false;
                Platform.runLater(() -> {
                    startBtn.setDisable(false);
                    startBtn.setText(I18n.t("speedTest.runAgain"));
                    overallProgress.setVisible(false);
                });
            }
        });
    }

    /**
     * The font size is passed so the reset style matches the card: 48 for upload, 28 for ping and
     * download.
     */
    private void resetLabel(Label value, Label status, int fontSize) {
        value.setText("...");
        value.setStyle(fontStyle(fontSize));
        status.setText(I18n.t("speedTest.testing"));
    }

    private static String fontStyle(int size) {
        return "-fx-font-size: " + size + "px; -fx-font-weight: bold;";
    }

    /**
     * The empty style also removes the red error colour left by an earlier failed run.
     */
    private void updateStatus(String text, double progress) {
        Platform.runLater(() -> {
            statusLabel.setText(text);
            statusLabel.setStyle("");
            overallProgress.setProgress(progress);
        });
    }

    // Estimated time to upload 1 GB at the given speed
    private static String formatEstimate(double mbps) {
        // Uses 1 GiB in bits over decimal megabits. At 10 Mbps, 8589934592 / 10000000 = 859 s,
        // which prints as "14 min".
        double seconds = ONE_GB_BYTES * 8.0 / (mbps * 1_000_000);
        if (seconds < 60) return String.format("%.0f sec", seconds);
        if (seconds < 3600) return String.format("%.0f min", seconds / 60);
        // At 1 Mbps, 8590 s gives 2 whole hours and 1390 s remaining, which is 23 min, so "2h
        // 23m".
        double hours = Math.floor(seconds / 3600);
        double mins = (seconds % 3600) / 60;
        return String.format("%.0fh %02.0fm", hours, mins);
    }

    // ── Measurements ─────────────────────────────────────────────────────

    private long testApiPing() {
        // Each attempt POSTs the brand id as JSON with the bearer token to /country and discards
        // the body. The timing therefore covers the request and the full response.
        String url = AppConfig.getApiBaseUrl() + "/country";
        long totalMs = 0;
        int count = 5;

        for (int i = 0; i < count; i++) {
            try {
                long start = System.nanoTime();
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(Duration.ofSeconds(10))
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer " + state.getToken())
                        .POST(HttpRequest.BodyPublishers.ofString(
                                "{\"brand_id\":\"" + state.getBrandId() + "\"}"))
                        .build();
                httpClient.send(req, HttpResponse.BodyHandlers.discarding());
                // nanoTime difference converted to whole milliseconds.
                long elapsed = (System.nanoTime() - start) / 1_000_000;
                totalMs += elapsed;
            } catch (Exception e) {
                log.warn("Ping attempt {} failed: {}", i + 1, e.getMessage());
                totalMs += 5000; // penalty for failed ping
            }
        }

        // Integer average over all five attempts, penalties included. Four replies of 80 ms and
        // one failure give (320 + 5000) / 5 = 1064 ms.
        return totalMs / count;
    }

    /**
     * Uploads one 8 MB object per configured stream, all at once, and measures the wall time until
     * the slowest one finishes. Only the bytes of streams that succeeded count.
     */
    private double testUploadSpeed() {
        AppState s = AppState.getInstance();
        // Checks only the key id and bucket name. Returning 0 makes the rating show failed and
        // adds the upload-failed line to the summary.
        if (s.getAwsAccessKeyId() == null || s.getBucketName() == null) {
            log.warn("Credentials not configured, skipping upload test");
            return 0;
        }

        int streams = UploadThreadPreference.getThreadCount();
        // Any count below 1 is clamped to one stream; the total upload is streams × 8 MB, for
        // example 4 streams send 32 MB.
        if (streams < 1) streams = 1;

        // Built outside the try, so an invalid endpoint error reaches runSpeedTest's catch. Once
        // built, the client is closed in the finally block.
        S3Client s3 = buildS3Client(s);
        // One thread per stream so that every upload starts together; daemon threads do not keep
        // the JVM alive.
        ExecutorService pool = Executors.newFixedThreadPool(streams, r -> {
            Thread t = new Thread(r, "SpeedTest-Upload");
            t.setDaemon(true);
            return t;
        });

        try {
            // Warm-up: small single upload before the timed run
            byte[] warm = new byte[WARMUP_BYTES];
            // The warm-up upload is outside the timing, and its failure only logs.
            new Random().nextBytes(warm);
            try {
                s3.putObject(
                        PutObjectRequest.builder()
                                .bucket(s.getBucketName())
                                .key(WARMUP_KEY)
                                .contentType("application/octet-stream")
                                .acl(ObjectCannedACL.PUBLIC_READ)
                                .build(),
                        RequestBody.fromBytes(warm));
            } catch (Exception e) {
                log.warn("Upload warm-up failed (continuing): {}", e.getMessage());
            }

            // Pre-generate distinct random payloads
            byte[][] payloads = new byte[streams][];
            Random rnd = new Random();
            for (int i = 0; i < streams; i++) {
                payloads[i] = new byte[PER_STREAM_BYTES];
                rnd.nextBytes(payloads[i]);
            }

            String bucket = s.getBucketName();
            List<CompletableFuture<Boolean>> futures = new ArrayList<>();

            // Fire ALL streams at once — total wall time = slowest stream
            long start = System.nanoTime();
            for (int i = 0; i < streams; i++) {
                final byte[] data = payloads[i];
                final String key = TEST_KEY_PREFIX + i + ".bin";
                // Each task catches its own failure and returns false, so join() below returns
                // normally even when a put fails.
                futures.add(CompletableFuture.supplyAsync(() -> {
                    try {
                        s3.putObject(
                                PutObjectRequest.builder()
                                        .bucket(bucket)
                                        .key(key)
                                        .contentType("application/octet-stream")
                                        .acl(ObjectCannedACL.PUBLIC_READ)
                                        .build(),
                                RequestBody.fromBytes(data));
                        return true;
                    } catch (Exception e) {
                        log.warn("Upload stream {} failed: {}", key, e.getMessage());
                        return false;
                    }
                }, pool));
            }

            // Joining every future before reading the clock makes the elapsed time that of the
            // slowest stream.
            long okBytes = 0;
            for (CompletableFuture<Boolean> f : futures) {
                if (Boolean.TRUE.equals(f.join())) okBytes += PER_STREAM_BYTES;
            }
            long elapsedMs = (System.nanoTime() - start) / 1_000_000;
            // Avoids division by zero in the rate formula.
            if (elapsedMs == 0) elapsedMs = 1;

            if (okBytes == 0) {
                log.error("Upload speed test: all {} stream(s) failed", streams);
                return 0;
            }

            // Bits over seconds over one million. For example, 4 × 8 MB = 33554432 bytes in 8000
            // ms gives 268435456 / 8 / 1000000 ≈ 33.6 Mbps.
            double mbps = (okBytes * 8.0) / (elapsedMs / 1000.0) / 1_000_000;
            log.info("Upload test: {} bytes across {} parallel stream(s) in {} ms = {} Mbps",
                    okBytes, streams, elapsedMs, String.format("%.1f", mbps));

            return mbps;

        } catch (Exception e) {
            log.error("Upload speed test failed: {}", e.getMessage());
            return 0;
        } finally {
            // shutdownNow interrupts any task still running, then the S3 client is closed.
            pool.shutdownNow();
            s3.close();
        }
    }

    /**
     * Fetches stream 0's object anonymously over HTTPS and times the full transfer into memory;
     * missing bucket settings, a non-200 status or any error returns 0.
     */
    private double testDownloadSpeed() {
        AppState s = AppState.getInstance();
        if (s.getBucketName() == null || s.getBucketUrl() == null) {
            return 0;
        }

        // Download one of the temp files we uploaded
        String fileUrl = "https://" + s.getBucketName() + "." + s.getBucketUrl() + "/" + TEST_KEY;

        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(fileUrl))
                    .timeout(Duration.ofSeconds(60))
                    .GET()
                    .build();

            // The clock starts after the request is built and stops once the whole body is in a
            // byte array, so connecting is included.
            long start = System.nanoTime();
            HttpResponse<byte[]> resp = httpClient.send(req,
                    HttpResponse.BodyHandlers.ofByteArray());
            long elapsedMs = (System.nanoTime() - start) / 1_000_000;

            // Any status other than 200, such as 403 or 404, counts as a failed download.
            if (resp.statusCode() != 200) {
                log.warn("Download test HTTP {}", resp.statusCode());
                return 0;
            }

            int downloadedBytes = resp.body().length;
            if (elapsedMs == 0) elapsedMs = 1;

            // Same formula as the upload: 8388608 bytes in 2000 ms gives 67108864 / 2 / 1000000 ≈
            // 33.6 Mbps.
            double mbps = (downloadedBytes * 8.0) / (elapsedMs / 1000.0) / 1_000_000;
            log.info("Download test: {} bytes in {} ms = {} Mbps",
                    downloadedBytes, elapsedMs, String.format("%.1f", mbps));

            return mbps;

        } catch (Exception e) {
            log.error("Download speed test failed: {}", e.getMessage());
            return 0;
        }
    }

    /**
     * Deletes the warm-up object and each per-stream object. It applies the same credential check
     * as the upload and does nothing when that check fails.
     */
    private void cleanupTestFile() {
        AppState s = AppState.getInstance();
        if (s.getAwsAccessKeyId() == null || s.getBucketName() == null) return;

        // Reads the thread count again, and the Math.max(1, …) below applies the same clamp as the
        // upload so the key lists match.
        int streams = UploadThreadPreference.getThreadCount();
        S3Client s3 = buildS3Client(s);
        try {
            // Delete the warm-up file + all parallel temp files
            List<String> keys = new ArrayList<>();
            keys.add(WARMUP_KEY);
            for (int i = 0; i < Math.max(1, streams); i++) {
                keys.add(TEST_KEY_PREFIX + i + ".bin");
            }
            // Each delete is separate, so a failed key is logged and the remaining keys are still
            // tried.
            for (String key : keys) {
                try {
                    s3.deleteObject(DeleteObjectRequest.builder()
                            .bucket(s.getBucketName())
                            .key(key)
                            .build());
                } catch (Exception e) {
                    log.warn("Could not clean up test file {}: {}", key, e.getMessage());
                }
            }
            log.info("Cleaned up speed test files");
        } finally {
            s3.close();
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private static String pingRating(long ms) {
        // Under 100 ms is excellent, under 300 good, under 600 fair, otherwise poor. For example,
        // 250 ms is good and the 5000 ms failure penalty is poor.
        if (ms < 100) return I18n.t("speedTest.excellent");
        if (ms < 300) return I18n.t("speedTest.good");
        if (ms < 600) return I18n.t("speedTest.fair");
        return I18n.t("speedTest.poor");
    }

    private static String speedRating(double mbps) {
        // Zero, the value returned for skips and failures, is reported as failed. After that, 20
        // Mbps and up is excellent, 5 good, 1 fair, and anything below 1 poor.
        if (mbps <= 0) return I18n.t("speedTest.failed");
        if (mbps >= 20) return I18n.t("speedTest.excellent");
        if (mbps >= 5) return I18n.t("speedTest.good");
        if (mbps >= 1) return I18n.t("speedTest.fair");
        return I18n.t("speedTest.poor");
    }

    /**
     * Compares the translated text again instead of keys, so the rating must come from the same
     * I18n.t calls; failed and poor both fall through to red.
     */
    private static String colorStyle(String rating) {
        String excellent = I18n.t("speedTest.excellent");
        String good = I18n.t("speedTest.good");
        String fair = I18n.t("speedTest.fair");
        if (rating.equals(excellent)) return " -fx-text-fill: #22c55e;";
        if (rating.equals(good)) return " -fx-text-fill: #3b82f6;";
        if (rating.equals(fair)) return " -fx-text-fill: #f59e0b;";
        return " -fx-text-fill: #ef4444;";
    }

    private void showSummary(long pingMs, double downloadMbps, double uploadMbps) {
        StringBuilder sb = new StringBuilder();
        sb.append(I18n.t("speedTest.summaryTitle")).append("\n\n");

        // Exactly 0 fits neither band here and gets the upload-failed line below instead.
        if (uploadMbps > 0 && uploadMbps < 1) {
            sb.append(I18n.t("speedTest.summaryVerySlow")).append("\n");
        } else if (uploadMbps >= 1 && uploadMbps < 5) {
            sb.append(I18n.t("speedTest.summarySlowUpload")).append("\n");
        }

        // Note that this threshold is 500 ms, while pingRating marks fair from 300 to 599.
        if (pingMs > 500) {
            sb.append(I18n.t("speedTest.summaryHighLatency")).append("\n");
        }

        // Both conditions are needed. Upload at 3 Mbps with a 600 ms ping adds the slow-upload and
        // high-latency lines but not this one.
        if (uploadMbps >= 5 && pingMs < 300) {
            sb.append(I18n.t("speedTest.summaryAllGood")).append("\n");
        }

        if (uploadMbps == 0) {
            sb.append(I18n.t("speedTest.summaryUploadFailed")).append("\n");
        }

        sb.append("\n").append(I18n.t("speedTest.summaryTip"));

        summaryLabel.setText(sb.toString());
        // Same parent cast as runSpeedTest uses to hide the card.
        VBox parent = (VBox) summaryLabel.getParent();
        parent.setVisible(true);
        parent.setManaged(true);
    }

    /**
     * Uses the bucket host over HTTPS as the endpoint with static credentials and a fixed region.
     * A URISyntaxException from a malformed host is rethrown unchecked, with the endpoint in the
     * message.
     */
    private static S3Client buildS3Client(AppState state) {
        AwsBasicCredentials creds = AwsBasicCredentials.create(
                state.getAwsAccessKeyId(), state.getAwsSecretAccessKey());
        String endpoint = "https://" + state.getBucketUrl();
        try {
            return S3Client.builder()
                    .credentialsProvider(StaticCredentialsProvider.create(creds))
                    .endpointOverride(new URI(endpoint))
                    .region(Region.US_EAST_1)
                    .build();
        } catch (Exception e) {
            throw new RuntimeException("Invalid S3 endpoint: " + endpoint, e);
        }
    }

    private static HttpClient buildHttpClient() {
        return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
    }
}
