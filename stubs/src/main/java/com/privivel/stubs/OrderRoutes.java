package com.privivel.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.imageio.ImageIO;

import static com.privivel.stubs.RestStub.JSON;
import static com.privivel.stubs.RestStub.fail;
import static com.privivel.stubs.RestStub.ok;

/**
 * Stand-in for the lab's REST API: the catalogue (categories, products, their fields and the v3
 * dependent fields), orders (place, list, details, cancel, images, manual-upload check), the
 * dealer's approvals and the notifications, on the records of seed-orders.json held in the
 * {@link Store}. Orders keep ids (customer, product, status); answers populate them as objects.
 */
final class OrderRoutes {

    /** Dates this stand-in answers with: UTC, fixed width, so that they also sort as text. */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private static final String[] FIXED = {"size_id", "cover_id", "pad_id", "bag_id", "lamination_id", "paper_id"};
    private static final String AWAITING = "667000000000000000000001", PENDING = "667000000000000000000002",
            CANCELLED = "667000000000000000000005", REJECTED = "667000000000000000000006",
            APPROVED = "667000000000000000000007";

    /** Order search keys whose text is in a populated object. */
    private static final Map<String, Function<ObjectNode, String>> ORDER_TEXT = Map.of(
            "customer_name", r -> r.path("customer_name").path("photographername").asText(""),
            "product_name", r -> r.path("product_id").path("product_name").asText(""));

    private OrderRoutes() {}

    static void register(RestStub stub) {
        Store store = stub.store;
        datesFromSeed(store);
        String imageBase = stub.baseUrl() + "/images/";

        stub.route("POST productCategory", c -> RestStub.paged(store.list("categories"), c.body, Map.of()));
        stub.route("POST product", c -> RestStub.paged(store.list("products"), c.body, Map.of()));
        stub.route("POST product/productfields", c -> productFields(store, c.body, imageBase));
        stub.route("v3:POST dependentfields/productfieldsForItems", c -> dependentFields(store, c.body, imageBase));
        stub.openRoute("GET images/*", c -> swatch(c.pathParam));

        stub.route("POST productOrders", c -> RestStub.paged(
                views(store, o -> true), withoutStatus(c.body), ORDER_TEXT));
        stub.route("POST productOrders/pendingApproval", c -> RestStub.paged(
                views(store, o -> "pending".equals(o.path("approval").asText())), withoutStatus(c.body), ORDER_TEXT));
        stub.route("POST productOrder/create", c -> createOrder(store, c, false));
        stub.route("POST productOrder/createFolderModeOrder", c -> createOrder(store, c, true));
        stub.route("POST productOrder/deleteOrder", c -> cancelOrder(store, c));
        stub.route("POST productOrders/getorderdetails", c -> orderDetails(store, c.body));
        stub.route("POST productOrder/pendingApproval", c -> approve(store, c));
        stub.route("POST productOrder/orderImageUpload", c -> imageUpload(store, c.body));
        stub.route("POST productOrder/getStartDownload", c -> startDownload(store, c.body));
        stub.route("POST productOrder/getNotification", c -> RestStub.paged(store.list("notifications"), c.body, Map.of()));

        LedgerRoutes.register(stub);
    }

    // ── Catalogue ────────────────────────────────────────────────────────────

    private static ObjectNode productFields(Store store, JsonNode body, String imageBase) {
        ObjectNode p = store.byId("products", body.path("_id").asText(null));
        if (p == null || !p.path("brand_id").asText().equals(body.path("brand_id").asText())) {
            return fail("Product not found.");
        }
        ObjectNode items = JSON.createObjectNode();
        for (String k : new String[]{"_id", "product_name", "product_code", "product_description",
                "expected_delivery", "brand_id", "sequence_number"}) {
            if (p.has(k)) items.set(k, p.get(k));
        }
        ObjectNode cat = store.byId("categories", p.path("category_id").asText());
        ObjectNode catRef = items.putObject("category_id");
        catRef.put("_id", p.path("category_id").asText());
        catRef.put("name", cat != null ? cat.path("name").asText() : "");
        for (String kind : FIXED) {
            ArrayNode list = items.putArray(kind);
            for (JsonNode id : p.path("options").path(kind)) {
                ObjectNode ff = store.byId("fixedfields", id.asText());
                if (ff != null) list.addObject().put("_id", ff.path("_id").asText())
                        .put("name", ff.path("name").asText()).put("expected_time", ff.path("expected_time").asInt());
            }
        }
        // The product's fields and, level by level, the sub-fields of its multi-level combos.
        Set<String> ids = new LinkedHashSet<>();
        p.path("submaster_ids").forEach(id -> ids.add(id.asText()));
        for (int before = -1; before != ids.size(); ) {
            before = ids.size();
            for (ObjectNode s : store.list("submasters")) {
                if (ids.contains(s.path("parent_id").asText())) ids.add(s.path("_id").asText());
            }
        }
        ArrayNode subs = items.putArray("submaster");
        for (String id : ids) {
            ObjectNode s = store.byId("submasters", id);
            if (s != null) subs.add(withImageUrls(s, imageBase));
        }
        return ok("Product fields", items);
    }

    /** The v3 answer: the product's bundles of dependent fields; an unknown product has none. */
    private static ObjectNode dependentFields(Store store, JsonNode body, String imageBase) {
        ArrayNode items = JSON.createArrayNode();
        for (ObjectNode b : store.where("dependentbundles", "product_id", body.path("product_id").asText())) {
            if (!b.path("brand_id").asText().equals(body.path("brand_id").asText())) continue;
            ObjectNode copy = b.deepCopy();
            ArrayNode details = copy.putArray("dependentItemDetails");
            b.path("dependentItemDetails").forEach(s -> details.add(withImageUrls((ObjectNode) s, imageBase)));
            items.add(copy);
        }
        return ok("Dependent fields", items);
    }

    /** The submaster with its details' item_image paths made into URLs of this stand-in. */
    private static ObjectNode withImageUrls(ObjectNode sub, String imageBase) {
        ObjectNode copy = sub.deepCopy();
        for (JsonNode d : copy.path("details")) {
            String img = d.path("item_image").asText("");
            if (img.startsWith("/images/")) ((ObjectNode) d).put("item_image", imageBase + img.substring(8));
        }
        return copy;
    }

    /** A swatch picture for an option's item_image, coloured after its name. */
    private static byte[] swatch(String name) throws Exception {
        if (name == null || !name.endsWith(".png")) return new byte[0];
        Color base = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f);
        BufferedImage img = new BufferedImage(72, 72, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, base.brighter(), 72, 72, base.darker()));
        g.fillRect(0, 0, 72, 72);
        g.setColor(base.darker().darker());
        g.drawRect(4, 4, 63, 63);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ── Orders ───────────────────────────────────────────────────────────────

    /**
     * The body with its filter's status left out: orders are always asked for with status 1,
     * meaning records not deleted, while an order's own status is its stage (0 to 3).
     */
    private static JsonNode withoutStatus(JsonNode body) {
        JsonNode copy = body.deepCopy();
        if (copy.get("filter") instanceof ObjectNode f) f.remove("status");
        return copy;
    }

    /** The orders not cancelled that pass the test, as the app reads them. */
    private static List<ObjectNode> views(Store store, java.util.function.Predicate<ObjectNode> test) {
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode o : store.list("orders")) {
            if (o.path("is_active").asInt() == 1 && test.test(o)) out.add(view(store, o));
        }
        return out;
    }

    /** An order with its customer, product and status populated. */
    static ObjectNode view(Store store, ObjectNode o) {
        ObjectNode v = o.deepCopy();
        String custId = o.path("customer_name").asText();
        ObjectNode custRef = v.putObject("customer_name");
        custRef.put("_id", custId);
        ObjectNode cust = store.byId("customers", custId);
        if (cust != null) {
            custRef.put("photographername", cust.path("photographername").asText());
            custRef.put("studio_name", cust.path("studio_name").asText(""));
        } else {
            // A photographer without a customer record of a dealer: their own account's name.
            ObjectNode u = photographerUser(store, custId);
            custRef.put("photographername", u != null ? (u.path("firstname").asText("") + " " + u.path("lastname").asText("")).trim() : "");
        }
        String productId = o.path("product_id").asText();
        ObjectNode product = store.byId("products", productId);
        ObjectNode productRef = v.putObject("product_id");
        productRef.put("_id", productId);
        productRef.put("product_name", product != null ? product.path("product_name").asText() : o.path("title").asText());
        productRef.put("category_id", product != null ? product.path("category_id").asText() : "-1");
        v.put("category_id", productRef.path("category_id").asText());
        ObjectNode status = store.byId("orderstatuses", o.path("status_id").asText());
        v.put("status", status != null ? status.path("status").asInt() : 0);
        if (status != null) {
            v.putObject("currentstatus_id").put("_id", status.path("_id").asText())
                    .put("status_name", status.path("status_name").asText())
                    .put("display_customer", status.path("display_customer").asBoolean());
        }
        return v;
    }

    private static ObjectNode createOrder(Store store, RestStub.Call c, boolean folderMode) {
        JsonNode b = c.body;
        JsonNode cart = b.path("cartArr");
        String brandId = b.path("brand_id").asText("");
        if (!cart.isArray() || cart.isEmpty()) return fail("The order has no items.");
        if (store.byId("brands", brandId) == null) return fail("Unknown brand.");
        String customerId = b.path("customer_name").asText("");
        if (store.byId("customers", customerId) == null && photographerUser(store, customerId) == null) {
            return fail("Choose the customer for this order.");
        }
        for (JsonNode item : cart) {
            String pid = item.path("product_id").asText("");
            ObjectNode p = store.byId("products", pid);
            boolean known = folderMode ? "-1".equals(pid)
                    : p != null && brandId.equals(p.path("brand_id").asText()) && p.path("status").asInt() == 1;
            if (!known) return fail("Product not found: " + item.path("product_name").asText(pid));
            if (item.path("quantity").asInt(0) < 1) return fail("The quantity must be at least 1.");
        }
        JsonNode first = cart.get(0);
        ObjectNode placer = c.user;
        String dealerId = b.path("dealer_id").asText("");

        ObjectNode o = JSON.createObjectNode();
        o.put("order_number", nextOrderNumber(store));
        o.put("brand_id", brandId);
        if (!dealerId.isEmpty()) o.put("dealer_id", dealerId);
        o.put("order_placed_by", placer.path("_id").asText());
        o.put("order_placed_from", b.path("order_placed_from").asText("desktop"));
        o.put("customer_name", customerId);
        o.put("product_id", first.path("product_id").asText());
        o.put("quantity", first.path("quantity").asText());
        o.put("title", first.path("title").asText(""));
        o.put("note", first.path("note").asText(""));
        o.put("reference_number", b.path("reference_number").asText(first.path("reference_number").asText("")));
        o.put("urgent", b.path("urgent").asBoolean());
        o.put("payment", b.path("payment").asText("cash"));
        o.put("order_date", dateOf(b.path("order_date").asText(null), 0));
        ObjectNode product = store.byId("products", first.path("product_id").asText());
        int days = product != null ? Math.max(1, product.path("expected_delivery").asInt()) : 1;
        o.put("delivery_date", dateOf(b.path("delivery_date").asText(null), days));
        if (b.hasNonNull("customer_folder_path")) o.put("customer_folder_path", b.path("customer_folder_path").asText());
        for (String k : FIXED) {
            if (first.hasNonNull(k)) o.put(k, first.path(k).asText());
        }
        o.set("orderdynamicfield", first.path("orderdynamicfield").isArray()
                ? first.get("orderdynamicfield").deepCopy() : JSON.createArrayNode());
        o.set("cartArr", cart.deepCopy());
        keepAddresses(b, o);
        o.putArray("order_image");
        o.put("start_download", false);
        o.put("complete_download", false);
        o.put("is_completed", false);
        // A photographer's order that goes through a dealer waits for the dealer's approval.
        boolean needsApproval = placer.path("userTypeCode").asInt() == 6 && !dealerId.isEmpty();
        o.put("approval", needsApproval ? "pending" : "none");
        o.put("status_id", needsApproval ? AWAITING : PENDING);
        o.put("is_active", 1);
        store.insert("orders", o);

        String what = "Order #" + o.path("order_number").asText() + " (" + productName(store, o) + ")";
        notify(store, o.path("order_placed_by").asText(), brandId, "Order placed", needsApproval
                ? what + " has been placed and waits for your dealer's approval."
                : what + " has been placed.", o);
        if (needsApproval) {
            for (ObjectNode dealer : dealerUsers(store, dealerId)) {
                notify(store, dealer.path("_id").asText(), brandId, "Approval needed",
                        what + " from " + view(store, o).path("customer_name").path("photographername").asText()
                                + " waits for your approval.", o);
            }
        }
        ObjectNode items = JSON.createObjectNode();
        items.put("_id", o.path("_id").asText());
        items.put("order_number", o.path("order_number").asText());
        return ok("Order placed successfully.", items);
    }

    /** The address choices of the request, kept on the order for its details. */
    private static void keepAddresses(JsonNode b, ObjectNode o) {
        String delivery = b.path("delivery_myaddress_id").asText(b.path("customer_delivery_address_id").asText(""));
        if (!delivery.isEmpty()) o.put("delivery_address_id", delivery);
        if (b.hasNonNull("brand_address_id")) o.put("brand_address_id", b.path("brand_address_id").asText());
        String billing = b.path("shipping_address_id").asText(b.path("customer_address_id").asText(""));
        if (!billing.isEmpty()) o.put("billing_address_id", billing);
        if (b.hasNonNull("other_address_name")) {
            ObjectNode other = o.putObject("other_address");
            for (String k : new String[]{"name", "address", "country_id", "state_id", "city_id", "zipcode", "phone_no"}) {
                other.put(k, b.path("other_address_" + k).asText(""));
            }
        }
    }

    private static synchronized String nextOrderNumber(Store store) {
        long max = 10000;
        for (ObjectNode o : store.list("orders")) {
            try { max = Math.max(max, Long.parseLong(o.path("order_number").asText())); }
            catch (NumberFormatException ignored) { }
        }
        return String.valueOf(max + 1);
    }

    /** The app's date (any ISO offset date-time) in this stand-in's form, or now plus the days. */
    private static String dateOf(String text, int plusDays) {
        try {
            if (text != null) return OffsetDateTime.parse(text).withOffsetSameInstant(ZoneOffset.UTC).format(DATE);
        } catch (Exception ignored) { }
        return OffsetDateTime.now(ZoneOffset.UTC).plusDays(plusDays).format(DATE);
    }

    private static ObjectNode activeOrder(Store store, String id) {
        ObjectNode o = store.byId("orders", id);
        return o != null && o.path("is_active").asInt() == 1 ? o : null;
    }

    private static ObjectNode byNumber(Store store, JsonNode body) {
        for (ObjectNode o : store.where("orders", "order_number", body.path("order_number").asText())) {
            if (o.path("is_active").asInt() == 1 && o.path("brand_id").asText().equals(body.path("brand_id").asText())) {
                return o;
            }
        }
        return null;
    }

    private static ObjectNode cancelOrder(Store store, RestStub.Call c) {
        ObjectNode o = activeOrder(store, c.body.path("_id").asText());
        if (o == null) return fail("Order not found.");
        if (!mayAct(c.user, o)) return fail("You can't cancel this order.");
        if (o.path("is_completed").asBoolean() || o.path("start_download").asBoolean()
                || o.path("complete_download").asBoolean()) {
            return fail("The lab has started on order #" + o.path("order_number").asText() + "; it can't be cancelled now.");
        }
        o.put("is_active", 0);
        o.put("status_id", CANCELLED);
        if ("pending".equals(o.path("approval").asText())) o.put("approval", "cancelled");
        o.put("cancelled_by", c.user.path("_id").asText());
        o.put("cancelled_at", Store.now());
        notify(store, o.path("order_placed_by").asText(), o.path("brand_id").asText(), "Order cancelled",
                "Order #" + o.path("order_number").asText() + " (" + productName(store, o) + ") has been cancelled.", o);
        return ok("Order cancelled.", null);
    }

    /** The one who placed the order, or the dealer the order goes through. */
    private static boolean mayAct(ObjectNode user, ObjectNode order) {
        if (user.path("_id").asText().equals(order.path("order_placed_by").asText())) return true;
        return user.path("userTypeCode").asInt() == 4
                && user.path("dealer_id").asText("").equals(order.path("dealer_id").asText("-"));
    }

    private static ObjectNode orderDetails(Store store, JsonNode body) {
        ObjectNode o = byNumber(store, body);
        if (o == null) return fail("Order not found.");
        ObjectNode d = view(store, o);
        d.set("delivery_address", deliveryAddress(store, o));
        ObjectNode courier = store.byId("couriers", o.path("courier_id").asText(null));
        if (courier != null) {
            d.putObject("courier_id").put("_id", courier.path("_id").asText())
                    .put("company_name", courier.path("company_name").asText());
        }
        if (o.hasNonNull("putonhold_remark")) d.putObject("putonhold_id").put("remark", o.path("putonhold_remark").asText());
        // How many of the order's images are printed on each paper.
        Map<String, Integer> perPaper = new LinkedHashMap<>();
        for (JsonNode img : o.path("order_image")) {
            String paper = img.path("paper_name").asText("");
            if (!paper.isBlank()) perPaper.merge(paper, 1, Integer::sum);
        }
        ArrayNode papers = d.putArray("multiplepaperarray");
        perPaper.forEach((name, n) -> papers.addObject().put("name", name).put("quantity", n));
        for (String k : FIXED) {
            ObjectNode ff = store.byId("fixedfields", o.path(k).asText(null));
            if (ff != null) d.putObject(k).put("_id", ff.path("_id").asText()).put("name", ff.path("name").asText());
        }
        return ok("Order details", d);
    }

    /** Where the order goes, with place names: a saved address, the lab's office or one typed in. */
    private static ObjectNode deliveryAddress(Store store, ObjectNode o) {
        ObjectNode a = store.byId("addresses", o.path("delivery_address_id").asText(null));
        if (a == null) a = store.byId("brandaddresses", o.path("brand_address_id").asText(null));
        if (a == null && o.get("other_address") instanceof ObjectNode other) {
            a = other.deepCopy();
            a.put("zip_code", other.path("zipcode").asText());
        }
        if (a == null) return null;
        ObjectNode out = JSON.createObjectNode();
        out.put("name", a.path("name").asText(""));
        out.put("address", a.path("address").asText(""));
        out.put("city", nameOf(store, "cities", a.path("city_id").asText(null)));
        out.put("zip_code", a.path("zip_code").asText(""));
        out.put("state", nameOf(store, "states", a.path("state_id").asText(null)));
        out.put("country", nameOf(store, "countries", a.path("country_id").asText(null)));
        return out;
    }

    private static String nameOf(Store store, String collection, String id) {
        ObjectNode r = store.byId(collection, id);
        return r != null ? r.path("name").asText("") : "";
    }

    private static ObjectNode approve(Store store, RestStub.Call c) {
        ObjectNode o = activeOrder(store, c.body.path("order_id").asText());
        if (o == null || !"pending".equals(o.path("approval").asText())) return fail("This order is not waiting for approval.");
        if (c.user.path("userTypeCode").asInt() != 4 || !c.user.path("dealer_id").asText("").equals(o.path("dealer_id").asText())) {
            return fail("Only the order's dealer can approve it.");
        }
        boolean approved = c.body.path("approved").asBoolean();
        String remarks = c.body.path("remarks").asText("");
        o.put("approval", approved ? "approved" : "rejected");
        o.put("status_id", approved ? APPROVED : REJECTED);
        o.put("approval_remarks", remarks);
        o.put("approved_by", c.user.path("_id").asText());
        String text = "Order #" + o.path("order_number").asText() + " (" + productName(store, o) + ") has been "
                + (approved ? "approved" : "rejected") + " by your dealer" + (remarks.isBlank() ? "." : ": " + remarks);
        notify(store, o.path("order_placed_by").asText(), o.path("brand_id").asText(),
                approved ? "Order approved" : "Order rejected", text, o);
        return ok(approved ? "Order approved." : "Order rejected.", null);
    }

    /** Records the uploaded files on the order; a file sent again replaces its earlier record. */
    private static ObjectNode imageUpload(Store store, JsonNode body) {
        ObjectNode o = activeOrder(store, body.path("_id").asText());
        if (o == null) return fail("Order not found.");
        if (!body.path("order_image").isArray() || body.path("order_image").isEmpty()) return fail("No images given.");
        Map<String, ObjectNode> byName = new LinkedHashMap<>();
        for (JsonNode img : o.path("order_image")) byName.put(img.path("imagename").asText(), (ObjectNode) img);
        for (JsonNode img : body.path("order_image")) {
            ObjectNode rec = JSON.createObjectNode();
            ObjectNode old = byName.get(img.path("imagename").asText());
            rec.put("_id", old != null ? old.path("_id").asText() : Store.newId());
            rec.put("imagename", img.path("imagename").asText());
            rec.put("paper_name", img.path("paper_name").asText(""));
            rec.put("thumbnail", img.path("thumbnail").asText(""));
            byName.put(rec.path("imagename").asText(), rec);
        }
        ArrayNode images = o.putArray("order_image");
        byName.values().forEach(images::add);
        for (String k : new String[]{"image_base_url", "bucket_url", "ftp_base_url", "ftp_id", "upload_date", "customer_folder_path"}) {
            if (body.hasNonNull(k)) o.put(k, body.path(k).asText());
        }
        o.put("upload", true);
        return ok("Images saved.", JSON.createObjectNode().put("_id", o.path("_id").asText()).put("images", images.size()));
    }

    /** Whether files may still be sent to the order by hand (UploadDialog). */
    private static ObjectNode startDownload(Store store, JsonNode body) {
        ObjectNode o = byNumber(store, body);
        if (o == null) return fail("Order not found.");
        String no = "order #" + o.path("order_number").asText();
        if ("rejected".equals(o.path("approval").asText())) return fail("The dealer rejected " + no + ".");
        if (o.path("is_completed").asBoolean() || o.path("start_download").asBoolean()
                || o.path("complete_download").asBoolean()) {
            return fail("The lab has already started on " + no + "; files can no longer be added.");
        }
        if (!o.path("order_image").isEmpty()) return fail("Files were already uploaded for " + no + ".");
        return ok("Upload allowed.", JSON.createObjectNode().put("order_number", o.path("order_number").asText()));
    }

    // ── Notifications ────────────────────────────────────────────────────────

    private static void notify(Store store, String userId, String brandId, String title, String message, ObjectNode order) {
        ObjectNode n = JSON.createObjectNode();
        n.put("user_id", userId);
        n.put("brand_id", brandId);
        n.put("title", title);
        n.put("message", message);
        n.put("order_id", order.path("_id").asText());
        n.put("created_at", OffsetDateTime.now(ZoneOffset.UTC).format(DATE));
        store.insert("notifications", n);
    }

    private static ObjectNode photographerUser(Store store, String photographerId) {
        List<ObjectNode> users = store.where("users", "photographer_id", photographerId);
        return users.isEmpty() ? null : users.get(0);
    }

    private static List<ObjectNode> dealerUsers(Store store, String dealerId) {
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode u : store.where("users", "dealer_id", dealerId)) {
            if (u.path("userTypeCode").asInt() == 4) out.add(u);
        }
        return out;
    }

    private static String productName(Store store, ObjectNode o) {
        return view(store, o).path("product_id").path("product_name").asText();
    }

    // ── Seed dates ───────────────────────────────────────────────────────────

    /** The seed gives its dates as days before the start; they become dates here. */
    private static void datesFromSeed(Store store) {
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        for (ObjectNode o : store.list("orders")) {
            if (!o.has("days_ago")) continue;
            OffsetDateTime placed = now.minusDays(o.remove("days_ago").asInt()).minusHours(3);
            o.put("order_date", placed.format(DATE));
            o.put("delivery_date", placed.plusDays(o.path("delivery_days").asInt(7)).format(DATE));
            if (o.has("courier_dispatch_days")) {
                o.put("courier_dispatch", LocalDate.from(now.minusDays(o.remove("courier_dispatch_days").asInt())).toString());
            }
        }
        String[][] dated = {{"notifications", "created_at"}, {"invoices", "invoice_date"}, {"ledger", "payment_date"}};
        for (String[] d : dated) {
            for (ObjectNode r : store.list(d[0])) {
                if (r.has("days_ago")) r.put(d[1], now.minusDays(r.remove("days_ago").asInt()).minusHours(2).format(DATE));
            }
        }
    }
}
