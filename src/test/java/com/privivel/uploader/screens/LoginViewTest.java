/*
 * Exercises the login view against the REST server that TestSupport provides. Before each test,
 * the current session, every saved session and AppState are cleared. Each test then signs in
 * through the form and waits for AppShell to become the root. signIn and awaitShell are static and
 * package-visible so other screen tests can reuse them. Errors are read from a visible label that
 * carries the alert-error style class, and later checks look at AppState, the saved session files
 * and the server's store.
 */
package com.privivel.uploader.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privivel.stubs.RestStub;
import com.privivel.uploader.TestSupport;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.SavedSession;
import com.privivel.uploader.storage.SessionStorage;

import java.nio.file.Files;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs A2-A5 and A8 on the login screen, against the REST stand-in. */
class LoginViewTest {

    /**
     * Fetched again for each test. a3 uses its base URL, and a8 reads its store to confirm that a
     * reset record exists.
     */
    private RestStub rest;

    @BeforeEach
    void setUp() throws Exception {
        rest = TestSupport.rest();
        SessionStorage.clearCurrentSession();
        // Deletes every saved account by its user id, so a4 and a5 start with no remembered
        // sign-ins.
        SessionStorage.loadAllUserSessions().forEach(s -> SessionStorage.deleteUserSession(s.getUserId()));
        AppState.getInstance().clear();
    }

    /** Shows a fresh login screen, types the account and presses Sign in. */
    static Parent signIn(String user, String password, boolean remember) throws Exception {
        Parent root = Ui.show(LoginView::new);
        TestSupport.onFx(() -> {
            // The username field is the first TextField that is not a PasswordField; PasswordField
            // extends TextField and would otherwise match too.
            Ui.first(root, TextField.class, f -> !(f instanceof PasswordField)).setText(user);
            Ui.first(root, PasswordField.class, f -> true).setText(password);
            Ui.labeled(root, CheckBox.class, I18n.t("login.rememberMe")).setSelected(remember);
            // The button press only starts the sign-in. Callers wait for the shell or an error
            // label instead of expecting a result right away.
            Ui.labeled(root, Button.class, I18n.t("login.signIn")).fire();
            return null;
        });
        return root;
    }

    static void awaitShell() throws Exception {
        Ui.await("the app shell", () -> Ui.root() instanceof AppShell);
    }

    private static String errorShown(Parent root) throws Exception {
        // Polls until a visible error label exists, then reads its text on the FX thread.
        Ui.await("an error", () -> errorLabel(root) != null);
        return TestSupport.onFx(() -> errorLabel(root).getText());
    }

    private static Label errorLabel(Parent root) {
        // Returns null while no visible error label exists yet, which is the condition errorShown
        // polls on.
        return Ui.all(root, Label.class).stream()
                .filter(l -> l.getStyleClass().contains("alert-error") && l.isVisible()).findFirst().orElse(null);
    }

    @Test
    void a2_dealerAndPhotographerLogInWithUsernameOrEmail() throws Exception {
        signIn("dealer", "dealer123", false);
        awaitShell();
        // A dealer's sign-in leaves user type code 4 and the brand id from the server's response
        // in AppState.
        assertEquals(4, AppState.getInstance().getUserTypeCode());
        assertEquals("64a000000000000000000001", AppState.getInstance().getBrandId());

        // An email works in place of a username. No sign-out is needed between the two sign-ins
        // because signIn shows a fresh LoginView.
        signIn("photo@example.com", "photo123", false);
        awaitShell();
        assertEquals("64d000000000000000000002", AppState.getInstance().getPhotographerId());
    }

    @Test
    void a2_otherTypeWrongPasswordAndEmptyFieldsAreRefused() throws Exception {
        // Three refusals: an account type the app does not accept, a wrong password whose server
        // message is shown as sent, and an empty username with a non-empty password.
        assertEquals(I18n.t("login.error.accountType"), errorShown(signIn("admin", "admin123", false)));
        assertEquals("Invalid username or password.", errorShown(signIn("dealer", "wrong", false)));
        assertEquals(I18n.t("login.error.noUsername"), errorShown(signIn("", "x", false)));
        // After all three refusals, the login view is still the root and no token was stored.
        assertTrue(Ui.root() instanceof LoginView);
        assertEquals(null, AppState.getInstance().getToken());
    }

    @Test
    void a3_preselectedVendorsUrlIsApplied() throws Exception {
        // The vendor list file under APP_DIR is deleted afterwards and the base URL restored, so
        // other tests reach the server again.
        var vendorFile = AppConfig.APP_DIR.resolve("multivendor.json");
        // The base URL first points elsewhere. Opening the view must then switch AppConfig to the
        // URL of the single saved vendor.
        AppConfig.setApiBaseUrl("http://localhost:9/api/v1");
        AppConfig.saveVendors(List.of(new AppConfig.VendorEntry("Stand-in lab", rest.baseUrl())));
        try {
            Ui.show(LoginView::new);
            // Sign-up and forgot password call AppConfig's URL, not the combo's value.
            assertEquals(rest.baseUrl(), AppConfig.getApiBaseUrl());
        } finally {
            Files.deleteIfExists(vendorFile);
            AppConfig.setApiBaseUrl(rest.baseUrl());
        }
    }

    @Test
    void a4_rememberedAccountLogsInAtNextStart() throws Exception {
        signIn("photo", "photo123", true);
        awaitShell();
        // The saved sign-in is for this user's eyes only.
        for (var file : List.of(AppConfig.APP_DIR.resolve("login.json"), AppConfig.APP_DIR.resolve("LoginSessions/64b000000000000000000002.json")))
            assertEquals("rw-------", java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        // Clearing AppState while keeping the saved session makes the next LoginView act as at a
        // new start, so it must reach the shell without any typing.
        AppState.getInstance().clear();

        Ui.show(LoginView::new);
        awaitShell();
        assertEquals("64b000000000000000000002", AppState.getInstance().getUserId());
    }

    @Test
    void a5_savedAccountsAreOfferedAndForgotten() throws Exception {
        signIn("photo", "photo123", true);
        awaitShell();
        // Clearing the current session after each sign-in keeps the account in the saved list
        // without the next LoginView resuming it automatically.
        SessionStorage.clearCurrentSession();
        signIn("dealer", "dealer123", true);
        awaitShell();
        SessionStorage.clearCurrentSession();
        AppState.getInstance().clear();

        Parent root = Ui.show(LoginView::new);
        TestSupport.onFx(() -> {
            // Each saved account is a button labelled with the account's name. Its parent row also
            // holds a "×" button that forgets that account.
            Node row = Ui.labeled(root, Button.class, "Ravi Mehta").getParent();
            Ui.labeled((Parent) row, Button.class, "×").fire();
            Ui.labeled(root, Button.class, "Priya Shah").fire();
            return null;
        });
        awaitShell();
        // The saved account that was pressed signs in as user type code 6, and it is the only
        // saved session left; the forgotten one is gone.
        assertEquals(6, AppState.getInstance().getUserTypeCode());
        assertEquals(List.of("64b000000000000000000002"),
                SessionStorage.loadAllUserSessions().stream().map(SavedSession::getUserId).toList());
    }

    @Test
    void a8_forgotPasswordSendsTheResetOrShowsTheServersMessage() throws Exception {
        Parent root = Ui.show(LoginView::new);
        // The login form's username field gets an unknown name before the dialog opens, and the
        // first send is expected to fail with the server's message.
        TestSupport.onFx(() -> { Ui.first(root, TextField.class, f -> true).setText("nobody"); return null; });
        Stage dialog = Ui.openWindow(() -> Ui.labeled(root, Button.class, I18n.t("login.forgotPassword")).fire());
        Parent form = dialog.getScene().getRoot();
        Button send = TestSupport.onFx(() -> Ui.labeled(form, Button.class, I18n.t("forgotPassword.send")));

        TestSupport.onFx(() -> { send.fire(); return null; });
        Ui.await("the server's message", () -> Ui.all(form, Label.class).stream()
                .anyMatch(l -> l.isVisible() && "No account found for that username.".equals(l.getText())));

        // The same send button is pressed again after the dialog's own field is set to a known
        // username.
        TestSupport.onFx(() -> { Ui.first(form, TextField.class, f -> true).setText("photo"); send.fire(); return null; });
        Ui.await("the success message", () -> Ui.all(form, Label.class).stream()
                .anyMatch(l -> l.isVisible() && I18n.t("forgotPassword.success").equals(l.getText())));
        // The server must now hold a password_resets record for that user's id.
        assertFalse(rest.store.where("password_resets", "user_id", "64b000000000000000000002").isEmpty());
        TestSupport.onFx(() -> { dialog.close(); return null; });
    }
}
