package com.privivel.uploader.screens;

import com.privivel.uploader.api.AddressApi;
import com.privivel.uploader.api.MiscApi;
import com.privivel.uploader.components.SearchableComboBox;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.Toast;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.Address;
import com.privivel.uploader.model.CartItem;
import com.privivel.uploader.model.City;
import com.privivel.uploader.model.Country;
import com.privivel.uploader.model.FixedField;
import com.privivel.uploader.model.State;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewOrderScreen extends BorderPane {

    private static final Logger log = LoggerFactory.getLogger(NewOrderScreen.class);
    private final AppState state = AppState.getInstance();

    // Step 1 — Address section
    private ToggleGroup deliveryToggleGroup;
    private RadioButton radDelivery1, radDelivery2, radDelivery3, radDelivery4;
    private javafx.scene.control.ComboBox<Address> deliveryMyAddressCombo;
    private javafx.scene.control.ComboBox<Address> deliveryOfficeCombo;
    private javafx.scene.control.ComboBox<Address> deliveryCustAddressCombo; // For dealer's customer
    private VBox otherAddressPane;
    private TextField otherNameField, otherAddressField, otherZipField, otherPhoneField;
    private javafx.scene.control.ComboBox<Country> otherCountryCombo;
    private SearchableComboBox<State> otherStateCombo;
    private SearchableComboBox<City> otherCityCombo;

    // Billing address
    private ToggleGroup billingToggleGroup;
    private RadioButton radBilling1, radBilling4; // 1=my_address (default), 4=customer_address
    private javafx.scene.control.ComboBox<Address> billingMyAddressCombo;
    private javafx.scene.control.ComboBox<Address> billingCustAddressCombo;
    private VBox billingCustRow;
    private VBox deliveryCustRow;

    private final List<CartItem> cart = new ArrayList<>();
    // Step 2 — File Upload per item (tabs)
    private TabPane fileTabPane;
    private StyledButton placeOrderBtn;

    /**
     * Builds the address section: a delivery group with four radio options and a billing group
     * with two. Each option owns a content box that is shown and laid out only while its radio is
     * selected.
     */
    private VBox buildAddressSection() {
        VBox section = new VBox(6);
        section.getStyleClass().add("form-section");
        section.setPadding(new Insets(10));

        Label sectionTitle = new Label(I18n.t("newOrder.addresses"));
        sectionTitle.getStyleClass().add("form-section-title");

        // === DELIVERY ADDRESS ===
        Label deliveryLabel = new Label(I18n.t("newOrder.deliveryAddress"));
        deliveryLabel.getStyleClass().add("compact-label");
        deliveryLabel.setStyle("-fx-font-size: 10px; -fx-letter-spacing: 0.5px;");
        deliveryToggleGroup = new ToggleGroup();

        // === 4. Customer's Address ===
        radDelivery4 = new RadioButton(I18n.t("newOrder.customerAddress"));
        radDelivery4.setToggleGroup(deliveryToggleGroup);
        radDelivery4.setStyle("-fx-font-size: 11px;");
        deliveryCustAddressCombo = createAddressCombo();
        VBox delivery4Content = wrapAddressComboWithDetail(deliveryCustAddressCombo);
        delivery4Content.setPadding(new Insets(0, 0, 4, 0));
        setManagedVisible(delivery4Content, false);

        // The customer-address row starts hidden and unmanaged, so it takes no space even while
        // its radio exists in the toggle group. Only a caller that shows this row makes the option
        // reachable.
        deliveryCustRow = new VBox(2, radDelivery4, delivery4Content);
        deliveryCustRow.setVisible(false); // Hidden by default
        deliveryCustRow.setManaged(false);

        // === 1. My Address (default) ===
        radDelivery1 = new RadioButton(I18n.t("newOrder.myAddress"));
        radDelivery1.setToggleGroup(deliveryToggleGroup);
        radDelivery1.setStyle("-fx-font-size: 11px;");
        deliveryMyAddressCombo = createAddressCombo();
        VBox delivery1Content = wrapAddressComboWithDetail(deliveryMyAddressCombo);
        delivery1Content.setPadding(new Insets(0, 0, 4, 0));
        setManagedVisible(delivery1Content, false);

        // === 2. Office Collect ===
        radDelivery2 = new RadioButton(I18n.t("newOrder.officeCollect"));
        radDelivery2.setToggleGroup(deliveryToggleGroup);
        radDelivery2.setStyle("-fx-font-size: 11px;");
        deliveryOfficeCombo = createAddressCombo();
        VBox delivery2Content = wrapAddressComboWithDetail(deliveryOfficeCombo);
        delivery2Content.setPadding(new Insets(0, 0, 4, 0));
        setManagedVisible(delivery2Content, false);

        // === 3. Other Address ===
        radDelivery3 = new RadioButton(I18n.t("newOrder.otherAddress"));
        radDelivery3.setToggleGroup(deliveryToggleGroup);
        radDelivery3.setStyle("-fx-font-size: 11px;");
        otherAddressPane = buildOtherAddressForm();
        setManagedVisible(otherAddressPane, false);

        // Toggle visibility on delivery selection
        deliveryToggleGroup.selectedToggleProperty().addListener((obs, old, sel) -> {
            setManagedVisible(delivery1Content, sel == radDelivery1);
            setManagedVisible(delivery2Content, sel == radDelivery2);
            setManagedVisible(otherAddressPane, sel == radDelivery3);
            setManagedVisible(delivery4Content, sel == radDelivery4);
        });

        // Default selection: My Address
        radDelivery1.setSelected(true);

        // Display order differs from option numbering: the customer row sits first, then options
        // 1, 2 and 3. The numbers only tie each radio to its content box.
        VBox deliveryCol = new VBox(3,
                deliveryCustRow, // Customer's address
                radDelivery1, delivery1Content, // My address (default)
                radDelivery2, delivery2Content, // Office Collect
                radDelivery3, otherAddressPane // Other Address
        );

        // === BILLING ADDRESS ===
        Separator sep = new Separator();
        sep.setStyle("-fx-padding: 4 0;");

        Label billingLabel = new Label(I18n.t("newOrder.billingAddress"));
        billingLabel.getStyleClass().add("compact-label");
        billingLabel.setStyle("-fx-font-size: 10px; -fx-letter-spacing: 0.5px;");
        billingToggleGroup = new ToggleGroup();

        // === 4. Customer's Address ===
        radBilling4 = new RadioButton(I18n.t("newOrder.customerAddress"));
        radBilling4.setToggleGroup(billingToggleGroup);
        radBilling4.setStyle("-fx-font-size: 11px;");
        billingCustAddressCombo = createAddressCombo();
        VBox billing4Content = wrapAddressComboWithDetail(billingCustAddressCombo);
        billing4Content.setPadding(new Insets(0, 0, 4, 0));
        setManagedVisible(billing4Content, false);

        billingCustRow = new VBox(2, radBilling4, billing4Content);
        billingCustRow.setVisible(false); // Hidden by default
        billingCustRow.setManaged(false);

        // === 1. My Address (default) ===
        radBilling1 = new RadioButton(I18n.t("newOrder.myAddress"));
        radBilling1.setToggleGroup(billingToggleGroup);
        radBilling1.setStyle("-fx-font-size: 11px;");
        billingMyAddressCombo = createAddressCombo();
        VBox billing1Content = wrapAddressComboWithDetail(billingMyAddressCombo);
        billing1Content.setPadding(new Insets(0, 0, 4, 0));
        setManagedVisible(billing1Content, false);

        // Same ordering rule as delivery: this listener must be registered before radBilling1 is
        // selected, or billing1Content stays hidden.
        billingToggleGroup.selectedToggleProperty().addListener((obs, old, sel) -> {
            setManagedVisible(billing1Content, sel == radBilling1);
            setManagedVisible(billing4Content, sel == radBilling4);
        });

        radBilling1.setSelected(true);

        VBox billingCol = new VBox(3,
                billingCustRow, // Customer's address
                radBilling1, billing1Content // My address (default)
        );

        section.getChildren().addAll(
                sectionTitle,
                deliveryLabel, deliveryCol,
                sep,
                billingLabel, billingCol);
        return section;
    }

    /**
     * Visibility and managed state are always set together. A node that is hidden but still
     * managed keeps its layout space and leaves a gap in the VBox.
     */
    private static void setManagedVisible(Node node, boolean show) {
        node.setVisible(show);
        node.setManaged(show);
    }

    /**
     * Builds the inline form for entering a new address. Country, state and city cascade: picking
     * a country reloads states, and picking a state reloads cities.
     */
    private VBox buildOtherAddressForm() {
        VBox form = new VBox(4);
        form.setPadding(new Insets(4, 0, 4, 12));

        otherNameField = new TextField();
        otherNameField.setPromptText(I18n.t("addresses.namePrompt"));
        otherNameField.getStyleClass().add("compact-field");

        otherAddressField = new TextField();
        otherAddressField.setPromptText(I18n.t("addresses.addressPrompt"));
        otherAddressField.getStyleClass().add("compact-field");

        otherCountryCombo = new javafx.scene.control.ComboBox<>();
        otherCountryCombo.setPromptText(I18n.t("addresses.countryPrompt"));
        otherCountryCombo.getStyleClass().add("compact-combo");
        otherCountryCombo.setMaxWidth(Double.MAX_VALUE);
        // A null value, such as after the items are replaced, triggers no state request, so the
        // state list keeps whatever it last held.
        otherCountryCombo.setOnAction(e -> {
            Country c = otherCountryCombo.getValue();
            if (c != null)
                loadStates(c.getId());
        });

        otherStateCombo = new SearchableComboBox<>(I18n.t("addresses.searchState"));
        otherStateCombo.getStyleClass().add("compact-combo");
        otherStateCombo.setMaxWidth(Double.MAX_VALUE);
        otherStateCombo.setOnAction(() -> {
            State s = otherStateCombo.getValue();
            if (s != null)
                loadCities(s.getId());
        });

        otherCityCombo = new SearchableComboBox<>(I18n.t("addresses.searchCity"));
        otherCityCombo.getStyleClass().add("compact-combo");
        otherCityCombo.setMaxWidth(Double.MAX_VALUE);

        otherZipField = new TextField();
        otherZipField.setPromptText(I18n.t("addresses.zipPrompt"));
        otherZipField.getStyleClass().add("compact-field");

        otherPhoneField = new TextField();
        otherPhoneField.setPromptText(I18n.t("addresses.phonePrompt"));
        otherPhoneField.getStyleClass().add("compact-field");

        StyledButton saveAddrBtn = StyledButton.primary(I18n.t("newOrder.saveAddress"));
        saveAddrBtn.getStyleClass().add("compact-btn");
        saveAddrBtn.setOnAction(e -> saveOtherAddress());

        form.getChildren().addAll(
                compactLabeled(I18n.t("addresses.name"), otherNameField),
                compactLabeled(I18n.t("addresses.address"), otherAddressField),
                compactLabeled(I18n.t("addresses.country"), otherCountryCombo),
                compactLabeled(I18n.t("addresses.state"), otherStateCombo),
                compactLabeled(I18n.t("addresses.city"), otherCityCombo),
                compactLabeled(I18n.t("addresses.zip"), otherZipField),
                compactLabeled(I18n.t("addresses.phone"), otherPhoneField),
                saveAddrBtn);

        // Load countries filtered by active brand
        MiscApi.getCountries(state.getBrandId()).thenAccept(resp -> Platform.runLater(() -> {
            // A response with no items leaves the combo empty rather than clearing anything. The
            // list is applied on the FX thread, since the callback may run on another thread.
            if (resp.getItems() != null) {
                otherCountryCombo.setItems(FXCollections.observableArrayList(resp.getItems()));
            }
        }));
        return form;
    }

    // Loaders for the "Other Address" form
    private void loadStates(String countryId) {
        otherStateCombo.clear();
        otherCityCombo.clear();
        otherStateCombo.setLoading(true, I18n.t("newOrder.loadingStates"));
        MiscApi.getStates(countryId, state.getBrandId()).thenAccept(resp -> Platform.runLater(() -> {
            otherStateCombo.setLoading(false);
            if (resp.getItems() != null)
                otherStateCombo.setItems(resp.getItems());
        })).exceptionally(ex -> {
            log.warn("Failed to load states: {}", ex.getMessage());
            Platform.runLater(() -> {
                otherStateCombo.setLoading(false);
                otherStateCombo.setErrorState(I18n.t("newOrder.failedLoadStates") + " — " + I18n.t("error.clickRetry"),
                        () -> loadStates(countryId));
            });
            // Returning null completes the chain normally, so the failure is handled here and not
            // passed on.
            return null;
        });
    }

    /**
     * Mirrors loadStates one level down. Only the city combo is cleared, because the chosen state
     * stays valid.
     */
    private void loadCities(String stateId) {
        otherCityCombo.clear();
        otherCityCombo.setLoading(true, I18n.t("newOrder.loadingCities"));
        MiscApi.getCities(stateId, state.getBrandId()).thenAccept(resp -> Platform.runLater(() -> {
            otherCityCombo.setLoading(false);
            if (resp.getItems() != null)
                otherCityCombo.setItems(resp.getItems());
        })).exceptionally(ex -> {
            log.warn("Failed to load cities: {}", ex.getMessage());
            Platform.runLater(() -> {
                otherCityCombo.setLoading(false);
                otherCityCombo.setErrorState(I18n.t("newOrder.failedLoadCities") + " — " + I18n.t("error.clickRetry"),
                        () -> loadCities(stateId));
            });
            return null;
        });
    }

    /**
     * Name, address, country, state, city and zip are required; phone is optional and may be saved
     * empty. Text is trimmed first, so input made only of spaces counts as empty.
     */
    private void saveOtherAddress() {
        String name = otherNameField.getText().trim();
        String addr = otherAddressField.getText().trim();
        Country country = otherCountryCombo.getValue();
        State st = otherStateCombo.getValue();
        String zip = otherZipField.getText().trim();
        City city = otherCityCombo.getValue();
        if (name.isEmpty() || addr.isEmpty() || country == null
                || st == null
                || city == null
                || zip.isEmpty()) {
            showAlert(I18n.t("newOrder.fillOtherAddr"));
            return;
        }

        Address newAddr = new Address();
        newAddr.setName(name);
        newAddr.setAddress(addr);
        newAddr.setCountry_id(country.getId());
        newAddr.setState_id(st.getId());
        newAddr.setCity_id(city.getId());
        newAddr.setZipcode(zip);
        newAddr.setPhone_no(otherPhoneField.getText().trim());
        newAddr.setBrand_id(state.getBrandId());
        // The dealer id is set only for dealer sessions; for everyone else it is left as the
        // Address default.
        if (state.isDealer())
            newAddr.setDealer_id(state.getDealerId());

        // On success the list is reloaded by the saved name and the delivery choice switches back
        // to My Address. That hides this form, and the new address can then be picked from the My
        // Address combo.
        AddressApi.createAddress(newAddr).thenAccept(resp -> Platform.runLater(() -> {
            if (resp.isSuccess()) {
                Toast.success(getScene().getWindow(), I18n.t("newOrder.addressSaved"));
                loadAddresses(name);
                radDelivery1.setSelected(true);
            } else {
                // The server's message is shown when one is present; otherwise a generic localized
                // failure text is used.
                Toast.error(getScene().getWindow(),
                        resp.getMessage() != null ? resp.getMessage() : I18n.t("newOrder.addressSaveFailed"));
            }
        }));
    }

    /**
     * Dropdown rows show the full one-line summary, for example "Home  •  12 Main St - 40100  |  ☎
     * 555", while the button cell shows only the name. That keeps the closed combo narrow.
     */
    private javafx.scene.control.ComboBox<Address> createAddressCombo() {
        javafx.scene.control.ComboBox<Address> cb = new javafx.scene.control.ComboBox<>();
        cb.setPromptText(I18n.t("newOrder.selectAddress"));
        cb.getStyleClass().add("compact-combo");
        cb.setMaxWidth(Double.MAX_VALUE);
        cb.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(Address a, boolean empty) {
                super.updateItem(a, empty);
                // Empty cells also reset the border style, because cells are reused and would
                // otherwise keep the separator line from an earlier item.
                if (empty || a == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle("-fx-border-color: transparent;");
                } else {
                    StringBuilder sb = new StringBuilder();
                    // Blank or null parts are skipped, and a separator is added only when text
                    // already exists, so a row never starts with a separator.
                    if (a.getName() != null && !a.getName().isBlank())
                        sb.append(a.getName());
                    if (a.getAddress() != null && !a.getAddress().isBlank()) {
                        if (!sb.isEmpty())
                            sb.append("  •  ");
                        sb.append(a.getAddress());
                    }
                    if (a.getZipcode() != null && !a.getZipcode().isBlank()) {
                        if (!sb.isEmpty())
                            sb.append(" - ");
                        sb.append(a.getZipcode());
                    }
                    if (a.getPhone_no() != null && !a.getPhone_no().isBlank()) {
                        if (!sb.isEmpty())
                            sb.append("  |  ");
                        sb.append("☎ " + a.getPhone_no());
                    }
                    setText(sb.toString());
                    setGraphic(null);
                    setStyle(
                            "-fx-border-color: transparent transparent -color-border transparent; -fx-border-width: 0 0 1 0;");
                }
            }
        });
        cb.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(Address a, boolean empty) {
                super.updateItem(a, empty);
                if (empty || a == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // A null name shows as empty text instead of the string "null".
                    setText(a.getName() != null ? a.getName() : "");
                    setGraphic(null);
                }
            }
        });
        return cb;
    }

    /** Wrap an address combo with a detail label that shows the selected address */
    private VBox wrapAddressComboWithDetail(javafx.scene.control.ComboBox<Address> cb) {
        Label detailLabel = new Label();
        detailLabel.setWrapText(true);
        detailLabel.setStyle(
                "-fx-font-size: 11px; -fx-text-fill: -color-text-muted; " +
                        "-fx-padding: 6 8; -fx-background-color: derive(-color-bg-subtle, -3%); -fx-background-radius: 4;");
        detailLabel.setMaxWidth(Double.MAX_VALUE);
        detailLabel.setVisible(false);
        detailLabel.setManaged(false);

        cb.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal == null) {
                detailLabel.setVisible(false);
                detailLabel.setManaged(false);
                return;
            }
            StringBuilder sb = new StringBuilder();
            if (newVal.getName() != null && !newVal.getName().isBlank())
                sb.append(newVal.getName());
            if (newVal.getAddress() != null && !newVal.getAddress().isBlank()) {
                if (!sb.isEmpty())
                    sb.append("\n");
                sb.append(newVal.getAddress());
            }
            if (newVal.getZipcode() != null && !newVal.getZipcode().isBlank()) {
                // The zip joins the address line with " - " once a line break exists. If only the
                // name or nothing came before, it starts its own line. Example: name plus address
                // plus zip gives "Home\n12 Main St - 40100", but name plus zip gives
                // "Home\n40100".
                if (!sb.isEmpty())
                    sb.append(sb.toString().contains("\n") ? " - " : "\n");
                sb.append(newVal.getZipcode());
            }
            if (newVal.getPhone_no() != null && !newVal.getPhone_no().isBlank()) {
                if (!sb.isEmpty())
                    sb.append("\n");
                sb.append("☎ " + newVal.getPhone_no());
            }
            detailLabel.setText(sb.toString());
            detailLabel.setVisible(true);
            detailLabel.setManaged(true);
        });

        VBox box = new VBox(4, cb, detailLabel);
        return box;
    }

    /**
     * The search prompt is built from the given prompt, lowercased, and is not localized. Example:
     * "Color" gives "Search color...".
     */
    private SearchableComboBox<FixedField> createFixedFieldCombo(String prompt) {
        SearchableComboBox<FixedField> cb = new SearchableComboBox<>("Search " + prompt.toLowerCase() + "...");
        cb.getStyleClass().add("compact-combo");
        cb.setMaxWidth(Double.MAX_VALUE);
        return cb;
    }

    private VBox buildStep2Pane() {
        VBox pane = new VBox(0);

        Label stepLabel = new Label(I18n.t("newOrder.step2"));
        stepLabel.getStyleClass().add("compact-label");
        stepLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-padding: 12 24 8 24;");

        // Tab pane for per-item file uploads
        fileTabPane = new TabPane();
        // Tabs are generated from the cart, so users cannot close them. Removing an item is
        // expected to happen through a rebuild, not by closing a tab.
        fileTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        VBox.setVgrow(fileTabPane, Priority.ALWAYS);

        // Bottom button bar
        StyledButton backBtn = StyledButton.secondary("← Back");
        backBtn.setOnAction(e -> showStep1());

        placeOrderBtn = StyledButton.primary(I18n.t("newOrder.placeOrder"));
        placeOrderBtn.setOnAction(e -> submitDetailOrder());
        HBox.setHgrow(placeOrderBtn, Priority.ALWAYS);
        placeOrderBtn.setMaxWidth(Double.MAX_VALUE);

        HBox buttons = new HBox(12, backBtn, placeOrderBtn);
        buttons.setPadding(new Insets(8, 24, 12, 24));

        pane.getChildren().addAll(stepLabel, fileTabPane, buttons);
        VBox.setVgrow(fileTabPane, Priority.ALWAYS);
        return pane;
    }

    /**
     * Rebuilds every tab from the current cart each time it is called, so earlier tab contents are
     * discarded. An empty cart leaves the pane with no tabs.
     */
    private void buildFileTabsForCart() {
        fileTabPane.getTabs().clear();
        for (int i = 0; i < cart.size(); i++) {
            CartItem item = cart.get(i);
            // A missing product name falls back to a one-based position label, so the first item
            // becomes "Item 1".
            String tabTitle = item.getProduct_name() != null ? item.getProduct_name() : "Item " + (i + 1);
            Tab tab = new Tab(tabTitle);
            tab.setClosable(false);
            tab.setContent(buildFileTabContent(item));
            fileTabPane.getTabs().add(tab);
        }
    }

}
