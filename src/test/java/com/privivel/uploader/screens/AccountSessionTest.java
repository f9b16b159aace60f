/*
 * Drives the signed-in app shell against the RestStub server: switching to another saved account
 * from the sidebar with and without uploads running, a switch the server refuses, changing the
 * password, logging out, and a token the server stops accepting. Each test starts from a
 * TestSupport login, which also resets the upload queue. Before that, setUp removes every saved
 * session so the switch dialog lists only accounts a test saves. FX work runs through
 * TestSupport.onFx, and Ui.await then polls until the outcome appears.
 */
package com.privivel.uploader.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privivel.stubs.RestStub;
import com.privivel.uploader.TestSupport;
import com.privivel.uploader.api.AuthApi;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.SavedSession;
import com.privivel.uploader.storage.SessionStorage;
import com.privivel.uploader.upload.UploadQueueManager;

import java.lang.reflect.Field;

import java.util.concurrent.TimeUnit;

import javafx.beans.property.BooleanProperty;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs A6, A9, A10 and A11: the signed-in session in the app shell, against the REST stand-in. */
class AccountSessionTest {

    private RestStub rest;

    @BeforeEach
    void setUp() throws Exception {
        // TestSupport.rest() starts the server only once but points AppConfig at it on every call,
        // so each test begins with the running server's base URL.
        rest = TestSupport.rest();
        // Deletes the current session and every saved per-user session, so the switch dialog and
        // the logout checks see nothing left from earlier tests.
        SessionStorage.clearCurrentSession();
        SessionStorage.loadAllUserSessions().forEach(s -> SessionStorage.deleteUserSession(s.getUserId()));
    }

    private static Parent shellAs(String user, String password) throws Exception {
        // Logs in first so AppState holds the user and token before AppShell is built and shown as
        // the window root.
        TestSupport.login(user, password);
        return Ui.show(AppShell::new);
    }

    /** Clicks the sidebar item whose text ends with the label. */
    private static void sidebar(Parent shell, String label) {
        // The click handler is called directly with a null event; endsWith is used because sidebar
        // labels carry an icon before their text.
        Ui.first(shell, Label.class, l -> l.getText() != null && l.getText().endsWith(label)).getOnMouseClicked().handle(null);
    }

    private static void savePhotographer(String password, String apiUrl) {
        // The dialog lists this account by first and last name, which is how the tests find its
        // row.
        SavedSession photo = new SavedSession();
        photo.setUserId("64b000000000000000000002");
        photo.setEmail("photo");
        photo.setPassword(password);
        photo.setFirstName("Priya");
        photo.setLastName("Shah");
        photo.setApiUrl(apiUrl);
        SessionStorage.saveUserSession(photo);
    }

    /** Saves the photographer's account, signs in as the dealer and picks that account in the switch dialog. */
    private void switchToSavedPhotographer(boolean uploadsRunning) throws Exception {
        // The correct password and the running server's URL, so picking this account must sign in.
        savePhotographer("photo123", rest.baseUrl());

        Parent shell = shellAs("dealer", "dealer123");
        // The queue's private property is set by reflection on the FX thread, so the switch sees
        // uploads as running without any real upload.
        Field uploading = UploadQueueManager.class.getDeclaredField("uploadInProgressProperty");
        uploading.setAccessible(true);
        TestSupport.onFx(() -> {
            ((BooleanProperty) uploading.get(UploadQueueManager.getInstance())).set(uploadsRunning);
            return null;
        });
        // Ui.openWindow returns the window that the action opens, here the account-switch dialog.
        Stage dialog = Ui.openWindow(() -> Ui.labeled(shell, Button.class, I18n.t("sidebar.switchAccount")).fire());
        Ui.FxAction pick = () -> {
            // The name label sits two levels below the clickable HBox row, so the handler is taken
            // from its grandparent.
            Node row = Ui.labeled(dialog.getScene().getRoot(), Label.class, "Priya Shah").getParent().getParent();
            ((HBox) row).getOnMouseClicked().handle(null);
        };
        if (uploadsRunning) {
            // Switching drops the uploads, so the app asks first; the question must open and answer.
            Stage confirm = Ui.openWindow(pick);
            TestSupport.onFx(() -> { Ui.labeled(confirm.getScene().getRoot(), Button.class, I18n.t("common.confirm")).fire(); return null; });
        } else {
            // With no uploads running no question appears, so the pick runs straight on the FX
            // thread.
            TestSupport.onFx(() -> { pick.run(); return null; });
        }
        // Done once AppState holds the saved account's id and a new AppShell, not the dealer's, is
        // the root.
        Ui.await("the photographer's shell", () -> "64b000000000000000000002".equals(AppState.getInstance().getUserId())
                && Ui.root() instanceof AppShell && Ui.root() != shell);
        // The saved session sets no type code, so this value must have come from the server's
        // login response.
        assertEquals(6, AppState.getInstance().getUserTypeCode());
    }

    @Test
    void a6_switchAccountFromTheSidebarLogsInTheOtherSavedAccount() throws Exception {
        switchToSavedPhotographer(false);
    }

    @Test
    void a6_switchAccountWhileUploadsRunAsksFirst() throws Exception {
        switchToSavedPhotographer(true);
    }

    @Test
    void a6_failedSwitchKeepsTheCurrentAccountsServer() throws Exception {
        // A password the server rejects, and a URL with /api/v2 in place of /api/v1, so the failed
        // switch must not leave that URL in AppConfig.
        savePhotographer("changed-since", rest.baseUrl().replace("/api/v1", "/api/v2"));
        Parent shell = shellAs("dealer", "dealer123");
        Stage dialog = Ui.openWindow(() -> Ui.labeled(shell, Button.class, I18n.t("sidebar.switchAccount")).fire());
        TestSupport.onFx(() -> {
            ((HBox) Ui.labeled(dialog.getScene().getRoot(), Label.class, "Priya Shah").getParent().getParent()).getOnMouseClicked().handle(null);
            return null;
        });
        // The toast shows the server's own refusal text.
        Ui.await("the refusal", () -> Ui.toastShown("Invalid username or password."));
        assertEquals(rest.baseUrl(), com.privivel.uploader.config.AppConfig.getApiBaseUrl());
        // The user id is still the one the dealer logged in with.
        assertEquals("64b000000000000000000001", AppState.getInstance().getUserId());
    }

    @Test
    void a9_wrongCurrentPasswordShowsTheServersMessageAndKeepsTheSession() throws Exception {
        // A separate seeded account is used because this test changes its password on the server.
        TestSupport.login("meera", "meera123");
        Parent screen = Ui.show(ChangePasswordScreen::new);
        TestSupport.onFx(() -> {
            // New and confirm passwords match, so only the wrong current password can make the
            // server refuse.
            Ui.field(screen, TextField.class, I18n.t("changePassword.currentPassword")).setText("not-mine");
            Ui.field(screen, TextField.class, I18n.t("changePassword.newPassword")).setText("meera456");
            Ui.field(screen, TextField.class, I18n.t("changePassword.confirmPassword")).setText("meera456");
            Ui.labeled(screen, Button.class, I18n.t("changePassword.save")).fire();
            return null;
        });
        Ui.await("the server's message", () -> Ui.toastShown("Current password is incorrect."));
        // After the refusal the same screen stays the root and the token is still set.
        assertTrue(Ui.root() == screen && AppState.getInstance().getToken() != null);

        TestSupport.onFx(() -> {
            // Only the current password is corrected; the new and confirm fields keep the values
            // set above.
            Ui.field(screen, TextField.class, I18n.t("changePassword.currentPassword")).setText("meera123");
            Ui.labeled(screen, Button.class, I18n.t("changePassword.save")).fire();
            return null;
        });
        Ui.await("the success message", () -> Ui.toastShown(I18n.t("changePassword.success")));
        // A fresh login with the new password shows the server stored the change.
        assertTrue(AuthApi.login("meera", "meera456").get(30, TimeUnit.SECONDS).isSuccess());
    }

    @Test
    void a10_logoutFromTheSidebarGoesBackToLogin() throws Exception {
        Parent shell = shellAs("dealer", "dealer123");
        // Logout asks in a confirmation window first, which openWindow captures.
        Stage confirm = Ui.openWindow(() -> sidebar(shell, I18n.t("sidebar.logout")));
        TestSupport.onFx(() -> { Ui.labeled(confirm.getScene().getRoot(), Button.class, I18n.t("common.confirm")).fire(); return null; });
        Ui.await("the login screen", () -> Ui.root() instanceof LoginView);
        // Logout clears both the in-memory token and the saved current session.
        assertNull(AppState.getInstance().getToken());
        assertNull(SessionStorage.loadCurrentSession());
    }

    @Test
    void a11_tokenTheServerNoLongerAcceptsSendsTheUserToLogin() throws Exception {
        TestSupport.login("dealer", "dealer123");
        Parent screen = Ui.show(ManageCustomersScreen::new);
        // The server now rejects the token the app holds, so the screen's next request is refused.
        rest.forgetTokens();
        // Firing Clear is expected to make the screen call the server; the refusal must send the
        // user to login with the session-expired toast.
        TestSupport.onFx(() -> { Ui.labeled(screen, Button.class, I18n.t("common.clear")).fire(); return null; });
        Ui.await("the login screen", () -> Ui.root() instanceof LoginView);
        Ui.await("the expiry toast", () -> Ui.toastShown(I18n.t("error.sessionExpired")));
        assertNull(AppState.getInstance().getToken());
    }
}
