package com.privivel.uploader.screens;

import com.privivel.uploader.TestSupport;
import com.privivel.uploader.api.OrderApi;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.model.CartItem;
import com.privivel.uploader.model.CreateOrderRequest;
import com.privivel.uploader.model.CreateOrderResponseItems;
import com.privivel.uploader.model.Filter;
import com.privivel.uploader.model.Order;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableRow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/** What the order screen tests share: seeded ids, rows of the orders tables, clicks, an order placed through OrderApi. */
final class OrderFlows {

    /**
     * Brand id of the seeded orders, used as brand_id in the order filters.
     */
    static final String NORTHWIND = "64a000000000000000000001";
    static final String PHOTO_PRINTS = "661000000000000000000003";
    static final String PRINTS = "660000000000000000000002";

    private OrderFlows() {}

    /** The table row showing the order, or null. */
    static TableRow<?> row(Parent root, String orderNumber) {
        return Ui.all(root, TableRow.class).stream()
                .filter(r -> r.getItem() instanceof Order o && orderNumber.equals(o.getOrder_number()))
                .findFirst().orElse(null);
    }

    /** Whether some label or button under the node shows this text. */
    static boolean shows(Node root, String text) {
        return Ui.all(root, Labeled.class).stream().anyMatch(l -> text.equals(l.getText()));
    }

    /** A primary mouse click, for the nodes that act on setOnMouseClicked (kiosk tiles and pills). */
    static void click(Node n) {
        // One primary-button click at 0,0 with no modifier keys.
        n.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    /** Places a Photo Prints order for the signed-in user as the app's screens build it. */
    static CreateOrderResponseItems placeOrder(String title) throws Exception {
        AppState s = AppState.getInstance();
        CartItem item = new CartItem();
        item.setCategory_id(PRINTS);
        item.setProduct_id(PHOTO_PRINTS);
        item.setProduct_name("Photo Prints");
        item.setTitle(title);
        item.setQuantity(3);
        item.setStatus(1);
        CreateOrderRequest req = new CreateOrderRequest();
        req.setBrand_id(s.getBrandId());
        req.setDealer_id(s.getDealerId());
        req.setOrder_placed_by(s.getUserId());
        // A dealer orders for a fixed customer id. Anyone else orders under their own photographer
        // id.
        req.setCustomer_name(s.isDealer() ? "64d000000000000000000005" : s.getPhotographerId());
        req.setOrder_date(OffsetDateTime.now().toString());
        req.setPayment("cash");
        req.setCartArr(List.of(item));
        // The call is bounded at 30 s. A refusal becomes an AssertionError carrying the server's
        // message.
        var resp = OrderApi.createOrder(req).get(30, TimeUnit.SECONDS);
        if (!resp.isSuccess()) throw new AssertionError(resp.getMessage());
        return resp.getItems();
    }

    /** The signed-in user's orders as the Dashboard asks for them (first page of 50). */
    static List<Order> orders() throws Exception {
        AppState s = AppState.getInstance();
        Filter f = new Filter();
        f.setBrand_id(s.getBrandId());
        f.setStatus(1);
        if (s.isDealer()) f.setDealer_id(s.getDealerId()); else f.setOrder_placed_by(s.getUserId());
        // Only the first 50 orders come back, so order() fails for any order beyond them.
        return OrderApi.getOrders(f, 1, 50).get(30, TimeUnit.SECONDS).getItems();
    }

    static Order order(String orderNumber) throws Exception {
        return orders().stream().filter(o -> orderNumber.equals(o.getOrder_number())).findFirst()
                .orElseThrow(() -> new AssertionError("no order " + orderNumber));
    }

    static void fx(Ui.FxAction action) throws Exception {
        // Runs on the FX thread and returns only after the action has finished there.
        TestSupport.onFx(() -> { action.run(); return null; });
    }
}
