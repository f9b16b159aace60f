/*
 * Checks the address screen for a signed-in photographer or dealer: listing only the user's own
 * addresses, searching by phone, adding through the form dialog and editing an existing row. names
 * reads the table's items, and fillAndSave drives the form's dependent state and city pickers,
 * waiting for each list to load before choosing from it. The edit test first creates its address
 * through AddressApi, so the row exists before the screen opens.
 */
package com.privivel.uploader.screens;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privivel.uploader.TestSupport;
import com.privivel.uploader.api.AddressApi;
import com.privivel.uploader.components.SearchableComboBox;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.Address;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Jobs F6-F8: the user's own addresses on ManageAddressScreen, against the REST stand-in. */
class ManageAddressScreenTest {

    @SuppressWarnings("unchecked")
    private static List<String> names(Parent screen) {
        // Unchecked cast: the screen's first TableView is taken to list Address items, and their
        // names are returned in table order.
        return ((TableView<Address>) Ui.first(screen, TableView.class, t -> true)).getItems().stream().map(Address::getName).toList();
    }

    /** Fills the open address form, choosing the first state and city, and saves it. */
    private static void fillAndSave(Stage dialog, String name) throws Exception {
        Parent form = dialog.getScene().getRoot();
        // The state list loads asynchronously, and getFirst on an empty list would throw, so the
        // method waits for items first.
        Ui.await("the states", () -> !Ui.field(form, SearchableComboBox.class, I18n.t("addresses.state")).getItems().isEmpty());
        TestSupport.onFx(() -> {
            Ui.field(form, TextField.class, I18n.t("addresses.name")).setText(name);
            Ui.field(form, TextField.class, I18n.t("addresses.phone")).setText("9820000077");
            SearchableComboBox<Object> st = Ui.field(form, SearchableComboBox.class, I18n.t("addresses.state"));
            // A state already set, as when editing, is kept; otherwise the first state is chosen.
            if (st.getValue() == null) st.setValue(st.getItems().getFirst());
            // Runs the state picker's action directly, because the city list awaited next depends
            // on it.
            st.getOnAction().run();
            return null;
        });
        Ui.await("the cities", () -> !Ui.field(form, SearchableComboBox.class, I18n.t("addresses.city")).getItems().isEmpty());
        TestSupport.onFx(() -> {
            SearchableComboBox<Object> city = Ui.field(form, SearchableComboBox.class, I18n.t("addresses.city"));
            // The city is always replaced by the first one in the list, even when editing.
            city.setValue(city.getItems().getFirst());
            Ui.labeled(form, Button.class, I18n.t("common.save")).fire();
            return null;
        });
    }

    @Test
    void f6_ownAddressesAreListedAndSearchedByPhone() throws Exception {
        TestSupport.login("photo", "photo123");
        Parent screen = Ui.show(ManageAddressScreen::new);
        Ui.await("the photographer's addresses", () -> names(screen).containsAll(List.of("Shah Studio", "Priya home")));
        // Another user's address must not appear in the list.
        assertFalse(names(screen).contains("Mehta warehouse"));

        TestSupport.onFx(() -> {
            // The search-field combo is found by its phone option, and index 2 is expected to
            // select that option.
            Ui.first(screen, ComboBox.class, c -> c.getItems().contains(I18n.t("addresses.phone"))).getSelectionModel().select(2);
            Ui.first(screen, TextField.class, f -> true).setText("9820000022");
            Ui.labeled(screen, Button.class, I18n.t("common.search")).fire();
            return null;
        });
        // The phone search must narrow the table to exactly one address.
        Ui.await("the search result", () -> names(screen).equals(List.of("Priya home")));
    }

    @Test
    void f7_addedAddressIsListed() throws Exception {
        TestSupport.login("dealer", "dealer123");
        Parent screen = Ui.show(ManageAddressScreen::new);
        Stage dialog = Ui.openWindow(() -> Ui.labeled(screen, Button.class, I18n.t("addresses.addAddress")).fire());
        fillAndSave(dialog, "Mehta counter, Dadar");
        Ui.await("the new address", () -> names(screen).contains("Mehta counter, Dadar"));
        // Adding an address must not drop the addresses already listed.
        assertTrue(names(screen).contains("Mehta warehouse"));
    }

    @Test
    void f8_editedAddressShowsTheChange() throws Exception {
        var state = TestSupport.login("photo", "photo123");
        Address a = new Address();
        a.setName("Old studio");
        a.setCountry_id("65a000000000000000000001");
        a.setState_id("65b000000000000000000002");
        a.setCity_id("65c000000000000000000004");
        // Brand and customer ids come from the signed-in state, which ties the address to this
        // photographer.
        a.setBrand_id(state.getBrandId());
        a.setCustomer_id(state.getPhotographerId());
        assertTrue(AddressApi.createAddress(a).get(30, TimeUnit.SECONDS).isSuccess());

        Parent screen = Ui.show(ManageAddressScreen::new);
        // The test waits for a rendered TableRow, not just the loaded item, so the row's Edit
        // button exists before it is looked up.
        Ui.await("the address's row", () -> Ui.all(screen, TableRow.class).stream()
                .anyMatch(r -> r.getItem() instanceof Address x && "Old studio".equals(x.getName())));
        Stage dialog = Ui.openWindow(() -> Ui.labeled(Ui.first(screen, TableRow.class,
                r -> r.getItem() instanceof Address x && "Old studio".equals(x.getName())), Button.class, I18n.t("common.edit")).fire());
        // Waits until the dialog has filled in the saved city, so the form's loaded values are in
        // place before fillAndSave runs.
        Ui.await("the saved city", () -> Ui.field(dialog.getScene().getRoot(), SearchableComboBox.class, I18n.t("addresses.city")).getValue() != null);
        fillAndSave(dialog, "New studio");
        Ui.await("the dialog to close", () -> !dialog.isShowing());
        // A new screen instance reloads the list from the server, which shows the edit was stored
        // and not only changed in the open table.
        Parent again = Ui.show(ManageAddressScreen::new);
        Ui.await("the edited address", () -> names(again).contains("New studio") && !names(again).contains("Old studio"));
    }
}
