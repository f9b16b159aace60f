/*
 * Starts the application's first window on the FX thread with English selected and no saved
 * session, then walks its scene graph to gather every label text and prompt text. The assertions
 * check that the root is a LoginView, the theme stylesheet and at least one icon are attached, two
 * bundle strings appear, and no gathered text looks like an unresolved key.
 */
package com.privivel.uploader.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privivel.uploader.TestSupport;
import com.privivel.uploader.config.I18nService;
import com.privivel.uploader.storage.SessionStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class LoginScreenTest {

    /** A1: the app's start (LoginScreen) opens the login window, its texts read from the bundle. */
    @Test
    void a1_startShowsLoginWindowWithBundleTexts() throws Exception {
        // The expected texts come straight from the English bundle, so they do not depend on how
        // the screen looks its strings up.
        ResourceBundle en = ResourceBundle.getBundle("i18n.messages", I18nService.ENGLISH);
        SessionStorage.clearCurrentSession(); // no remembered account: the window stays on the login form
        Stage stage = TestSupport.onFx(() -> {
            I18nService.getInstance().setLocale(I18nService.ENGLISH);
            Stage s = new Stage();
            new LoginScreen().start(s); // stop() halts the JVM, so it is never called here
            return s;
        });
        // The walk runs on the FX thread because it reads live nodes of a showing scene.
        List<String> texts = TestSupport.onFx(() -> {
            List<String> out = new ArrayList<>();
            collect(stage.getScene().getRoot(), out);
            return out;
        });

        assertTrue(stage.isShowing());
        assertInstanceOf(LoginView.class, stage.getScene().getRoot());
        assertTrue(stage.getScene().getStylesheets().stream().anyMatch(u -> u.endsWith("/styles/theme.css")));
        assertFalse(stage.getIcons().isEmpty(), "brand icon loaded");
        assertTrue(texts.contains(en.getString("login.signIn")), texts::toString);
        assertTrue(texts.contains(en.getString("login.title")), texts::toString);
        // A text of the form !key!, with no whitespace between the two exclamation marks, counts
        // as a key the bundle lacked. The filtered list must be empty, and a failure prints the
        // offending texts.
        assertEquals(List.of(), texts.stream().filter(t -> t.matches("!\\S+!")).toList(), "missing keys");
    }

    /**
     * Depth-first walk: a Labeled adds its text, a TextInputControl adds its prompt text, and a
     * Parent recurses into its children. Null texts are skipped.
     */
    private static void collect(Node n, List<String> out) {
        if (n instanceof Labeled l && l.getText() != null) out.add(l.getText());
        if (n instanceof TextInputControl t && t.getPromptText() != null) out.add(t.getPromptText());
        if (n instanceof Parent p) p.getChildrenUnmodifiable().forEach(c -> collect(c, out));
    }
}
