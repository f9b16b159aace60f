/*
 * Tests the dealer's customer screen, signing in as the dealer before each test: listing and
 * searching, paging through CustomerApi, adding through the form, editing, deleting and resetting
 * a password. rows and names read the table. rowAction waits for a customer's rendered row,
 * presses one of its buttons and returns the window that opens. login checks credentials through
 * AuthApi without using the screen. The delete and reset tests create their own customer through
 * addCustomer.
 */
package com.privivel.uploader.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privivel.uploader.TestSupport;
import com.privivel.uploader.api.AuthApi;
import com.privivel.uploader.api.CustomerApi;
import com.privivel.uploader.components.SearchableComboBox;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.Courier;
import com.privivel.uploader.model.Customer;
import com.privivel.uploader.model.Filter;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs F1-F5: a dealer's customers on ManageCustomersScreen, against the REST stand-in. */
class ManageCustomersScreenTest {

    /**
     * Set in setUp by the dealer's sign-in. addCustomer and f1 read the brand and dealer ids from
     * it.
     */
    private AppState state;

    @BeforeEach
    void setUp() throws Exception {
        state = TestSupport.login("dealer", "dealer123");
    }

    @SuppressWarnings("unchecked")
    private static List<Customer> rows(Parent screen) {
        // Returns the first TableView's live item list, cast to Customer without a check.
        return ((TableView<Customer>) Ui.first(screen, TableView.class, t -> true)).getItems();
    }

    private static List<String> names(Parent screen) {
        return rows(screen).stream().map(Customer::getPhotographername).toList();
    }

    /** Presses the row's action button (Edit, Delete, Reset password) and returns the window it opens. */
    private static Stage rowAction(Parent screen, String name, String button) throws Exception {
        // Waiting for a rendered TableRow, not just the item, ensures the row's buttons exist
        // before the lookup below.
        Ui.await(name + "'s row", () -> Ui.all(screen, TableRow.class).stream()
                .anyMatch(r -> r.getItem() instanceof Customer c && name.equals(c.getPhotographername())));
        return Ui.openWindow(() -> Ui.labeled(Ui.first(screen, TableRow.class,
                r -> r.getItem() instanceof Customer c && name.equals(c.getPhotographername())), Button.class, button).fire());
    }

    private static String login(String user, String password) throws Exception {
        var response = AuthApi.login(user, password).get(30, TimeUnit.SECONDS);
        // Returns the photographer id after a successful sign-in and null after a refused one.
        // Each call waits at most 30 seconds and throws on timeout.
        return response.isSuccess() ? response.getItems().getUser().getPhotographer_id() : null;
    }

    /** A customer of the dealer added through CustomerApi, for the tests that change or remove one. */
    private void addCustomer(String name, String username) throws Exception {
        Customer c = new Customer();
        c.setPhotographername(name);
        c.setPhotographer_user_name(username);
        // The password is the username followed by "123"; f4 signs in with it to show that the
        // deleted account is refused.
        c.setPassword(username + "123");
        c.setBrand_id(state.getBrandId());
        c.setDealer_id(state.getDealerId());
        c.setStatus(1);
        assertTrue(CustomerApi.createCustomer(c).get(30, TimeUnit.SECONDS).isSuccess());
    }

    @Test
    void f1_customersAreListedSearchedAndPaged() throws Exception {
        Parent screen = Ui.show(ManageCustomersScreen::new);
        Ui.await("the dealer's customers", () -> names(screen).containsAll(List.of("Priya Shah", "Meera Iyer", "Arjun Patel")));
        // A customer of another dealer must not show.
        assertFalse(names(screen).contains("Kiran Rao"));

        TestSupport.onFx(() -> {
            // Index 1 of the combo that lists the studio option picks the field to search, and
            // "frames" must then match exactly one customer.
            Ui.first(screen, ComboBox.class, c -> c.getItems().contains(I18n.t("customers.studio"))).getSelectionModel().select(1);
            Ui.first(screen, TextField.class, f -> true).setText("frames");
            Ui.labeled(screen, Button.class, I18n.t("common.search")).fire();
            return null;
        });
        Ui.await("the search result", () -> names(screen).equals(List.of("Meera Iyer")));

        Filter filter = new Filter();
        filter.setBrand_id(state.getBrandId());
        filter.setDealer_id(state.getDealerId());
        // With at least three customers, this call returns a single item while the total count
        // still covers them all, so the result is one page and not the whole list.
        var page = CustomerApi.getCustomers(filter, 2, 1).get(30, TimeUnit.SECONDS);
        assertEquals(1, page.getItems().size());
        assertTrue(page.getTotalCount() >= 3);
    }

    @Test
    void f2_addedCustomerIsListedAndCanLogIn() throws Exception {
        Parent screen = Ui.show(ManageCustomersScreen::new);
        Stage dialog = Ui.openWindow(() -> Ui.labeled(screen, Button.class, I18n.t("customers.addCustomer")).fire());
        Parent form = dialog.getScene().getRoot();
        // The courier list must hold more than one entry and the state list must not be empty
        // before any value is chosen.
        Ui.await("couriers and states", () -> Ui.field(form, ComboBox.class, I18n.t("customers.courier")).getItems().size() > 1
                && !Ui.field(form, SearchableComboBox.class, I18n.t("addresses.state")).getItems().isEmpty());
        TestSupport.onFx(() -> {
            Ui.field(form, TextField.class, I18n.t("customers.name")).setText("Bina Das");
            Ui.field(form, TextField.class, I18n.t("customers.studio")).setText("Das Studio");
            Ui.field(form, TextField.class, I18n.t("customers.email")).setText("bina@example.com");
            Ui.field(form, TextField.class, I18n.t("customers.username")).setText("bina");
            Ui.field(form, TextField.class, I18n.t("customers.password")).setText("bina123");
            Ui.field(form, TextField.class, I18n.t("customers.address")).setText("8 Lake Road");
            ComboBox<Courier> courier = Ui.field(form, ComboBox.class, I18n.t("customers.courier"));
            courier.setValue(courier.getItems().getFirst());
            SearchableComboBox<Object> st = Ui.field(form, SearchableComboBox.class, I18n.t("addresses.state"));
            st.setValue(st.getItems().getFirst());
            // Runs the state picker's action directly, because the city list awaited next depends
            // on it.
            st.getOnAction().run();
            return null;
        });
        Ui.await("the cities", () -> !Ui.field(form, SearchableComboBox.class, I18n.t("addresses.city")).getItems().isEmpty());
        TestSupport.onFx(() -> {
            SearchableComboBox<Object> city = Ui.field(form, SearchableComboBox.class, I18n.t("addresses.city"));
            city.setValue(city.getItems().getFirst());
            Ui.labeled(form, Button.class, I18n.t("common.save")).fire();
            return null;
        });
        Ui.await("the new customer", () -> names(screen).contains("Bina Das"));
        // The table's items are read on the FX thread because they belong to the UI.
        Customer added = TestSupport.onFx(() -> rows(screen).stream().filter(c -> "Bina Das".equals(c.getPhotographername())).findFirst().orElseThrow());
        // The first courier in the list is the one expected to be saved with the customer.
        assertEquals("65d000000000000000000001", added.getCourier_id());
        // Signing in as the new account must return a photographer id equal to the listed
        // customer's id, which ties the row to the login that was created.
        assertEquals(added.getId(), login("bina", "bina123"));
    }

    @Test
    void f3_editedCustomerShowsTheChange() throws Exception {
        Parent screen = Ui.show(ManageCustomersScreen::new);
        Stage dialog = rowAction(screen, "Arjun Patel", I18n.t("common.edit"));
        TestSupport.onFx(() -> {
            Parent form = dialog.getScene().getRoot();
            Ui.field(form, TextField.class, I18n.t("customers.studio")).setText("Lens and Light Studio");
            Ui.labeled(form, Button.class, I18n.t("common.save")).fire();
            return null;
        });
        Ui.await("the dialog to close", () -> !dialog.isShowing());
        // A fresh screen reloads from the server, which shows the new studio name was stored and
        // not only displayed.
        Parent again = Ui.show(ManageCustomersScreen::new);
        Ui.await("the edited row", () -> rows(again).stream()
                .anyMatch(c -> "Lens and Light Studio".equals(c.getStudio_name()) && "Arjun Patel".equals(c.getPhotographername())));
    }

    @Test
    void f4_deletedCustomerLeavesTheListAndCanNoLongerLogIn() throws Exception {
        addCustomer("Zed Temp", "zedtemp");
        Parent screen = Ui.show(ManageCustomersScreen::new);
        Stage confirm = rowAction(screen, "Zed Temp", I18n.t("common.delete"));
        TestSupport.onFx(() -> { Ui.labeled(confirm.getScene().getRoot(), Button.class, I18n.t("common.confirm")).fire(); return null; });
        // The non-empty check keeps an empty, still-loading table from passing as "row gone".
        Ui.await("the row to go", () -> !names(screen).isEmpty() && !names(screen).contains("Zed Temp"));
        // login returns null once the deleted account's sign-in is refused.
        assertEquals(null, login("zedtemp", "zedtemp123"));
    }

    @Test
    void f5_resetPasswordLetsTheCustomerLogInWithTheNewOne() throws Exception {
        addCustomer("Omar Reset", "omarr");
        Parent screen = Ui.show(ManageCustomersScreen::new);
        Stage dialog = rowAction(screen, "Omar Reset", I18n.t("customers.resetPwd"));
        TestSupport.onFx(() -> {
            Parent form = dialog.getScene().getRoot();
            Ui.first(form, TextField.class, f -> true).setText("fresh456");
            Ui.labeled(form, Button.class, I18n.t("common.save")).fire();
            return null;
        });
        Ui.await("the dialog to close", () -> !dialog.isShowing());
        // The new password must work and the old one must be refused.
        assertTrue(login("omarr", "fresh456") != null);
        assertEquals(null, login("omarr", "omarr123"));
    }
}
