/*
 * Builds a modal utility window that announces a new version and shows the release notes when
 * there are any. Update Now closes the window and opens UpdateDownloadDialog with the same result
 * and owner. The constructor assembles the whole stage, and show blocks the caller until the
 * window closes. For a required update, close requests are consumed, no Later button is added and
 * a notice is shown, which leaves Update Now as the only button.
 */
package com.privivel.uploader.screens;

import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.navigation.ScreenNavigator;
import com.privivel.uploader.update.UpdateDownloadDialog;
import com.privivel.uploader.update.UpdateResult;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Shown when a new version is available.
 * Provides "Update Now" (→ UpdateDownloadDialog) and, for optional updates, "Later".
 * Required updates have no "Later" option and cannot be dismissed.
 */
public class UpdateDialog {

    /**
     * Built and filled entirely in the constructor; show only displays it.
     */
    private final Stage stage;

    public UpdateDialog(UpdateResult result, Stage owner) {
        this.stage = new Stage();
        // The owner is optional; with null, the dialog has no parent window.
        if (owner != null) stage.initOwner(owner);
        // APPLICATION_MODAL blocks input to every other window of the app while this one is open,
        // whether or not an owner was given.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initStyle(StageStyle.UTILITY);
        stage.setResizable(false);
        ScreenNavigator.applyIcon(stage);

        boolean required = result.isRequired();
        // The window title and the heading use the same wording.
        stage.setTitle(required ? "Update Required" : "Update Available");

        // Required updates cannot be dismissed via the X button
        if (required) stage.setOnCloseRequest(javafx.event.Event::consume);

        // ── Content ──

        Label titleLabel = new Label(required ? "Update Required" : "Update Available");
        titleLabel.getStyleClass().add("text-heading");

        Label versionLabel = new Label(
                "Version " + result.getVersion() + " is now available. "
                        + "You are currently on v" + AppConfig.APP_VERSION
                        + " (build " + AppConfig.APP_BUILD_NUMBER + ")."
        );
        versionLabel.getStyleClass().add("text-body");
        versionLabel.setWrapText(true);
        versionLabel.setMaxWidth(440);

        // Release notes (if provided and non-empty)
        VBox notesBox = buildNotesBox(result.getReleaseNotes());

        // Required-update notice
        VBox notice = new VBox();
        // For optional updates the notice box stays empty, but it still holds a slot in root, so
        // the 14px spacing around it applies either way.
        if (required) {
            Label noticeLabel = new Label("This update is required to continue using " + AppConfig.APP_NAME + ".");
            noticeLabel.setStyle(
                    "-fx-background-color: #fee2e2;-fx-text-fill: #dc2626;"
                            + "-fx-font-size: 12px;-fx-font-weight: bold;"
                            + "-fx-background-radius: 6;-fx-padding: 6 12 6 12;"
            );
            noticeLabel.setMaxWidth(Double.MAX_VALUE);
            notice.getChildren().add(noticeLabel);
        }

        // ── Buttons ──

        StyledButton updateBtn = StyledButton.primary("Update Now");
        updateBtn.setOnAction(e -> {
            // This modal window closes before the download dialog opens, and the same owner is
            // passed on to it.
            stage.close();
            new UpdateDownloadDialog(result, owner).show();
        });

        HBox buttons = new HBox(10);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        // Later only closes the stage, so the app carries on with its current version.
        if (!required) {
            StyledButton laterBtn = StyledButton.secondary("Later");
            laterBtn.setOnAction(e -> stage.close());
            buttons.getChildren().add(laterBtn);
        }
        buttons.getChildren().add(updateBtn);

        // ── Layout ──

        VBox root = new VBox(14,
                titleLabel,
                versionLabel,
                notesBox,
                notice,
                new Separator(),
                buttons
        );
        root.setPadding(new Insets(28));
        root.setAlignment(Pos.TOP_LEFT);
        root.getStyleClass().add("card");
        // The minimum width keeps the card wide enough for the 440px version text plus the 28px
        // padding on each side.
        root.setMinWidth(480);

        Scene scene = new Scene(root);
        ThemeManager.applyTheme(scene);
        stage.setScene(scene);
        // The stage is sized to fit the content because it is not resizable.
        stage.sizeToScene();
    }

    public void show() {
        // showAndWait blocks until the stage closes, so it must be called on the FX thread.
        stage.showAndWait();
    }

    // ── Helper: release notes section ──

    private static VBox buildNotesBox(String releaseNotes) {
        VBox box = new VBox(6);
        // Null or blank notes give an empty box, which still takes a slot in the layout.
        if (releaseNotes == null || releaseNotes.isBlank()) return box;

        Label header = new Label("What's New:");
        header.getStyleClass().add("text-label");

        Label text = new Label(releaseNotes);
        text.getStyleClass().add("text-body");
        text.setWrapText(true);
        text.setMaxWidth(430);

        // Long notes scroll vertically between 130px and 200px tall; fitToWidth sizes the wrapped
        // text to the viewport, so no horizontal bar is needed.
        ScrollPane scroll = new ScrollPane(text);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(130);
        scroll.setMaxHeight(200);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setStyle(
                "-fx-background-color: transparent;"
                        + " -fx-border-color: -color-border;"
                        + " -fx-border-radius: 6;"
                        + " -fx-background-radius: 6;"
        );
        // The padding sits inside the scroll area, so the text does not touch the rounded border.
        text.setPadding(new Insets(10));

        box.getChildren().addAll(header, scroll);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        return box;
    }
}
