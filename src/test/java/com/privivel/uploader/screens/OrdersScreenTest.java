/*
 * Runs the Dashboard's order tasks (listing, search, column settings, export, details, reorder,
 * track and cancel) against the orders seeded in the RestStub. The table fills asynchronously, so
 * tests wait with Ui.await until OrderFlows.row finds an order's row before acting on it. Dialogs
 * are opened with Ui.openWindow and read on the FX thread, then closed. Several tests then call
 * OrderApi or MiscApi directly to check results behind the screen, such as paging, a removed order
 * and the cancellation notice.
 */
package com.privivel.uploader.screens;

import static com.privivel.uploader.screens.OrderFlows.fx;
import static com.privivel.uploader.screens.OrderFlows.row;
import static com.privivel.uploader.screens.OrderFlows.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privivel.uploader.TestSupport;
import com.privivel.uploader.api.OrderApi;
import com.privivel.uploader.api.MiscApi;
import com.privivel.uploader.components.SearchableComboBox;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.Filter;
import com.privivel.uploader.model.Order;
import com.privivel.uploader.model.Product;
import com.privivel.uploader.model.Submaster;
import com.privivel.uploader.utils.CsvExporter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Dashboard's order jobs (B1–B8) against the REST stand-in's seeded and placed orders. */
class OrdersScreenTest {

    /**
     * Fresh directory for each test; only the CSV export writes into it.
     */
    @TempDir
    Path dir;

    @Test
    void b1_dealerListsTheDealersOrdersPageByPage() throws Exception {
        TestSupport.login("dealer", "dealer123");
        Parent dash = Ui.show(DashboardScreen::new);
        Ui.await("the dealer's orders", () -> row(dash, "10006") != null && row(dash, "10001") != null);
        // row returns null when no rendered TableRow holds the order, so this check is meaningful
        // only after the wait above has shown that the list loaded.
        assertNull(row(dash, "10007"), "another brand's order");

        Filter f = new Filter();
        f.setBrand_id(OrderFlows.NORTHWIND);
        f.setStatus(1);
        f.setDealer_id(AppState.getInstance().getDealerId());
        // Page 2 with a page size of 2 holds the third and fourth orders; with at least six orders
        // it is full, while the total count covers all pages.
        var page2 = OrderApi.getOrders(f, 2, 2).get(30, TimeUnit.SECONDS);
        assertEquals(2, page2.getItems().size());
        assertTrue(page2.getTotalCount() >= 6);
    }

    @Test
    void b2_searchByProductAndByAllFields() throws Exception {
        TestSupport.login("dealer", "dealer123");
        Parent dash = Ui.show(DashboardScreen::new);
        Ui.await("orders", () -> row(dash, "10002") != null);
        fx(() -> {
            // The search-field option is chosen by its position in the first ComboBox, so
            // reordering its options changes what is searched.
            Ui.first(dash, ComboBox.class, c -> true).getSelectionModel().select(3);
            Ui.first(dash, TextField.class, t -> I18n.t("orders.searchPrompt").equals(t.getPromptText())).setText("premium");
            // The search button is matched by its full label, including the symbol placed before
            // the translated text.
            Ui.labeled(dash, StyledButton.class, "\uD83D\uDD0D " + I18n.t("common.search")).fire();
        });
        // The product search must drop 10002 and keep 10001; the all-fields search below must then
        // find 10003 and drop 10001.
        Ui.await("only Premium Album orders", () -> row(dash, "10002") == null && row(dash, "10001") != null);
        fx(() -> {
            Ui.first(dash, ComboBox.class, c -> true).getSelectionModel().select(0);
            Ui.first(dash, TextField.class, t -> I18n.t("orders.searchPrompt").equals(t.getPromptText())).setText("meera");
            Ui.labeled(dash, StyledButton.class, "\uD83D\uDD0D " + I18n.t("common.search")).fire();
        });
        Ui.await("Meera Iyer's order", () -> row(dash, "10003") != null && row(dash, "10001") == null);
    }

    @Test
    void b3_hiddenColumnStaysHiddenOnTheNextDashboard() throws Exception {
        TestSupport.login("photo", "photo123");
        Parent dash = Ui.show(DashboardScreen::new);
        // The button with this one-symbol label opens a popup of column checkboxes.
        fx(() -> Ui.labeled(dash, StyledButton.class, "\u2699").fire());
        fx(() -> {
            // Among the open windows, only a showing popup that contains checkboxes is taken,
            // which skips any other popup.
            PopupWindow popup = (PopupWindow) Window.getWindows().stream()
                    .filter(w -> w instanceof PopupWindow && w.isShowing() && !Ui.all(w.getScene().getRoot(), CheckBox.class).isEmpty())
                    .findFirst().orElseThrow();
            Ui.labeled(popup.getScene().getRoot(), CheckBox.class, I18n.t("orders.titleField")).setSelected(false);
            popup.hide();
        });
        // A new Dashboard instance still hides the column, so the setting must be kept outside the
        // screen that changed it.
        Parent next = Ui.show(DashboardScreen::new);
        boolean visible = TestSupport.onFx(() -> ((TableView<?>) Ui.first(next, TableView.class, t -> true)).getColumns()
                .stream().filter(c -> I18n.t("orders.titleField").equals(c.getText())).findFirst().orElseThrow().isVisible());
        assertFalse(visible);
    }

    @Test
    void b4_exportWritesTheListedOrdersAsCsv() throws Exception {
        TestSupport.login("photo", "photo123");
        Path csv = dir.resolve("orders.csv");
        // The export takes the same list the Dashboard asks for and returns how many orders it
        // wrote.
        int n = CsvExporter.exportOrders(OrderFlows.orders(), csv.toFile());
        String text = Files.readString(csv);
        assertTrue(n >= 3);
        assertTrue(text.contains("10001") && text.contains("Premium Album") && text.contains("Mehra wedding"), text);
    }

    @Test
    void b5_detailsShowFieldsAddressCourierAndPapers() throws Exception {
        TestSupport.login("photo", "photo123");
        Parent dash = Ui.show(DashboardScreen::new);
        Ui.await("order 10001", () -> row(dash, "10001") != null);
        // The Details button is looked up inside the order's own row, so each row's button opens
        // that row's order.
        Stage details = Ui.openWindow(() -> Ui.labeled(row(dash, "10001"), StyledButton.class, I18n.t("common.details")).fire());
        Parent d = details.getScene().getRoot();
        TestSupport.onFx(() -> {
            // Each text must equal a label's full text; for example, the chosen levels appear as
            // "Classic -> Sepia" and the address as one line.
            for (String s : List.of("12x36 in", "Leather cover", "Albums", "Blue Dart", "Glossy paper - (2)",
                    "Classic -> Sepia", "Anita & Rohan", "Shah Studio, 7 Hill Road, Bandra, Mumbai-400050, Maharashtra, India")) {
                assertTrue(shows(d, s), s);
            }
            details.close();
            return null;
        });
    }

    @Test
    void b6_reorderFillsNewOrderFromTheOrder() throws Exception {
        TestSupport.login("photo", "photo123");
        Order source = OrderFlows.order("10001");
        // Passing the source order makes the screen fill itself; the single wait covers every
        // asynchronous load, from product through title.
        Parent form = Ui.show(() -> new NewOrderScreen(source));
        Ui.await("product, size, box type, album style and title filled", () -> {
            var combos = Ui.all(form, SearchableComboBox.class);
            return combos.stream().anyMatch(c -> c.getValue() instanceof Product p && "Premium Album".equals(p.getProduct_name()))
                    && combos.stream().anyMatch(c -> c.getValue() != null && "12x36 in".equals(c.getValue().toString()))
                    && combos.stream().anyMatch(c -> c.getValue() instanceof Submaster.SubMasterDetail v && "Leather box".equals(v.getValue()))
                    && Ui.all(form, ComboBox.class).stream().anyMatch(c -> c.getValue() instanceof Submaster.SubMasterDetail v && "Sepia".equals(v.getValue()))
                    && Ui.all(form, TextField.class).stream().anyMatch(t -> "Mehra wedding".equals(t.getText()));
        });
    }

    @Test
    void b7_trackShowsTrackingNumberAndCourier() throws Exception {
        TestSupport.login("photo", "photo123");
        Parent dash = Ui.show(DashboardScreen::new);
        Ui.await("order 10001", () -> row(dash, "10001") != null);
        Stage track = Ui.openWindow(() -> Ui.labeled(row(dash, "10001"), StyledButton.class, I18n.t("orders.track")).fire());
        // The tracking data loads after the window opens, so the test waits for the courier before
        // checking the number.
        Ui.await("courier name", () -> shows(track.getScene().getRoot(), "Blue Dart"));
        TestSupport.onFx(() -> {
            assertTrue(shows(track.getScene().getRoot(), "BD778812345IN"));
            track.close();
            return null;
        });
    }

    @Test
    void b8_cancelAfterConfirmRemovesTheOrder() throws Exception {
        TestSupport.login("photo", "photo123");
        // The order is created through OrderApi first, so the cancellation acts on an order made
        // by this test rather than on a seeded one.
        String no = OrderFlows.placeOrder("To be cancelled").getOrder_number();
        Parent dash = Ui.show(DashboardScreen::new);
        Ui.await("the new order", () -> row(dash, no) != null);
        Stage confirm = Ui.openWindow(() -> Ui.labeled(row(dash, no), StyledButton.class, I18n.t("common.cancel")).fire());
        fx(() -> Ui.labeled(confirm.getScene().getRoot(), StyledButton.class, I18n.t("common.confirm")).fire());
        Ui.await("the row gone", () -> row(dash, no) == null);
        // After the cancel, a details lookup for the order no longer succeeds.
        assertFalse(OrderApi.getOrderDetails(no, OrderFlows.NORTHWIND).get(30, TimeUnit.SECONDS).isSuccess());
        Filter f = new Filter();
        f.setBrand_id(OrderFlows.NORTHWIND);
        f.setUser_id(AppState.getInstance().getUserId());
        f.setTitle("Order cancelled");
        // The notice is searched by its title for this user and must mention "#" followed by the
        // order number.
        assertTrue(MiscApi.getNotifications(f, 1, 50).get(30, TimeUnit.SECONDS).getItems().stream()
                .anyMatch(n -> n.getMessage().contains("#" + no)));
    }
}
