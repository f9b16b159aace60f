package com.privivel.uploader.screens;

import com.privivel.uploader.TestSupport;
import com.privivel.uploader.api.OrderApi;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.model.CartItem;
import com.privivel.uploader.model.CreateOrderRequest;
import com.privivel.uploader.model.CreateOrderResponseItems;
import com.privivel.uploader.model.Filter;
import com.privivel.uploader.model.Order;

import com.privivel.uploader.api.ApiClient;
import com.privivel.uploader.api.AuthApi;
import com.privivel.uploader.model.User;
import com.privivel.uploader.navigation.ScreenNavigator;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableRow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * What the order screen tests share: signing in as LoginView does, showing a screen, finding its
 * controls and waiting for them, rows of the orders tables, clicks, an order placed through OrderApi.
 */
final class OrderFlows {

    static final String NORTHWIND = "64a000000000000000000001";
    static final String PREMIUM_ALBUM = "661000000000000000000001";
    static final String PHOTO_PRINTS = "661000000000000000000003";
    static final String ALBUMS = "660000000000000000000001";
    static final String PRINTS = "660000000000000000000002";

    /** Work done on the FX thread that may throw. */
    interface FxAction {
        void run() throws Exception;
    }

    private OrderFlows() {}

    /** Logs in through AuthApi against the REST stand-in and fills AppState as LoginView.handleLogin does. */
    static void login(String username, String password) throws Exception {
        TestSupport.rest();
        var resp = AuthApi.login(username, password).get(30, TimeUnit.SECONDS);
        if (!resp.isSuccess()) throw new AssertionError(resp.getMessage());
        User user = resp.getItems().getUser();
        AppState s = AppState.getInstance();
        s.clear();
        s.setToken(resp.getItems().getAccessToken());
        ApiClient.resetSessionExpiredFlag();
        s.setUserId(user.getId());
        s.setUserTypeCode(user.getUserTypeCode());
        s.setDealerId(user.getDealer_id());
        s.setPhotographerId(user.getPhotographer_id());
        s.setFirstName(user.getFirstname());
        s.setLastName(user.getLastname());
        s.setEmail(user.getEmail());
        s.setUser(user);
        s.setBrands(user.getBrand());
        s.applyBrand(user.getBrand().stream().filter(b -> b.getId().equals(user.getBrand_id()))
                .findFirst().orElse(user.getBrand().get(0)));
    }

    /** Shows the screen on the app's primary stage through ScreenNavigator, as the app does. */
    static Parent show(Supplier<Parent> screen) throws Exception {
        return TestSupport.onFx(() -> {
            ScreenNavigator nav = ScreenNavigator.getInstance();
            if (nav.getPrimaryStage() == null) nav.setPrimaryStage(new Stage());
            nav.navigateTo(screen, "test", 1100, 700);
            return nav.getPrimaryStage().getScene().getRoot();
        });
    }

    /** Every node of the type under the root, in scene order (ScrollPane contents included). */
    static <T> List<T> all(Node root, Class<T> type) {
        Set<Node> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<T> out = new ArrayList<>();
        walk(root, type, seen, out);
        return out;
    }

    private static <T> void walk(Node n, Class<T> type, Set<Node> seen, List<T> out) {
        if (n == null || !seen.add(n)) return;
        if (type.isInstance(n)) out.add(type.cast(n));
        if (n instanceof ScrollPane sp) walk(sp.getContent(), type, seen, out);
        if (n instanceof Parent p) for (Node c : p.getChildrenUnmodifiable()) walk(c, type, seen, out);
    }

    static <T> T first(Node root, Class<T> type, Predicate<T> test) {
        return all(root, type).stream().filter(test).findFirst()
                .orElseThrow(() -> new AssertionError("no " + type.getSimpleName() + " found"));
    }

    /** The button, label or check box showing this text. */
    static <T extends Labeled> T labeled(Node root, Class<T> type, String text) {
        return first(root, type, l -> text.equals(l.getText()));
    }

    /** Waits up to 20 s for the condition, checked on the FX thread. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            if (TestSupport.onFx(condition)) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Runs an action that opens a modal window (showAndWait) and returns that window once it shows. */
    static Stage openWindow(FxAction action) throws Exception {
        List<Window> before = TestSupport.onFx(() -> new ArrayList<>(Window.getWindows()));
        Platform.runLater(() -> {
            try { action.run(); } catch (Exception e) { throw new IllegalStateException(e); }
        });
        Stage[] found = new Stage[1];
        await("a new window", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Stage st && st.isShowing() && !before.contains(st)) found[0] = st;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The table row showing the order, or null. */
    static TableRow<?> row(Parent root, String orderNumber) {
        return all(root, TableRow.class).stream()
                .filter(r -> r.getItem() instanceof Order o && orderNumber.equals(o.getOrder_number()))
                .findFirst().orElse(null);
    }

    /** Whether some label or button under the node shows this text. */
    static boolean shows(Node root, String text) {
        return all(root, Labeled.class).stream().anyMatch(l -> text.equals(l.getText()));
    }

    /** A primary mouse click, for the nodes that act on setOnMouseClicked (kiosk tiles and pills). */
    static void click(Node n) {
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
        req.setCustomer_name(s.isDealer() ? "64d000000000000000000005" : s.getPhotographerId());
        req.setOrder_date(OffsetDateTime.now().toString());
        req.setPayment("cash");
        req.setCartArr(List.of(item));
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
        return OrderApi.getOrders(f, 1, 50).get(30, TimeUnit.SECONDS).getItems();
    }

    static Order order(String orderNumber) throws Exception {
        return orders().stream().filter(o -> orderNumber.equals(o.getOrder_number())).findFirst()
                .orElseThrow(() -> new AssertionError("no order " + orderNumber));
    }

    static void fx(FxAction action) throws Exception {
        TestSupport.onFx(() -> { action.run(); return null; });
    }
}
