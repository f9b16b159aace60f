/*
 * Builds and shows a blocking modal confirmation window with a heading, a wrapping message and
 * Cancel and Confirm buttons, themed through ThemeManager. The call returns only after the window
 * closes, and the supplied action runs only when Confirm is pressed.
 */
package com.privivel.uploader.components;

import com.privivel.uploader.config.I18n;
import com.privivel.uploader.navigation.ScreenNavigator;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Shows a modal confirmation dialog with Confirm and Cancel buttons.
 */
public class ConfirmDialog {

    /**
     * Show a confirmation dialog.
     *
     * @param title      Dialog title
     * @param message    Message body
     * @param onConfirm  Action to execute if user confirms
     */
    public static void show(String title, String message, Runnable onConfirm) {
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle(title);
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("text-heading");

        Label msgLabel = new Label(message);
        msgLabel.getStyleClass().add("text-body");
        msgLabel.setWrapText(true);
        // Capping the width at 340, inside the 380 minimum root width, makes long messages wrap
        // instead of widening the window.
        msgLabel.setMaxWidth(340);

        StyledButton confirmBtn = StyledButton.primary(I18n.t("common.confirm"));
        // The dialog closes before the action runs, so an action that opens another dialog or
        // navigates does so with this one already gone; Cancel and the window's close button only
        // close it.
        confirmBtn.setOnAction(e -> { dialog.close(); onConfirm.run(); });

        StyledButton cancelBtn = StyledButton.secondary(I18n.t("common.cancel"));
        cancelBtn.setOnAction(e -> dialog.close());

        HBox buttons = new HBox(12, cancelBtn, confirmBtn);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox root = new VBox(16, titleLabel, msgLabel, buttons);
        root.setPadding(new Insets(24));
        root.setAlignment(Pos.TOP_LEFT);
        root.getStyleClass().add("card");
        root.setMinWidth(380);

        Scene scene = new Scene(root);
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        dialog.showAndWait();
    }
}
