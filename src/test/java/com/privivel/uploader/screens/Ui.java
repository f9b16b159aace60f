package com.privivel.uploader.screens;

import com.privivel.uploader.TestSupport;
import com.privivel.uploader.navigation.ScreenNavigator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Shows the app's screens on the primary stage in tests, finds their controls and waits for them. */
final class Ui {

    /** Work done on the FX thread that may throw. */
    interface FxAction {
        void run() throws Exception;
    }

    private Ui() {}

    /** Shows the screen on the app's primary stage (made once) through ScreenNavigator, as the app does. */
    static Parent show(Supplier<Parent> screen) throws Exception {
        return TestSupport.onFx(() -> {
            ScreenNavigator nav = ScreenNavigator.getInstance();
            // The primary stage is created once and reused by every later show.
            if (nav.getPrimaryStage() == null) nav.setPrimaryStage(new Stage());
            nav.navigateTo(screen, "test", 1100, 700);
            return nav.getPrimaryStage().getScene().getRoot();
        });
    }

    /** The root now shown on the primary stage. */
    static Parent root() throws Exception {
        Callable<Parent> root = () -> ScreenNavigator.getInstance().getPrimaryStage().getScene().getRoot();
        // Runs the lookup directly when already on the FX thread; otherwise it is handed to the FX
        // thread.
        return javafx.application.Platform.isFxApplicationThread() ? root.call() : TestSupport.onFx(root);
    }

    /** Every node of the type under the root, in scene order (ScrollPane contents included). */
    static <T> List<T> all(Node root, Class<T> type) {
        // Once a ScrollPane is skinned, its content is also reachable through the skin's children.
        // The identity set keeps such nodes from being listed twice.
        Set<Node> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<T> out = new ArrayList<>();
        walk(root, type, seen, out);
        return out;
    }

    private static <T> void walk(Node n, Class<T> type, Set<Node> seen, List<T> out) {
        if (n == null || !seen.add(n)) return;
        if (type.isInstance(n)) out.add(type.cast(n));
        // ScrollPane content is walked directly because it is not among the children until the
        // skin exists.
        if (n instanceof ScrollPane sp) walk(sp.getContent(), type, seen, out);
        if (n instanceof Parent p) for (Node c : p.getChildrenUnmodifiable()) walk(c, type, seen, out);
    }

    static <T> T first(Node root, Class<T> type, Predicate<T> test) {
        // Fails the test with the type name when nothing matches.
        return all(root, type).stream().filter(test).findFirst()
                .orElseThrow(() -> new AssertionError("no " + type.getSimpleName() + " found"));
    }

    /** The button, label or check box showing this text. */
    static <T extends Labeled> T labeled(Node root, Class<T> type, String text) {
        return first(root, type, l -> text.equals(l.getText()));
    }

    /** The control of the form field labelled with this text. */
    static <T> T field(Node root, Class<T> type, String label) {
        // The label must match exactly, not by prefix. A control of another type throws
        // ClassCastException.
        return type.cast(first(root, com.privivel.uploader.components.FormField.class,
                f -> label.equals(f.getLabelNode().getText())).getControl());
    }

    /** True while a toast (a popup window) shows this text; call on the FX thread. */
    static boolean toastShown(String text) {
        for (Window w : Window.getWindows()) {
            // Toasts are popup windows, not stages, so openWindow does not find them.
            if (w instanceof javafx.stage.PopupWindow p && p.isShowing() && p.getScene() != null
                    && all(p.getScene().getRoot(), Labeled.class).stream().anyMatch(l -> text.equals(l.getText()))) return true;
        }
        return false;
    }

    /** Waits up to 20 s for the condition, checked on the FX thread. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // Wall-clock limit of 20 s with polls every 100 ms. An exception from the condition ends
        // the wait at once.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            if (TestSupport.onFx(condition)) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Runs an action that opens a modal window (showAndWait) and returns that window once it shows. */
    static Stage openWindow(FxAction action) throws Exception {
        // Snapshot taken first so only a window that was not there before counts.
        List<Window> before = TestSupport.onFx(() -> new ArrayList<>(Window.getWindows()));
        // runLater, not onFx: showAndWait blocks until the window closes, so waiting for the
        // action would not return while the window is open.
        javafx.application.Platform.runLater(() -> {
            try { action.run(); } catch (Exception e) { throw new IllegalStateException(e); }
        });
        Stage[] found = new Stage[1];
        await("a new window", () -> {
            for (Window w : Window.getWindows()) {
                // If several new stages show, the last one found wins.
                if (w instanceof Stage s && s.isShowing() && !before.contains(s)) found[0] = s;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
