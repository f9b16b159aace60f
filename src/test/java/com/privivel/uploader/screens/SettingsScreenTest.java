/*
 * Drives the settings tiles of the app shell through real clicks, then checks both the window and
 * the preference files written under AppConfig.APP_DIR. Each test signs in, shows AppShell on the
 * primary stage and opens Settings. clickTile looks a tile up and fires a synthetic click in one
 * FX task, and hasTile then reads the rebuilt labels. Preferences are shared and persisted, so a
 * test that changes one first sets it to a known value and reopens Settings so the tile reflects
 * it, then puts it back afterwards. The update test also serves an update feed from UpdateStub and
 * follows its dialog through a full download.
 */
package com.privivel.uploader.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privivel.stubs.UpdateStub;
import com.privivel.uploader.TestSupport;
import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.config.FtpModePreference;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.config.LogUtils;
import com.privivel.uploader.config.UploadThreadPreference;
import com.privivel.uploader.config.ViewModePreference;
import com.privivel.uploader.navigation.ScreenNavigator;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Settings tiles (jobs G2-G5, G8, G9) on the app shell, signed in against the REST stand-in. */
class SettingsScreenTest {

    /** Signs in as the user and opens Settings in the app shell, as the sidebar does. */
    static Parent settings(String user, String password) throws Exception {
        // Login comes first so the shell is built for a signed-in user; showSettings runs on the
        // FX thread because it replaces scene content.
        TestSupport.login(user, password);
        // Ui.show creates the primary stage on first use and returns the shell's root, which is
        // what the caller gets back even after Settings is shown inside it.
        Parent root = Ui.show(AppShell::new);
        TestSupport.onFx(() -> { AppShell.getInstance().showSettings(); return null; });
        return root;
    }

    /** The root shown on the primary stage; call on the FX thread. */
    static Parent root() {
        // Unlike Ui.root this does no thread switch, so it must already be running on the FX
        // thread.
        return ScreenNavigator.getInstance().getPrimaryStage().getScene().getRoot();
    }

    /** Clicks the Settings tile whose name starts with the text (a new SettingsScreen may follow). */
    static void clickTile(String name) throws Exception {
        // Lookup and click share one FX task, because a click can replace the SettingsScreen and a
        // tile found earlier would then belong to a discarded screen.
        TestSupport.onFx(() -> {
            click(tile(root(), name));
            return null;
        });
    }

    /**
     * Matches the first VBox, in scene order, that has a direct Label child whose text starts with
     * the name, so a prefix is enough; Ui.first throws an AssertionError when no such box exists.
     */
    static VBox tile(Node root, String name) {
        return Ui.first(root, VBox.class, box -> box.getChildren().stream()
                .anyMatch(c -> c instanceof Label l && l.getText().startsWith(name)));
    }

    static boolean hasTile(String name) throws Exception {
        // Searches every Label under the current root, not only tile labels, so any label with the
        // prefix counts; it reads the tile text after a click has rebuilt the screen.
        return TestSupport.onFx(() -> Ui.all(root(), Label.class).stream()
                .anyMatch(l -> l.getText().startsWith(name)));
    }

    static void click(Node node) {
        // The event is at (0, 0) with the primary button, click count 1, and primaryButtonDown,
        // synthesized and stillSincePress set; Event.fireEvent delivers it along the node's
        // dispatch chain without hit testing, so the tile needs no screen position.
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, true, null));
    }

    @Test
    void g2_darkModeTogglesTheWindowAndIsSaved() throws Exception {
        settings("dealer", "dealer123");
        // Reads the starting theme so the test works from either state: starting light, it clicks
        // the dark-mode tile and expects the root to gain dark-theme, theme.txt to read "dark" and
        // the tile to offer light mode.
        boolean wasDark = ThemeManager.isDarkMode();
        clickTile(wasDark ? I18n.t("sidebar.lightMode") : I18n.t("sidebar.darkMode"));

        assertEquals(!wasDark, TestSupport.onFx(() -> Ui.root().getStyleClass().contains("dark-theme")));
        assertEquals(wasDark ? "light" : "dark", Files.readString(AppConfig.APP_DIR.resolve("theme.txt")));
        assertTrue(hasTile(wasDark ? I18n.t("sidebar.darkMode") : I18n.t("sidebar.lightMode")));

        // The second click restores the starting theme for later tests and shows the toggle works
        // in both directions.
        clickTile(wasDark ? I18n.t("sidebar.darkMode") : I18n.t("sidebar.lightMode"));
        assertEquals(wasDark, TestSupport.onFx(() -> Ui.root().getStyleClass().contains("dark-theme")));
    }

    @Test
    void g3_viewModeSwitchesBetweenListAndGrid() throws Exception {
        settings("dealer", "dealer123");
        // Forces list mode, then reopens Settings so the tile text is rebuilt from that
        // preference.
        ViewModePreference.setDefaultViewMode(ViewModePreference.LIST);
        TestSupport.onFx(() -> { AppShell.getInstance().showSettings(); return null; });

        // Clicking the list-view tile must turn the preference to grid, write "grid" to
        // viewmode.txt and relabel the tile with the grid text.
        clickTile(I18n.t("settings.listView"));
        assertTrue(ViewModePreference.isGrid());
        assertEquals("grid", Files.readString(AppConfig.APP_DIR.resolve("viewmode.txt")));
        assertTrue(hasTile(I18n.t("settings.gridView")));

        clickTile(I18n.t("settings.gridView"));
        assertFalse(ViewModePreference.isGrid());
    }

    @Test
    void g4_uploadThreadsStepThroughTheLadder() throws Exception {
        settings("dealer", "dealer123");
        // Starting at 8 threads makes the next step known: one click on the "(8)" tile moves to
        // 12, saved as "12" in upload_threads.txt.
        UploadThreadPreference.setThreadCount(8);
        TestSupport.onFx(() -> { AppShell.getInstance().showSettings(); return null; });

        clickTile(I18n.t("settings.uploadThreads") + " (8)");
        assertEquals(12, UploadThreadPreference.getThreadCount());
        assertEquals("12", Files.readString(AppConfig.APP_DIR.resolve("upload_threads.txt")));
        assertTrue(hasTile(I18n.t("settings.uploadThreads") + " (12)"));
        // Puts the count back to 8 because the preference outlives this test.
        UploadThreadPreference.setThreadCount(8);
    }

    @Test
    void g5_ftpModeShownWithDefaultFtpAndCycled() throws Exception {
        settings("dealer", "dealer123"); // Northwind Lab: a default ftp_detail
        // With PASV_NAT selected, one click moves the mode to PASV, which must then lead
        // fallbackOrder and be written as "PASV" to ftp_mode.txt.
        FtpModePreference.set(FtpModePreference.Mode.PASV_NAT);
        TestSupport.onFx(() -> { AppShell.getInstance().showSettings(); return null; });

        clickTile(I18n.t("settings.ftpMode") + ": " + FtpModePreference.Mode.PASV_NAT.label);
        assertEquals(FtpModePreference.Mode.PASV, FtpModePreference.fallbackOrder().getFirst());
        assertEquals("PASV", Files.readString(AppConfig.APP_DIR.resolve("ftp_mode.txt")));
        assertTrue(hasTile(I18n.t("settings.ftpMode") + ": " + FtpModePreference.Mode.PASV.label));
        FtpModePreference.set(FtpModePreference.Mode.PASV_NAT);

        // The second user's brand uploads only to S3, so the FTP mode tile must be absent.
        settings("folder", "folder123"); // Bluebird Prints: S3 only
        assertFalse(hasTile(I18n.t("settings.ftpMode")));
    }

    /** G9: View logs opens the log folder, where the app's log is written (the file manager itself is not checked). */
    @Test
    void g9_viewLogsOpensTheLogFolder() throws Exception {
        settings("dealer", "dealer123");
        clickTile(I18n.t("sidebar.viewLogs"));
        // Only the presence of the log file in LogUtils' log directory is checked after clicking
        // View logs.
        assertTrue(Files.isRegularFile(LogUtils.getLogDirectory().resolve("quickorder.log")));
    }

    /**
     * G8: Check for updates asks the update stand-in (surefire points -Dquickorder.updateUrl at it), shows
     * the update dialog, and Update Now downloads the installer with progress. Starting the installer
     * needs Windows or macOS; on Linux it fails after the download and the dialog says so.
     */
    @Test
    void g8_checkForUpdatesShowsDialogAndDownloadsInstaller() throws Exception {
        Files.deleteIfExists(AppConfig.APP_DIR.resolve("update_check.json")); // not checked today
        // Starts the update server on the port given by the stub.update.port system property;
        // stopping it in finally frees the port even when an assertion fails.
        UpdateStub stub = UpdateStub.start(Integer.getInteger("stub.update.port"));
        try {
            // Showing an empty VBox creates the primary stage before login, so navigateTo below
            // has a stage to use.
            Ui.show(VBox::new);
            TestSupport.login("dealer", "dealer123");
            // Opening the shell shows an Update Available dialog at start; it is modal, so
            // Ui.openWindow posts the action with runLater and polls for the new Stage instead of
            // blocking in showAndWait.
            Stage atStart = Ui.openWindow(() -> ScreenNavigator.getInstance().navigateTo(AppShell::new, "test", 1100, 700));
            assertEquals("Update Available", atStart.getTitle());
            // Later closes the startup dialog before the same check is started again from
            // Settings.
            TestSupport.onFx(() -> { Ui.labeled(atStart.getScene().getRoot(), Button.class, "Later").fire(); return null; });

            TestSupport.onFx(() -> { AppShell.getInstance().showSettings(); return null; });
            Stage dialog = Ui.openWindow(() -> click(tile(root(), I18n.t("sidebar.checkUpdates"))));
            assertEquals("Update Available", dialog.getTitle());
            assertTrue(TestSupport.onFx(() -> Ui.all(dialog.getScene().getRoot(), Label.class).stream()
                    .anyMatch(l -> l.getText().startsWith("Version 1.0.1 is now available"))));

            // Update Now opens the download window; listeners are attached once it shows, so only
            // later text and progress changes are recorded.
            Stage download = Ui.openWindow(() -> Ui.labeled(dialog.getScene().getRoot(), Button.class, "Update Now").fire());
            // Copy-on-write lists, because the listeners add on the FX thread while await and the
            // assertions read on the test thread.
            List<String> texts = new CopyOnWriteArrayList<>();
            List<Double> progress = new CopyOnWriteArrayList<>();
            TestSupport.onFx(() -> {
                Ui.all(download.getScene().getRoot(), Label.class).forEach(l -> l.textProperty()
                        .addListener((o, a, b) -> texts.add(b)));
                Ui.first(download.getScene().getRoot(), ProgressBar.class, p -> true).progressProperty()
                        .addListener((o, a, b) -> progress.add(b.doubleValue()));
                return null;
            });
            // The wait ends when the window closes or a label starts with "Download failed", the
            // outcome when the installer cannot be started after the download.
            Ui.await("the download to end", () -> !download.isShowing()
                    || texts.stream().anyMatch(t -> t.startsWith("Download failed")));

            assertTrue(texts.contains("Downloading... 1 MB / 4 MB"), texts::toString);
            assertTrue(texts.contains("Download complete. Launching installer..."), texts::toString);
            // Needs at least one value strictly between 0 and 1 and a final 1.0, so a bar that
            // jumps straight to full fails.
            assertTrue(progress.stream().anyMatch(p -> p > 0 && p < 1) && progress.contains(1.0), progress::toString);
            // Close is pressed only if the window is still open, which is the case after a failed
            // launch.
            TestSupport.onFx(() -> { if (download.isShowing()) Ui.labeled(download.getScene().getRoot(), Button.class, "Close").fire(); return null; });
        } finally {
            stub.stop();
        }
    }
}
