/*
 * Shows short-lived notification popups in the bottom-right corner of a window, stacked upward.
 * show hands all work to the FX thread and builds a styled box through buildToast. It places the
 * box in the lowest free stack slot, recorded in the shared static list activeToasts. Each toast
 * slides and fades in, stays for a time that depends on its type, then fades out and frees its
 * slot. The close button frees the slot early.
 */
package com.privivel.uploader.components;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.util.Duration;

public class Toast {

    public enum Type {
        SUCCESS, ERROR, INFO, WARNING
    }

    /**
     * Seconds a toast stays fully visible before its 280 ms fade-out; errors stay longest.
     */
    private static final int DISMISS_SUCCESS = 3;
    private static final int DISMISS_INFO = 3;
    private static final int DISMISS_WARNING = 5;
    private static final int DISMISS_ERROR = 8;

    private static final double TOAST_WIDTH = 320;
    /**
     * Used only for stack spacing; the box's real height comes from its content.
     */
    private static final double TOAST_HEIGHT = 56;
    private static final double MARGIN = 24;
    private static final double STACK_GAP = 12;

    /**
     * Popups currently shown, in order of appearance; each holds its stack slot as user data, and
     * the next toast takes the lowest slot that none of them holds.
     */
    private static final List<Popup> activeToasts = new ArrayList<>();

    public static void success(Window window, String message) {
        show(window, message, Type.SUCCESS);
    }

    public static void error(Window window, String message) {
        show(window, message, Type.ERROR);
    }

    public static void info(Window window, String message) {
        show(window, message, Type.INFO);
    }

    public static void warning(Window window, String message) {
        show(window, message, Type.WARNING);
    }

    public static void show(Window window, String message, Type type) {
        // All popup work and the shared list are touched only on the FX thread, so callers on any
        // thread can use this, and show returns before the toast appears.
        Platform.runLater(() -> {
            Popup popup = new Popup();
            // With autoFix off, the popup stays at the computed coordinates instead of being
            // shifted to fit the screen.
            popup.setAutoFix(false);

            HBox box = buildToast(message, type, popup);
            popup.getContent().add(box);

            // Bottom-right corner, stacked above toasts already showing
            double x = window.getX() + window.getWidth()
                    - TOAST_WIDTH - MARGIN;
            // Takes the lowest free slot: with slots 0 and 2 in use, the new toast fills gap 1
            // rather than stacking higher.
            int slot = 0;
            while (slotTaken(slot)) slot++;
            // Stores the slot as a boxed Integer, which slotTaken compares against.
            popup.setUserData(slot);
            // Each slot sits 56 + 12 = 68 px above the one below it; slot 2 is 136 px above the
            // bottom slot.
            double y = window.getY() + window.getHeight()
                    - TOAST_HEIGHT
                    - MARGIN
                    - slot * (TOAST_HEIGHT + STACK_GAP);
            // The position is fixed when shown; later dismissals or window moves do not shift this
            // toast.
            popup.show(window, x, y);
            activeToasts.add(popup);

            // The slide-in, the fade-in and the hold all start together, so the hold time counts
            // from when the toast appears.
            TranslateTransition slideIn = new TranslateTransition(
                    Duration.millis(220), box);
            slideIn.setFromX(40);
            slideIn.setToX(0);

            FadeTransition fadeIn = new FadeTransition(
                    Duration.millis(220), box);
            fadeIn.setFromValue(0);
            fadeIn.setToValue(1);

            PauseTransition hold = new PauseTransition(
                    Duration.seconds(dismissSeconds(type)));

            FadeTransition fadeOut = new FadeTransition(
                    Duration.millis(280), box);
            fadeOut.setFromValue(1);
            fadeOut.setToValue(0);
            fadeOut.setOnFinished(e -> {
                popup.hide();
                // Removing the popup from the list frees its slot for the next toast.
                activeToasts.remove(popup);
            });

            slideIn.play();
            fadeIn.play();
            new SequentialTransition(hold, fadeOut).play();
        });
    }

    private static boolean slotTaken(int slot) {
        // Comparing from the boxed slot side means a popup with null user data simply does not
        // match.
        return activeToasts.stream().anyMatch(p -> Integer.valueOf(slot).equals(p.getUserData()));
    }

    private static HBox buildToast(String message, Type type, Popup popup) {
        Label icon = new Label(iconText(type));
        icon.setStyle("-fx-font-size: 15px; -fx-font-weight: bold;"
                + " -fx-text-fill: " + iconColor(type) + ";");

        Label text = new Label(message);
        text.setWrapText(true);
        // Leaves 100 px of the toast width for the icon, the close button, the gaps and the
        // padding.
        text.setMaxWidth(TOAST_WIDTH - 100);
        text.setStyle("-fx-font-size: 13px; -fx-text-fill: #0f172a;"
                + " -fx-font-family: 'Segoe UI', 'Inter', sans-serif;");

        Label close = new Label("✕");
        close.setStyle("-fx-font-size: 13px; -fx-text-fill: #94a3b8;" +
                " -fx-cursor: hand; -fx-padding: 0 0 0 4;");
        close.setOnMouseEntered(e -> close.setStyle(
                "-fx-font-size: 13px; -fx-text-fill: #475569;" +
                        " -fx-cursor: hand; -fx-padding: 0 0 0 4;"));
        close.setOnMouseExited(e -> close.setStyle(
                "-fx-font-size: 13px; -fx-text-fill: #94a3b8;" +
                        " -fx-cursor: hand; -fx-padding: 0 0 0 4;"));
        // Closing early frees the slot at once. When the fade-out finishes later it hides again,
        // and its remove leaves the list unchanged because the popup is already gone.
        close.setOnMouseClicked(e -> {
            popup.hide();
            activeToasts.remove(popup);
        });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox box = new HBox(10, icon, text, spacer, close);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setPrefWidth(TOAST_WIDTH);
        box.setStyle(
                "-fx-background-color: " + bgColor(type) + ";" +
                        "-fx-border-color: " + borderColor(type) + ";" +
                        "-fx-border-width: 1px;" +
                        "-fx-border-radius: 10px;" +
                        "-fx-background-radius: 10px;" +
                        "-fx-padding: 14px 18px;" +
                        "-fx-effect: dropshadow(" +
                        "gaussian, rgba(0,0,0,0.14), 18, 0, 0, 5);");
        return box;
    }

    /**
     * Each switch here covers every Type constant, so none needs a default branch.
     */
    private static String iconText(Type type) {
        return switch (type) {
            case SUCCESS -> "✓";
            case ERROR -> "✕";
            case INFO -> "ℹ";
            case WARNING -> "⚠";
        };
    }

    private static String iconColor(Type type) {
        return switch (type) {
            case SUCCESS -> "#15803d";
            case ERROR -> "#b91c1c";
            case INFO -> "#1d4ed8";
            case WARNING -> "#92400e";
        };
    }

    private static String bgColor(Type type) {
        return switch (type) {
            case SUCCESS -> "#f0fdf4";
            case ERROR -> "#fef2f2";
            case INFO -> "#eff6ff";
            case WARNING -> "#fffbeb";
        };
    }

    private static String borderColor(Type type) {
        return switch (type) {
            case SUCCESS -> "#86efac";
            case ERROR -> "#fca5a5";
            case INFO -> "#bfdbfe";
            case WARNING -> "#fcd34d";
        };
    }

    private static int dismissSeconds(Type type) {
        return switch (type) {
            case SUCCESS -> DISMISS_SUCCESS;
            case ERROR -> DISMISS_ERROR;
            case INFO -> DISMISS_INFO;
            case WARNING -> DISMISS_WARNING;
        };
    }
}
