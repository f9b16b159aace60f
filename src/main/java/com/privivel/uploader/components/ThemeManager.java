package com.privivel.uploader.components;

import com.privivel.uploader.config.AppConfig;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.animation.FadeTransition;
import javafx.animation.TranslateTransition;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ThemeManager — stylesheet management, dark-mode preference, and reusable
 * JavaFX animation helpers.
 *
 * <p>Usage:
 * <pre>
 *   // After creating the Scene:
 *   ThemeManager.applyTheme(scene);
 *
 *   // For animations:
 *   ThemeManager.animateEntrance(myPane); // fade-in + slide-up
 * </pre>
 */
public final class ThemeManager {

    private static final Logger log = LoggerFactory.getLogger(ThemeManager.class);

    private ThemeManager() {}

    private static final String THEME_CSS = "/styles/theme.css";
    private static final String DARK_CLASS = "dark-theme";

    private static final Path THEME_FILE =
            AppConfig.APP_DIR.resolve("theme.txt");

    /**
     * Read once at class load, so edits to the file during the run are not seen until restart.
     */
    private static boolean darkMode = loadDarkModePref();

    /**
     * Applies the QuickOrder design-system stylesheet to the given scene.
     */
    public static void applyTheme(Scene scene) {
        // Resource path is absolute from the classpath root; a missing file only warns and leaves
        // the scene unstyled, without the dark class either.
        URL url = ThemeManager.class.getResource(THEME_CSS);
        if (url == null) {
            System.err.println("[ThemeManager] WARNING: theme.css not found at " + THEME_CSS);
            return;
        }
        scene.getStylesheets().add(url.toExternalForm());
        // Apply the saved dark-mode class
        if (darkMode && scene.getRoot() != null) {
            scene.getRoot().getStyleClass().add(DARK_CLASS);
        }
    }

    // ── Theme state ───────────────────────────────────────────────────────────

    /** Toggles dark mode on/off and persists the preference. */
    public static void toggleDarkMode(Scene scene) {
        // The in-memory flag flips before the save, so the scene updates even if writing the file
        // fails.
        darkMode = !darkMode;
        applyDarkMode(scene);
        saveDarkModePref();
    }

    /** Applies or removes the dark theme CSS class on the root node. */
    public static void applyDarkMode(Scene scene) {
        // A scene with no root is skipped, but the toggled flag is still saved by the caller.
        if (scene == null || scene.getRoot() == null) return;
        if (darkMode) {
            // Guarded add keeps the class present once, so one remove clears it.
            if (!scene.getRoot().getStyleClass().contains(DARK_CLASS)) {
                scene.getRoot().getStyleClass().add(DARK_CLASS);
            }
        } else {
            scene.getRoot().getStyleClass().remove(DARK_CLASS);
        }
    }

    public static boolean isDarkMode() { return darkMode; }

    /**
     * Fade-and-slide entrance animation for a node entering the view.
     *
     * @param node the root pane or view to animate
     */
    public static void animateEntrance(Node node) {
        // Start values match the transitions' from values, so the node never shows at its final
        // place before the animation begins.
        node.setOpacity(0);
        node.setTranslateY(20);

        FadeTransition fade = new FadeTransition(Duration.millis(400), node);
        fade.setFromValue(0);
        fade.setToValue(1);

        TranslateTransition slide = new TranslateTransition(Duration.millis(400), node);
        slide.setFromY(20);
        slide.setToY(0);

        // Both run in parallel over the same 400 ms, giving a combined fade and 20 px upward
        // slide.
        fade.play();
        slide.play();
    }

    /**
     * Applies an additional stylesheet on top of the base theme.
     */
    public static void applyExtra(Scene scene, String stylesheetPath) {
        URL url = ThemeManager.class.getResource(stylesheetPath);
        if (url == null) {
            System.err.println("[ThemeManager] WARNING: stylesheet not found: " + stylesheetPath);
            return;
        }
        scene.getStylesheets().add(url.toExternalForm());
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    private static boolean loadDarkModePref() {
        try {
            // A missing file, unreadable file or any text other than "dark" means light mode.
            if (!Files.exists(THEME_FILE)) return false;
            String content = Files.readString(THEME_FILE).trim();
            return "dark".equals(content);
        } catch (IOException e) {
            return false;
        }
    }

    private static void saveDarkModePref() {
        try {
            // Assumes the app directory already exists; failure is logged and the in-memory choice
            // still holds for this run.
            Files.writeString(THEME_FILE, darkMode ? "dark" : "light");
        } catch (IOException e) {
            log.warn("Failed to save theme preference: {}", e.getMessage());
        }
    }
}
