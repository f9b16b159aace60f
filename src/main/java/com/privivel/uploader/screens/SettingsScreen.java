/*
 * Builds a wrapping grid of clickable cards, each running a Runnable when clicked. Some tiles open
 * other screens through AppShell or run app actions, and others change a stored preference. The
 * icons and labels of the preference tiles are read only while the constructor runs, so each
 * handler that changes a value asks AppShell to show settings again so the new value can appear.
 * The FTP mode tile is added only when a default FTP detail exists.
 */
package com.privivel.uploader.screens;

import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.config.FtpModePreference;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.config.LogUtils;
import com.privivel.uploader.config.UploadThreadPreference;
import com.privivel.uploader.config.ViewModePreference;
import com.privivel.uploader.update.UpdateService;
import com.privivel.uploader.upload.FtpUploaderService;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * "Settings" page — a tiled hub of app actions and preferences.
 *
 * <p>Tiles render as cards with an icon circle, a label, and a one-line
 * description. Hovering highlights the border and shows a soft shadow;
 * clicking runs the tile's action.
 */
public class SettingsScreen extends VBox {

    public SettingsScreen() {
        setSpacing(24);
        setPadding(new Insets(24, 32, 24, 32));
        getStyleClass().add("main-root");

        Label title = new Label(I18n.t("settings.title"));
        title.getStyleClass().add("text-heading");
        Label subtitle = new Label(I18n.t("settings.subtitle"));
        subtitle.getStyleClass().add("text-muted");

        // The translated version string takes the app version and build number as its two
        // arguments.
        Label version = new Label(I18n.t("settings.version", AppConfig.APP_VERSION, AppConfig.APP_BUILD_NUMBER));
        version.getStyleClass().add("text-muted");
        version.setStyle("-fx-font-size: 11px;");

        VBox header = new VBox(4, title, subtitle, version);

        // FlowPane wraps the tiles onto new rows as the available width allows.
        FlowPane grid = new FlowPane();
        grid.setHgap(16);
        grid.setVgap(16);
        // The update tile reads this.getScene() at click time, when the screen is in a scene, not
        // while it is being built.
        grid.getChildren().addAll(
                tile("🔑", I18n.t("sidebar.changePassword"), I18n.t("settings.changePasswordDesc"),
                        () -> AppShell.getInstance().showChangePassword()),
                tile("📶", I18n.t("sidebar.speedTest"), I18n.t("settings.speedTestDesc"),
                        () -> AppShell.getInstance().showSpeedTest()),
                tile("🔄", I18n.t("sidebar.checkUpdates"), I18n.t("settings.checkUpdatesDesc"),
                        () -> UpdateService.checkManually(this.getScene().getWindow())),
                tile("📄", I18n.t("sidebar.viewLogs"), I18n.t("settings.viewLogsDesc"),
                        LogUtils::openLogFolder),
                tile("⌨", I18n.t("sidebar.shortcuts"), I18n.t("settings.shortcutsDesc"),
                        () -> AppShell.getInstance().showShortcutsHelp()),
                tile(themeIcon(), themeLabel(), I18n.t("settings.themeDesc"),
                        this::toggleTheme),
                tile("🌐", I18n.t("sidebar.language"), I18n.t("settings.languageDesc"),
                        () -> AppShell.getInstance().showLanguageSelector()),
                tile(viewModeIcon(), viewModeLabel(), I18n.t("settings.viewModeDesc"),
                        this::toggleViewMode),
                tile(uploadThreadsIcon(), uploadThreadsLabel(), I18n.t("settings.uploadThreadsDesc"),
                        this::cycleUploadThreads)
        );

        // The FTP mode tile is only shown when a default FTP detail exists.
        if (FtpUploaderService.getDefaultFtpDetail() != null) {
            grid.getChildren().add(tile("🔌", ftpModeLabel(), I18n.t("settings.ftpModeDesc"),
                    this::cycleFtpMode));
        }

        // The header sits above the grid with 24px between them.
        getChildren().addAll(header, grid);
    }

    // ── Tile factory ──

    private VBox tile(String icon, String label, String description, Runnable action) {
        // Each card has a fixed-size layout: a 48px icon circle, then the name and description
        // wrapped at 160px, inside a 200px-wide card at least 150px tall.
        Label iconLabel = new Label(icon);
        iconLabel.setStyle("-fx-font-size: 22px; -fx-text-fill: white;");
        StackPane iconCircle = new StackPane(iconLabel);
        iconCircle.setAlignment(Pos.CENTER);
        iconCircle.setMinSize(48, 48);
        iconCircle.setMaxSize(48, 48);
        iconCircle.setStyle("-fx-background-color: -color-primary; -fx-background-radius: 24;");

        Label nameLabel = new Label(label);
        nameLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: 600; -fx-text-fill: -color-text;");
        nameLabel.setWrapText(true);
        nameLabel.setMaxWidth(160);

        Label descLabel = new Label(description);
        descLabel.getStyleClass().add("text-muted");
        descLabel.setStyle("-fx-font-size: 12px;");
        descLabel.setWrapText(true);
        descLabel.setMaxWidth(160);

        VBox box = new VBox(10, iconCircle, nameLabel, descLabel);
        box.setPadding(new Insets(20));
        box.setPrefWidth(200);
        box.setMinHeight(150);
        box.setAlignment(Pos.TOP_LEFT);
        box.setCursor(javafx.scene.Cursor.HAND);
        box.getStyleClass().add("card");
        // setStyle replaces the whole inline style, so the hover and exit handlers each restate
        // the radii; on exit, the border colour is read from the theme at that moment.
        box.setStyle("-fx-border-color: " + borderColor() + "; -fx-border-radius: 10; -fx-background-radius: 10;");

        box.setOnMouseEntered(e ->
                box.setStyle("-fx-border-color: -color-primary; -fx-border-radius: 10; -fx-background-radius: 10; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 8, 0, 0, 2);"));
        box.setOnMouseExited(e ->
                box.setStyle("-fx-border-color: " + borderColor() + "; -fx-border-radius: 10; -fx-background-radius: 10;"));
        // A click with any mouse button runs the tile's action.
        box.setOnMouseClicked(e -> action.run());
        return box;
    }

    // ── Dynamic tile handlers ──

    private void toggleTheme() {
        // The tile's icon and label were fixed when the screen was built, so the screen is shown
        // again after the theme changes.
        ThemeManager.toggleDarkMode(this.getScene());
        // Re-render the screen so the new theme label/icon shows
        AppShell.getInstance().showSettings();
    }

    private static String themeIcon() {
        return ThemeManager.isDarkMode() ? "☀" : "🌙";
    }

    private static String themeLabel() {
        return ThemeManager.isDarkMode() ? I18n.t("sidebar.lightMode") : I18n.t("sidebar.darkMode");
    }

    private void toggleViewMode() {
        // Only "grid" flips to "list"; any other value, including null, becomes "grid".
        String current = ViewModePreference.getDefaultViewMode();
        ViewModePreference.setDefaultViewMode("grid".equals(current)
                ? "list"
                : "grid");
        AppShell.getInstance().showSettings();
    }

    private static String viewModeIcon() {
        return ViewModePreference.isGrid() ? "▦" : "☰";
    }

    private static String viewModeLabel() {
        return ViewModePreference.isGrid() ? I18n.t("settings.gridView") : I18n.t("settings.listView");
    }

    private void cycleUploadThreads() {
        // The label is computed from getThreadCount only when the screen is built, so it changes
        // after the re-show.
        UploadThreadPreference.nextValue();
        // Repaint so the label shows the new value.
        AppShell.getInstance().showSettings();
    }

    private static String uploadThreadsIcon() {
        return "↑";
    }

    /**
     * For a thread count of 4 this yields the translated label followed by " (4)".
     */
    private static String uploadThreadsLabel() {
        return I18n.t("settings.uploadThreads") + " (" + UploadThreadPreference.getThreadCount() + ")";
    }

    private void cycleFtpMode() {
        // Advances the stored FTP mode, then re-shows the screen so ftpModeLabel reads the new
        // mode.
        FtpModePreference.nextValue();
        AppShell.getInstance().showSettings();
    }

    private static String ftpModeLabel() {
        // Shows the translated prefix, then the label field of the current mode.
        return I18n.t("settings.ftpMode") + ": " + FtpModePreference.get().label;
    }

    // ── Theme helpers ──

    private static String borderColor() {
        // Theme-dependent resting border colour, used when a tile is built and when the mouse
        // leaves it.
        return ThemeManager.isDarkMode() ? "#334155" : "#e2e8f0";
    }
}
