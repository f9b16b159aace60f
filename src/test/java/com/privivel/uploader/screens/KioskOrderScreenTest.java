/*
 * Walks the kiosk order wizard against the RestStub server: customer, product, options, the later
 * steps through review, then checks the placed order in the server's store and starting over.
 * Steps are driven by tapping visible labels or firing the wizard's Back and Next buttons on the
 * FX thread through OrderFlows.fx, and Ui.await waits for anything loaded from the server. Further
 * tests cover the address step after going back, a product switched away from, a last option level
 * with no choices, and saving a new address inside the kiosk. Tests that change seeded server data
 * restore it in a finally block or by closing an AutoCloseable.
 */
package com.privivel.uploader.screens;

import static com.privivel.uploader.screens.OrderFlows.click;
import static com.privivel.uploader.screens.OrderFlows.fx;
import static com.privivel.uploader.screens.OrderFlows.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.privivel.uploader.TestSupport;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.Country;
import com.privivel.uploader.upload.UploadQueueManager;
import com.privivel.uploader.upload.UploadStandIns;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The kiosk wizard (D1–D3) against the REST stand-in. */
class KioskOrderScreenTest {

    @TempDir
    Path dir;

    /** Clicks the tile, card or pill that shows the text, once it is on screen. */
    private static void tap(Parent root, String text) throws Exception {
        // Waits for the text first, because tiles appear only once their data has loaded.
        Ui.await(text, () -> shows(root, text));
        fx(() -> {
            // Only visible labels count, so a hidden label with the same text on another step is
            // skipped.
            Node n = Ui.first(root, Label.class, l -> text.equals(l.getText()) && l.isVisible());
            while (n.getOnMouseClicked() == null) n = n.getParent();
            click(n);
        });
    }

    private static void next(Parent root, String button) throws Exception {
        // The button is found by its translated text, so the caller passes an I18n key.
        fx(() -> Ui.labeled(root, Button.class, I18n.t(button)).fire());
    }

    @Test
    void d1_d3_stepThroughPlaceTheOrderAndStartOver() throws Exception {
        // Prepared because this test places an order whose files are queued for upload.
        UploadStandIns.ftp();
        TestSupport.login("dealer", "dealer123");
        Parent kiosk = Ui.show(KioskOrderScreen::new);
        tap(kiosk, "Arjun Patel");
        next(kiosk, "kiosk.next");
        tap(kiosk, "Albums");
        tap(kiosk, "Classic Album");
        Ui.await("its options", () -> shows(kiosk, "Lay-flat"));
        next(kiosk, "kiosk.next");
        fx(() -> Ui.labeled(kiosk, javafx.scene.control.RadioButton.class, "Regular").setSelected(true));
        next(kiosk, "kiosk.next");
        fx(() -> Ui.first(kiosk, TextField.class, t -> I18n.t("kiosk.orderTitlePrompt").equals(t.getPromptText())).setText("D1 kiosk"));
        // The two Next presses move on to the files step without further input.
        next(kiosk, "kiosk.next");
        next(kiosk, "kiosk.next");
        // Files arrive as a drop on the files step does.
        List<File> files = UploadStandIns.files(dir, 2, 2000);
        fx(() -> {
            // handleDroppedFiles is private, so it is called by reflection with the same
            // List<File> a drop would deliver.
            Method drop = KioskOrderScreen.class.getDeclaredMethod("handleDroppedFiles", List.class);
            drop.setAccessible(true);
            drop.invoke(kiosk, files);
        });
        next(kiosk, "kiosk.next");
        // Two quick taps on the review's own button place one order.
        Stage done = Ui.openWindow(() -> {
            // The review's place button is found by its style class, not its text.
            Button place = Ui.first(kiosk, Button.class, b -> b.getStyleClass().contains("kiosk-place-order"));
            place.fire();
            place.fire();
        });
        // The success window's label reads "Order #" followed by the number; substring(7) cuts off
        // that seven-character prefix.
        String no = TestSupport.onFx(() -> Ui.all(done.getScene().getRoot(), Label.class).stream().map(Label::getText)
                .filter(t -> t != null && t.startsWith("Order #")).findFirst().orElseThrow().substring(7));

        // Looks up the placed order in the server's store by its number and checks the saved
        // product, customer, title and chosen option.
        ObjectNode o = TestSupport.rest().store.where("orders", "order_number", no).get(0);
        assertEquals("661000000000000000000002", o.path("product_id").asText());
        assertEquals("64d000000000000000000005", o.path("customer_name").asText());
        assertEquals("D1 kiosk", o.path("title").asText());
        assertTrue(o.path("orderdynamicfield").toString().contains("Regular"));
        // A progress entry under the order number shows that the order's upload was queued.
        assertNotNull(UploadQueueManager.getInstance().getOrderProgress(no), "upload queued");

        // D3: start over from the success window.
        fx(() -> Ui.labeled(done.getScene().getRoot(), Button.class, I18n.t("kiosk.newOrder")).fire());
        // Starting over closes the success window and returns to the customer step with its search
        // field and Next button.
        Ui.await("the customer step again", () -> !done.isShowing()
                && Ui.first(kiosk, TextField.class, t -> I18n.t("kiosk.searchCustomer").equals(t.getPromptText())).isVisible()
                && Ui.labeled(kiosk, Button.class, I18n.t("kiosk.next")) != null);
        // Exactly one order carries this title, so the double tap at review placed a single order.
        assertEquals(1, TestSupport.rest().store.where("orders", "title", "D1 kiosk").size());
    }

    @Test
    void d1_anotherCustomerGetsTheirOwnAddressPicked() throws Exception {
        TestSupport.login("dealer", "dealer123");
        Parent kiosk = Ui.show(KioskOrderScreen::new);
        tap(kiosk, "Priya Shah");
        next(kiosk, "kiosk.next");
        tap(kiosk, "Prints");
        tap(kiosk, "Photo Prints");
        Ui.await("its options", () -> shows(kiosk, "4x6 in"));
        // Three Next presses lead on to the step with the address choice.
        for (int i = 0; i < 3; i++) next(kiosk, "kiosk.next");
        tap(kiosk, I18n.t("newOrder.customerAddress"));
        // Picking the customer's address shows the first customer's saved address.
        Ui.await("Priya's address", () -> shows(kiosk, "Shah Studio"));
        // Four Back presses return to the customer step, where a second customer is picked, and
        // four Next presses come back.
        for (int i = 0; i < 4; i++) next(kiosk, "kiosk.back");
        tap(kiosk, "Arjun Patel");
        for (int i = 0; i < 4; i++) next(kiosk, "kiosk.next");
        // Back and on again redraws the address step from the addresses loaded by then.
        Ui.await("Arjun's address, picked", () -> {
            // Each poll repeats Back then Next until the second customer's address card is drawn
            // with the selected style class.
            Ui.labeled(kiosk, Button.class, I18n.t("kiosk.back")).fire();
            Ui.labeled(kiosk, Button.class, I18n.t("kiosk.next")).fire();
            return shows(kiosk, "Lens & Light") && Ui.first(kiosk, Label.class, l -> "Lens & Light".equals(l.getText()))
                    .getParent().getStyleClass().contains("kiosk-address-card-selected");
        });
    }

    @Test
    void d1_aLastLevelWithNoChoicesOfItsOwnEndsTheOptions() throws Exception {
        // For this test "Magazine" (Album Style › Modern › Magazine) has no choices of its own.
        ObjectNode magazine = TestSupport.rest().store.byId("submasters", "663000000000000000000009");
        // The original details are kept and put back in finally, because the server store is
        // shared with later tests.
        JsonNode details = magazine.get("details");
        magazine.putArray("details");
        try {
            TestSupport.login("dealer", "dealer123");
            Parent kiosk = Ui.show(KioskOrderScreen::new);
            // Next is pressed on the customer step with no customer picked.
            next(kiosk, "kiosk.next");
            tap(kiosk, "Albums");
            tap(kiosk, "Premium Album");
            next(kiosk, "kiosk.next");
            // Picks a choice at each level, ending on the level that now has no choices.
            NewOrderScreenTest.level(kiosk, "Album Style", "Modern");
            NewOrderScreenTest.level(kiosk, "Modern", "Magazine");
            Platform.runLater(() -> Ui.labeled(kiosk, Button.class, I18n.t("kiosk.next")).fire());
            // The check looks only inside the active step box, so the details title shown
            // elsewhere does not count.
            Ui.await("the details step", () -> shows(Ui.first(kiosk, VBox.class, b -> b.getStyleClass().contains("kiosk-step-active")),
                    I18n.t("kiosk.step.details")));
        } finally {
            magazine.set("details", details);
        }
    }

    @Test
    void d1_optionsOfAProductSwitchedAwayFromAreNotShown() throws Exception {
        // The resource from lateFieldsFor is closed when the test ends, whether it passes or
        // fails.
        try (AutoCloseable late = NewOrderScreenTest.lateFieldsFor("661000000000000000000001")) {
            TestSupport.login("dealer", "dealer123");
            Parent kiosk = Ui.show(KioskOrderScreen::new);
            next(kiosk, "kiosk.next");
            tap(kiosk, "Albums");
            tap(kiosk, "Premium Album");
            tap(kiosk, "Classic Album");
            Ui.await("its options", () -> shows(kiosk, "Lay-flat"));
            // The sleep leaves time for any option data of the product switched away from to be
            // drawn; none of it may show.
            Thread.sleep(2500);
            assertTrue(TestSupport.onFx(() -> !shows(kiosk, "Wooden box")));
        }
    }

    @Test
    void d2_otherAddressIsSavedInTheKiosk() throws Exception {
        TestSupport.login("dealer", "dealer123");
        Parent kiosk = Ui.show(KioskOrderScreen::new);
        next(kiosk, "kiosk.next");
        tap(kiosk, "Prints");
        tap(kiosk, "Photo Prints");
        Ui.await("its options", () -> shows(kiosk, "4x6 in"));
        next(kiosk, "kiosk.next");
        next(kiosk, "kiosk.next");
        next(kiosk, "kiosk.next");
        tap(kiosk, I18n.t("newOrder.otherAddress"));
        // Countries load from the server, so the wait lasts until the combo box has items.
        Ui.await("countries", () -> !Ui.first(kiosk, ComboBox.class, c -> I18n.t("addresses.countryPrompt").equals(c.getPromptText())).getItems().isEmpty());
        fx(() -> {
            Ui.first(kiosk, TextField.class, t -> I18n.t("addresses.namePrompt").equals(t.getPromptText())).setText("D2 pop-up stall");
            Ui.first(kiosk, TextField.class, t -> I18n.t("addresses.addressPrompt").equals(t.getPromptText())).setText("Juhu Beach");
            Ui.first(kiosk, TextField.class, t -> I18n.t("addresses.zipPrompt").equals(t.getPromptText())).setText("400049");
            @SuppressWarnings("unchecked")
            ComboBox<Country> country = Ui.first(kiosk, ComboBox.class, c -> I18n.t("addresses.countryPrompt").equals(c.getPromptText()));
            country.setValue(country.getItems().get(0));
            // The combo's action handler is then run directly, as after a user's choice, before
            // the region and city are picked by name.
            country.getOnAction().handle(new ActionEvent());
        });
        NewOrderScreenTest.pick(kiosk, NewOrderScreenTest.named("Maharashtra"));
        NewOrderScreenTest.pick(kiosk, NewOrderScreenTest.named("Mumbai"));
        fx(() -> Ui.labeled(kiosk, StyledButton.class, I18n.t("newOrder.saveAddress")).fire());
        // Saving must add the new address to the list shown in the kiosk.
        Ui.await("the new address among my addresses", () -> shows(kiosk, "D2 pop-up stall"));
    }
}
