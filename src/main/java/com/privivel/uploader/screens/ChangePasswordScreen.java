/*
 * Shows a centred card with current, new and confirm password fields. Save checks them locally
 * and, if all pass, sends the change through AuthApi with the user and brand ids from AppState.
 * The reply is handled on the JavaFX thread. Success shows a toast and returns to settings. A
 * failure or an exception shows an error toast and leaves the form filled in. Back returns to
 * settings without saving.
 */
package com.privivel.uploader.screens;

import com.privivel.uploader.api.AuthApi;
import com.privivel.uploader.components.Card;
import com.privivel.uploader.components.FormField;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.StyledPasswordField;
import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.components.Toast;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class ChangePasswordScreen extends VBox {

    /**
     * Read at save time for the user and brand ids sent with the request.
     */
    private final AppState state = AppState.getInstance();

    /**
     * Prompts and labels are resolved once, when the screen is built.
     */
    private final StyledPasswordField currentPwField = new StyledPasswordField(I18n.t("changePassword.currentPrompt"));
    private final StyledPasswordField newPwField     = new StyledPasswordField(I18n.t("changePassword.newPrompt"));
    private final StyledPasswordField confirmPwField = new StyledPasswordField(I18n.t("changePassword.confirmPrompt"));

    private final FormField ffCurrent = FormField.of(I18n.t("changePassword.currentPassword"), currentPwField).required();
    private final FormField ffNew     = FormField.of(I18n.t("changePassword.newPassword"),     newPwField).required();
    private final FormField ffConfirm = FormField.of(I18n.t("changePassword.confirmPassword"), confirmPwField).required();

    private StyledButton saveBtn;

    public ChangePasswordScreen() {
        getStyleClass().add("login-root");
        setAlignment(Pos.CENTER);
        setPadding(new Insets(48));
        setSpacing(0);

        Card card = new Card();
        card.setMaxWidth(460);
        card.setSpacing(14);

        Label title = new Label(I18n.t("changePassword.title"));
        title.getStyleClass().add("text-heading");

        saveBtn = StyledButton.primary(I18n.t("changePassword.save"));
        saveBtn.setMaxWidth(Double.MAX_VALUE);
        saveBtn.getStyleClass().add("btn-full");
        saveBtn.setOnAction(e -> handleSave());

        StyledButton backBtn = StyledButton.link(I18n.t("common.back"));
        backBtn.setOnAction(e -> AppShell.getInstance().showSettings());

        card.getChildren().addAll(title, ffCurrent, ffNew, ffConfirm, saveBtn, backBtn);
        getChildren().add(card);

        ThemeManager.animateEntrance(this);
    }

    private void handleSave() {
        // Errors from the previous attempt are cleared first, so only problems with the current
        // input stay shown.
        ffCurrent.clearError();
        ffNew.clearError();
        ffConfirm.clearError();

        String current = currentPwField.getText();
        String newPw   = newPwField.getText();
        String confirm = confirmPwField.getText();

        // Every check runs instead of returning at the first failure, so all bad fields show their
        // errors together. For example, a blank current password and a new password of "abc" mark
        // both fields.
        boolean valid = true;
        if (current.isBlank()) { ffCurrent.setError(I18n.t("changePassword.currentRequired")); valid = false; }
        // The length check runs only for a non-blank new password: 6 characters pass and 5 are
        // rejected.
        if (newPw.isBlank())   { ffNew.setError(I18n.t("changePassword.newRequired"));         valid = false; }
        else if (newPw.length() < 6) { ffNew.setError(I18n.t("changePassword.minLength"));     valid = false; }
        // The mismatch test runs only when confirm is non-blank, and it still compares even if the
        // new password already failed.
        if (confirm.isBlank()) { ffConfirm.setError(I18n.t("changePassword.confirmRequired"));  valid = false; }
        else if (!newPw.equals(confirm)) { ffConfirm.setError(I18n.t("changePassword.mismatch")); valid = false; }
        if (!valid) return;

        // The button stays disabled until a reply or an error arrives, which blocks a second
        // submission; both paths below enable it again.
        saveBtn.setDisable(true);

        // The future may complete off the JavaFX thread, so all node and toast work is posted
        // through Platform.runLater.
        AuthApi.changePassword(state.getUserId(), state.getBrandId(), current, newPw)
                .thenAccept(resp -> Platform.runLater(() -> {
                    saveBtn.setDisable(false);
                    if (resp.isSuccess()) {
                        // The screen may have left its window before the reply comes. In that case
                        // toasts are skipped, but the move to settings still happens.
                        if (getScene() != null && getScene().getWindow() != null)
                            Toast.success(getScene().getWindow(), I18n.t("changePassword.success"));
                        AppShell.getInstance().showSettings();
                    } else {
                        if (getScene() != null && getScene().getWindow() != null)
                            Toast.error(getScene().getWindow(), resp.getMessage() != null ? resp.getMessage() : I18n.t("changePassword.failed"));
                    }
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        saveBtn.setDisable(false);
                        // Failures from the future usually arrive wrapped, so the cause's message
                        // is preferred when there is one.
                        String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                        if (getScene() != null && getScene().getWindow() != null)
                            Toast.error(getScene().getWindow(), msg != null ? msg : I18n.t("common.unexpectedError"));
                    });
                    // Returning null turns the failure into a normal completion and ends the
                    // chain.
                    return null;
                });
    }
}
