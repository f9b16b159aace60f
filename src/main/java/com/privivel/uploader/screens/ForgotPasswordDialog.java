/*
 * Builds a new transparent modal stage on each call, with all controls held as locals. The send
 * button and Enter in the username field both call handleSend with those controls. handleSend
 * checks the trimmed username, disables the button while AuthApi.forgotPassword runs, and writes
 * the outcome into a status label that stays hidden until first used. Replies are applied on the
 * JavaFX thread through Platform.runLater. The class keeps no state between calls.
 */
package com.privivel.uploader.screens;

import com.privivel.uploader.api.AuthApi;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.StyledTextField;
import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.config.I18n;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Modal dialog that asks for a username and sends a forgot-password request to the backend.
 *
 * Flow:
 *   1. User enters username
 *   2. Click send → AuthApi.forgotPassword
 *   3. On success: success message shown and the send button stays disabled
 *   4. On failure: error message shown in dialog
 */
public class ForgotPasswordDialog {

    /** Shows the dialog modally over the given owner window. */
    public static void show(Window owner, String prefilledUsername) {
        // Transparent, so the dialog has no title bar and the styled root's margin and corners
        // show over the window beneath (the scene's fill is transparent).
        Stage dialog = new Stage(StageStyle.TRANSPARENT);
        // WINDOW_MODAL blocks input only to the owner window, not to other windows. Modality and
        // owner must both be set before the stage is shown.
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(owner);

        // ── Header ──────────────────────────────────────────────────────────────
        Label title = new Label(I18n.t("forgotPassword.title"));
        // Inline styles set the header's look directly and take precedence over theme rules for
        // those properties.
        title.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #0f172a;");

        Label subtitle = new Label(I18n.t("forgotPassword.subtitle"));
        subtitle.setStyle("-fx-font-size: 13px; -fx-text-fill: #64748b;");
        subtitle.setWrapText(true);

        // ── Username field ──────────────────────────────────────────────────────
        Label usernameLabel = new Label(I18n.t("forgotPassword.username"));
        usernameLabel.getStyleClass().add("text-label");

        StyledTextField usernameField = new StyledTextField(I18n.t("forgotPassword.usernamePrompt"));
        usernameField.setMaxWidth(Double.MAX_VALUE);
        // The field is filled only when a non-blank name is given, so null or "  " leave it empty
        // with its prompt showing.
        if (prefilledUsername != null && !prefilledUsername.isBlank()) {
            usernameField.setText(prefilledUsername);
        }

        // ── Status line (success / error) — hidden initially ──────────────────
        Label statusLabel = new Label();
        statusLabel.setWrapText(true);
        statusLabel.setMaxWidth(Double.MAX_VALUE);
        // Invisible and unmanaged, so the label takes no space in the layout until showStatus
        // reveals it.
        statusLabel.setVisible(false);
        statusLabel.setManaged(false);

        // ── Buttons ─────────────────────────────────────────────────────────────
        StyledButton sendBtn = StyledButton.primary(I18n.t("forgotPassword.send"));
        sendBtn.setMaxWidth(Double.MAX_VALUE);
        sendBtn.getStyleClass().add("btn-full");

        StyledButton cancelBtn = StyledButton.link(I18n.t("common.cancel"));
        cancelBtn.setMaxWidth(Double.MAX_VALUE);
        cancelBtn.getStyleClass().add("btn-full");
        cancelBtn.setOnAction(e -> dialog.close());

        sendBtn.setOnAction(e -> handleSend(usernameField, sendBtn, statusLabel, dialog));

        // Allow Enter key to submit
        usernameField.setOnAction(e -> handleSend(usernameField, sendBtn, statusLabel, dialog));

        // ── Layout ──────────────────────────────────────────────────────────────
        VBox root = new VBox(14, title, subtitle, usernameLabel, usernameField, statusLabel, sendBtn, cancelBtn);
        root.setPadding(new Insets(32, 36, 32, 36));
        root.setAlignment(Pos.TOP_LEFT);
        // Equal minimum and maximum widths fix the body at 380 pixels, so the subtitle and status
        // text wrap instead of widening the dialog.
        root.setMinWidth(380);
        root.setMaxWidth(380);
        root.setStyle(
            "-fx-background-color: #ffffff;" +
            "-fx-background-radius: 12px;" +
            "-fx-border-color: #e2e8f0;" +
            "-fx-border-width: 1px;" +
            "-fx-border-radius: 12px;" +
            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 24, 0, 0, 8);"
        );

        // Wrap in a StackPane so the dropshadow has room outside the rounded body
        StackPane wrapper = new StackPane(root);
        wrapper.setStyle("-fx-background-color: transparent;");
        wrapper.setPadding(new Insets(16));

        Scene scene = new Scene(wrapper);
        // Make scene background transparent so drop shadow + rounded corners show
        scene.setFill(Color.TRANSPARENT);
        // The theme supplies the style classes used above, such as text-label and btn-full.
        ThemeManager.applyTheme(scene);

        dialog.setScene(scene);
        dialog.sizeToScene();
        // Blocks the caller until the dialog closes, whether through Cancel or otherwise.
        dialog.showAndWait();
    }

    private static void handleSend(StyledTextField usernameField,
                                   StyledButton sendBtn,
                                   Label statusLabel,
                                   Stage dialog) {
        // Trimmed so surrounding spaces are neither sent nor counted; "  " becomes empty and fails
        // the check below.
        String username = usernameField.getText().trim();

        if (username.isBlank()) {
            showStatus(statusLabel, I18n.t("forgotPassword.enterUsername"), false);
            // Marks the field as invalid; the class is removed once a non-blank name is submitted.
            usernameField.getStyleClass().add("text-field-error");
            return;
        }
        usernameField.getStyleClass().remove("text-field-error");

        sendBtn.setDisable(true);
        // Disabling the button and changing its text show progress and prevent a second request
        // while this one runs.
        sendBtn.setText(I18n.t("forgotPassword.sending"));

        // Both callbacks may run off the JavaFX thread, so every change to controls is posted
        // through Platform.runLater.
        AuthApi.forgotPassword(username)
                .thenAccept(resp -> Platform.runLater(() -> {
                    sendBtn.setDisable(false);
                    sendBtn.setText(I18n.t("forgotPassword.send"));
                    // A null reply is treated the same as a failure.
                    if (resp != null && resp.isSuccess()) {
                        showStatus(statusLabel, I18n.t("forgotPassword.success"), true);
                        // After success the button is disabled again, so the request can't be
                        // resent from this dialog; only Cancel remains.
                        sendBtn.setDisable(true);
                    } else {
                        // Prefers the server's message and falls back to the generic failure text.
                        String msg = resp != null && resp.getMessage() != null
                                ? resp.getMessage()
                                : I18n.t("forgotPassword.failed");
                        showStatus(statusLabel, msg, false);
                    }
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        sendBtn.setDisable(false);
                        sendBtn.setText(I18n.t("forgotPassword.send"));
                        // Any exception shows the same network error text, whatever its cause, and
                        // the button is reset so the user can retry.
                        showStatus(statusLabel, I18n.t("forgotPassword.networkError"), false);
                    });
                    return null;
                });
    }

    /**
     * Shows msg in green for success or red for failure. Making the label visible and managed
     * again lets the VBox give it room.
     */
    private static void showStatus(Label label, String msg, boolean success) {
        label.setText(msg);
        label.setStyle(success
                ? "-fx-text-fill: #15803d; -fx-font-size: 13px;"
                : "-fx-text-fill: #b91c1c; -fx-font-size: 13px;");
        label.setVisible(true);
        label.setManaged(true);
    }

    /**
     * The constructor is private, so the class is used only through its static show method.
     */
    private ForgotPasswordDialog() {}
}
