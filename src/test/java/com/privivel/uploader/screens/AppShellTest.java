/*
 * Checks the app shell's keyboard shortcuts and help window, how toasts stack, the collapsible
 * sidebar, and the question shown when the window closes during an upload. Key presses are
 * synthetic KeyEvents fired at a node, and the shell's content is read as the first child of its
 * centre StackPane. The close test places an order through UploadStandIns and waits for the
 * queue's upload-in-progress property to turn true before firing the close request. Its finally
 * block removes the listener, resets the queue and closes the window, so later tests start with an
 * idle queue.
 */
package com.privivel.uploader.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privivel.uploader.TestSupport;
import com.privivel.uploader.components.SidebarMenu;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.CreateOrderResponseItems;
import com.privivel.uploader.model.UploadJob;
import com.privivel.uploader.storage.SessionStorage;
import com.privivel.uploader.upload.UploadQueueManager;
import com.privivel.uploader.upload.UploadStandIns;

import java.nio.file.Files;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

/** The app shell's keys, sidebar and close question (jobs G10, G11, A12). */
class AppShellTest {

    static void press(Node target, KeyCode key, boolean ctrl) {
        // A KEY_PRESSED event with Ctrl as the only possible modifier; the character and text are
        // empty because only the key code matters.
        Event.fireEvent(target, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, ctrl, false, false));
    }

    /** What the shell shows in its content area after the key. */
    static Node afterKey(AppShell shell, KeyCode key) throws Exception {
        // Press and read run in one FX task, so the read sees whatever the key handler changed.
        return TestSupport.onFx(() -> {
            press(shell, key, true);
            return ((javafx.scene.layout.StackPane) shell.getCenter()).getChildren().getFirst();
        });
    }

    @Test
    void g10_shortcutsSwitchScreensAndF1ShowsHelpThatEscapeCloses() throws Exception {
        TestSupport.login("dealer", "dealer123");
        AppShell shell = (AppShell) Ui.show(AppShell::new);

        // Ctrl+N, Ctrl+K and Ctrl+D each put their own screen first in the content area.
        assertInstanceOf(NewOrderScreen.class, afterKey(shell, KeyCode.N));
        assertInstanceOf(KioskOrderScreen.class, afterKey(shell, KeyCode.K));
        assertInstanceOf(DashboardScreen.class, afterKey(shell, KeyCode.D));

        // F1 without Ctrl opens the help window, which is identified by its title.
        Stage help = Ui.openWindow(() -> press(shell, KeyCode.F1, false));
        assertEquals(I18n.t("shortcuts.title"), help.getTitle());
        // Escape is fired at the help window's root; the window must be hidden once that FX task
        // ends.
        TestSupport.onFx(() -> { press(help.getScene().getRoot(), KeyCode.ESCAPE, false); return null; });
        assertFalse(help.isShowing());
    }

    /** The toast showing this text; call on the FX thread. */
    static javafx.stage.PopupWindow toast(String text) {
        // Searches every open window for a popup holding a label with exactly this text, and
        // throws if none is found.
        return (javafx.stage.PopupWindow) javafx.stage.Window.getWindows().stream().filter(w -> w instanceof javafx.stage.PopupWindow
                && Ui.all(w.getScene().getRoot(), Label.class).stream().anyMatch(l -> text.equals(l.getText()))).findFirst().orElseThrow();
    }

    @Test
    void toastShownAfterALowerOneClosedDoesNotCoverOneStillShowing() throws Exception {
        // A plain stage with no login, because only toast placement is checked.
        Stage stage = TestSupport.onFx(() -> {
            Stage s = new Stage();
            s.setScene(new javafx.scene.Scene(new javafx.scene.layout.VBox(), 600, 400));
            s.show();
            return s;
        });
        com.privivel.uploader.components.Toast.info(stage, "first");
        com.privivel.uploader.components.Toast.info(stage, "second");
        Ui.await("two toasts", () -> Ui.toastShown("first") && Ui.toastShown("second"));
        // Closes the first toast through its ✕ label, which frees the lowest slot while the second
        // toast is still showing.
        TestSupport.onFx(() -> { Ui.labeled(toast("first").getScene().getRoot(), Label.class, "✕").getOnMouseClicked().handle(null); return null; });
        com.privivel.uploader.components.Toast.info(stage, "third");
        Ui.await("the third toast", () -> Ui.toastShown("third"));
        TestSupport.onFx(() -> {
            // The third toast must not take the second one's y position, which would cover it.
            assertTrue(toast("third").getY() != toast("second").getY());
            stage.hide();
            return null;
        });
    }

    @Test
    void g11_sidebarCollapsesToIconsAndExpandsAgain() throws Exception {
        TestSupport.login("dealer", "dealer123");
        AppShell shell = (AppShell) Ui.show(AppShell::new);
        SidebarMenu sidebar = (SidebarMenu) shell.getLeft();
        // Expanded, the label shows the icon, two spaces and the full name; collapsed, it shows
        // the icon, a newline and the short name.
        String settings = "⚙  " + I18n.t("sidebar.settings");

        TestSupport.onFx(() -> { SettingsScreenTest.click(Ui.labeled(sidebar, Label.class, I18n.t("sidebar.collapse"))); return null; });
        // Polled until the layout reports the collapsed width of 68.
        Ui.await("the narrow sidebar", () -> sidebar.getWidth() == 68);
        assertFalse(sidebar.isExpanded());
        assertTrue(TestSupport.onFx(() -> Ui.all(sidebar, Label.class).stream()
                .anyMatch(l -> l.getText().equals("⚙\n" + I18n.t("sidebar.settings.short")))));

        TestSupport.onFx(() -> { SettingsScreenTest.click(Ui.labeled(sidebar, Label.class, I18n.t("sidebar.expand"))); return null; });
        // Back to the expanded width of 210, with the full-name label visible again.
        Ui.await("the wide sidebar", () -> sidebar.getWidth() == 210);
        assertTrue(TestSupport.onFx(() -> Ui.labeled(sidebar, Label.class, settings).isVisible()));
    }

    /** A12: closing the window while an upload runs asks first; Cancel keeps the window open. */
    @Test
    void a12_closingTheWindowDuringAnUploadAsksFirst() throws Exception {
        UploadStandIns.signIn(UploadStandIns.DEALER, UploadStandIns.NORTHWIND);
        CreateOrderResponseItems order = UploadStandIns.placeOrder();
        // Forty temp files of 100_000 bytes each, so the upload is still running when the close
        // request arrives.
        UploadJob job = UploadStandIns.job(order, UploadStandIns.files(Files.createTempDirectory("a12"), 40, 100_000));
        // Clears the saved session before LoginScreen starts.
        SessionStorage.clearCurrentSession();
        Stage window = TestSupport.onFx(() -> {
            Stage s = new Stage();
            new LoginScreen().start(s); // installs the close question; stop() would halt the JVM
            return s;
        });
        UploadQueueManager queue = UploadQueueManager.getInstance();
        ChangeListener<Boolean> closeWhenRunning = new ChangeListener<>() {
            // Acts only on the change to running, and removes itself first so later changes cannot
            // fire a second close request.
            @Override public void changed(ObservableValue<? extends Boolean> o, Boolean was, Boolean running) {
                if (!running) return;
                o.removeListener(this);
                // Deferred with runLater so the close request is handled after the listener
                // returns.
                Platform.runLater(() -> window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST)));
            }
        };
        try {
            TestSupport.onFx(() -> { queue.uploadInProgressProperty().addListener(closeWhenRunning); return null; });
            // Enqueueing starts the upload, the listener then asks to close, and openWindow
            // captures the question that opens.
            Stage question = Ui.openWindow(() -> queue.enqueueOrder(job));
            assertTrue(TestSupport.onFx(() -> Ui.all(question.getScene().getRoot(), Label.class).stream()
                    .anyMatch(l -> I18n.t("appClose.header").equals(l.getText()))));
            // Cancel must close the question and leave the main window open.
            TestSupport.onFx(() -> { Ui.labeled(question.getScene().getRoot(), Button.class, I18n.t("common.cancel")).fire(); return null; });
            assertFalse(question.isShowing());
            assertTrue(window.isShowing());
        } finally {
            // Removes the listener and stops the queue even if an assertion failed, so the running
            // upload cannot carry into later tests.
            TestSupport.onFx(() -> { queue.uploadInProgressProperty().removeListener(closeWhenRunning); return null; });
            queue.reset();
            TestSupport.onFx(() -> { window.close(); return null; });
        }
    }
}
