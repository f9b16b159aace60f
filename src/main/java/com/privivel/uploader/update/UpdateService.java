/*
 * Runs update checks on a background thread via CompletableFuture.runAsync and hands each outcome
 * to the JavaFX thread with Platform.runLater, where the dialog or toast is built. Both entry
 * points share one UpdateCheckService, and a non-null result is marked notified by build number
 * before its dialog is shown. Startup checks pass false and stay silent when there is no result or
 * the check fails, while manual checks pass true and show a dialog or toast for every outcome.
 */
package com.privivel.uploader.update;

import com.privivel.uploader.components.Toast;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.screens.UpdateDialog;

import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Facade that orchestrates update checks and shows the {@link UpdateDialog} when needed. */
public class UpdateService {
    private static final Logger log = LoggerFactory.getLogger(UpdateService.class);

    /**
     * One instance serves both entry points, and overlapping calls each start their own task
     * against it.
     */
    private static final UpdateCheckService checkService = new UpdateCheckService();

    /** Silently check for updates on startup; shows dialog only if an update result is returned. */
    public static void checkOnStartup() {
        CompletableFuture.runAsync(() -> {
            try {
                UpdateResult result = checkService.checkForUpdate(false);
                if (result == null) return; // nothing to show
                checkService.markNotified(result.getBuildNumber());
                // UI objects must be created on the FX thread, so the dialog is posted there.
                Platform.runLater(() -> {
                    Stage owner = findOwnerStage();
                    new UpdateDialog(result, owner).show();
                });
            } catch (Exception e) {
                // Startup failures are only logged, so the user sees nothing.
                log.warn("Startup update check failed: {}", e.getMessage());
            }
        });
    }

    /** Manual check — always shows either the update dialog or an "up to date" / error toast. */
    public static void checkManually(Window owner) {
        CompletableFuture.runAsync(() -> {
            try {
                UpdateResult result = checkService.checkForUpdate(true);
                Platform.runLater(() -> {
                    if (result == null) {
                        Toast.success(owner, "You're running the latest version (v" + AppConfig.APP_VERSION + ")");
                    } else {
                        checkService.markNotified(result.getBuildNumber());
                        // A non-Stage owner window leaves the dialog without an owner.
                        Stage ownerStage = owner instanceof Stage ? (Stage) owner : null;
                        new UpdateDialog(result, ownerStage).show();
                    }
                });
            } catch (Exception e) {
                // The error toast is also posted to the FX thread, since this catch block runs on
                // the background thread.
                Platform.runLater(() -> Toast.error(owner, "Could not check for updates. Please try again later."));
            }
        });
    }

    private static Stage findOwnerStage() {
        // Takes the first Stage in Window.getWindows() order, or null when no Stage is open.
        return Window.getWindows().stream().filter(w -> w instanceof Stage).map(w -> (Stage) w).findFirst().orElse(null);
    }
}
