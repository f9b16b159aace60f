package com.privivel.uploader.screens;

import com.privivel.uploader.api.AddressApi;
import com.privivel.uploader.api.CustomerApi;
import com.privivel.uploader.api.ProductApi;
import com.privivel.uploader.components.SearchableComboBox;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.Toast;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.Address;
import com.privivel.uploader.model.Customer;
import com.privivel.uploader.model.Filter;
import com.privivel.uploader.model.LastAddressUsed;
import com.privivel.uploader.model.Order;
import com.privivel.uploader.model.Product;
import com.privivel.uploader.model.ProductCategory;
import com.privivel.uploader.model.ProductFieldResponse;
import com.privivel.uploader.navigation.ScreenNavigator;
import com.privivel.uploader.storage.SessionStorage;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewOrderScreen extends BorderPane {

    private static final Logger log = LoggerFactory.getLogger(NewOrderScreen.class);

    private final AppState state = AppState.getInstance();

    private SearchableComboBox<ProductCategory> categoryCombo;
    private SearchableComboBox<Product> productCombo;
    private SearchableComboBox<Customer> customerCombo;
    private VBox dynamicFieldsBox;
    private Label dynamicPlaceholder;
    private ProductFieldResponse.ProductFieldResponseItems currentProductFields;

    // Delivery address radios
    private RadioButton radDelivery1, radDelivery2, radDelivery3, radDelivery4;
    private ComboBox<Address> deliveryMyAddressCombo;
    private ComboBox<Address> deliveryOfficeCombo;
    private ComboBox<Address> deliveryCustAddressCombo;

    // Billing address combos (parallel to delivery)
    private ComboBox<Address> billingMyAddressCombo;
    private ComboBox<Address> billingCustAddressCombo;
    private VBox billingCustRow;
    private VBox deliveryCustRow;

    // Folder upload
    private TextField folderPathField;
    private SearchableComboBox<Customer> folderCustomerCombo;
    private VBox folderCustomerRow;
    private ComboBox<Address> folderDeliveryCombo;
    private Label folderFileCountLabel;
    private StyledButton submitFolderBtn;
    private List<Customer> customersCache;
    private List<Address> myAddressesCache;
    private List<Address> brandAddressesCache;

    // Race-guard for customer→address cascade. Rapid picks would otherwise land
    // responses out-of-order and overwrite each other.
    private int customerAddressRequestId = 0;

    // Re-Order seed
    private Order reorderSource;

    // Remember-last-used address
    private LastAddressUsed pendingRestore;

    private StackPane buildFolderPane() {
        VBox pane = new VBox(12);
        pane.setPadding(new Insets(0, 24, 24, 24));

        Label header = new Label(I18n.t("newOrder.folderUpload"));
        header.getStyleClass().add("text-label");
        header.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;");

        // Folder path
        folderPathField = new TextField();
        folderPathField.setPromptText(I18n.t("newOrder.folderPrompt"));
        folderPathField.getStyleClass().add("text-field-styled");
        HBox.setHgrow(folderPathField, Priority.ALWAYS);
        StyledButton browseBtn = StyledButton.secondary(I18n.t("common.browseFolder"));
        browseBtn.setOnAction(e -> browseFolder());
        HBox folderRow = new HBox(8, folderPathField, browseBtn);
        folderRow.setAlignment(Pos.CENTER_LEFT);

        // File count
        folderFileCountLabel = new Label("");
        folderFileCountLabel.getStyleClass().add("text-label");
        folderFileCountLabel.setStyle("-fx-text-fill: -color-text-muted; -fx-font-size: 12px;");

        // Customer (dealer only)
        folderCustomerCombo = new SearchableComboBox<>(I18n.t("newOrder.searchCustomer"));
        folderCustomerCombo.setMaxWidth(Double.MAX_VALUE);
        folderCustomerCombo.setLabelExtractor(NewOrderScreen::customerLabel);
        folderCustomerRow = labeled(I18n.t("newOrder.customer"), folderCustomerCombo);
        // The folder customer picker is shown only for dealers. setManaged(false) also removes its
        // layout space.
        folderCustomerRow.setVisible(state.isDealer());
        folderCustomerRow.setManaged(state.isDealer());

        // Delivery address
        folderDeliveryCombo = createAddressCombo();

        // Submit
        submitFolderBtn = StyledButton.primary(I18n.t("newOrder.placeFolderOrder"));
        submitFolderBtn.setOnAction(e -> submitFolderOrder());
        submitFolderBtn.setMaxWidth(Double.MAX_VALUE);

        pane.getChildren().addAll(
                header,
                labeled(I18n.t("newOrder.folderPath"), folderRow),
                folderFileCountLabel,
                folderCustomerRow,
                labeled(I18n.t("newOrder.deliveryAddress"), folderDeliveryCombo),
                submitFolderBtn
        );

        // Drop overlay
        Label folderDragOverlay = new Label(I18n.t("newOrder.dropFolderHere"));
        folderDragOverlay.setStyle("-fx-background-color: rgba(59,130,246,0.08); -fx-border-color: #3b82f6; "
                + "-fx-border-style: dashed; -fx-border-width: 2; -fx-border-radius: 8; "
                + "-fx-background-radius: 8; -fx-text-fill: #3b82f6; -fx-font-size: 14px; "
                + "-fx-font-weight: bold; -fx-alignment: center;");
        folderDragOverlay.setMaxWidth(Double.MAX_VALUE);
        folderDragOverlay.setMaxHeight(Double.MAX_VALUE);
        folderDragOverlay.setVisible(false);
        // The overlay is mouse-transparent so it never takes drag events from the wrapper beneath
        // it.
        folderDragOverlay.setMouseTransparent(true);

        StackPane wrapper = new StackPane(pane, folderDragOverlay);
        wrapper.setOnDragOver(e -> {
            if (e.getDragboard().hasFiles()) {
                // The drag is accepted only if at least one dropped item is a directory. Plain
                // files get no accept and no overlay.
                boolean hasDir = e.getDragboard().getFiles().stream().anyMatch(File::isDirectory);
                if (hasDir) {
                    e.acceptTransferModes(TransferMode.COPY);
                    folderDragOverlay.setVisible(true);
                }
            }
            e.consume();
        });
        wrapper.setOnDragExited(e -> { folderDragOverlay.setVisible(false); e.consume(); });
        wrapper.setOnDragDropped(e -> {
            folderDragOverlay.setVisible(false);
            Dragboard db = e.getDragboard();
            if (db.hasFiles()) {
                // Only the first directory in the drop is used. The drop is marked complete
                // whenever files were present, even if none was a directory.
                for (File f : db.getFiles()) {
                    if (f.isDirectory()) {
                        folderPathField.setText(f.getAbsolutePath());
                        state.setLastFolderPath(f.getAbsolutePath());
                        updateFolderFileCount(f);
                        break;
                    }
                }
                e.setDropCompleted(true);
            } else {
                e.setDropCompleted(false);
            }
            e.consume();
        });

        return wrapper;
    }

    private void browseFolder() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(I18n.t("common.browseFolder"));
        String last = state.getLastFolderPath();
        if (last != null) {
            File lastDir = new File(last);
            // A remembered path that no longer exists as a directory is ignored; the chooser then
            // opens at its default.
            if (lastDir.isDirectory()) chooser.setInitialDirectory(lastDir);
        }
        File dir = chooser.showDialog(ScreenNavigator.getInstance().getPrimaryStage());
        if (dir != null) {
            folderPathField.setText(dir.getAbsolutePath());
            state.setLastFolderPath(dir.getAbsolutePath());
            updateFolderFileCount(dir);
        }
    }

    private void updateFolderFileCount(File dir) {
        // Counts only visible regular files directly in the folder that pass isAllowedFile.
        // Subfolders are not searched. listFiles returns null for an unreadable folder, which is
        // shown as 0.
        File[] files = dir.listFiles(f -> f.isFile() && !f.isHidden() && isAllowedFile(f));
        int count = files != null ? files.length : 0;
        // Example: 1 gives "1 file found", 0 or 3 give "0 files found" / "3 files found".
        folderFileCountLabel.setText(count + " file" + (count != 1 ? "s" : "") + " found");
    }

    // ── Data loading ───────────────────────────────────

    private void loadInitialData() {
        String brandId = state.getBrandId();

        // Load remember-last-used state first so radio selection is preserved
        // across restarts. Skipped during Re-Order seeds.
        pendingRestore = (reorderSource == null)
                ? SessionStorage.loadLastAddress(state.getUserId(), brandId)
                : null;
        if (pendingRestore != null) {
            // Options 1 to 3 map to radios here. Option 4 (customer address) is not set here
            // because onCustomerSelected selects radDelivery4 itself once a customer is picked.
            switch (pendingRestore.getOption()) {
                case 1: radDelivery1.setSelected(true); break;
                case 2: radDelivery2.setSelected(true); break;
                case 3: radDelivery3.setSelected(true); break;
                default: break;
            }
        }

        // Categories
        categoryCombo.setLoading(true, I18n.t("newOrder.loadingCategories"));
        ProductApi.getCategories(brandId)
                .thenAccept(resp -> Platform.runLater(() -> {
                    categoryCombo.setLoading(false);
                    if (resp.getItems() != null) {
                        categoryCombo.setItems(resp.getItems());
                        // Re-Order chain: matching category, then loadProducts, then matching
                        // product, then loadProductFields. If any id is missing from the list, the
                        // chain stops and that combo stays empty.
                        if (reorderSource != null && reorderSource.getCategory_id() != null) {
                            for (ProductCategory cat : resp.getItems()) {
                                if (cat.getId().equals(reorderSource.getCategory_id())) {
                                    categoryCombo.setValue(cat);
                                    loadProducts(); // chain to product load
                                    break;
                                }
                            }
                        }
                    }
                }))
                .exceptionally(ex -> {
                    log.warn("Failed to load categories: {}", ex.getMessage());
                    Platform.runLater(() -> {
                        categoryCombo.setLoading(false);
                        categoryCombo.setErrorState(
                                I18n.t("newOrder.failedLoadCategories") + " — " + I18n.t("error.clickRetry"),
                                () -> loadInitialData());
                    });
                    return null;
                });

        // Dealer: load customers
        if (state.isDealer()) {
            customerCombo.setLoading(true, I18n.t("newOrder.loadingCustomers"));
            folderCustomerCombo.setLoading(true, I18n.t("newOrder.loadingCustomers"));
            Filter custFilter = new Filter();
            custFilter.setBrand_id(brandId);
            custFilter.setDealer_id(state.getDealerId());
            custFilter.setStatus(1);

            // The customer list is shared by the main and folder customer combos. customersCache
            // keeps the last non-null list.
            CustomerApi.getCustomers(custFilter)
                    .thenAccept(resp -> Platform.runLater(() -> {
                        customerCombo.setLoading(false);
                        folderCustomerCombo.setLoading(false);
                        if (resp.getItems() != null) {
                            customersCache = resp.getItems();
                            customerCombo.setItems(customersCache);
                            folderCustomerCombo.setItems(customersCache);
                            // Re-Order: pre-select customer
                            if (reorderSource != null && reorderSource.getCustomer_name() != null) {
                                String custId = reorderSource.getCustomer_name().getId();
                                for (Customer c : customersCache) {
                                    // Only the main customer combo is pre-selected for Re-Order.
                                    // onCustomerSelected is called explicitly here, since this
                                    // method does not rely on a listener firing from setValue.
                                    if (c.getId().equals(custId)) {
                                        customerCombo.setValue(c);
                                        onCustomerSelected();
                                        break;
                                    }
                                }
                            }
                        }
                    }))
                    .exceptionally(ex -> {
                        log.warn("Failed to load customers: {}", ex.getMessage());
                        Platform.runLater(() -> {
                            customerCombo.setLoading(false);
                            folderCustomerCombo.setLoading(false);
                            customerCombo.setErrorState(
                                    I18n.t("newOrder.failedLoadCustomers") + " — " + I18n.t("error.clickRetry"),
                                    () -> loadInitialData());
                            folderCustomerCombo.setErrorState(
                                    I18n.t("newOrder.failedLoadCustomers") + " — " + I18n.t("error.clickRetry"),
                                    () -> loadInitialData());
                        });
                        return null;
                    });
        }

        // Load own addresses (dealer or customer)
        loadAddresses();

        // Load brand (office) addresses
        Filter brandFilter = new Filter();
        brandFilter.setBrand_id(brandId);
        brandFilter.setStatus(1);
        // No exceptionally handler: a failed office-address load leaves the combo empty with no
        // error shown.
        AddressApi.getBrandAddresses(brandFilter)
                .thenAccept(resp -> Platform.runLater(() -> {
                    if (resp.getItems() != null) {
                        brandAddressesCache = resp.getItems();
                        deliveryOfficeCombo.setItems(FXCollections.observableArrayList(brandAddressesCache));
                        // The office combo keeps a value it already has. A saved option-2 id that
                        // no longer exists falls back to the first office address, and
                        // pendingRestore is still consumed.
                        if (!brandAddressesCache.isEmpty() && deliveryOfficeCombo.getValue() == null) {
                            Address remembered = null;
                            if (pendingRestore != null && pendingRestore.getOption() == 2) {
                                remembered = findById(brandAddressesCache, pendingRestore.getSelectedAddressId());
                                pendingRestore = null; // consume
                            }
                            // remembered is null unless the saved option is 2 and its id is still
                            // in the list.
                            deliveryOfficeCombo.setValue(remembered != null ? remembered : brandAddressesCache.get(0));
                        }
                    }
                }));
    }

    /**
     * Returns null for a null list, a null id or no match. The comparison is id.equals(...), so
     * elements with a null id are skipped.
     */
    private static Address findById(List<Address> list, String id) {
        if (list == null || id == null) return null;
        for (Address a : list) if (id.equals(a.getId())) return a;
        return null;
    }

    private void loadAddresses() {
        loadAddresses(null);
    }

    private void loadAddresses(String selectName) {
        // All three own-address combos are disabled while loading. Both the success and failure
        // paths re-enable them.
        deliveryMyAddressCombo.setPromptText(I18n.t("newOrder.loadingAddresses"));
        deliveryMyAddressCombo.setDisable(true);
        billingMyAddressCombo.setPromptText(I18n.t("newOrder.loadingAddresses"));
        billingMyAddressCombo.setDisable(true);
        folderDeliveryCombo.setPromptText(I18n.t("newOrder.loadingAddresses"));
        folderDeliveryCombo.setDisable(true);
        Filter addrFilter = new Filter();
        addrFilter.setBrand_id(state.getBrandId());
        addrFilter.setStatus(1);

        if (state.isDealer()) {
            addrFilter.setDealer_id(state.getDealerId());
        } else {
            addrFilter.setCustomer_id(state.getPhotographerId());
        }

        AddressApi.getAddresses(addrFilter)
                .thenAccept(resp -> Platform.runLater(() -> {
                    deliveryMyAddressCombo.setPromptText(I18n.t("newOrder.selectAddress"));
                    deliveryMyAddressCombo.setDisable(false);
                    billingMyAddressCombo.setPromptText(I18n.t("newOrder.selectAddress"));
                    billingMyAddressCombo.setDisable(false);
                    folderDeliveryCombo.setPromptText(I18n.t("newOrder.selectAddress"));
                    folderDeliveryCombo.setDisable(false);
                    if (resp.getItems() != null) {
                        myAddressesCache = resp.getItems();
                        // Create separate ObservableList for each combo to avoid shared mutation
                        ObservableList<Address> list = FXCollections.observableArrayList(myAddressesCache);
                        deliveryMyAddressCombo.setItems(list);
                        billingMyAddressCombo.setItems(FXCollections.observableArrayList(myAddressesCache));
                        folderDeliveryCombo.setItems(FXCollections.observableArrayList(myAddressesCache));
                        if (!list.isEmpty()) {
                            Address toSelect = null;
                            if (selectName != null) {
                                // The loop scans from the end, so with duplicate names the last
                                // match wins.
                                for (int i = list.size() - 1; i >= 0; i--) {
                                    if (selectName.equals(list.get(i).getName())) { toSelect = list.get(i); break; }
                                }
                            }
                            // A name passed by the caller takes priority over the saved selection.
                            // In that case pendingRestore is left unconsumed.
                            if (toSelect == null && pendingRestore != null && pendingRestore.getOption() == 1) {
                                toSelect = findById(list, pendingRestore.getSelectedAddressId());
                                pendingRestore = null; // consume
                            }
                            if (toSelect != null) {
                                deliveryMyAddressCombo.getSelectionModel().select(toSelect);
                            } else {
                                deliveryMyAddressCombo.getSelectionModel().selectFirst();
                            }
                            // Billing and folder combos always start on the first address; only
                            // the delivery combo uses the saved or named address.
                            billingMyAddressCombo.getSelectionModel().selectFirst();
                            folderDeliveryCombo.getSelectionModel().selectFirst();
                        }
                    }
                }))
                .exceptionally(ex -> {
                    log.warn("Failed to load addresses: {}", ex.getMessage());
                    Platform.runLater(() -> {
                        deliveryMyAddressCombo.setPromptText(I18n.t("newOrder.selectAddress"));
                        deliveryMyAddressCombo.setDisable(false);
                        billingMyAddressCombo.setPromptText(I18n.t("newOrder.selectAddress"));
                        billingMyAddressCombo.setDisable(false);
                        folderDeliveryCombo.setPromptText(I18n.t("newOrder.selectAddress"));
                        folderDeliveryCombo.setDisable(false);
                        // The window may be gone by the time a late failure arrives; the toast is
                        // then skipped, but the combos are still reset.
                        if (getScene() != null && getScene().getWindow() != null)
                            Toast.error(getScene().getWindow(), I18n.t("newOrder.failedLoadAddresses"));
                    });
                    return null;
                });
    }

    // ── Customer → Delivery address ────────────────────

    private static String customerLabel(Customer c) {
        if (c == null) return "";
        String name = c.getPhotographername() != null ? c.getPhotographername() : "";
        String phone = c.getContact_person_phone();
        if (phone != null && !phone.trim().isEmpty()) {
            return name.isEmpty() ? phone.trim() : name + " — " + phone.trim();
        }
        return name;
    }

    /**
     * Shows the customer address rows only when a customer is chosen. It then switches the
     * delivery radio to option 4 (customer), or back to option 1 when cleared.
     */
    private void onCustomerSelected() {
        Customer customer = customerCombo.getValue();
        boolean hasCust = customer != null;
        deliveryCustRow.setVisible(hasCust);
        deliveryCustRow.setManaged(hasCust);
        billingCustRow.setVisible(hasCust);
        billingCustRow.setManaged(hasCust);

        if (hasCust) {
            deliveryCustAddressCombo.setPromptText(I18n.t("newOrder.loadingAddresses"));
            deliveryCustAddressCombo.setDisable(true);
            Filter custAddrFilter = new Filter();
            custAddrFilter.setBrand_id(state.getBrandId());
            custAddrFilter.setCustomer_id(customer.getId());
            custAddrFilter.setStatus(1);
            // Each call takes a new id; a response whose id no longer matches the counter is
            // dropped, so only the latest customer pick can fill the customer address combos. The
            // counter is read and written only on the FX thread.
            final int requestId = ++customerAddressRequestId;
            AddressApi.getAddresses(custAddrFilter)
                    .thenAccept(resp -> Platform.runLater(() -> {
                        // The stale check comes before re-enabling the combo, so a dropped
                        // response leaves the loading prompt and disabled state for the newer
                        // request to clear.
                        if (requestId != customerAddressRequestId) return; // stale response — a newer pick is in flight
                        deliveryCustAddressCombo.setPromptText(I18n.t("newOrder.selectAddress"));
                        deliveryCustAddressCombo.setDisable(false);
                        if (resp.getItems() != null) {
                            ObservableList<Address> list = FXCollections.observableArrayList(resp.getItems());
                            deliveryCustAddressCombo.setItems(list);
                            // Billing gets its own copy of the same response items and always
                            // starts on the first address.
                            billingCustAddressCombo.setItems(FXCollections.observableArrayList(resp.getItems()));
                            if (!list.isEmpty()) {
                                Address remembered = null;
                                if (pendingRestore != null && pendingRestore.getOption() == 4) {
                                    remembered = findById(list, pendingRestore.getSelectedAddressId());
                                    pendingRestore = null; // consume
                                }
                                if (remembered != null) deliveryCustAddressCombo.getSelectionModel().select(remembered);
                                else deliveryCustAddressCombo.getSelectionModel().selectFirst();
                                billingCustAddressCombo.getSelectionModel().selectFirst();
                            }
                        }
                    }))
                    .exceptionally(ex -> {
                        log.warn("Failed to load customer addresses: {}", ex.getMessage());
                        Platform.runLater(() -> {
                            deliveryCustAddressCombo.setPromptText(I18n.t("newOrder.selectAddress"));
                            deliveryCustAddressCombo.setDisable(false);
                            if (getScene() != null && getScene().getWindow() != null)
                                Toast.error(getScene().getWindow(), I18n.t("newOrder.failedLoadCustAddresses"));
                        });
                        return null;
                    });
            // The radio is set right away, before the addresses arrive.
            radDelivery4.setSelected(true);
        } else {
            radDelivery1.setSelected(true);
        }
    }

    // ── Product loading ────────────────────────────────

    private void loadProducts() {
        // Product state and fields are reset before the null check, so clearing the category also
        // clears product fields.
        ProductCategory cat = categoryCombo.getValue();
        productCombo.clear();
        dynamicFieldsBox.getChildren().clear();
        hideFixedFields();
        currentProductFields = null;
        // The placeholder is shown only when no category is selected.
        if (dynamicPlaceholder != null) {
            dynamicPlaceholder.setVisible(cat == null);
            dynamicPlaceholder.setManaged(cat == null);
        }

        if (cat == null) return;

        productCombo.setLoading(true, I18n.t("newOrder.loadingProducts"));
        ProductApi.getProducts(cat.getId(), state.getBrandId())
                .thenAccept(resp -> Platform.runLater(() -> {
                    productCombo.setLoading(false);
                    if (resp.getItems() != null) {
                        productCombo.setItems(resp.getItems());
                        // Re-Order: pre-select product
                        if (reorderSource != null && reorderSource.getProduct_id() != null) {
                            String targetId = reorderSource.getProduct_id().getId();
                            for (Product p : resp.getItems()) {
                                if (p.getId().equals(targetId)) {
                                    productCombo.setValue(p);
                                    loadProductFields();
                                    break;
                                }
                            }
                        }
                    }
                }))
                .exceptionally(ex -> {
                    log.warn("Failed to load products: {}", ex.getMessage());
                    Platform.runLater(() -> {
                        productCombo.setLoading(false);
                        productCombo.setErrorState(
                                I18n.t("newOrder.failedLoadProducts") + " — " + I18n.t("error.clickRetry"),
                                () -> loadProducts());
                    });
                    return null;
                });
    }

}
