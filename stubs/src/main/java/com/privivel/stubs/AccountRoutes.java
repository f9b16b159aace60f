package com.privivel.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Stand-in for the lab's REST API: the accounts part. Login and passwords, the sign-up of dealers
 * and photographers, the brand code, the country/state/city lookups, couriers, a dealer's
 * customers (photographer accounts: a customer's _id is the user's photographer_id) and the
 * addresses, all done on the records the {@link Store} holds.
 */
final class AccountRoutes {

    /** Keys of a customer record taken from a sign-up or a dealer's form (never the password). */
    private static final List<String> CUSTOMER_KEYS = List.of("photographername", "studio_name",
            "contact_person_phone", "email", "photographer_user_name", "gst_number", "pan_number",
            "aadhar_number", "courier_id", "display_courier", "address", "zip_code", "country_id",
            "state_id", "city_id");

    private AccountRoutes() {}

    static void register(RestStub stub) {
        Store store = stub.store;
        stub.openRoute("POST auth/login", c -> login(stub, c));
        stub.openRoute("POST users/forgotPassword", c -> forgotPassword(store, c));
        stub.route("POST user/changepassword", c -> changePassword(store, c));
        stub.openRoute("POST brand/checkCode", c -> checkCode(store, c));
        // Without a caller this is a photographer's own sign-up; with one, a dealer adds a customer.
        stub.openRoute("POST customer/create", c -> createCustomer(store, c));
        stub.openRoute("POST dealer/create", c -> signupDealer(store, c));
        // Sign-up looks these up before anyone logs in. They are shared by every brand.
        stub.openRoute("POST country", c -> lookup(store, "countries", c.body));
        stub.openRoute("POST state", c -> lookup(store, "states", c.body));
        stub.openRoute("POST city", c -> lookup(store, "cities", c.body));
        stub.route("POST courier", c -> RestStub.paged(store.list("couriers"), c.body, Map.of()));
        stub.route("POST brandaddress", c -> RestStub.paged(store.list("brandaddresses"), c.body, Map.of()));
        stub.route("POST myaddress", c -> RestStub.paged(store.list("addresses"), c.body,
                Map.of("contact_person_phone", r -> r.path("phone_no").asText(""))));
        stub.route("POST myaddress/create", c -> createAddress(store, c));
        stub.route("PATCH myaddress/update/*", c -> update(store, "addresses", c, "Address"));
        stub.route("POST customers", c -> RestStub.paged(store.list("customers"), c.body, Map.of()));
        stub.route("PATCH customer/update/*", c -> updateCustomer(store, c));
        stub.route("DELETE customer/delete/*", c -> deleteCustomer(store, c));
        stub.route("POST customers/resetPassword", c -> resetPassword(store, c));
    }

    // ── Login and passwords ──────────────────────────────────────────────────

    /** Email or username, and the password. Answers the user with its full brand records. */
    private static JsonNode login(RestStub stub, RestStub.Call c) {
        ObjectNode user = findUser(stub.store, text(c.body, "email"));
        if (user == null || !user.path("password").asText().equals(text(c.body, "password"))) {
            return RestStub.fail("Invalid username or password.");
        }
        ObjectNode seen = user.putObject("last_login");
        seen.put("at", Store.now());
        for (String k : List.of("os", "app_version", "session_id", "memory")) seen.put(k, text(c.body, k));

        ObjectNode out = user.deepCopy();
        out.remove(List.of("password", "brand_ids", "last_login"));
        var brands = out.putArray("brand");
        for (JsonNode id : user.path("brand_ids")) {
            ObjectNode brand = stub.store.byId("brands", id.asText());
            if (brand != null) brands.add(brand);
        }
        ObjectNode items = RestStub.JSON.createObjectNode();
        items.set("user", out);
        items.put("accessToken", stub.issueToken(user));
        return RestStub.ok("Login successful.", items);
    }

    private static JsonNode forgotPassword(Store store, RestStub.Call c) {
        ObjectNode user = findUser(store, text(c.body, "username"));
        if (user == null) return RestStub.fail("No account found for that username.");
        ObjectNode request = RestStub.JSON.createObjectNode();
        request.put("user_id", user.path("_id").asText());
        request.put("email", user.path("email").asText());
        store.insert("password_resets", request);
        return RestStub.ok("Password reset instructions have been sent to " + user.path("email").asText() + ".", null);
    }

    private static JsonNode changePassword(Store store, RestStub.Call c) {
        ObjectNode user = store.byId("users", text(c.body, "user_id"));
        if (user == null || user != c.user) return RestStub.fail("User not found.");
        if (!user.path("password").asText().equals(text(c.body, "current_password"))) {
            return RestStub.fail("Current password is incorrect.");
        }
        if (text(c.body, "new_password").isBlank()) return RestStub.fail("New password is required.");
        user.put("password", text(c.body, "new_password"));
        return RestStub.ok("Password changed successfully.", null);
    }

    private static JsonNode checkCode(Store store, RestStub.Call c) {
        String code = text(c.body, "unique_code");
        for (ObjectNode brand : store.list("brands")) {
            if (brand.path("unique_code").asText().equalsIgnoreCase(code)) {
                ObjectNode info = RestStub.JSON.createObjectNode();
                for (String k : List.of("_id", "brandname", "display_name", "unique_code")) info.set(k, brand.get(k));
                return RestStub.ok("Brand found.", info);
            }
        }
        return RestStub.fail("Invalid brand code.");
    }

    // ── Sign-up and customers ────────────────────────────────────────────────

    private static JsonNode createCustomer(Store store, RestStub.Call c) {
        String dealerId = null;
        String brandId = text(c.body, "brand_id");
        if (c.user != null) {
            if (c.user.path("userTypeCode").asInt() != 4) return RestStub.fail("Only a dealer can add customers.");
            dealerId = c.user.path("dealer_id").asText();
            if (brandId.isBlank()) brandId = c.user.path("brand_id").asText();
        }
        String refused = refuseAccount(store, brandId, text(c.body, "photographer_user_name"),
                text(c.body, "email"), text(c.body, "password"));
        if (refused != null) return RestStub.fail(refused);

        ObjectNode customer = RestStub.JSON.createObjectNode();
        for (String k : CUSTOMER_KEYS) if (c.body.hasNonNull(k)) customer.set(k, c.body.get(k));
        customer.put("brand_id", brandId);
        if (dealerId != null) customer.put("dealer_id", dealerId);
        customer.put("status", 1);
        store.insert("customers", customer);

        ObjectNode user = newUser(6, text(c.body, "photographername"), c.body, "photographer_user_name", brandId);
        user.put("photographer_id", customer.path("_id").asText());
        if (dealerId != null) user.put("dealer_id", dealerId);
        store.insert("users", user);
        addOwnAddress(store, customer, "customer_id", customer.path("_id").asText(), user,
                text(c.body, "address"), text(c.body, "zip_code"));
        return RestStub.ok(c.user != null ? "Customer added." : "Account created. You can log in now.", customer);
    }

    /** Dealer sign-up (form field data=JSON): a dealer record and its user of type 4. */
    private static JsonNode signupDealer(Store store, RestStub.Call c) {
        String brandId = text(c.body, "brand_id");
        String refused = refuseAccount(store, brandId, text(c.body, "dealer_user_name"),
                text(c.body, "email"), text(c.body, "password"));
        if (refused != null) return RestStub.fail(refused);

        ObjectNode dealer = c.body.deepCopy();
        dealer.remove("password");
        dealer.put("status", 1);
        store.insert("dealers", dealer);

        ObjectNode user = newUser(4, text(c.body, "dealername"), c.body, "dealer_user_name", brandId);
        user.put("dealer_id", dealer.path("_id").asText());
        user.put("own_branding", false);
        user.put("dealer_logo", "");
        store.insert("users", user);
        addOwnAddress(store, dealer, "dealer_id", dealer.path("_id").asText(), user,
                text(c.body, "dealer_address"), text(c.body, "dealer_zipcode"));
        return RestStub.ok("Account created. You can log in now.", null);
    }

    /** Why a new account can't be made, or null: unknown brand, missing login, taken name or email. */
    private static String refuseAccount(Store store, String brandId, String username, String email, String password) {
        if (store.byId("brands", brandId) == null) return "Unknown brand.";
        if (username.isBlank() || password.isBlank()) return "Username and password are required.";
        if (findUser(store, username) != null) return "Username '" + username + "' is already taken.";
        if (!email.isBlank() && findUser(store, email) != null) return "Email '" + email + "' is already registered.";
        return null;
    }

    private static ObjectNode newUser(int type, String fullName, JsonNode body, String usernameKey, String brandId) {
        ObjectNode user = RestStub.JSON.createObjectNode();
        user.put("userTypeCode", type);
        setNames(user, fullName, text(body, "email"), text(body, usernameKey));
        user.put("password", text(body, "password"));
        user.put("brand_id", brandId);
        user.putArray("brand_ids").add(brandId);
        user.put("status", 1);
        return user;
    }

    private static void setNames(ObjectNode user, String fullName, String email, String username) {
        int space = fullName.indexOf(' ');
        user.put("firstname", space < 0 ? fullName : fullName.substring(0, space));
        user.put("lastname", space < 0 ? "" : fullName.substring(space + 1));
        user.put("email", email);
        user.put("username", username);
    }

    /** The address given at sign-up or on the customer form becomes the owner's first address. */
    private static void addOwnAddress(Store store, ObjectNode owner, String ownerKey, String ownerId,
                                      ObjectNode user, String address, String zip) {
        if (address.isBlank()) return;
        ObjectNode a = RestStub.JSON.createObjectNode();
        String name = text(owner, "studio_name");
        if (name.isBlank()) name = text(owner, "businessname");
        if (name.isBlank()) name = (user.path("firstname").asText() + " " + user.path("lastname").asText()).trim();
        a.put("name", name);
        a.put("address", address);
        a.put("zip_code", zip);
        a.put("phone_no", text(owner, "contact_person_phone"));
        for (String k : List.of("country_id", "state_id", "city_id", "brand_id")) a.put(k, text(owner, k));
        a.put(ownerKey, ownerId);
        a.put("user_id", user.path("_id").asText());
        a.put("status", 1);
        store.insert("addresses", a);
    }

    private static JsonNode updateCustomer(Store store, RestStub.Call c) {
        ObjectNode customer = store.byId("customers", c.pathParam);
        if (customer == null) return RestStub.fail("Customer not found.");
        ObjectNode user = store.where("users", "photographer_id", c.pathParam).stream().findFirst().orElse(null);
        for (String k : List.of("photographer_user_name", "email")) {
            ObjectNode other = findUser(store, text(c.body, k));
            if (other != null && other != user) return RestStub.fail("'" + text(c.body, k) + "' is already in use.");
        }
        ((ObjectNode) c.body).remove("password");
        update(store, "customers", c, "Customer");
        if (user != null) setNames(user, text(customer, "photographername"), text(customer, "email"),
                text(customer, "photographer_user_name"));
        return RestStub.ok("Customer updated.", customer);
    }

    /** Removes the customer and its login. */
    private static JsonNode deleteCustomer(Store store, RestStub.Call c) {
        if (!store.remove("customers", c.pathParam)) return RestStub.fail("Customer not found.");
        store.list("users").removeIf(u -> c.pathParam.equals(u.path("photographer_id").asText()));
        return RestStub.ok("Customer deleted.", null);
    }

    private static JsonNode resetPassword(Store store, RestStub.Call c) {
        String password = text(c.body, "password");
        if (password.isBlank()) return RestStub.fail("Password is required.");
        List<ObjectNode> users = store.where("users", "photographer_id", text(c.body, "_id"));
        if (users.isEmpty()) return RestStub.fail("Customer not found.");
        users.forEach(u -> u.put("password", password));
        return RestStub.ok("Password reset.", null);
    }

    // ── Addresses and lookups ────────────────────────────────────────────────

    /** A new address of the caller; the owner is taken from the caller when the body names none. */
    private static JsonNode createAddress(Store store, RestStub.Call c) {
        ObjectNode a = RestStub.JSON.createObjectNode();
        c.body.fields().forEachRemaining(e -> { if (!e.getValue().isNull()) a.set(e.getKey(), e.getValue()); });
        a.remove("_id");
        if (text(a, "name").isBlank()) return RestStub.fail("Name is required.");
        if (!a.hasNonNull("dealer_id") && !a.hasNonNull("customer_id")) {
            if (c.user.path("userTypeCode").asInt() == 4) a.put("dealer_id", text(c.user, "dealer_id"));
            else a.put("customer_id", text(c.user, "photographer_id"));
        }
        if (!a.hasNonNull("user_id")) a.put("user_id", text(c.user, "_id"));
        if (!a.hasNonNull("brand_id")) a.put("brand_id", text(c.user, "brand_id"));
        a.put("status", 1);
        store.insert("addresses", a);
        return RestStub.ok("Address added.", a);
    }

    /** PATCH: the body's non-null keys replace the record's (the client sends unset keys as null). */
    private static JsonNode update(Store store, String collection, RestStub.Call c, String what) {
        ObjectNode row = store.byId(collection, c.pathParam);
        if (row == null) return RestStub.fail(what + " not found.");
        for (Iterator<Entry<String, JsonNode>> it = c.body.fields(); it.hasNext(); ) {
            Entry<String, JsonNode> e = it.next();
            if (!e.getValue().isNull() && !e.getKey().equals("_id")) row.set(e.getKey(), e.getValue());
        }
        row.put("updated_at", Store.now());
        return RestStub.ok(what + " updated.", row);
    }

    /** Countries, states and cities belong to no brand, so the brand_id the app sends is dropped. */
    private static JsonNode lookup(Store store, String collection, JsonNode body) {
        JsonNode request = body.deepCopy();
        if (request.path("filter") instanceof ObjectNode filter) filter.remove("brand_id");
        return RestStub.paged(store.list(collection), request, Map.of());
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** The user whose email (any case) or username is the given text. */
    private static ObjectNode findUser(Store store, String login) {
        if (login.isBlank()) return null;
        for (ObjectNode u : store.list("users")) {
            if (login.equalsIgnoreCase(u.path("email").asText()) || login.equalsIgnoreCase(u.path("username").asText())) return u;
        }
        return null;
    }

    private static String text(JsonNode node, String key) {
        JsonNode v = node.get(key);
        return v == null || v.isNull() ? "" : v.asText().trim();
    }
}
