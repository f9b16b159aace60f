package com.privivel.uploader.navigation;

import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.config.AppConfig;

import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralized screen navigation service.
 *
 * Ensures FX-thread safety, theme application, and consistent error handling
 * for screen transitions.
 */
public class ScreenNavigator {

    private static final Logger log = LoggerFactory.getLogger(ScreenNavigator.class);
    private static final Image APP_ICON;

    static {
        // A missing or unreadable icon only logs a warning, so the class still loads and applyIcon
        // does nothing.
        Image icon = null;
        try {
            icon = new Image(ScreenNavigator.class.getResourceAsStream("/" + AppConfig.BRAND_ICON_PNG));
        } catch (Exception e) {
            // A fresh getLogger call is used here because this block runs before any use of log,
            // and log is assigned earlier in the same static initialisation.
            LoggerFactory.getLogger(ScreenNavigator.class).warn("Could not load app icon", e);
        }
        APP_ICON = icon;
    }

    /** Apply the app icon to any additional stages (dialogs, popups). */
    public static void applyIcon(Stage stage) {
        if (APP_ICON != null && stage != null) {
            stage.getIcons().setAll(APP_ICON);
        }
    }

    /**
     * Lazy creation without locking. Call getInstance only from one thread, normally the FX
     * thread, or two instances could be created.
     */
    private static ScreenNavigator instance;
    private Stage primaryStage;

    private ScreenNavigator() {}

    public static ScreenNavigator getInstance() {
        if (instance == null) {
            instance = new ScreenNavigator();
        }
        return instance;
    }

    public void setPrimaryStage(Stage stage) {
        this.primaryStage = stage;
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    /**
     * Navigate to a new screen.
     *
     * @param screenSupplier a supplier that builds and returns the Parent node
     * @param title          window title for this screen
     * @param width          scene width
     * @param height         scene height
     */
    public void navigateTo(Supplier<Parent> screenSupplier, String title, double width, double height) {
        // primaryStage must be set before this task runs, or the NullPointerException is caught
        // and only logged.
        runOnFxThread(() -> {
            try {
                // Remember if window was maximized before swapping the scene.
                // Changing the scene on a maximized window can collapse the
                // maximized state, so we restore it explicitly afterwards.
                boolean wasMaximized = primaryStage.isMaximized();

                // The supplier runs on the FX thread, so it can build nodes directly. If it
                // throws, the current screen is left unchanged.
                Parent root = screenSupplier.get();
                Scene scene = new Scene(root, width, height);
                ThemeManager.applyTheme(scene);

                primaryStage.setScene(scene);
                primaryStage.setTitle(title);

                // Re-apply maximized state on the next pulse
                if (wasMaximized) {
                    // Clearing the flag first makes the later setMaximized(true) a real change, so
                    // the window is maximised again.
                    primaryStage.setMaximized(false);
                    Platform.runLater(() -> primaryStage.setMaximized(true));
                } else {
                    primaryStage.centerOnScreen();
                }
                primaryStage.show();
                log.debug("Navigated to '{}'", title);
            } catch (Exception e) {
                log.error("Navigation failed: {}", e.getMessage(), e);
            }
        });
    }

    /**
     * Navigate keeping the current scene size, or 1280x800 if there is no scene yet.
     */
    public void navigateTo(Supplier<Parent> screenSupplier, String title) {
        // Reads the stage from the calling thread, before the switch to the FX thread.
        double w = primaryStage != null && primaryStage.getScene() != null
                ? primaryStage.getScene().getWidth() : 1280;
        double h = primaryStage != null && primaryStage.getScene() != null
                ? primaryStage.getScene().getHeight() : 800;
        navigateTo(screenSupplier, title, w, h);
    }

    private void runOnFxThread(Runnable r) {
        // Runs at once when already on the FX thread, so a navigation requested from FX code
        // finishes before the call returns.
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }
}
