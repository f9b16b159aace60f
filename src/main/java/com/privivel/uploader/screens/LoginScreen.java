/*
 * Starts the JavaFX application. start installs the exception handler, loads two script fonts from
 * the class path, registers the stage with ScreenNavigator and shows the login view maximized.
 * While uploads are active, a close request is held back until the user confirms exit. stop shuts
 * down the upload queue and then halts the JVM.
 */
package com.privivel.uploader.screens;

import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.config.GlobalExceptionHandler;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.navigation.ScreenNavigator;
import com.privivel.uploader.upload.UploadQueueManager;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.text.Font;
import javafx.stage.Stage;

/**
 * Application entry point — installs the global exception handler, loads fonts,
 * and creates the primary Stage. The primary Stage is registered with {@link ScreenNavigator};
 * the login UI lives in {@link LoginView}.
 */
public class LoginScreen extends Application {

    @Override
    public void start(Stage stage) {
        // Installed first, so it is in place before anything else in start runs.
        GlobalExceptionHandler.install();

        // Load Noto Sans fonts for Devanagari + Gujarati scripts; the loader leaves closing the
        // streams to its caller.
        try (var devanagari = getClass().getResourceAsStream("/fonts/NotoSansDevanagari.ttf");
             var gujarati = getClass().getResourceAsStream("/fonts/NotoSansGujarati.ttf")) {
            Font.loadFont(devanagari, 14);
            Font.loadFont(gujarati, 14);
        } catch (java.io.IOException ignored) {
            // only closing a class-path stream could throw here
        }

        // Registered before the stage is shown, so navigation from the login view has a stage to
        // use.
        ScreenNavigator.getInstance().setPrimaryStage(stage);

        LoginView view = new LoginView();
        // 1100 by 700 is the size the window returns to when it is un-maximized.
        Scene scene = new Scene(view, 1100, 700);
        ThemeManager.applyTheme(scene);

        stage.setTitle(AppConfig.BRAND_DISPLAY_NAME + " — Login");
        stage.setMinWidth(480);
        stage.setMinHeight(560);
        stage.setScene(scene);
        stage.setMaximized(true);
        ScreenNavigator.applyIcon(stage);
        stage.setOnCloseRequest(event -> {
            // With no active uploads, the event is not consumed and the window closes normally.
            if (UploadQueueManager.getInstance().hasActiveUploads()) {
                // Consuming the event cancels the close; only the exit button in the alert ends
                // the app.
                event.consume();
                ButtonType exitBtn = new ButtonType(I18n.t("appClose.exitAnyway"), ButtonBar.ButtonData.OK_DONE);
                ButtonType cancelBtn = new ButtonType(I18n.t("common.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.initOwner(stage);
                alert.setTitle(I18n.t("appClose.title"));
                alert.setHeaderText(I18n.t("appClose.header"));
                alert.setContentText(I18n.t("appClose.message"));
                alert.getButtonTypes().setAll(cancelBtn, exitBtn);
                // Platform.exit leads to stop(); choosing Cancel or dismissing the alert leaves
                // the app running.
                alert.showAndWait().ifPresent(btn -> { if (btn == exitBtn) Platform.exit(); });
            }
        });
        stage.show();
    }

    @Override
    public void stop() {
        // Errors from shutdown are ignored, so the halt below always runs.
        try { UploadQueueManager.getInstance().shutdown(); } catch (Exception ignored) {}
        // halt ends the JVM at once without running shutdown hooks, so no thread left running can
        // keep the process alive.
        Runtime.getRuntime().halt(0);
    }

    public static void main(String[] args) {
        launch(args);
    }
}
