package com.privivel.uploader.components;

import com.privivel.uploader.config.I18n;
import com.privivel.uploader.navigation.ScreenNavigator;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the user what to do about an order whose upload ended with only part of
 * its files uploaded. Called from an upload worker thread (BLOCKS); the dialog is
 * shown on the JavaFX thread and the user's decision is returned.
 *
 * No visible window → returns {@link Choice#KEEP_VISIBLE} immediately
 * (never blocks). User ignores the popup too long → keeps the order visible on
 * timeout. The upload queue therefore never stalls indefinitely.
 */
public final class UploadMismatchDialog {

    private static final Logger log = LoggerFactory.getLogger(UploadMismatchDialog.class);

    /** Max time to wait for an interactive decision before falling back to the default. */
    private static final long DECISION_TIMEOUT_MINUTES = 30;

    /**
     * KEEP_VISIBLE is also the fallback for no window, interruption and timeout, so callers must
     * treat it as "undecided" as well as an explicit choice.
     */
    public enum Choice {
        /** Re-upload the missing files now. */
        RETRY,
        /** Move ahead with the partial upload. */
        PROCEED,
        /** Keep the order visible until reviewed. */
        KEEP_VISIBLE
    }

    private UploadMismatchDialog() {}

    /**
     * Blocking, worker-thread call. Returns the user's choice.
     * Defaults to {@link Choice#KEEP_VISIBLE} when no popup is shown, on interruption,
     * or on timeout.
     */
    public static Choice ask(String orderNumber, int uploaded, int total, int failed) {
        Stage primary = ScreenNavigator.getInstance().getPrimaryStage();
        // Without a showing primary window there is nobody to answer, so the order is deferred
        // immediately instead of blocking.
        if (primary == null || !primary.isShowing()) {
            log.info("No visible window — deferring partial order #{} ({} of {} uploaded)",
                    orderNumber, uploaded, total);
            return Choice.KEEP_VISIBLE;
        }

        // Preset to the default so timeout and interruption return KEEP_VISIBLE without extra
        // branches.
        AtomicReference<Choice> result = new AtomicReference<>(Choice.KEEP_VISIBLE);
        CountDownLatch latch = new CountDownLatch(1);

        Platform.runLater(() -> showDialog(orderNumber, uploaded, total, failed, result, latch));

        try {
            // Bounded wait — never block the upload queue indefinitely
            if (!latch.await(DECISION_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                log.warn("Mismatch decision timed out for order #{} — keeping it visible", orderNumber);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the worker's own loop can still see and react to the
            // interruption.
            Thread.currentThread().interrupt();
            log.info("Mismatch wait interrupted for order #{} — keeping it visible", orderNumber);
        }
        // Read after the latch, so a finish() that completed in time is visible here; a late click
        // after timeout only changes an already-returned result.
        return result.get();
    }

    private static void showDialog(String orderNumber, int uploaded, int total, int failed,
                                   AtomicReference<Choice> result, CountDownLatch latch) {
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(I18n.t("mismatch.title"));
        ScreenNavigator.applyIcon(dialog);

        Label heading = new Label(I18n.t("mismatch.title"));
        heading.getStyleClass().add("text-heading");

        Label body = new Label(I18n.t("mismatch.body", uploaded, total, failed));
        body.getStyleClass().add("text-muted");
        body.setWrapText(true);
        body.setMaxWidth(380);

        Label orderLbl = new Label("#" + orderNumber);
        orderLbl.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: -color-text;");

        StyledButton retryBtn = StyledButton.primary(I18n.t("mismatch.retry"));
        StyledButton proceedBtn = StyledButton.secondary(I18n.t("mismatch.proceed"));
        StyledButton laterBtn = StyledButton.ghost(I18n.t("mismatch.later"));

        retryBtn.setOnAction(e -> finish(dialog, result, latch, Choice.RETRY));
        proceedBtn.setOnAction(e -> finish(dialog, result, latch, Choice.PROCEED));
        laterBtn.setOnAction(e -> finish(dialog, result, latch, Choice.KEEP_VISIBLE));
        // Closing the window by its frame counts as "later", so every path out of the dialog
        // releases the waiting worker.
        dialog.setOnCloseRequest(e -> finish(dialog, result, latch, Choice.KEEP_VISIBLE));

        HBox buttons = new HBox(8, laterBtn, proceedBtn, retryBtn);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox root = new VBox(14, orderLbl, heading, body, buttons);
        root.setPadding(new Insets(24));
        root.getStyleClass().add("card");
        root.setMinWidth(420);
        root.setPrefWidth(440);

        Scene scene = new Scene(root);
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        dialog.show();
        dialog.centerOnScreen();
    }

    /**
     * The result is set before the latch is released so the worker never reads the default after
     * the user has chosen.
     */
    private static void finish(Stage dialog, AtomicReference<Choice> result,
                               CountDownLatch latch, Choice choice) {
        result.set(choice);
        dialog.close();
        latch.countDown();
    }
}
