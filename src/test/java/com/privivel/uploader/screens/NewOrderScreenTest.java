/*
 * Drives NewOrderScreen step by step as a user would, then checks the order that the RestStub
 * stored and the upload entry in UploadQueueManager. Every UI change goes through fx so it runs on
 * the FX thread. Lists and fields load asynchronously, so each helper first waits with Ui.await
 * for the control it needs. pick and level make a choice and then run the combo's action handler,
 * which lets the screen load the next list. placeOrder reads the new order number from the success
 * window, and held uses that number to fetch the stored JSON for the assertions. lateFieldsFor
 * replaces the productfields route through reflection and puts the original back when closed.
 */
package com.privivel.uploader.screens;

import static com.privivel.uploader.screens.OrderFlows.fx;
import static com.privivel.uploader.screens.OrderFlows.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.privivel.uploader.TestSupport;
import com.privivel.uploader.components.SearchableComboBox;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.Address;
import com.privivel.uploader.model.Country;
import com.privivel.uploader.model.Customer;
import com.privivel.uploader.model.Submaster;
import com.privivel.uploader.upload.UploadQueueManager;
import com.privivel.uploader.upload.UploadStandIns;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** New Order (C1–C6) on the REST stand-in's catalogue; the order is created and its upload queued. */
class NewOrderScreenTest {

    /**
     * JUnit makes a fresh directory for each test; c1 and c3 write their upload files into it, and
     * c4 passes its path as the order folder.
     */
    @TempDir
    Path dir;

    /** Picks the first item the test accepts in the first combo offering one, as a user's choice does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void pick(Parent root, Predicate<Object> item) throws Exception {
        // The wait comes first because the combo's items arrive asynchronously; if the selection
        // ran before them, orElseThrow would fail. Hidden combos are skipped even when they hold
        // the item.
        Ui.await("a choice", () -> Ui.all(root, SearchableComboBox.class).stream()
                .anyMatch(c -> c.isVisible() && ((List<Object>) c.getItems()).stream().anyMatch(item)));
        fx(() -> {
            // The search is run again on the FX thread, because the scene can change between the
            // wait and this call.
            SearchableComboBox c = Ui.all(root, SearchableComboBox.class).stream()
                    .filter(x -> x.isVisible() && ((List<Object>) x.getItems()).stream().anyMatch(item)).findFirst().orElseThrow();
            c.setValue(((List<Object>) c.getItems()).stream().filter(item).findFirst().orElseThrow());
            // The combo's action is run explicitly after the value is set, if one is registered,
            // so the screen reacts to the choice as it would to a user's.
            if (c.getOnAction() != null) c.getOnAction().run();
        });
    }

    static Predicate<Object> named(String text) {
        // Submaster details match on getValue(); any other item matches on String.valueOf, so
        // products, sizes and categories are found through their string form.
        return o -> text.equals(o instanceof Submaster.SubMasterDetail d ? d.getValue() : String.valueOf(o));
    }

    /** Chooses the option in the multi-level combo whose prompt names its level. */
    @SuppressWarnings("unchecked")
    static void level(Parent root, String levelName, String value) throws Exception {
        // Each level's combo appears only after its parent level is chosen, so the wait is for the
        // prompt "Select " + levelName. In c1, choosing "Modern" under "Select Album Style" makes
        // a "Select Modern" combo, and choosing "Magazine" there makes a "Select Magazine" combo.
        Ui.await(levelName, () -> Ui.all(root, ComboBox.class).stream().anyMatch(c -> ("Select " + levelName).equals(c.getPromptText())));
        fx(() -> {
            ComboBox<Submaster.SubMasterDetail> c = Ui.first(root, ComboBox.class, x -> ("Select " + levelName).equals(x.getPromptText()));
            c.setValue(c.getItems().stream().filter(d -> value.equals(d.getValue())).findFirst().orElseThrow());
            // A plain ComboBox has an EventHandler as its action, so it needs an ActionEvent,
            // whereas SearchableComboBox's action is run with run().
            c.getOnAction().handle(new ActionEvent());
        });
    }

    static TextField prompted(Parent root, String prompt) {
        // Fields are found by their exact prompt text, so changing a prompt in the screen or in
        // the I18n bundle breaks these lookups.
        return Ui.first(root, TextField.class, t -> prompt.equals(t.getPromptText()));
    }

    /** Step 2: gives each cart item's tab the files (as a drop does), ticks them and sets the paper for all. */
    @SuppressWarnings("unchecked")
    static void addFiles(Parent root, List<File> files, String paper) throws Exception {
        // There is one "select all" checkbox per cart item's tab, so waiting for any of them means
        // the file step has been built.
        Ui.await("the file tabs", () -> Ui.all(root, CheckBox.class).stream().anyMatch(c -> I18n.t("common.selectAll").equals(c.getText())));
        fx(() -> {
            for (CheckBox all : Ui.all(root, CheckBox.class)) {
                if (!I18n.t("common.selectAll").equals(all.getText())) continue;
                // The tab's file list sits in the same box as its toolbar.
                ((ListView<File>) Ui.first(all.getParent().getParent(), ListView.class, l -> true)).getItems().addAll(files);
                // fire() toggles the checkbox, so firing it twice brings it back to its starting
                // state and runs its handler on both changes.
                all.fire();
                all.fire();
            }
        });
        // The shared paper combo is found by the prompt in its text field, and it is used only if
        // it offers the requested paper, for example "Matte paper" in c1. Running its action
        // applies that paper to every file.
        for (SearchableComboBox<?> c : Ui.all(root, SearchableComboBox.class)) {
            if (I18n.t("newOrder.selectPaperAll").equals(c.getTextField().getPromptText())
                    && c.getItems().stream().anyMatch(named(paper))) {
                fx(() -> {
                    ((SearchableComboBox<Object>) c).setValue(c.getItems().stream().filter(named(paper)).findFirst().orElseThrow());
                    c.getOnAction().run();
                });
            }
        }
    }

    /** Places the order and returns its number from the success window. */
    static String placeOrder(Parent root, String button) throws Exception {
        // Ui.openWindow fires the button and returns the window that opens as a result. Here that
        // window is the success window, which carries the order number.
        Stage done = Ui.openWindow(() -> Ui.labeled(root, StyledButton.class, I18n.t(button)).fire());
        return TestSupport.onFx(() -> {
            String badge = Ui.all(done.getScene().getRoot(), javafx.scene.control.Label.class).stream()
                    .map(javafx.scene.control.Label::getText).filter(t -> t != null && t.startsWith("Order #"))
                    .findFirst().orElseThrow();
            done.close();
            // substring(7) drops the seven characters of "Order #", so a badge reading "Order
            // #10008" gives "10008".
            return badge.substring(7);
        });
    }

    static ObjectNode held(String orderNumber) throws Exception {
        // get(0) fails when the store holds no order with that number, so an order that was never
        // created fails the test here.
        return TestSupport.rest().store.where("orders", "order_number", orderNumber).get(0);
    }

    @Test
    void c1_placeAnOrderWithEveryFieldKindAndQueueItsUpload() throws Exception {
        // Called before login, as in the other tests that check that an upload was queued.
        UploadStandIns.ftp();
        TestSupport.login("photo", "photo123");
        Parent form = Ui.show(NewOrderScreen::new);
        // Each pick waits until some visible combo offers the item, so the chain of category,
        // product, size and box follows the screen as it loads each next list.
        pick(form, named("Albums"));
        pick(form, named("Premium Album"));
        pick(form, named("15x40 in"));
        pick(form, named("Wooden box"));
        // The engraving field exists only once "Wooden box" is chosen, so filling it must wait for
        // it to appear.
        Ui.await("the box's dependent fields", () -> Ui.all(form, TextField.class).stream().anyMatch(t -> "Box Engraving...".equals(t.getPromptText())));
        fx(() -> {
            prompted(form, I18n.t("newOrder.titlePrompt")).setText("C1 wedding");
            prompted(form, "Box Engraving...").setText("A & R");
            Ui.labeled(form, RadioButton.class, "Walnut").setSelected(true);
            Ui.labeled(form, RadioButton.class, "Lay-flat").setSelected(true);
            Ui.labeled(form, CheckBox.class, "Gift wrap").setSelected(true);
            // The quantity spinner is the one whose user data is a Submaster; its value of 4 is
            // later expected in the stored fields as the JSON string "\"4\"".
            Ui.first(form, Spinner.class, s -> s.getUserData() instanceof Submaster).getValueFactory().setValue(4);
            prompted(form, "Couple Name...").setText("Anu & Raj");
        });
        // Each level call waits for the combo created by the level before it, so the three calls
        // must stay in this order.
        level(form, "Album Style", "Modern");
        level(form, "Modern", "Magazine");
        level(form, "Magazine", "Spread");
        // Moves to the file step; addFiles then waits for the tabs this button builds.
        fx(() -> Ui.labeled(form, StyledButton.class, I18n.t("newOrder.nextSelectFiles")).fire());
        addFiles(form, UploadStandIns.files(dir, 2, 3000), "Matte paper");
        String no = placeOrder(form, "newOrder.placeOrder");

        ObjectNode o = held(no);
        assertEquals("661000000000000000000001", o.path("product_id").asText());
        assertEquals("662000000000000000000002", o.path("size_id").asText());
        // The dynamic fields are checked as raw JSON text. Quoted entries such as "\"Modern\""
        // must therefore appear as JSON string values, not merely as substrings of longer words.
        String fields = o.path("orderdynamicfield").toString();
        for (String s : List.of("Box Engraving", "A & R", "Walnut", "Lay-flat", "Gift wrap", "\"4\"", "Anu & Raj",
                "\"Modern\"", "\"Magazine\"", "\"Spread\"", "\"dependent_id\":\"664000000000000000000001\"")) {
            assertTrue(fields.contains(s), s + " in " + fields);
        }
        // A non-null progress entry shows that placing the order also queued its upload under the
        // same order number.
        assertNotNull(UploadQueueManager.getInstance().getOrderProgress(no), "upload queued");
    }

    /** Until closed, the stand-in answers the product's field requests 1.5 s late. */
    @SuppressWarnings("unchecked")
    static AutoCloseable lateFieldsFor(String productId) throws Exception {
        var rest = TestSupport.rest();
        // The RestStub keeps its handlers in a private map named routes, read through reflection,
        // so the original productfields handler can be wrapped and later put back.
        java.lang.reflect.Field routes = com.privivel.stubs.RestStub.class.getDeclaredField("routes");
        routes.setAccessible(true);
        com.privivel.stubs.RestStub.Route fields = ((java.util.Map<String, com.privivel.stubs.RestStub.Route>) routes.get(rest)).get("POST product/productfields");
        rest.route("POST product/productfields", c -> {
            // Only requests whose body _id equals productId are delayed by 1.5 s; every other
            // product's fields pass straight to the original handler.
            if (productId.equals(c.body.path("_id").asText())) Thread.sleep(1500);
            return fields.handle(c);
        });
        // Closing re-registers the original handler, so try-with-resources restores the route even
        // when an assertion fails.
        return () -> rest.route("POST product/productfields", fields);
    }

    @Test
    void c1_fieldsOfAProductSwitchedAwayFromAreNotShown() throws Exception {
        // The Premium Album's fields come late, after the user has picked the Classic Album.
        try (AutoCloseable late = lateFieldsFor("661000000000000000000001")) {
            TestSupport.login("photo", "photo123");
            Parent form = Ui.show(NewOrderScreen::new);
            pick(form, named("Albums"));
            pick(form, named("Premium Album"));
            // The second product is picked while the first product's fields are still delayed, so
            // its fields arrive first.
            pick(form, named("Classic Album"));
            Ui.await("the Classic Album's fields", () -> Ui.all(form, TextField.class).stream().anyMatch(t -> "Couple Name...".equals(t.getPromptText())));
            // 2.5 s is more than the 1.5 s delay, so the late response has certainly arrived
            // before the check; without this wait the check could pass only because nothing had
            // come back yet.
            Thread.sleep(2500);
            // "Wooden box" belongs to the product picked first (c1 chooses it after Premium
            // Album), so no combo may offer it once the response to the earlier choice arrives.
            fx(() -> assertTrue(Ui.all(form, SearchableComboBox.class).stream().noneMatch(c -> c.getItems().stream().anyMatch(named("Wooden box")))));
        }
    }

    /** The address combos (C1): a failed lookup retries on a click; Tab through an empty one chooses nothing. */
    @Test
    void c1_comboRetriesAFailedLookupAndTabThroughItChoosesNothing() throws Exception {
        // A one-element array lets the lambda increment a counter it captures, since captured
        // locals must be effectively final.
        int[] retried = {0};
        SearchableComboBox<String> combo = TestSupport.onFx(() -> {
            SearchableComboBox<String> c = new SearchableComboBox<>("State");
            c.setItems(List.of("Gujarat", "Kerala"));
            // The combo is shown in its own stage so that it can take focus, which the Tab step
            // below needs.
            Stage stage = new Stage();
            stage.setScene(new javafx.scene.Scene(new javafx.scene.layout.VBox(c, new TextField())));
            stage.show();
            c.setErrorState("Failed", () -> retried[0]++);
            // The click handler is called directly with a null event. Exactly one retry is
            // expected, so the error state must have set up the click to call the callback.
            c.getTextField().getOnMouseClicked().handle(null);
            c.getTextField().requestFocus();
            return c;
        });
        assertEquals(1, retried[0]);
        // Focus is granted asynchronously, so the Tab key is sent only once the text field reports
        // that it is focused.
        Ui.await("the list", () -> combo.getTextField().isFocused());
        fx(() -> {
            // Tab is pressed with the text field empty; the value stays null, so Tab does not fall
            // back to the first item, "Gujarat".
            combo.getTextField().fireEvent(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED,
                    "", "", javafx.scene.input.KeyCode.TAB, false, false, false, false));
            combo.getScene().getWindow().hide();
        });
        assertEquals(null, combo.getValue());
    }

    @Test
    void c2_otherAddressIsSavedAsANewAddress() throws Exception {
        TestSupport.login("dealer", "dealer123");
        Parent form = Ui.show(NewOrderScreen::new);
        fx(() -> Ui.labeled(form, RadioButton.class, I18n.t("newOrder.otherAddress")).setSelected(true));
        // Choosing "other address" shows the address form; its country list loads asynchronously,
        // so the test waits until that list is not empty.
        Ui.await("countries", () -> !Ui.first(form, ComboBox.class, c -> I18n.t("addresses.countryPrompt").equals(c.getPromptText())).getItems().isEmpty());
        fx(() -> {
            prompted(form, I18n.t("addresses.namePrompt")).setText("C2 studio annex");
            prompted(form, I18n.t("addresses.addressPrompt")).setText("3 Carter Road");
            prompted(form, I18n.t("addresses.zipPrompt")).setText("400050");
            @SuppressWarnings("unchecked")
            ComboBox<Country> country = Ui.first(form, ComboBox.class, c -> I18n.t("addresses.countryPrompt").equals(c.getPromptText()));
            country.setValue(country.getItems().stream().filter(c -> "India".equals(c.getName())).findFirst().orElseThrow());
            // The country's action loads its states, which pick then waits for before choosing
            // Maharashtra and then Mumbai.
            country.getOnAction().handle(new ActionEvent());
        });
        pick(form, named("Maharashtra"));
        pick(form, named("Mumbai"));
        fx(() -> Ui.labeled(form, StyledButton.class, I18n.t("newOrder.saveAddress")).fire());
        // Saving counts as done when a combo's value is an Address with the new name, meaning the
        // saved address was chosen for delivery.
        Ui.await("the new address chosen for delivery", () -> Ui.all(form, ComboBox.class).stream()
                .anyMatch(c -> c.getValue() instanceof Address a && "C2 studio annex".equals(a.getName())));
    }

    @Test
    void c3_cartOfTwoItemsBecomesOneOrder() throws Exception {
        UploadStandIns.ftp();
        TestSupport.login("dealer", "dealer123");
        Parent form = Ui.show(NewOrderScreen::new);
        // A dealer must first choose the customer; the predicate matches the Customer object by
        // photographer name rather than by its string form.
        pick(form, o -> o instanceof Customer c && "Arjun Patel".equals(c.getPhotographername()));
        pick(form, named("Albums"));
        pick(form, named("Classic Album"));
        pick(form, named("12x36 in"));
        // Each product is added to the cart before the next category is picked, so the cart holds
        // two items.
        fx(() -> Ui.labeled(form, StyledButton.class, "+ Add to Cart").fire());
        pick(form, named("Prints"));
        pick(form, named("Photo Prints"));
        pick(form, named("5x7 in"));
        fx(() -> Ui.labeled(form, StyledButton.class, "+ Add to Cart").fire());
        fx(() -> Ui.labeled(form, StyledButton.class, I18n.t("newOrder.nextSelectFiles")).fire());
        // The file step builds one tab per cart item; addFiles then fills every tab it finds.
        Ui.await("a tab per item", () -> shows(form, "Classic Album") && shows(form, "Photo Prints"));
        addFiles(form, UploadStandIns.files(dir, 1, 3000), "Lustre paper");
        String no = placeOrder(form, "newOrder.placeOrder");

        JsonNode cart = held(no).path("cartArr");
        assertEquals(2, cart.size());
        // The second cart item keeps the order in which it was added; this id is the same value as
        // OrderFlows.PHOTO_PRINTS.
        assertEquals("661000000000000000000003", cart.get(1).path("product_id").asText());
        // customer_name stores an id, the same one that OrderFlows.placeOrder sends for dealers.
        assertEquals("64d000000000000000000005", held(no).path("customer_name").asText());
    }

    @Test
    void c4_folderModeOrderTakesTheFolder() throws Exception {
        UploadStandIns.ftp();
        TestSupport.login("folder", "folder123");
        // Three files are written before the screen opens, so the folder already holds them when
        // the order is placed.
        UploadStandIns.files(dir, 3, 2000);
        Parent form = Ui.show(NewOrderScreen::new);
        fx(() -> prompted(form, I18n.t("newOrder.folderPrompt")).setText(dir.toString()));
        String no = placeOrder(form, "newOrder.placeFolderOrder");

        // A folder order carries "-1" as its product_id and the folder path in
        // customer_folder_path.
        assertEquals("-1", held(no).path("product_id").asText());
        assertEquals(dir.toString(), held(no).path("customer_folder_path").asText());
        // totalFiles of 3 matches the three files written into the folder.
        assertEquals(3, UploadQueueManager.getInstance().getOrderProgress(no).totalFiles);
    }

    @Test
    void c5_savedTemplateFillsTheProductAgain() throws Exception {
        TestSupport.login("photo", "photo123");
        Parent form = Ui.show(NewOrderScreen::new);
        pick(form, named("Albums"));
        pick(form, named("Premium Album"));
        pick(form, named("Acrylic cover"));
        Stage ask = Ui.openWindow(() -> Ui.labeled(form, StyledButton.class, I18n.t("newOrder.saveTemplate")).fire());
        fx(() -> {
            // The template dialog's first text field takes the template's name.
            Ui.first(ask.getScene().getRoot(), TextField.class, t -> true).setText("C5 acrylic");
            Ui.labeled(ask.getScene().getRoot(), StyledButton.class, "Save Template").fire();
        });

        // A second, fresh screen loads the template, so the check cannot be satisfied by the
        // values left on the first form.
        Parent next = Ui.show(NewOrderScreen::new);
        fx(() -> Ui.labeled(next, StyledButton.class, I18n.t("newOrder.loadTemplate")).fire());
        // Load Template opens a ContextMenu, which is found among the showing windows. Its item is
        // matched with startsWith, so the menu text may carry more after the name.
        fx(() -> ((ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                .findFirst().orElseThrow()).getItems().stream()
                .filter(i -> i.getText() != null && i.getText().startsWith("C5 acrylic")).findFirst().orElseThrow().fire());
        Ui.await("product and cover from the template", () -> {
            // Values are compared through String.valueOf, so the product and the cover must show
            // their names as their string form.
            var values = Ui.all(next, SearchableComboBox.class).stream().map(c -> String.valueOf(c.getValue())).toList();
            return values.contains("Premium Album") && values.contains("Acrylic cover");
        });
    }

    @Test
    void c6_missingProductOrFilesIsRefused() throws Exception {
        TestSupport.login("photo", "photo123");
        Parent form = Ui.show(NewOrderScreen::new);
        // With nothing chosen, moving to files opens an alert asking for a category instead of the
        // file step.
        Stage alert = Ui.openWindow(() -> Ui.labeled(form, StyledButton.class, I18n.t("newOrder.nextSelectFiles")).fire());
        TestSupport.onFx(() -> { assertTrue(shows(alert.getScene().getRoot(), I18n.t("newOrder.selectCategory"))); alert.close(); return null; });

        pick(form, named("Prints"));
        pick(form, named("Photo Prints"));
        fx(() -> Ui.labeled(form, StyledButton.class, I18n.t("newOrder.nextSelectFiles")).fire());
        // A product has been chosen but no files added, so placing the order is refused with a
        // message that names the product.
        Stage noFiles = Ui.openWindow(() -> Ui.labeled(form, StyledButton.class, I18n.t("newOrder.placeOrder")).fire());
        TestSupport.onFx(() -> {
            assertTrue(shows(noFiles.getScene().getRoot(), I18n.t("newOrder.selectFiles", "Photo Prints")));
            noFiles.close();
            return null;
        });
    }
}
