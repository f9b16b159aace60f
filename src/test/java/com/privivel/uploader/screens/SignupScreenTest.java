/*
 * Runs sign-up end to end: the brand code first, then the form with country and state lists loaded
 * from the server, then Create account, and finally a login through AuthApi to check the stored
 * account. afterBrandCode and signUp wait for each list to fill before selecting from it, because
 * the lists arrive asynchronously. The test server's store is shared across tests, so a test that
 * changes records there restores them in finally.
 */
package com.privivel.uploader.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.privivel.uploader.TestSupport;
import com.privivel.uploader.api.AuthApi;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.User;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job A7: sign-up with the brand code, as a dealer and as a photographer, against the REST stand-in. */
class SignupScreenTest {

    @BeforeEach
    void setUp() throws Exception {
        // Resets the test REST server and clears AppState so no session from an earlier test
        // carries over.
        TestSupport.rest();
        AppState.getInstance().clear();
    }

    /** Opens the sign-up screen and passes the brand code step; returns the screen once countries are offered. */
    private static Parent afterBrandCode() throws Exception {
        Parent root = Ui.show(SignupScreen::new);
        TestSupport.onFx(() -> {
            // The brand code goes into the first TextField on the screen, since the full form
            // appears only after Continue.
            Ui.first(root, TextField.class, f -> true).setText("nw01");
            Ui.labeled(root, Button.class, I18n.t("signup.continue")).fire();
            return null;
        });
        // Countries arrive asynchronously once the brand code is accepted; the wait fails after 20
        // s if the list stays empty.
        Ui.await("the countries", () -> !Ui.field(root, ComboBox.class, I18n.t("signup.country")).getItems().isEmpty());
        return root;
    }

    /** Fills the sign-up form after the brand code and presses Create account; returns the screen. */
    private static Parent signUp(boolean dealer, String name, String username) throws Exception {
        Parent root = afterBrandCode();
        TestSupport.onFx(() -> {
            Ui.labeled(root, ToggleButton.class, I18n.t(dealer ? "signup.dealer" : "signup.photographer")).setSelected(true);
            Ui.field(root, TextField.class, I18n.t("signup.fullName")).setText(name);
            Ui.field(root, TextField.class, I18n.t("signup.businessName")).setText(name + " Prints");
            Ui.field(root, TextField.class, I18n.t("signup.mobile")).setText("9811100000");
            Ui.field(root, TextField.class, I18n.t("signup.email")).setText(username + "@example.com");
            Ui.field(root, TextField.class, I18n.t("signup.username")).setText(username);
            // The password is the username plus "123", which the tests later pass to logIn.
            Ui.field(root, PasswordField.class, I18n.t("signup.password")).setText(username + "123");
            Ui.field(root, PasswordField.class, I18n.t("signup.confirmPassword")).setText(username + "123");
            Ui.field(root, TextArea.class, I18n.t("signup.addressLabel")).setText("4 Park Street");
            Ui.field(root, TextField.class, I18n.t("signup.zipCode")).setText("411001");
            ComboBox<?> country = Ui.field(root, ComboBox.class, I18n.t("signup.country"));
            // Choosing a country starts loading its states, so the state list is awaited before
            // one is picked.
            country.getSelectionModel().select(0);
            return null;
        });
        Ui.await("the states", () -> !Ui.field(root, ComboBox.class, I18n.t("signup.state")).getItems().isEmpty());
        TestSupport.onFx(() -> {
            Ui.field(root, ComboBox.class, I18n.t("signup.state")).getSelectionModel().select(0);
            Ui.labeled(root, Button.class, I18n.t("signup.createAccount")).fire();
            return null;
        });
        return root;
    }

    private static User logIn(String login, String password) throws Exception {
        // Waits at most 30 s for the future; a failed login shows the server's message as the
        // assertion text.
        var response = AuthApi.login(login, password).get(30, TimeUnit.SECONDS);
        assertTrue(response.isSuccess(), response.getMessage());
        return response.getItems().getUser();
    }

    @Test
    void a7_dealerAndPhotographerSignUpAndCanLogIn() throws Exception {
        // A successful sign-up returns the app to LoginView, and the new credentials must then
        // work.
        signUp(true, "Anil Kapoor", "anil");
        Ui.await("the login screen", () -> Ui.root() instanceof LoginView);
        User dealer = logIn("anil", "anil123");
        // A dealer account must come back with user type code 4 and the expected brand id.
        assertEquals(4, dealer.getUserTypeCode());
        assertEquals("64a000000000000000000001", dealer.getBrand_id());

        signUp(false, "Nisha Verma", "nisha");
        Ui.await("the login screen", () -> Ui.root() instanceof LoginView);
        // The photographer logs in with the email rather than the username, covering both ways of
        // logging in; the stored first name must be the first word of the full name entered.
        User photographer = logIn("nisha@example.com", "nisha123");
        // A photographer account must come back with user type code 6.
        assertEquals(6, photographer.getUserTypeCode());
        assertEquals("Nisha", photographer.getFirstname());
    }

    @Test
    @SuppressWarnings("unchecked")
    void a7_anotherStateOrCountryWithNothingToOfferDropsTheOldCitiesAndStates() throws Exception {
        // For this test Nepal's only state and Karnataka's only city are inactive, so neither offers any.
        ObjectNode bagmati = TestSupport.rest().store.byId("states", "65b000000000000000000004");
        ObjectNode bengaluru = TestSupport.rest().store.byId("cities", "65c000000000000000000005");
        // Status 0 marks both records inactive so the server stops offering them; finally resets
        // them to 1 for other tests.
        bagmati.put("status", 0);
        bengaluru.put("status", 0);
        try {
            Parent root = afterBrandCode();
            ComboBox<Object> country = Ui.field(root, ComboBox.class, I18n.t("signup.country"));
            ComboBox<Object> state = Ui.field(root, ComboBox.class, I18n.t("signup.state"));
            ComboBox<Object> city = Ui.field(root, ComboBox.class, I18n.t("signup.city"));
            TestSupport.onFx(() -> { country.getSelectionModel().select(0); return null; }); // India
            // India offers three active states, so the list must hold exactly 3.
            Ui.await("the states", () -> state.getItems().size() == 3);
            TestSupport.onFx(() -> { state.getSelectionModel().select(0); return null; }); // Maharashtra
            Ui.await("the cities", () -> !city.getItems().isEmpty());
            // A city is chosen under Maharashtra, then the state switches to Karnataka, whose only
            // city is inactive; the city list must empty and show the no-cities prompt rather than
            // keep Maharashtra's cities.
            TestSupport.onFx(() -> { city.getSelectionModel().select(0); state.getSelectionModel().select(2); return null; }); // Mumbai, then Karnataka
            Ui.await("no cities", () -> I18n.t("signup.noCities").equals(city.getPromptText()));
            // The items are copied on the FX thread so the comparison reads a stable snapshot.
            assertEquals(List.of(), TestSupport.onFx(() -> List.copyOf(city.getItems())));
            // Switching to Nepal, whose only state is inactive, must likewise empty the states and
            // show the no-states prompt.
            TestSupport.onFx(() -> { country.getSelectionModel().select(1); return null; }); // Nepal
            Ui.await("no states", () -> I18n.t("signup.noStates").equals(state.getPromptText()));
            assertEquals(List.of(), TestSupport.onFx(() -> List.copyOf(state.getItems())));
        } finally {
            bagmati.put("status", 1);
            bengaluru.put("status", 1);
        }
    }

    @Test
    void a7_takenUsernameShowsTheServersMessage() throws Exception {
        // The username photo already exists on the server, so this sign-up is refused.
        Parent root = signUp(false, "Another Photo", "photo");
        // Only a visible label counts, so a hidden label holding the same text does not end the
        // wait.
        Ui.await("the server's message", () -> Ui.all(root, Label.class).stream()
                .anyMatch(l -> l.isVisible() && "Username 'photo' is already taken.".equals(l.getText())));
        // After the refusal the user stays on SignupScreen.
        assertTrue(Ui.root() instanceof SignupScreen);
    }
}
