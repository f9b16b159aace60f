/*
 * Runs a touch-screen ordering wizard as a JavaFX BorderPane, with a step indicator on top, seven
 * stacked step panes in the middle of which only the current one is shown, and Back/Next buttons
 * below. Each step writes its picks into fields of the screen: customer, category and product,
 * fixed and dynamic options, quantity and text, delivery and billing addresses, and files with
 * papers. goNext checks the current step before moving on, and rebuilds the address, file-paper
 * and review steps as they are entered. Server data arrives through asynchronous API calls whose
 * results are applied on the JavaFX thread. Placing the order turns the fields into a CartItem
 * inside a CreateOrderRequest and sends it; on success the ticked files are queued for background
 * upload and the user can start a fresh order.
 */
package com.privivel.uploader.screens;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.privivel.uploader.api.AddressApi;
import com.privivel.uploader.api.CustomerApi;
import com.privivel.uploader.api.MiscApi;
import com.privivel.uploader.api.OrderApi;
import com.privivel.uploader.api.ProductApi;
import com.privivel.uploader.components.FileGridPane;
import com.privivel.uploader.components.SearchableComboBox;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.components.Toast;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.config.ViewModePreference;
import com.privivel.uploader.model.Address;
import com.privivel.uploader.model.CartItem;
import com.privivel.uploader.model.City;
import com.privivel.uploader.model.Country;
import com.privivel.uploader.model.CreateOrderRequest;
import com.privivel.uploader.model.CreateOrderResponseItems;
import com.privivel.uploader.model.Customer;
import com.privivel.uploader.model.Filter;
import com.privivel.uploader.model.FixedField;
import com.privivel.uploader.model.Product;
import com.privivel.uploader.model.ProductCategory;
import com.privivel.uploader.model.ProductFieldResponse;
import com.privivel.uploader.model.State;
import com.privivel.uploader.model.Submaster;
import com.privivel.uploader.model.UploadFileEntry;
import com.privivel.uploader.model.UploadJob;
import com.privivel.uploader.navigation.ScreenNavigator;
import com.privivel.uploader.upload.FtpUploaderService;
import com.privivel.uploader.upload.UploadQueueManager;

import java.io.File;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kiosk order placement screen.
 * Wizard flow: Customer → Category/Product → Options → Details → Address → Files → Review → Place Order.
 * Optimized for touch: large tiles, scaled inputs, visible clickable elements.
 */
public class KioskOrderScreen extends BorderPane {

    private static final Logger log = LoggerFactory.getLogger(KioskOrderScreen.class);
    /**
     * Order and delivery timestamps go out with seven fractional-second digits and an ISO offset
     * from the XXX letters, which prints as Z for a zero offset. The same formatter serves the
     * cart item, the request and the delivery date, so all three strings share one shape.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSXXX");

    /**
     * Extensions treated as images, compared on the lowercased text from the last dot. Only these
     * files get a paper dropdown, take the apply-all paper and are checked for a paper pick; PSD,
     * archives, PDF and text files never carry a paper.
     */
    private static final Set<String> IMAGE_EXTS = Set.of(".jpg", ".jpeg", ".png", ".bmp", ".tiff", ".tif");
    /**
     * Glob patterns for the FileChooser filter. They name the same eleven extensions that the
     * one-argument isAllowedFile accepts and the set used for dropped files, so browsing, folder
     * import and drag and drop agree on what may be added.
     */
    private static final String[] ALLOWED_EXT_LABELS = {
            "*.jpg", "*.jpeg", "*.png", "*.bmp", "*.tiff", "*.tif", "*.psd", "*.zip", "*.rar", "*.pdf", "*.txt"
    };

    /**
     * Shared session state: brand, dealer, user and photographer ids, the role checks, the brand's
     * default note and the storage bucket settings are all read from this single instance.
     */
    private final AppState state = AppState.getInstance();

    // Wizard state
    private final String[] stepKeys = {
            "kiosk.step.customer", "kiosk.step.product", "kiosk.step.options",
            "kiosk.step.details", "kiosk.step.address", "kiosk.step.files", "kiosk.step.review"
    };
    /**
     * Index into the seven-step arrays below and into stepKeys; the order of stepKeys is the order
     * of the steps, so index 4 is the address step and 6 the review. goNext and goBack are the
     * only methods that move it, apart from the reset.
     */
    private int currentStep = 0; // 0-based
    /**
     * Lower bound for goBack and the step resetWizard returns to. Being final and set in the
     * constructor, it follows the role at the time the screen is built.
     */
    private final int firstStep; // 0 for dealer, 1 otherwise (skip customer)

    private final HBox stepIndicator = new HBox();
    /**
     * Badges, step boxes and scroll panes are indexed by step number, while connector lines are
     * indexed by gap: stepLines[i] joins step i and step i + 1, which is why there are six of
     * them.
     */
    private final Label[] stepBadges = new Label[7];
    private final VBox[] stepContainers = new VBox[7];  // holds stepBadges[i] + label
    private final Region[] stepLines = new Region[6];   // 6 lines between 7 steps
    /**
     * Holds all seven step scroll panes at once, stacked on top of each other; updateStepUI makes
     * only the current one visible and managed.
     */
    private final StackPane contentArea = new StackPane();
    private final ScrollPane[] stepScrollPanes = new ScrollPane[7];
    private final Button backBtn = new Button();
    private final Button nextBtn = new Button();
    private final Label stepLabel = new Label();

    // Dealer: selected customer
    private Customer selectedCustomer;

    // Data caches
    private List<Customer> customersCache = new ArrayList<>();
    private List<Address> myAddressesCache = new ArrayList<>();
    private List<Address> brandAddressesCache = new ArrayList<>();
    private List<Address> customerAddressesCache = new ArrayList<>();
    private List<ProductCategory> categoriesCache = new ArrayList<>();
    private List<Product> productsCache = new ArrayList<>();
    /**
     * Fields reply for the selected product, or null before one loads and after a category change
     * or reset. Options, paper lists and the base delivery days are all read from it.
     */
    private ProductFieldResponse.ProductFieldResponseItems currentProductFields;
    /**
     * Submaster list from the last fields reply, including child entries that carry a parent_id;
     * only entries without one become top-level fields in step 2.
     */
    private List<Submaster> allSubmasters; // flat list with parent_id refs
    /**
     * Holds the same items as allSubmasters in a list that is cleared and refilled rather than
     * replaced. Multi-level child lookups, their validation and the review labels all read this
     * list.
     */
    private final List<Submaster> allSubmastersRef = new ArrayList<>(); // for multilevel cascade lookups

    // Step 1: Category + Product
    private ProductCategory selectedCategory;
    private Product selectedProduct;

    // Step 2: Options
    private FixedField selectedSize, selectedCover, selectedPad, selectedBag, selectedLamination;
    /**
     * Container that collectDynamicFields and validateKioskMultiLevelCombos walk.
     * buildOptionsContent replaces it for every product, so inputs belonging to an earlier product
     * are never collected or checked.
     */
    private VBox dynamicFieldsBox = new VBox(10); // holds dynamically built submaster fields

    // Step 3: Details
    private int orderQuantity = 1;
    private Label qtyLabel;
    private TextField titleField;
    private TextArea noteArea;

    // Step 4: Address
    private int deliveryType = 0; // 0=my, 1=brand, 2=other, 3=customer
    /**
     * Billing has no brand or Other choice, and its customer type is only offered when the picked
     * customer's addresses have loaded and are not empty.
     */
    private int billingType = 0;  // 0=my, 3=customer
    /**
     * Picked address cards. Null means nothing picked yet, and the column builders then pick the
     * first card of the list they show.
     */
    private Address selectedDeliveryAddress;
    private Address selectedBillingAddress;
    // "Other" address form
    private TextField otherNameField, otherAddressField, otherZipField, otherPhoneField;
    private ComboBox<Country> otherCountryCombo;
    private SearchableComboBox<State> otherStateCombo;
    private SearchableComboBox<City> otherCityCombo;

    // Step 5: Files
    private final ObservableList<File> selectedFiles = FXCollections.observableArrayList();
    /**
     * Files ticked for the order, a subset of selectedFiles. It is a HashSet, so placeOrder and
     * buildUploadJob see the files in the set's iteration order, not the order they were added.
     */
    private final Set<File> checkedFiles = new HashSet<>();
    /**
     * Paper chosen per file. Only image files get entries, removing a file from the list also
     * removes its entry, and an unset entry means no paper was picked.
     */
    private final Map<File, FixedField> filePapers = new LinkedHashMap<>();
    /**
     * List or grid view of the file step, seeded from the saved preference; the toggles in this
     * screen change only this field.
     */
    private boolean gridMode = ViewModePreference.isGrid();
    private FileGridPane fileGridPane;
    /**
     * Two daemon threads load file previews for FileGridPane. As daemons they don't keep the JVM
     * alive, and the constructor's scene listener shuts the pool down when the screen leaves its
     * scene.
     */
    private final ExecutorService imageLoadExecutor =
            Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "kiosk-image-loader");
                t.setDaemon(true);
                return t;
            });
    /**
     * Futures of preview loads, handed to every FileGridPane together with the executor; the
     * synchronized wrapper guards the list when it is touched from more than one thread.
     */
    private final List<Future<?>> imageLoadTasks =
            Collections.synchronizedList(new ArrayList<>());

    // UI references
    private FlowPane categoryTilesPane, productTilesPane;
    /**
     * Tile panes of the fixed fields keyed by size, cover, pad, bag or lamination;
     * buildOptionsContent clears and refills it for each product.
     */
    private final Map<String, FlowPane> fixedFieldPanes = new LinkedHashMap<>();
    private FlowPane deliveryAddressCardsPane, billingAddressCardsPane;
    private TextField customerSearchField;
    private FlowPane customerCardsPane;
    private VBox deliveryColumn, billingColumn;
    private Label fileCountLabel;
    private VBox fileListBox;
    private HBox paperApplyAllRow;
    private VBox reviewContent;

    public KioskOrderScreen() {
        getStyleClass().addAll("main-root", "kiosk-root");

        // Non-dealers start on the category step; the customer step is still built but its badge
        // and first connector are hidden.
        firstStep = state.isDealer() ? 0 : 1;
        currentStep = firstStep;

        // Build UI — step title above step indicator
        setTop(buildStepIndicatorWithTitle());
        // buildContent creates the seven panes and fills every step, so it has to run before
        // updateStepUI, which toggles those panes, and before loadInitialData, whose replies fill
        // the category and customer panes.
        setCenter(buildContent());
        setBottom(buildNavBar());

        updateStepUI();
        // Replies arrive later on the JavaFX thread; until then the category and customer panes
        // stay empty.
        loadInitialData();

        // Cleanup executor when node is removed from scene
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            // shutdownNow interrupts running preview loads and drops queued ones once the screen
            // is removed from its scene.
            if (newScene == null) {
                imageLoadExecutor.shutdownNow();
            }
        });
    }

    private VBox buildStepIndicatorWithTitle() {
        Label title = new Label(I18n.t("kiosk.placeOrder"));
        title.getStyleClass().add("kiosk-page-title");

        stepIndicator.getStyleClass().add("kiosk-step-indicator");
        stepIndicator.setAlignment(Pos.CENTER);
        stepIndicator.setSpacing(0);

        // Children alternate step box and connector, step, line, step and so on, so the HBox ends
        // up with 13 nodes for 7 steps.
        for (int i = 0; i < 7; i++) {
            if (i > 0) {
                // Connector line between steps
                Region line = new Region();
                line.getStyleClass().add("kiosk-step-line");
                line.setMinWidth(32);
                line.setMinHeight(2);
                line.setMaxHeight(2);
                stepLines[i - 1] = line;
                stepIndicator.getChildren().add(line);
            }

            // Each step: a VBox with badge + label, centered
            VBox stepBox = new VBox(4);
            stepBox.setAlignment(Pos.CENTER);
            stepBox.setMinWidth(60);

            // Badges show 1-based numbers; for a non-dealer the first visible badge is therefore
            // 2, since badge 1 is hidden below.
            Label badge = new Label(String.valueOf(i + 1));
            badge.getStyleClass().add("kiosk-step-badge");
            badge.setAlignment(Pos.CENTER);
            stepBadges[i] = badge;

            Label lbl = new Label(I18n.t(stepKeys[i]));
            lbl.getStyleClass().add("kiosk-step-label");

            stepBox.getChildren().addAll(badge, lbl);
            stepContainers[i] = stepBox;

            stepIndicator.getChildren().add(stepBox);
        }

        // Hide customer step badge + line for non-dealers
        if (!state.isDealer()) {
            // Turning off managed as well as visible removes the box from layout, so no gap is
            // left where the customer step would sit.
            stepContainers[0].setVisible(false);
            stepContainers[0].setManaged(false);
            if (stepLines.length > 0) {
                stepLines[0].setVisible(false);
                stepLines[0].setManaged(false);
            }
        }

        VBox topSection = new VBox(8);
        topSection.setAlignment(Pos.CENTER);
        topSection.getStyleClass().add("kiosk-top-section");
        topSection.getChildren().addAll(title, stepIndicator);
        return topSection;
    }

    private StackPane buildContent() {
        contentArea.setAlignment(Pos.TOP_CENTER);

        // Build 7 scroll panes, each wrapping a step content VBox
        for (int i = 0; i < 7; i++) {
            // Every step gets the same padded VBox; each step builder adds to it through
            // getStepContent rather than holding its own reference.
            VBox stepContent = new VBox(16);
            stepContent.setPadding(new Insets(24, 32, 24, 32));
            stepContent.setAlignment(Pos.TOP_LEFT);
            ScrollPane sp = new ScrollPane(stepContent);
            sp.setFitToWidth(true);
            sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            // All panes start hidden and unmanaged. updateStepUI makes one of them visible and
            // managed, so hidden steps take no space in the StackPane.
            sp.setVisible(false);
            sp.setManaged(false);
            sp.setStyle("-fx-background-color: transparent;");
            stepScrollPanes[i] = sp;
            contentArea.getChildren().add(sp);
        }

        // Build step content (each populates its own VBox)
        buildStep0CustomerSelection();
        buildStep1CategoryProduct();
        buildStep2Options();
        buildStep3Details();
        buildStep4Address();
        buildStep5Files();
        buildStep6Review();

        return contentArea;
    }

    /** Gets the content VBox for a given step (from its ScrollPane). */
    private VBox getStepContent(int step) {
        // The cast holds because buildContent wraps a VBox in each pane, and every step builder
        // relies on it.
        return (VBox) stepScrollPanes[step].getContent();
    }

    private HBox buildNavBar() {
        HBox nav = new HBox(16);
        nav.getStyleClass().add("kiosk-nav-bar");
        nav.setAlignment(Pos.CENTER);

        backBtn.setText(I18n.t("kiosk.back"));
        backBtn.getStyleClass().addAll("kiosk-nav-btn", "kiosk-nav-btn-secondary");
        backBtn.setMinWidth(160);
        backBtn.setOnAction(e -> goBack());

        nextBtn.setText(I18n.t("kiosk.next"));
        nextBtn.getStyleClass().addAll("kiosk-nav-btn", "kiosk-nav-btn-primary");
        nextBtn.setMinWidth(200);
        nextBtn.setOnAction(e -> goNext());

        stepLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: -color-text-muted;");

        // Two growing spacers of equal priority share the free width, which keeps the step label
        // centered between the Back and Next buttons.
        Region spacer1 = new Region();
        Region spacer2 = new Region();
        HBox.setHgrow(spacer1, Priority.ALWAYS);
        HBox.setHgrow(spacer2, Priority.ALWAYS);
        nav.getChildren().addAll(backBtn, spacer1, stepLabel, spacer2, nextBtn);
        return nav;
    }

    // ==================== STEP 0: CUSTOMER SELECTION ====================

    private void buildStep0CustomerSelection() {
        VBox content = getStepContent(0);

        Label title = new Label(I18n.t("kiosk.step.customer"));
        title.getStyleClass().add("kiosk-section-title");

        customerSearchField = new TextField();
        customerSearchField.setPromptText(I18n.t("kiosk.searchCustomer"));
        customerSearchField.getStyleClass().add("kiosk-search");
        customerSearchField.setMaxWidth(Double.MAX_VALUE);
        // Every keystroke rebuilds the card list from customersCache, so the filter keeps no state
        // of its own.
        customerSearchField.textProperty().addListener((obs, o, n) -> filterCustomers(n));

        customerCardsPane = new FlowPane(12, 12);
        customerCardsPane.setAlignment(Pos.TOP_LEFT);

        content.getChildren().addAll(title, customerSearchField, customerCardsPane);
    }

    /**
     * Filters and redraws in one pass. Example: the query " Lens " becomes "lens" and matches a
     * studio named "Lens Works"; a null or empty query shows every cached customer. Name and
     * studio are compared in lower case, the phone as stored.
     */
    private void filterCustomers(String query) {
        String q = query != null ? query.toLowerCase().trim() : "";
        customerCardsPane.getChildren().clear();
        for (Customer c : customersCache) {
            String name = c.getPhotographername() != null ? c.getPhotographername() : "";
            String phone = c.getContact_person_phone() != null ? c.getContact_person_phone() : "";
            String studio = c.getStudio_name() != null ? c.getStudio_name() : "";
            if (q.isEmpty() || name.toLowerCase().contains(q) || phone.contains(q) || studio.toLowerCase().contains(q)) {
                customerCardsPane.getChildren().add(buildCustomerCard(c));
            }
        }
    }

    private VBox buildCustomerCard(Customer c) {
        VBox card = new VBox(4);
        card.getStyleClass().add("kiosk-customer-card");
        // The highlight is matched by id, not by object, so it survives a redraw of the cards from
        // the cache.
        if (selectedCustomer != null && selectedCustomer.getId().equals(c.getId())) {
            card.getStyleClass().add("kiosk-customer-card-selected");
        }

        Label name = new Label(c.getPhotographername() != null ? c.getPhotographername() : "");
        name.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

        // Details read "studio | phone", and the separator is dropped when either part is blank or
        // missing, leaving just the other part or an empty line.
        String details = "";
        if (c.getStudio_name() != null && !c.getStudio_name().isBlank()) details += c.getStudio_name();
        if (c.getContact_person_phone() != null && !c.getContact_person_phone().isBlank()) {
            if (!details.isEmpty()) details += " | ";
            details += c.getContact_person_phone();
        }
        Label detailLabel = new Label(details);
        detailLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: -color-text-muted;");

        card.getChildren().addAll(name, detailLabel);
        card.setOnMouseClicked(e -> {
            selectedCustomer = c;
            // The previous customer's addresses and address picks go, so none of them is sent
            // with this customer's order.
            customerAddressesCache = new ArrayList<>();
            if (deliveryType == 3) selectedDeliveryAddress = null;
            if (billingType == 3) selectedBillingAddress = null;
            // The redraw moves the highlight to the picked card; the customer's addresses are then
            // fetched in the background.
            filterCustomers(customerSearchField.getText());
            loadCustomerAddresses();
        });
        return card;
    }

    // ==================== STEP 1: CATEGORY + PRODUCT ====================

    private void buildStep1CategoryProduct() {
        VBox content = getStepContent(1);

        Label catTitle = new Label(I18n.t("kiosk.selectCategory"));
        catTitle.getStyleClass().add("kiosk-section-title");

        categoryTilesPane = new FlowPane(12, 12);
        categoryTilesPane.setAlignment(Pos.TOP_LEFT);

        Label prodTitle = new Label(I18n.t("kiosk.selectProduct"));
        prodTitle.getStyleClass().add("kiosk-section-title");
        prodTitle.setPadding(new Insets(16, 0, 0, 0));

        productTilesPane = new FlowPane(12, 12);
        productTilesPane.setAlignment(Pos.TOP_LEFT);

        content.getChildren().addAll(catTitle, categoryTilesPane, prodTitle, productTilesPane);
    }

    /**
     * Tiles are rebuilt rather than restyled. A tap resets product and fields, redraws to move the
     * highlight and then fetches that category's products.
     */
    private void populateCategoryTiles() {
        categoryTilesPane.getChildren().clear();
        for (ProductCategory cat : categoriesCache) {
            VBox tile = new VBox(4);
            tile.getStyleClass().add("kiosk-tile");
            if (selectedCategory != null && selectedCategory.getId().equals(cat.getId())) {
                tile.getStyleClass().add("kiosk-tile-selected");
            }
            Label lbl = new Label(cat.getName() != null ? cat.getName() : "");
            lbl.setWrapText(true);
            lbl.setStyle("-fx-font-size: 15px; -fx-font-weight: 600;");
            tile.getChildren().add(lbl);
            tile.setOnMouseClicked(e -> {
                selectedCategory = cat;
                // Dropping the product and its fields makes step 1 fail validation until a product
                // of the new category is picked.
                selectedProduct = null;
                currentProductFields = null;
                populateCategoryTiles();
                loadProducts();
            });
            categoryTilesPane.getChildren().add(tile);
        }
    }

    /**
     * Shows a loading label, then replaces it with one tile per product of the selected category
     * when the reply arrives; a reply with no items leaves the pane empty. productsCache keeps the
     * list so populateProductTiles can redraw highlights without another call.
     */
    private void loadProducts() {
        productTilesPane.getChildren().clear();
        Label loading = new Label(I18n.t("newOrder.loadingProducts"));
        loading.setStyle("-fx-font-size: 14px; -fx-text-fill: -color-text-muted;");
        productTilesPane.getChildren().add(loading);

        // Each reply is applied via Platform.runLater because the API future may complete on
        // another thread, and scene graph changes have to happen on the JavaFX thread.
        ProductApi.getProducts(selectedCategory.getId(), state.getBrandId())
                .thenAccept(resp -> Platform.runLater(() -> {
                    productTilesPane.getChildren().clear();
                    if (resp.getItems() != null) {
                        productsCache = resp.getItems();
                        for (Product p : productsCache) {
                            VBox tile = new VBox(4);
                            tile.getStyleClass().add("kiosk-tile");
                            if (selectedProduct != null && selectedProduct.getId().equals(p.getId())) {
                                tile.getStyleClass().add("kiosk-tile-selected");
                            }
                            Label lbl = new Label(p.getProduct_name() != null ? p.getProduct_name() : "");
                            lbl.setWrapText(true);
                            lbl.setStyle("-fx-font-size: 15px; -fx-font-weight: 600;");
                            tile.getChildren().add(lbl);
                            // A product tap redraws the tiles from productsCache and loads the
                            // product's fields right away, so the options step is filled before
                            // Next is pressed.
                            tile.setOnMouseClicked(e -> {
                                selectedProduct = p;
                                populateProductTiles();
                                loadProductFields(); // fetch product fields immediately
                            });
                            productTilesPane.getChildren().add(tile);
                        }
                    }
                })).exceptionally(ex -> {
                    log.warn("Failed to load products: {}", ex.getMessage());
                    Platform.runLater(() -> {
                        productTilesPane.getChildren().clear();
                        // A toast needs an owner window; when the screen isn't shown in one, the
                        // failure is only logged.
                        if (getScene() != null && getScene().getWindow() != null) {
                            Toast.error(getScene().getWindow(), I18n.t("newOrder.failedLoadProducts"));
                        }
                    });
                    return null;
                });
    }

    /**
     * Builds the same tiles as the reply handler in loadProducts, but from productsCache; used
     * after a tap to move the highlight.
     */
    private void populateProductTiles() {
        productTilesPane.getChildren().clear();
        for (Product p : productsCache) {
            VBox tile = new VBox(4);
            tile.getStyleClass().add("kiosk-tile");
            if (selectedProduct != null && selectedProduct.getId().equals(p.getId())) {
                tile.getStyleClass().add("kiosk-tile-selected");
            }
            Label lbl = new Label(p.getProduct_name() != null ? p.getProduct_name() : "");
            lbl.setWrapText(true);
            lbl.setStyle("-fx-font-size: 15px; -fx-font-weight: 600;");
            tile.getChildren().add(lbl);
            tile.setOnMouseClicked(e -> {
                selectedProduct = p;
                populateProductTiles();
                loadProductFields(); // fetch product fields immediately
            });
            productTilesPane.getChildren().add(tile);
        }
    }

    /** Loads product fields API and populates step 2 (options) content. */
    private void loadProductFields() {
        VBox optionsContent = getStepContent(2);
        optionsContent.getChildren().clear();
        Label loading = new Label(I18n.t("newOrder.loadingFields"));
        loading.setStyle("-fx-font-size: 14px; -fx-text-fill: -color-text-muted;");
        optionsContent.getChildren().add(loading);

        // The reply for a product the user has since switched away from is dropped.
        Product requested = selectedProduct;
        ProductApi.getProductFields(selectedProduct.getId(), state.getBrandId())
                .thenAccept(resp -> Platform.runLater(() -> {
                    if (requested != selectedProduct) return;
                    optionsContent.getChildren().clear();
                    // A reply without success or items leaves step 2 empty and
                    // currentProductFields at whatever it held before.
                    if (resp.isSuccess() && resp.getItems() != null) {
                        currentProductFields = resp.getItems();
                        allSubmasters = currentProductFields.getSubmaster();
                        // Refilled rather than replaced; buildOptionsContent then builds the tiles
                        // and fields from the new lists.
                        allSubmastersRef.clear();
                        if (allSubmasters != null) allSubmastersRef.addAll(allSubmasters);
                        buildOptionsContent();
                    }
                })).exceptionally(ex -> {
                    log.warn("Failed to load product fields: {}", ex.getMessage());
                    Platform.runLater(() -> {
                        // The same product check guards the failure path, so only the current
                        // product's error is cleared and toasted.
                        if (requested != selectedProduct) return;
                        optionsContent.getChildren().clear();
                        if (getScene() != null && getScene().getWindow() != null) {
                            Toast.error(getScene().getWindow(), I18n.t("newOrder.failedLoadFields"));
                        }
                    });
                    return null;
                });
    }

    // ==================== STEP 2: OPTIONS (Tile-based) ====================

    private void buildStep2Options() {
        // The hint stays until a fields reply arrives; resetWizard puts the same hint back.
        VBox content = getStepContent(2);
        // Placeholder — populated after product selection & field fetch
        Label hint = new Label(I18n.t("newOrder.selectProductHint"));
        hint.setStyle("-fx-font-size: 15px; -fx-text-fill: -color-text-muted;");
        content.getChildren().add(hint);
    }

    /** Rebuilds the options content with tile-based fixed fields and dynamic submaster fields. */
    private void buildOptionsContent() {
        // Clears everything left from the previous product before building, so tiles, the dynamic
        // box and the five fixed selections always belong to currentProductFields.
        VBox content = getStepContent(2);
        content.getChildren().clear();
        fixedFieldPanes.clear();

        // Drop selections left over from a previously loaded product
        selectedSize = null;
        selectedCover = null;
        selectedPad = null;
        selectedBag = null;
        selectedLamination = null;
        // A fresh box even when no dynamic fields follow; it then stays detached and empty, so
        // collectDynamicFields returns null and validation finds nothing to check.
        dynamicFieldsBox = new VBox(12);

        Label title = new Label(I18n.t("kiosk.step.options"));
        title.getStyleClass().add("kiosk-section-title");
        content.getChildren().add(title);

        // Fixed fields as tile grids
        addFixedFieldTiles(content, I18n.t("newOrder.size"), currentProductFields.getSize_id(), "size");
        addFixedFieldTiles(content, I18n.t("newOrder.cover"), currentProductFields.getCover_id(), "cover");
        addFixedFieldTiles(content, I18n.t("newOrder.pad"), currentProductFields.getPad_id(), "pad");
        addFixedFieldTiles(content, I18n.t("newOrder.bag"), currentProductFields.getBag_id(), "bag");
        addFixedFieldTiles(content, I18n.t("newOrder.lamination"), currentProductFields.getLamination_id(), "lamination");

        // Dynamic submaster fields
        if (allSubmasters != null && !allSubmasters.isEmpty()) {
            Label dynTitle = new Label(I18n.t("newOrder.productOptions"));
            dynTitle.getStyleClass().add("kiosk-section-title");
            dynTitle.setPadding(new Insets(12, 0, 0, 0));
            content.getChildren().add(dynTitle);

            dynamicFieldsBox = new VBox(12);
            for (Submaster sub : allSubmasters) {
                // Entries with a parent_id are skipped here; they appear only as deeper levels of
                // a multi-level combo, found by name when a value is picked.
                if (sub.getParent_id() != null && !sub.getParent_id().isEmpty()) continue;
                Node field = buildKioskSubmasterField(sub);
                if (field != null) {
                    dynamicFieldsBox.getChildren().add(field);
                }
            }
            content.getChildren().add(dynamicFieldsBox);
        }

        // Auto-select fields with only 1 option
        if (currentProductFields.getSize_id() != null && currentProductFields.getSize_id().size() == 1) {
            selectedSize = currentProductFields.getSize_id().get(0);
        }
        if (currentProductFields.getCover_id() != null && currentProductFields.getCover_id().size() == 1) {
            selectedCover = currentProductFields.getCover_id().get(0);
        }
        if (currentProductFields.getPad_id() != null && currentProductFields.getPad_id().size() == 1) {
            selectedPad = currentProductFields.getPad_id().get(0);
        }
        if (currentProductFields.getBag_id() != null && currentProductFields.getBag_id().size() == 1) {
            selectedBag = currentProductFields.getBag_id().get(0);
        }
        if (currentProductFields.getLamination_id() != null && currentProductFields.getLamination_id().size() == 1) {
            selectedLamination = currentProductFields.getLamination_id().get(0);
        }
    }

    /**
     * The selection lives in the selected* fields, not in the tiles; each tap writes it through
     * setSelectedFixed and redraws the whole pane.
     */
    private void addFixedFieldTiles(VBox parent, String label, List<FixedField> items, String fieldKey) {
        if (items == null || items.isEmpty()) return;
        Label lbl = new Label(label);
        lbl.getStyleClass().add("kiosk-label");

        FlowPane tilesPane = new FlowPane(10, 10);
        tilesPane.setAlignment(Pos.TOP_LEFT);
        fixedFieldPanes.put(fieldKey, tilesPane);

        for (FixedField ff : items) {
            VBox tile = new VBox();
            tile.getStyleClass().add("kiosk-tile");
            tile.setMinWidth(100);
            tile.setMinHeight(56);
            tile.setPrefHeight(60);

            // Check if this is the currently selected value
            FixedField current = getSelectedFixed(fieldKey);
            if (current != null && current.getId().equals(ff.getId())) {
                tile.getStyleClass().add("kiosk-tile-selected");
            }

            Label name = new Label(ff.getName() != null ? ff.getName() : "");
            name.setWrapText(true);
            name.setStyle("-fx-font-size: 14px; -fx-font-weight: 600;");
            tile.getChildren().add(name);

            tile.setOnMouseClicked(e -> {
                setSelectedFixed(fieldKey, ff);
                refreshFixedFieldTiles(fieldKey, tilesPane, items);
            });
            tilesPane.getChildren().add(tile);
        }
        parent.getChildren().addAll(lbl, tilesPane);
    }

    /**
     * Maps a field key to one of the five selection fields. An unknown key reads as null here and
     * is ignored by setSelectedFixed, so tiles built with it never select anything.
     */
    private FixedField getSelectedFixed(String key) {
        return switch (key) {
            case "size" -> selectedSize;
            case "cover" -> selectedCover;
            case "pad" -> selectedPad;
            case "bag" -> selectedBag;
            case "lamination" -> selectedLamination;
            default -> null;
        };
    }

    private void setSelectedFixed(String key, FixedField ff) {
        switch (key) {
            case "size" -> selectedSize = ff;
            case "cover" -> selectedCover = ff;
            case "pad" -> selectedPad = ff;
            case "bag" -> selectedBag = ff;
            case "lamination" -> selectedLamination = ff;
        }
    }

    /**
     * Same tile layout as addFixedFieldTiles, redrawn for one field so only its highlight moves;
     * the new tiles' handlers call back into this method.
     */
    private void refreshFixedFieldTiles(String key, FlowPane pane, List<FixedField> items) {
        pane.getChildren().clear();
        FixedField current = getSelectedFixed(key);
        for (FixedField ff : items) {
            VBox tile = new VBox();
            tile.getStyleClass().add("kiosk-tile");
            tile.setMinWidth(100);
            tile.setMinHeight(56);
            tile.setPrefHeight(60);
            if (current != null && current.getId().equals(ff.getId())) {
                tile.getStyleClass().add("kiosk-tile-selected");
            }
            Label name = new Label(ff.getName() != null ? ff.getName() : "");
            name.setWrapText(true);
            name.setStyle("-fx-font-size: 14px; -fx-font-weight: 600;");
            tile.getChildren().add(name);
            tile.setOnMouseClicked(e -> {
                setSelectedFixed(key, ff);
                refreshFixedFieldTiles(key, pane, items);
            });
            pane.getChildren().add(tile);
        }
    }

    /**
     * Builds a touch-friendly field for a Submaster item.
     * Unknown types fall back to a text field.
     */
    private Node buildKioskSubmasterField(Submaster sub) {
        // A missing type builds a text field, and the type is matched case-insensitively, so
        // "DropDown" takes the tile branch.
        String type = sub.getType() != null ? sub.getType().toLowerCase() : "text";
        String label = sub.getSubmastername() != null ? sub.getSubmastername() : "";

        // Every input gets the id "sub_" plus the submaster id and the Submaster as user data;
        // collectDynamicFieldsFrom finds inputs by that prefix and reads names and sequence
        // numbers from the user data.
        return switch (type) {
            case "combo", "dropdown", "combobox" -> {
                // Tile-based combo selection for kiosk
                Label lbl = new Label(label);
                lbl.getStyleClass().add("kiosk-label");
                FlowPane tiles = new FlowPane(8, 8);
                tiles.setId("sub_" + sub.getId());
                tiles.setUserData(sub);
                // Each tile carries its detail as user data, and the pick is only the
                // kiosk-tile-selected style class, which collectDynamicFieldsFrom reads back when
                // the order is built.
                if (sub.getDetails() != null) {
                    for (Submaster.SubMasterDetail d : sub.getDetails()) {
                        VBox tile = new VBox(4);
                        tile.getStyleClass().add("kiosk-tile");
                        tile.setMinWidth(90);
                        tile.setMinHeight(48);
                        // A pref height of USE_COMPUTED_SIZE lets a tile grow tall enough to hold
                        // an optional thumbnail above its text.
                        tile.setPrefHeight(Region.USE_COMPUTED_SIZE);
                        tile.setAlignment(Pos.CENTER);

                        // Small thumbnail if available
                        if (d.getItem_image() != null && !d.getItem_image().isBlank()) {
                            ImageView thumb = buildKioskItemThumbnail(d.getItem_image());
                            if (thumb != null) {
                                tile.getChildren().add(thumb);
                            }
                        }

                        Label tl = new Label(d.getValue());
                        tl.setWrapText(true);
                        tl.setStyle("-fx-font-size: 14px;");
                        tile.getChildren().add(tl);
                        tile.setUserData(d);
                        // selectSubTile makes each tile group single-choice with optional
                        // deselection.
                        tile.setOnMouseClicked(e -> selectSubTile(tiles, tile));
                        tiles.getChildren().add(tile);
                    }
                }
                yield new VBox(4, lbl, tiles);
            }
            case "radio" -> {
                Label lbl = new Label(label);
                lbl.getStyleClass().add("kiosk-label");
                ToggleGroup tg = new ToggleGroup();
                VBox radioBox = new VBox(8);
                radioBox.setId("sub_" + sub.getId());
                radioBox.setUserData(sub);

                // Thumbnail display area for selected radio item
                HBox radioImgHolder = new HBox();
                radioImgHolder.setId("radioimg_" + sub.getId());

                if (sub.getDetails() != null) {
                    for (Submaster.SubMasterDetail d : sub.getDetails()) {
                        RadioButton rb = new RadioButton(d.getValue());
                        rb.setToggleGroup(tg);
                        rb.setStyle("-fx-font-size: 15px; -fx-padding: 8 16;");
                        rb.setUserData(d);
                        // Allow deselecting by unchecking when clicking already-selected radio
                        rb.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                            if (rb.isSelected()) {
                                tg.selectToggle(null);
                                e.consume();
                            }
                        });
                        radioBox.getChildren().add(rb);
                    }
                }

                // Update thumbnail when radio selection changes
                tg.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
                    radioImgHolder.getChildren().clear();
                    if (newVal != null) {
                        Submaster.SubMasterDetail sel = (Submaster.SubMasterDetail) ((RadioButton) newVal).getUserData();
                        if (sel != null && sel.getItem_image() != null && !sel.getItem_image().isBlank()) {
                            ImageView thumb = buildKioskItemThumbnail(sel.getItem_image());
                            if (thumb != null) {
                                radioImgHolder.getChildren().add(thumb);
                            }
                        }
                    }
                });

                yield new VBox(4, lbl, radioBox, radioImgHolder);
            }
            case "checkbox" -> {
                Label lbl = new Label(label);
                lbl.getStyleClass().add("kiosk-label");
                FlowPane cbFlow = new FlowPane(12, 8);
                cbFlow.setId("sub_" + sub.getId());
                cbFlow.setUserData(sub);

                // Container for thumbnails of selected checkboxes
                FlowPane cbImgHolder = new FlowPane(8, 6);
                cbImgHolder.setId("cbimg_" + sub.getId());

                if (sub.getDetails() != null) {
                    for (Submaster.SubMasterDetail d : sub.getDetails()) {
                        CheckBox cb = new CheckBox(d.getValue());
                        cb.setStyle("-fx-font-size: 15px; -fx-padding: 8 12;");
                        cb.setUserData(d);

                        // Update thumbnails when checkbox is toggled
                        cb.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
                            // Thumbnails are tagged with the detail id, so unticking removes
                            // exactly that item's image. Ticking a detail without an image falls
                            // to the else branch, which finds nothing to remove.
                            String imgId = "cbimg_" + d.getId();
                            if (isSelected && d.getItem_image() != null && !d.getItem_image().isBlank()) {
                                ImageView thumb = buildKioskItemThumbnail(d.getItem_image());
                                if (thumb != null) {
                                    thumb.setId(imgId);
                                    cbImgHolder.getChildren().add(thumb);
                                }
                            } else {
                                cbImgHolder.getChildren().removeIf(n -> imgId.equals(n.getId()));
                            }
                        });

                        cbFlow.getChildren().add(cb);
                    }
                }
                yield new VBox(4, lbl, cbFlow, cbImgHolder);
            }
            case "number" -> {
                Label lbl = new Label(label);
                lbl.getStyleClass().add("kiosk-label");
                // Range 0 to 99999 starting at 0; the number is always sent with the order, even
                // when left at 0.
                Spinner<Integer> sp = new Spinner<>(0, 99999, 0);
                sp.setEditable(true);
                sp.setId("sub_" + sub.getId());
                sp.setUserData(sub);
                sp.setStyle("-fx-font-size: 16px; -fx-min-height: 48;");
                sp.setMaxWidth(200);
                yield new VBox(4, lbl, sp);
            }
            case "multilevelcombo" -> {
                // Multi-level: child combos are added to this row on change
                FlowPane multiFlow = new FlowPane(12, 8);
                multiFlow.setId("multiflow_" + sub.getId());
                addKioskMultiLevelCombo(sub, multiFlow, null);
                yield multiFlow;
            }
            default -> {
                Label lbl = new Label(label);
                lbl.getStyleClass().add("kiosk-label");
                TextField tf = new TextField();
                tf.setPromptText(label + "...");
                tf.getStyleClass().add("kiosk-input");
                tf.setId("sub_" + sub.getId());
                tf.setUserData(sub);
                tf.setMaxWidth(400);
                yield new VBox(4, lbl, tf);
            }
        };
    }

    /**
     * Tapping the highlighted tile clears the group; tapping another moves the highlight, so at
     * most one tile per group is selected.
     */
    private void selectSubTile(FlowPane parent, VBox selected) {
        boolean wasSelected = selected.getStyleClass().contains("kiosk-tile-selected");
        for (Node n : parent.getChildren()) {
            n.getStyleClass().remove("kiosk-tile-selected");
        }
        if (!wasSelected) {
            selected.getStyleClass().add("kiosk-tile-selected");
        }
    }

    /** Builds a small kiosk thumbnail with hover tooltip preview. */
    private ImageView buildKioskItemThumbnail(String imageUrl) {
        if (imageUrl == null || imageUrl.isBlank()) return null;
        // The catch covers exceptions thrown by the Image constructor, such as an invalid URL;
        // failures during background loading surface on the Image instead and leave an empty view.
        try {
            // Small thumbnail for inline display
            Image smallImg = new Image(imageUrl, 0, 45, true, true, true);
            ImageView thumb = new ImageView(smallImg);
            thumb.setFitHeight(45);
            thumb.setPreserveRatio(true);
            thumb.setSmooth(true);
            thumb.setStyle("-fx-cursor: hand;");

            // Tooltip with larger preview on hover
            Tooltip tip = new Tooltip();
            // A short show delay and long duration let the preview appear almost at once and stay
            // up to 30 seconds.
            tip.setShowDelay(Duration.millis(50));
            tip.setShowDuration(Duration.seconds(30));
            ImageView bigPreview = new ImageView(new Image(imageUrl, 0, 250, true, true, true));
            bigPreview.setFitHeight(250);
            bigPreview.setPreserveRatio(true);
            bigPreview.setSmooth(true);
            tip.setGraphic(bigPreview);
            Tooltip.install(thumb, tip);

            return thumb;
        } catch (Exception e) {
            log.debug("Failed to load item image: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Adds a multi-level combo for a submaster item.
     * On selection, the next level combo is added. Includes a clear [×] button and image preview.
     */
    private void addKioskMultiLevelCombo(Submaster sub, FlowPane multiFlow, String parentComboId) {
        // A submaster with no details adds no cell, so picking a value whose named child has no
        // details ends the chain at that level.
        if (sub.getDetails() == null || sub.getDetails().isEmpty()) return;

        ComboBox<Submaster.SubMasterDetail> cb = new ComboBox<>();
        cb.setStyle("-fx-font-size: 15px; -fx-min-height: 48; -fx-pref-height: 48;");
        cb.setPrefWidth(200);
        cb.setMinWidth(180);
        // Ids encode the path from the root: root "mlcmb_5", its child with id 9 "mlcmb_5_9", a
        // grandchild with id 30 "mlcmb_5_9_30". onKioskMultiLevelChanged relies on this prefix to
        // find descendants.
        String comboId = parentComboId != null ? parentComboId + "_" + sub.getId() : "mlcmb_" + sub.getId();
        cb.setId(comboId);
        cb.setUserData(sub);
        cb.setItems(FXCollections.observableArrayList(sub.getDetails()));
        // collectMultiLevelCombos skips a picked value that starts with this same "Select " text
        // and contains the submaster name.
        cb.setPromptText("Select " + sub.getSubmastername());

        // Inline item image thumbnail holder
        HBox comboRow = new HBox(8);
        comboRow.setAlignment(Pos.CENTER_LEFT);
        comboRow.getChildren().add(cb);

        cb.setOnAction(e -> {
            // Update inline item image thumbnail
            comboRow.getChildren().removeIf(n -> n instanceof ImageView);
            Submaster.SubMasterDetail sel = cb.getValue();
            if (sel != null && sel.getItem_image() != null && !sel.getItem_image().isBlank()) {
                ImageView thumb = buildKioskItemThumbnail(sel.getItem_image());
                if (thumb != null) comboRow.getChildren().add(thumb);
            }
            onKioskMultiLevelChanged(cb, multiFlow);
        });

        Label lbl = new Label(sub.getSubmastername());
        lbl.getStyleClass().add("kiosk-label");

        // [×] clear button
        Label clearBtn = new Label("×");
        clearBtn.getStyleClass().add("kiosk-combo-clear");
        clearBtn.setOnMouseClicked(e -> {
            // Clearing the selection and the value both empties the combo; the prompt is set again
            // so it shows its hint, then the change handler removes all deeper levels.
            cb.getSelectionModel().clearSelection();
            cb.setValue(null);
            cb.setPromptText("Select " + sub.getSubmastername());
            comboRow.getChildren().removeIf(n -> n instanceof ImageView);
            onKioskMultiLevelChanged(cb, multiFlow);
        });

        HBox labelRow = new HBox(6, lbl, clearBtn);
        labelRow.setAlignment(Pos.CENTER_LEFT);

        VBox cell = new VBox(4, labelRow, comboRow);
        // The cell id repeats the combo id after "mlcell_", so descendants can be found by id
        // without looking inside the cells.
        cell.setId("mlcell_" + comboId);
        multiFlow.getChildren().add(cell);
    }

    /** When a multi-level combo changes, removes its child cells and creates the next level child. */
    private void onKioskMultiLevelChanged(ComboBox<Submaster.SubMasterDetail> combo, FlowPane multiFlow) {
        // Example: for combo "mlcmb_5" the prefix "mlcmb_5_" removes "mlcell_mlcmb_5_9" and
        // "mlcell_mlcmb_5_9_30", but not a sibling "mlcell_mlcmb_51", since the trailing
        // underscore ends the match.
        String comboId = combo.getId();
        // Remove all child cells of this combo
        multiFlow.getChildren().removeIf(node -> {
            String cellId = node.getId();
            if (cellId != null && cellId.startsWith("mlcell_")) {
                String cellComboId = cellId.substring("mlcell_".length());
                // Remove child cells (those whose combo id starts with parent combo id + "_")
                return cellComboId.startsWith(comboId + "_");
            }
            return false;
        });

        // Get the selected detail and look for child submaster
        Submaster.SubMasterDetail selected = combo.getValue();
        // Clearing a combo only trims its descendants; no new level is added.
        if (selected == null) return;

        if (allSubmastersRef.isEmpty()) return;

        // Child submaster is the one named after the selected value
        String selectedValue = selected.getValue();
        // The next level is the first submaster whose name equals the picked value; picking
        // "Leather" adds the submaster named "Leather". When none matches, the chain ends at this
        // level.
        Submaster childSub = allSubmastersRef.stream()
                .filter(s -> selectedValue != null && selectedValue.equals(s.getSubmastername()))
                .findFirst().orElse(null);
        if (childSub != null) {
            addKioskMultiLevelCombo(childSub, multiFlow, comboId);
        }
    }

    /**
     * Validates that all multi-level combos in the dynamicFieldsBox are fully traversed.
     * - Flows whose root combo has no selection are skipped
     * - If the last combo has no selection → invalid
     * - If the last selection still has a child submaster in allSubmastersRef → traversal stopped early → invalid
     */
    private String validateKioskMultiLevelCombos() {
        // Returns the first problem as a translated message, or null when every chain with a root
        // pick reaches a level that has no further child.
        for (Node node : dynamicFieldsBox.getChildren()) {
            if (node instanceof FlowPane multiFlow) {
                String flowId = multiFlow.getId();
                if (flowId == null || !flowId.startsWith("multiflow_")) continue;

                // Collect all cells
                List<VBox> cells = multiFlow.getChildren().stream()
                        .filter(n -> n instanceof VBox && n.getId() != null && n.getId().startsWith("mlcell_"))
                        .map(n -> (VBox) n)
                        .collect(Collectors.toList());

                // Cells are in level order because each child is appended after its parent and
                // every change removes everything deeper, so the last cell is the deepest level.
                if (cells.isEmpty()) continue;

                // Check root cell has a selection
                ComboBox<Submaster.SubMasterDetail> rootCb = findKioskComboInCell(cells.get(0));
                // An untouched chain is treated as optional and passes.
                if (rootCb == null || rootCb.getValue() == null) {
                    continue; // root not selected — nothing to check
                }

                // Get the deepest (last) cell's combo
                ComboBox<Submaster.SubMasterDetail> lastCb = findKioskComboInCell(cells.get(cells.size() - 1));
                if (lastCb == null) continue;

                Submaster.SubMasterDetail lastSelected = lastCb.getValue();

                if (lastSelected == null) {
                    // Last combo has no selection
                    Submaster lastSub = (Submaster) lastCb.getUserData();
                    String name = lastSub != null ? lastSub.getSubmastername() : "option";
                    return I18n.t("newOrder.selectDynamic", name);
                }

                // Last combo has selection — check if it has further child sub-fields
                if (!allSubmastersRef.isEmpty()) {
                    String selVal = lastSelected.getValue();
                    // Uses the same name-match rule as onKioskMultiLevelChanged, and like
                    // addKioskMultiLevelCombo counts a submaster without details as no further
                    // level. If they ever differ, validation could demand a level never shown.
                    boolean hasMore = allSubmastersRef.stream()
                            .filter(s -> selVal != null && selVal.equals(s.getSubmastername()))
                            .findFirst().map(s -> s.getDetails() != null && !s.getDetails().isEmpty()).orElse(false);
                    if (hasMore) {
                        // The selected detail has a child multi-level combo but user hasn't chosen it yet
                        return I18n.t("newOrder.completeLevels", lastSelected.getValue());
                    }
                }
            }
        }
        return null; // all good
    }

    /** Finds the ComboBox inside a multi-level cell VBox */
    @SuppressWarnings("unchecked")
    private ComboBox<Submaster.SubMasterDetail> findKioskComboInCell(VBox cell) {
        for (Node child : cell.getChildren()) {
            if (child instanceof ComboBox) return (ComboBox<Submaster.SubMasterDetail>) child;
            if (child instanceof HBox hbox) {
                for (Node hc : hbox.getChildren()) {
                    if (hc instanceof ComboBox) return (ComboBox<Submaster.SubMasterDetail>) hc;
                }
            }
        }
        return null;
    }

    // ==================== STEP 3: ORDER DETAILS ====================

    private void buildStep3Details() {
        VBox content = getStepContent(3);

        Label title = new Label(I18n.t("kiosk.step.details"));
        title.getStyleClass().add("kiosk-section-title");

        // Quantity with large +/- buttons
        Label qtyLbl = new Label(I18n.t("kiosk.qty"));
        qtyLbl.getStyleClass().add("kiosk-label");

        Button minusBtn = new Button("-");
        minusBtn.getStyleClass().add("kiosk-qty-btn");
        // The minus button stops at 1 and the plus button at 9999, so the quantity never leaves
        // that range.
        minusBtn.setOnAction(e -> {
            if (orderQuantity > 1) {
                orderQuantity--;
                qtyLabel.setText(String.valueOf(orderQuantity));
            }
        });
        qtyLabel = new Label("1");
        qtyLabel.getStyleClass().add("kiosk-qty-display");
        Button plusBtn = new Button("+");
        plusBtn.getStyleClass().add("kiosk-qty-btn");
        plusBtn.setOnAction(e -> {
            if (orderQuantity < 9999) {
                orderQuantity++;
                qtyLabel.setText(String.valueOf(orderQuantity));
            }
        });

        HBox qtyRow = new HBox(12, minusBtn, qtyLabel, plusBtn);
        qtyRow.setAlignment(Pos.CENTER_LEFT);

        Label titleLbl = new Label(I18n.t("kiosk.orderTitle"));
        titleLbl.getStyleClass().add("kiosk-label");
        titleField = new TextField();
        titleField.setPromptText(I18n.t("kiosk.orderTitlePrompt"));
        titleField.getStyleClass().add("kiosk-input");
        titleField.setMaxWidth(600);

        Label noteLbl = new Label(I18n.t("kiosk.notes"));
        noteLbl.getStyleClass().add("kiosk-label");
        noteArea = new TextArea();
        noteArea.setPromptText(I18n.t("kiosk.notesPrompt"));
        noteArea.getStyleClass().add("kiosk-textarea");
        noteArea.setPrefRowCount(3);
        noteArea.setMaxWidth(600);
        noteArea.setWrapText(true);
        // The brand's default note is prefilled and goes with the order unless the user edits it;
        // resetWizard restores it for the next order.
        if (state.getBrand() != null && state.getBrand().getDefaultNote() != null) {
            noteArea.setText(state.getBrand().getDefaultNote());
        }

        content.getChildren().addAll(title, qtyLbl, qtyRow, titleLbl, titleField, noteLbl, noteArea);
    }

    // ==================== STEP 4: DELIVERY & BILLING ADDRESS ====================

    private void buildStep4Address() {
        VBox content = getStepContent(4);

        // ── Side-by-side layout: Delivery ← → Billing ──
        HBox columns = new HBox(24);
        columns.getStyleClass().add("kiosk-address-columns");

        deliveryColumn = buildAddressColumn(true);
        billingColumn = buildAddressColumn(false);

        HBox.setHgrow(deliveryColumn, Priority.ALWAYS);
        HBox.setHgrow(billingColumn, Priority.ALWAYS);
        columns.getChildren().addAll(deliveryColumn, billingColumn);

        content.getChildren().add(columns);
    }

    private VBox buildAddressColumn(boolean isDelivery) {
        VBox col = new VBox(12);
        col.getStyleClass().add("kiosk-address-col");
        col.setMaxWidth(Double.MAX_VALUE);

        Label header = new Label(I18n.t(isDelivery ? "kiosk.deliveryAddress" : "kiosk.billingAddress"));
        header.getStyleClass().addAll("kiosk-section-title", "kiosk-address-col-title");
        col.getChildren().add(header);
        return col;
    }

    /** Rebuilds the address step from scratch — called when switching address type. */
    private void refreshAddressStep() {
        // Customer address types need a selected customer
        if (selectedCustomer == null) {
            // Without a customer, a customer-type choice falls back to my addresses and its pick
            // is dropped, so no customer address can stay selected.
            if (deliveryType == 3) { deliveryType = 0; selectedDeliveryAddress = null; }
            if (billingType == 3) { billingType = 0; selectedBillingAddress = null; }
        }
        VBox content = getStepContent(4);
        // Everything is rebuilt, including the Other form, so text typed into that form is lost
        // whenever the step is refreshed.
        content.getChildren().clear();

        // Rebuild the two-column structure
        buildStep4Address();

        // Now fill each column with its content
        buildDeliveryColumnContent();
        buildBillingColumnContent();
    }

    private void buildDeliveryColumnContent() {
        // Pill-style address type selector for delivery
        HBox typePills = new HBox(8);
        typePills.getStyleClass().add("kiosk-address-pills");
        typePills.setStyle("-fx-wrap-text: true;");
        String[] labels = {
                I18n.t("newOrder.myAddress"), I18n.t("newOrder.officeCollect"),
                I18n.t("newOrder.otherAddress"), I18n.t("newOrder.customerAddress")
        };
        int[] indices = {0, 1, 2, 3};
        for (int i = 0; i < labels.length; i++) {
            // The customer pill appears for a dealer with a picked customer even before that
            // customer's addresses arrive; billing also requires a non-empty list.
            if (indices[i] == 3 && !(state.isDealer() && selectedCustomer != null)) continue;
            int dType = indices[i];
            Label pill = new Label(labels[i]);
            pill.getStyleClass().add("kiosk-address-pill");
            if (deliveryType == dType) pill.getStyleClass().add("kiosk-address-pill-active");
            pill.setOnMouseClicked(e -> {
                deliveryType = dType;
                // Switching to the Other form keeps the current pick; any other switch clears it
                // so the first card of the new list gets picked.
                if (dType != 2) selectedDeliveryAddress = null;
                refreshAddressStep();
            });
            typePills.getChildren().add(pill);
        }
        deliveryColumn.getChildren().add(typePills);

        // Content: "Other" form or saved address cards
        if (deliveryType == 2) {
            deliveryColumn.getChildren().add(buildOtherAddressForm());
        } else {
            // Type 2 never reaches this switch, so its default branch only makes the switch
            // complete.
            List<Address> addresses = switch (deliveryType) {
                case 0 -> myAddressesCache;
                case 1 -> brandAddressesCache;
                case 3 -> customerAddressesCache;
                default -> List.of();
            };
            // Build cards pane and store reference for selection updates
            deliveryAddressCardsPane = new FlowPane(10, 10);
            deliveryAddressCardsPane.setAlignment(Pos.TOP_LEFT);
            deliveryAddressCardsPane.getStyleClass().add("kiosk-address-cards-pane");

            if (addresses.isEmpty()) {
                Label empty = new Label(I18n.t("kiosk.noAddressFound"));
                empty.getStyleClass().add("kiosk-address-empty");
                deliveryColumn.getChildren().add(empty);
            } else {
                for (Address addr : addresses) {
                    deliveryAddressCardsPane.getChildren().add(buildAddressCard(addr, selectedDeliveryAddress, true));
                }
                deliveryColumn.getChildren().add(deliveryAddressCardsPane);
                // Auto-select first if none selected
                if (selectedDeliveryAddress == null) {
                    selectedDeliveryAddress = addresses.get(0);
                    refreshAddressCards(deliveryAddressCardsPane, addresses, selectedDeliveryAddress, true);
                }
            }
        }
    }

    private void buildBillingColumnContent() {
        // Offered only when a dealer has picked a customer whose addresses are loaded and not
        // empty; otherwise billing lists my addresses.
        boolean showCustomerBilling = state.isDealer() && selectedCustomer != null
                && !customerAddressesCache.isEmpty();

        // Pill-style address type selector for billing
        HBox typePills = new HBox(8);
        typePills.getStyleClass().add("kiosk-address-pills");
        Label myPill = new Label(I18n.t("newOrder.myAddress"));
        myPill.getStyleClass().add("kiosk-address-pill");
        if (billingType == 0) myPill.getStyleClass().add("kiosk-address-pill-active");
        myPill.setOnMouseClicked(e -> {
            billingType = 0;
            selectedBillingAddress = null;
            refreshAddressStep();
        });
        typePills.getChildren().add(myPill);
        if (showCustomerBilling) {
            Label custPill = new Label(I18n.t("newOrder.customerAddress"));
            custPill.getStyleClass().add("kiosk-address-pill");
            if (billingType == 3) custPill.getStyleClass().add("kiosk-address-pill-active");
            custPill.setOnMouseClicked(e -> {
                billingType = 3;
                selectedBillingAddress = null;
                refreshAddressStep();
            });
            typePills.getChildren().add(custPill);
        }
        billingColumn.getChildren().add(typePills);

        // Billing address cards
        List<Address> billingAddresses = billingType == 3 && showCustomerBilling ? customerAddressesCache : myAddressesCache;
        // Build cards pane and store reference for selection updates
        billingAddressCardsPane = new FlowPane(10, 10);
        billingAddressCardsPane.setAlignment(Pos.TOP_LEFT);
        billingAddressCardsPane.getStyleClass().add("kiosk-address-cards-pane");

        if (billingAddresses.isEmpty()) {
            Label empty = new Label(I18n.t("kiosk.noAddressFound"));
            empty.getStyleClass().add("kiosk-address-empty");
            billingColumn.getChildren().add(empty);
        } else {
            for (Address addr : billingAddresses) {
                billingAddressCardsPane.getChildren().add(buildAddressCard(addr, selectedBillingAddress, false));
            }
            billingColumn.getChildren().add(billingAddressCardsPane);
            // Auto-select first if none selected
            if (selectedBillingAddress == null) {
                selectedBillingAddress = billingAddresses.get(0);
                refreshAddressCards(billingAddressCardsPane, billingAddresses, selectedBillingAddress, false);
            }
        }
    }

    private Node buildAddressCard(Address addr, Address selected, boolean isDelivery) {
        // Selection is compared by id, so a card stays marked after the cache it came from is
        // reloaded.
        boolean isSelected = selected != null && selected.getId().equals(addr.getId());
        VBox card = new VBox(4);
        card.getStyleClass().add("kiosk-address-card");
        if (isSelected) card.getStyleClass().add("kiosk-address-card-selected");

        Label name = new Label(addr.getName() != null ? addr.getName() : "");
        name.setStyle("-fx-font-size: 15px; -fx-font-weight: bold;");
        name.setWrapText(true);

        // Full address wrapping lines together
        if (addr.getAddress() != null && !addr.getAddress().isBlank()) {
            Label addrLine = new Label(addr.getAddress());
            addrLine.setStyle("-fx-font-size: 13px; -fx-text-fill: -color-text-muted;");
            addrLine.setWrapText(true);
            card.getChildren().addAll(name, addrLine);
        } else {
            card.getChildren().add(name);
        }

        // Pin code + Phone on one line
        String zipPhone = formatZipPhone(addr);
        if (!zipPhone.isEmpty()) {
            Label zpLine = new Label(zipPhone);
            zpLine.setStyle("-fx-font-size: 12px; -fx-text-fill: -color-text-muted;");
            zpLine.setWrapText(true);
            card.getChildren().add(zpLine);
        }

        // Selected indicator
        Label checkMark = new Label("✓");
        checkMark.getStyleClass().add("kiosk-address-check");
        checkMark.setVisible(isSelected);
        // The check mark sits over the card's top-right corner in a StackPane and is only made
        // visible or not, so cards keep the same size whether picked or not.
        StackPane wrapper = new StackPane(card, checkMark);
        StackPane.setAlignment(checkMark, Pos.TOP_RIGHT);
        StackPane.setMargin(checkMark, new Insets(8, 12, 0, 0));

        // A tap rebuilds only this column's card pane, choosing the list by the same rules as the
        // column builders, so the pills and the other column keep their state.
        wrapper.setOnMouseClicked(e -> {
            if (isDelivery) {
                selectedDeliveryAddress = addr;
                // Refresh just the delivery cards, not the whole step
                List<Address> addrs = switch (deliveryType) {
                    case 0 -> myAddressesCache;
                    case 1 -> brandAddressesCache;
                    case 3 -> customerAddressesCache;
                    default -> List.of();
                };
                refreshAddressCards(deliveryAddressCardsPane, addrs, selectedDeliveryAddress, true);
            } else {
                selectedBillingAddress = addr;
                boolean showCust = state.isDealer() && selectedCustomer != null && !customerAddressesCache.isEmpty();
                List<Address> addrs = (billingType == 3 && showCust) ? customerAddressesCache : myAddressesCache;
                refreshAddressCards(billingAddressCardsPane, addrs, selectedBillingAddress, false);
            }
        });
        return wrapper;
    }

    /** Formats pin code and phone into a single line for compact display. */
    private String formatZipPhone(Address addr) {
        // Example: zip 12345 and phone 555 give "Pin: 12345  |  Ph: 555"; with only one of them
        // there is no separator, and with neither the result is empty and no line is added.
        StringBuilder sb = new StringBuilder();
        if (addr.getZipcode() != null && !addr.getZipcode().isBlank()) {
            sb.append("Pin: ").append(addr.getZipcode());
        }
        if (addr.getPhone_no() != null && !addr.getPhone_no().isBlank()) {
            if (!sb.isEmpty()) sb.append("  |  ");
            sb.append("Ph: ").append(addr.getPhone_no());
        }
        return sb.toString();
    }

    private void refreshAddressCards(FlowPane pane, List<Address> addresses, Address selected, boolean isDelivery) {
        pane.getChildren().clear();
        for (Address addr : addresses) {
            pane.getChildren().add(buildAddressCard(addr, selected, isDelivery));
        }
    }

    private VBox buildOtherAddressForm() {
        VBox form = new VBox(10);
        form.getStyleClass().add("kiosk-other-addr-form");
        form.setPadding(new Insets(8, 0, 0, 0));

        otherNameField = new TextField();
        otherNameField.setPromptText(I18n.t("addresses.namePrompt"));
        otherNameField.getStyleClass().add("kiosk-input");

        otherAddressField = new TextField();
        otherAddressField.setPromptText(I18n.t("addresses.addressPrompt"));
        otherAddressField.getStyleClass().add("kiosk-input");

        // Zero min and pref width with unbounded max width lets the combo fill its grid cell
        // instead of sizing to its longest country name.
        otherCountryCombo = new ComboBox<>();
        otherCountryCombo.setPromptText(I18n.t("addresses.countryPrompt"));
        otherCountryCombo.getStyleClass().add("kiosk-input");
        otherCountryCombo.setMaxWidth(Double.MAX_VALUE);
        otherCountryCombo.setMinWidth(0);
        otherCountryCombo.setPrefWidth(0);
        // Picking a country loads its states, which also clears the city; picking a state loads
        // its cities.
        otherCountryCombo.setOnAction(e -> {
            Country c = otherCountryCombo.getValue();
            if (c != null) loadOtherStates(c.getId());
        });

        otherStateCombo = new SearchableComboBox<>(I18n.t("addresses.searchState"));
        otherStateCombo.getStyleClass().add("kiosk-input");
        otherStateCombo.setMaxWidth(Double.MAX_VALUE);
        otherStateCombo.setMinWidth(0);
        otherStateCombo.setOnAction(() -> {
            State s = otherStateCombo.getValue();
            if (s != null) loadOtherCities(s.getId());
        });

        otherCityCombo = new SearchableComboBox<>(I18n.t("addresses.searchCity"));
        otherCityCombo.getStyleClass().add("kiosk-input");
        otherCityCombo.setMaxWidth(Double.MAX_VALUE);
        otherCityCombo.setMinWidth(0);

        otherZipField = new TextField();
        otherZipField.setPromptText(I18n.t("addresses.zipPrompt"));
        otherZipField.getStyleClass().add("kiosk-input");

        otherPhoneField = new TextField();
        otherPhoneField.setPromptText(I18n.t("addresses.phonePrompt"));
        otherPhoneField.getStyleClass().add("kiosk-input");

        // 2-column grid for compact layout
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setMaxWidth(Double.MAX_VALUE);
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(50);
        col1.setFillWidth(true);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(50);
        col2.setFillWidth(true);
        grid.getColumnConstraints().addAll(col1, col2);
        // The address field spans both columns; the other fields pair up in two equal halves set
        // by the 50 percent column constraints.
        grid.add(labeledField(I18n.t("addresses.name"), otherNameField), 0, 0);
        grid.add(labeledField(I18n.t("addresses.phone"), otherPhoneField), 1, 0);
        grid.add(labeledField(I18n.t("addresses.address"), otherAddressField), 0, 1, 2, 1);
        grid.add(labeledField(I18n.t("addresses.country"), otherCountryCombo), 0, 2);
        grid.add(labeledField(I18n.t("addresses.state"), otherStateCombo), 1, 2);
        grid.add(labeledField(I18n.t("addresses.city"), otherCityCombo), 0, 3);
        grid.add(labeledField(I18n.t("addresses.zip"), otherZipField), 1, 3);

        StyledButton saveBtn = StyledButton.primary(I18n.t("newOrder.saveAddress"));
        saveBtn.getStyleClass().add("kiosk-btn");
        saveBtn.setOnAction(e -> saveOtherAddress());

        form.getChildren().addAll(grid, saveBtn);

        // Load countries
        MiscApi.getCountries(state.getBrandId()).thenAccept(resp ->
                Platform.runLater(() -> {
                    // Countries are requested each time the form is built; with no failure
                    // handler, a failed request leaves the combo empty without a message.
                    if (resp.getItems() != null)
                        otherCountryCombo.setItems(FXCollections.observableArrayList(resp.getItems()));
                }));

        return form;
    }

    private VBox labeledField(String label, Node field) {
        VBox box = new VBox(4);
        Label lbl = new Label(label);
        lbl.getStyleClass().add("kiosk-label");
        box.getChildren().addAll(lbl, field);
        return box;
    }

    private void loadOtherStates(String countryId) {
        // Both downstream combos are cleared first, so a state or city picked for an earlier
        // country can't remain selected.
        otherStateCombo.clear();
        otherCityCombo.clear();
        otherStateCombo.setLoading(true, I18n.t("newOrder.loadingStates"));
        MiscApi.getStates(countryId, state.getBrandId()).thenAccept(resp ->
                Platform.runLater(() -> {
                    otherStateCombo.setLoading(false);
                    if (resp.getItems() != null)
                        otherStateCombo.setItems(resp.getItems());
                })).exceptionally(ex -> {
                            log.warn("Failed to load states: {}", ex.getMessage());
                            Platform.runLater(() -> {
                                otherStateCombo.setLoading(false);
                                if (getScene() != null && getScene().getWindow() != null) {
                            Toast.error(getScene().getWindow(), I18n.t("newOrder.failedLoadStates"));
                                }
                            });
                            return null;
                        });
    }

    private void loadOtherCities(String stateId) {
        otherCityCombo.clear();
        otherCityCombo.setLoading(true, I18n.t("newOrder.loadingCities"));
        MiscApi.getCities(stateId, state.getBrandId()).thenAccept(resp ->
                Platform.runLater(() -> {
                    otherCityCombo.setLoading(false);
                    if (resp.getItems() != null)
                        otherCityCombo.setItems(resp.getItems());
                })).exceptionally(ex -> {
                            log.warn("Failed to load cities: {}", ex.getMessage());
                            Platform.runLater(() -> {
                                otherCityCombo.setLoading(false);
                                if (getScene() != null && getScene().getWindow() != null) {
                            Toast.error(getScene().getWindow(), I18n.t("newOrder.failedLoadCities"));
                                }
                            });
                            return null;
                        });
    }

    private void saveOtherAddress() {
        String name = otherNameField.getText().trim();
        String addr = otherAddressField.getText().trim();
        Country country = otherCountryCombo.getValue();
        State st = otherStateCombo.getValue();
        City city = otherCityCombo.getValue();
        String zip = otherZipField.getText().trim();

        // Phone is the only optional field; everything else has to be filled, otherwise a warning
        // is shown and nothing is sent.
        if (name.isEmpty() || addr.isEmpty() || country == null || st == null || city == null || zip.isEmpty()) {
            if (getScene() != null && getScene().getWindow() != null) {
                Toast.warning(getScene().getWindow(), I18n.t("newOrder.fillOtherAddr"));
            }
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
        // A dealer's address is stored under the dealer id, anyone else's under the user id.
        if (state.isDealer()) {
            newAddr.setDealer_id(state.getDealerId());
        } else {
            newAddr.setUser_id(state.getUserId());
        }

        AddressApi.createAddress(newAddr)
                .thenAccept(resp -> Platform.runLater(() -> {
                    if (resp.isSuccess()) {
                        if (getScene() != null && getScene().getWindow() != null) {
                            Toast.success(getScene().getWindow(), I18n.t("addresses.added"));
                        }
                        // Reload my addresses to include the new one
                        deliveryType = 0;
                        selectedDeliveryAddress = null;
                        loadMyAddresses();
                    } else {
                        if (getScene() != null && getScene().getWindow() != null) {
                            Toast.error(getScene().getWindow(), resp.getMessage() != null ? resp.getMessage() : "Failed");
                        }
                    }
                })).exceptionally(ex -> {
                            log.error("Failed to save other address", ex);
                            Platform.runLater(() -> {
                                if (getScene() != null && getScene().getWindow() != null) {
                            Toast.error(getScene().getWindow(), I18n.t("newOrder.failedLoadAddresses"));
                                }
                            });
                            return null;
                        });
    }

    // ==================== STEP 5: FILE SELECTION ====================

    private void buildStep5Files() {
        VBox content = getStepContent(5);

        Label title = new Label(I18n.t("kiosk.step.files"));
        title.getStyleClass().add("kiosk-section-title");

        // Large file browse buttons
        Button browseFilesBtn = new Button(I18n.t("kiosk.browseFiles"));
        browseFilesBtn.getStyleClass().add("kiosk-browse-btn");
        browseFilesBtn.setMaxWidth(Double.MAX_VALUE);
        browseFilesBtn.setOnAction(e -> browseFiles());

        Button browseFolderBtn = new Button(I18n.t("kiosk.browseFolder"));
        browseFolderBtn.getStyleClass().add("kiosk-browse-btn");
        browseFolderBtn.setMaxWidth(Double.MAX_VALUE);
        browseFolderBtn.setOnAction(e -> browseFolder());

        HBox browseRow = new HBox(12, browseFilesBtn, browseFolderBtn);
        HBox.setHgrow(browseFilesBtn, Priority.ALWAYS);
        HBox.setHgrow(browseFolderBtn, Priority.ALWAYS);

        // Paper apply-all row
        paperApplyAllRow = new HBox(12);
        paperApplyAllRow.setAlignment(Pos.CENTER_LEFT);
        paperApplyAllRow.setPadding(new Insets(4, 0, 4, 0));
        paperApplyAllRow.setVisible(false);
        paperApplyAllRow.setManaged(false);

        // File selection toolbar
        Button selectAllBtn = new Button(I18n.t("kiosk.selectAll"));
        selectAllBtn.getStyleClass().addAll("kiosk-nav-btn", "kiosk-nav-btn-secondary");
        selectAllBtn.setMinHeight(44);
        selectAllBtn.setOnAction(e -> {
            // Select all ticks every listed file and deselect all unticks them; neither touches
            // the file list or the paper picks.
            checkedFiles.addAll(selectedFiles);
            refreshFileList();
        });

        Button deselectAllBtn = new Button(I18n.t("kiosk.deselectAll"));
        deselectAllBtn.getStyleClass().addAll("kiosk-nav-btn", "kiosk-nav-btn-secondary");
        deselectAllBtn.setMinHeight(44);
        deselectAllBtn.setOnAction(e -> {
            checkedFiles.clear();
            refreshFileList();
        });

        fileCountLabel = new Label(I18n.t("kiosk.noFiles"));
        fileCountLabel.setStyle("-fx-font-size: 15px; -fx-text-fill: -color-text-muted;");

        // List/Grid toggle
        Label listToggle = new Label("☰");
        listToggle.getStyleClass().addAll("view-toggle", "view-toggle-left");
        listToggle.setStyle("-fx-font-size: 18px; -fx-padding: 6 14;");
        Label gridToggleLabel = new Label("▦");
        gridToggleLabel.getStyleClass().addAll("view-toggle", "view-toggle-right");
        gridToggleLabel.setStyle("-fx-font-size: 18px; -fx-padding: 6 14;");
        // Set initial active state based on gridMode
        if (gridMode) {
            gridToggleLabel.getStyleClass().add("view-toggle-active");
        } else {
            listToggle.getStyleClass().add("view-toggle-active");
        }
        HBox viewToggle = new HBox(0, listToggle, gridToggleLabel);
        viewToggle.setAlignment(Pos.CENTER_LEFT);

        Region toolbarSpacer = new Region();
        HBox.setHgrow(toolbarSpacer, Priority.ALWAYS);
        HBox toolbar = new HBox(12, selectAllBtn, deselectAllBtn, viewToggle, toolbarSpacer, fileCountLabel);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        // File list + grid container
        fileListBox = new VBox(0);
        fileGridPane = new FileGridPane(selectedFiles, checkedFiles, filePapers,
                Collections.emptyList(), false,
                imageLoadExecutor, imageLoadTasks,
                () -> fileCountLabel.setText(I18n.t("kiosk.filesSelected", checkedFiles.size())),
                () -> fileCountLabel.setText(I18n.t("kiosk.filesSelected", checkedFiles.size())));
        fileGridPane.setCardSize(200, 160);
        // Show list or grid based on saved preference
        fileListBox.setVisible(!gridMode);
        fileListBox.setManaged(!gridMode);
        fileGridPane.setVisible(gridMode);
        fileGridPane.setManaged(gridMode);

        // List/Grid toggle handlers
        listToggle.setOnMouseClicked(e -> {
            // Tapping the mode already shown returns early, so the view isn't rebuilt.
            if (!gridMode) return;
            gridMode = false;
            listToggle.getStyleClass().add("view-toggle-active");
            gridToggleLabel.getStyleClass().remove("view-toggle-active");
            fileListBox.setVisible(true);
            fileListBox.setManaged(true);
            fileGridPane.setVisible(false);
            fileGridPane.setManaged(false);
            refreshFileList();
        });
        gridToggleLabel.setOnMouseClicked(e -> {
            if (gridMode) return;
            gridMode = true;
            gridToggleLabel.getStyleClass().add("view-toggle-active");
            listToggle.getStyleClass().remove("view-toggle-active");
            fileGridPane.setVisible(true);
            fileGridPane.setManaged(true);
            fileListBox.setVisible(false);
            fileListBox.setManaged(false);
            refreshFileList();
        });

        // Child order matters: refreshFileList replaces child 1 of this StackPane with a new grid,
        // so fileListBox must stay at index 0 and the grid at index 1.
        StackPane fileViewContainer = new StackPane(fileListBox, fileGridPane);
        VBox.setVgrow(fileViewContainer, Priority.ALWAYS);

        // Drag & Drop hint
        Label dropHint = new Label(I18n.t("kiosk.dragDropHint"));
        dropHint.getStyleClass().add("kiosk-drop-hint");
        dropHint.setMaxWidth(Double.MAX_VALUE);
        dropHint.setAlignment(Pos.CENTER);
        // The hint's visibility is set here and in the drop handler only.
        dropHint.setVisible(selectedFiles.isEmpty());
        dropHint.setManaged(selectedFiles.isEmpty());

        // ── Drag & Drop support (accepts whole content area) ──
        content.setOnDragOver(e -> {
            // Only drags that carry files are accepted, and only as a copy; the highlight class is
            // removed again on exit or drop.
            if (e.getDragboard().hasFiles()) {
                e.acceptTransferModes(TransferMode.COPY);
                content.getStyleClass().add("kiosk-drag-over");
            }
            e.consume();
        });
        content.setOnDragExited(e -> {
            content.getStyleClass().remove("kiosk-drag-over");
            e.consume();
        });
        content.setOnDragDropped(e -> {
            content.getStyleClass().remove("kiosk-drag-over");
            if (e.getDragboard().hasFiles()) {
                handleDroppedFiles(e.getDragboard().getFiles());
                // Hide drop hint after first files are added
                dropHint.setVisible(selectedFiles.isEmpty());
                dropHint.setManaged(selectedFiles.isEmpty());
                e.setDropCompleted(true);
            }
            e.consume();
        });

        content.getChildren().addAll(title, browseRow, dropHint, paperApplyAllRow, toolbar, fileViewContainer);
    }

    /** Handles files/folders dropped via drag & drop — filters by allowed extensions and adds to selectedFiles. */
    private void handleDroppedFiles(List<File> droppedFiles) {
        // The same eleven extensions as the one-argument isAllowedFile, compared on the lowercased
        // text after the last dot.
        Set<String> allowedExts = Set.of(".jpg", ".jpeg", ".png", ".bmp", ".tiff", ".tif",
                ".psd", ".zip", ".rar", ".pdf", ".txt");
        List<File> validFiles = new ArrayList<>();

        for (File f : droppedFiles) {
            // A dropped folder adds only files directly inside it; subfolders are not entered and
            // hidden files are not filtered out, unlike browseFolder.
            if (f.isDirectory()) {
                File[] children = f.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (child.isFile() && isAllowedFile(child, allowedExts)) {
                            validFiles.add(child);
                        }
                    }
                }
            } else if (f.isFile() && isAllowedFile(f, allowedExts)) {
                validFiles.add(f);
            }
        }

        if (validFiles.isEmpty()) return;

        for (File f : validFiles) {
            // Files already in the list are skipped, compared with File.equals on their paths, and
            // each new file starts ticked.
            if (!selectedFiles.contains(f)) {
                selectedFiles.add(f);
                checkedFiles.add(f);
            }
        }
        refreshFileList();
    }

    /**
     * Example: "Photo.Final.JPG" gives ".jpg" and is allowed, "data.tar.gz" gives ".gz" and is
     * not, and a name without a dot is rejected.
     */
    private boolean isAllowedFile(File f, Set<String> allowedExts) {
        String name = f.getName().toLowerCase();
        int dot = name.lastIndexOf('.');
        if (dot < 0) return false;
        return allowedExts.contains(name.substring(dot));
    }

    /**
     * Rebuilt each time step 5 is entered so it matches the current product; hidden and unmanaged
     * when the product has no papers.
     */
    private void refreshPaperApplyAllRow() {
        paperApplyAllRow.getChildren().clear();
        boolean hasPaper = currentProductFields != null
                && currentProductFields.getPaper_id() != null
                && !currentProductFields.getPaper_id().isEmpty();
        paperApplyAllRow.setVisible(hasPaper);
        paperApplyAllRow.setManaged(hasPaper);
        if (!hasPaper) return;

        Label lbl = new Label(I18n.t("kiosk.paperType"));
        lbl.getStyleClass().add("kiosk-label");

        SearchableComboBox<FixedField> paperAllCombo = new SearchableComboBox<>(I18n.t("kiosk.selectPaper"));
        paperAllCombo.setItems(currentProductFields.getPaper_id());
        paperAllCombo.setLabelExtractor(FixedField::toString);
        paperAllCombo.setPrefWidth(300);
        paperAllCombo.setMaxWidth(300);
        paperAllCombo.setStyle("-fx-min-height: 44; -fx-pref-height: 44; -fx-font-size: 15px;");
        // Applies the pick to every image in the list, ticked or not, replacing earlier per-file
        // choices; non-image files never get a paper.
        paperAllCombo.setOnAction(() -> {
            FixedField sel = paperAllCombo.getValue();
            if (sel != null) {
                for (File f : selectedFiles) {
                    if (isImageFile(f)) {
                        filePapers.put(f, sel);
                    }
                }
                refreshFileList();
            }
        });
        paperApplyAllRow.getChildren().addAll(lbl, paperAllCombo);
    }

    private void browseFiles() {
        FileChooser fc = new FileChooser();
        fc.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Allowed Files", ALLOWED_EXT_LABELS));
        // Without a scene the chooser opens with no owner window.
        Stage owner = getScene() != null ? (Stage) getScene().getWindow() : null;
        List<File> files = fc.showOpenMultipleDialog(owner);
        if (files != null) {
            for (File f : files) {
                if (!selectedFiles.contains(f)) {
                    selectedFiles.add(f);
                    checkedFiles.add(f);
                }
            }
            refreshFileList();
        }
    }

    private void browseFolder() {
        DirectoryChooser dc = new DirectoryChooser();
        Stage owner = getScene() != null ? (Stage) getScene().getWindow() : null;
        File dir = dc.showDialog(owner);
        if (dir != null) {
            // Add all allowed, non-hidden files directly inside the folder
            File[] files = dir.listFiles(f -> f.isFile() && !f.isHidden() && isAllowedFile(f));
            if (files != null) {
                Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
                for (File f : files) {
                    if (!selectedFiles.contains(f)) {
                        selectedFiles.add(f);
                        checkedFiles.add(f);
                    }
                }
            }
            refreshFileList();
        }
    }

    /**
     * Redraws the file step from selectedFiles, checkedFiles and filePapers. In grid mode a new
     * FileGridPane replaces the old one with the current paper options; in list mode one row is
     * built per file.
     */
    private void refreshFileList() {
        fileCountLabel.setText(I18n.t("kiosk.filesSelected", checkedFiles.size()));
        boolean hasPaper = currentProductFields != null
                && currentProductFields.getPaper_id() != null
                && !currentProductFields.getPaper_id().isEmpty();
        List<FixedField> paperOpts = hasPaper ? currentProductFields.getPaper_id() : Collections.emptyList();

        // Update grid pane with current data and refresh
        if (gridMode && fileGridPane != null) {
            // A fresh grid is built rather than updating the old one, so it always gets the
            // current paper list and hasPaper flag.
            fileGridPane = new FileGridPane(selectedFiles, checkedFiles, filePapers,
                    paperOpts, hasPaper, imageLoadExecutor, imageLoadTasks,
                    () -> fileCountLabel.setText(I18n.t("kiosk.filesSelected", checkedFiles.size())),
                    () -> fileCountLabel.setText(I18n.t("kiosk.filesSelected", checkedFiles.size())));
            fileGridPane.setCardSize(200, 160);
            // Replace old grid in the container
            StackPane parent = (StackPane) fileListBox.getParent();
            if (parent != null) {
                parent.getChildren().set(1, fileGridPane);
            }
            fileGridPane.refresh();
            return;
        }

        // List mode
        fileListBox.getChildren().clear();
        for (File f : selectedFiles) {
            HBox row = new HBox(12);
            row.getStyleClass().add("kiosk-file-row");
            row.setAlignment(Pos.CENTER_LEFT);

            CheckBox cb = new CheckBox();
            // The checkbox edits checkedFiles directly and updates only the count label; the row
            // itself isn't redrawn.
            cb.setSelected(checkedFiles.contains(f));
            cb.getStyleClass().add("kiosk-checkbox");
            cb.setOnAction(e -> {
                if (cb.isSelected()) checkedFiles.add(f);
                else checkedFiles.remove(f);
                fileCountLabel.setText(I18n.t("kiosk.filesSelected", checkedFiles.size()));
            });

            Label name = new Label(f.getName());
            name.setStyle("-fx-font-size: 14px;");
            name.setMaxWidth(300);

            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);

            // Paper dropdown — per-file for image files only
            HBox paperSlot = new HBox();
            // Only image files of a product with papers get a dropdown; choosing no value removes
            // the file's entry from filePapers.
            if (hasPaper && isImageFile(f)) {
                ComboBox<FixedField> paperCb = new ComboBox<>();
                paperCb.setItems(FXCollections.observableArrayList(currentProductFields.getPaper_id()));
                paperCb.setPromptText(I18n.t("kiosk.selectPaper"));
                paperCb.setStyle("-fx-font-size: 13px; -fx-min-height: 40; -fx-pref-height: 40;");
                paperCb.setPrefWidth(220);
                paperCb.setMinWidth(180);
                paperCb.setValue(filePapers.get(f));
                paperCb.setOnAction(e -> {
                    FixedField sel = paperCb.getValue();
                    if (sel != null) filePapers.put(f, sel);
                    else filePapers.remove(f);
                });
                paperSlot.getChildren().add(paperCb);
            }

            // Integer division: 3,500,000 bytes is 3417 KB and shows as "3.3 MB", with the decimal
            // mark of the default locale; exactly 1,048,576 bytes is 1024 KB, not above 1024, and
            // shows as "1024 KB".
            long kb = f.length() / 1024;
            Label size = new Label(kb > 1024 ? String.format("%.1f MB", kb / 1024.0) : kb + " KB");
            size.setStyle("-fx-font-size: 13px; -fx-text-fill: -color-text-muted; -fx-min-width: 70;");

            Button removeBtn = new Button("×");
            removeBtn.setStyle("-fx-font-size: 18px; -fx-text-fill: #ef4444; -fx-background-color: transparent; " +
                    "-fx-cursor: hand; -fx-padding: 4 8;");
            // Removing a file drops it from all three collections, so no stale tick or paper
            // remains for it.
            removeBtn.setOnAction(e -> {
                selectedFiles.remove(f);
                checkedFiles.remove(f);
                filePapers.remove(f);
                refreshFileList();
            });

            row.getChildren().addAll(cb, name, spacer, paperSlot, size, removeBtn);
            fileListBox.getChildren().add(row);
        }
    }

    /**
     * Example: "scan.TIF" counts as an image, "album.psd" does not, so the PSD gets no paper.
     */
    private static boolean isImageFile(File f) {
        String name = f.getName().toLowerCase();
        int dot = name.lastIndexOf('.');
        return dot >= 0 && IMAGE_EXTS.contains(name.substring(dot));
    }

    // ==================== STEP 6: REVIEW ====================

    private void buildStep6Review() {
        // Step 6 starts empty; populateReview fills it each time the step is entered.
        reviewContent = getStepContent(6);
    }

    /**
     * Built from the screen's fields at the moment step 6 is entered, so it lists what placeOrder
     * will send; going back and changing something rebuilds it on the next entry.
     */
    private void populateReview() {
        reviewContent.getChildren().clear();

        Label title = new Label(I18n.t("kiosk.orderSummary"));
        title.getStyleClass().add("kiosk-section-title");
        reviewContent.getChildren().add(title);

        // Two-column layout — items stretch to fill equal width
        VBox leftCol = new VBox(10);
        VBox rightCol = new VBox(10);
        leftCol.setMinWidth(280);
        rightCol.setMinWidth(280);
        HBox.setHgrow(leftCol, Priority.ALWAYS);
        HBox.setHgrow(rightCol, Priority.ALWAYS);
        HBox columns = new HBox(24, leftCol, rightCol);
        reviewContent.getChildren().add(columns);

        // Left column: Order details
        if (state.isDealer()) {
            addReviewItemTo(leftCol, I18n.t("kiosk.customer"),
                    selectedCustomer != null ? selectedCustomer.getPhotographername() : "-");
        }
        addReviewItemTo(leftCol, I18n.t("kiosk.category"),
                selectedCategory != null ? selectedCategory.getName() : "-");
        addReviewItemTo(leftCol, I18n.t("kiosk.product"),
                selectedProduct != null ? selectedProduct.getProduct_name() : "-");
        addReviewItemTo(leftCol, I18n.t("kiosk.quantity"), String.valueOf(orderQuantity));
        if (titleField != null && !titleField.getText().isBlank())
            addReviewItemTo(leftCol, I18n.t("kiosk.orderTitle"), titleField.getText().trim());
        if (noteArea != null && !noteArea.getText().isBlank())
            addReviewItemTo(leftCol, I18n.t("kiosk.notes"), noteArea.getText().trim());
        addReviewItemTo(leftCol, I18n.t("kiosk.deliveryAddress"),
                selectedDeliveryAddress != null ? selectedDeliveryAddress.toString() : "-");
        if (selectedBillingAddress != null) {
            addReviewItemTo(leftCol, I18n.t("kiosk.billingAddress"), selectedBillingAddress.toString());
        }
        // Counts ticked files only; files listed but unticked are not sent.
        addReviewItemTo(leftCol, I18n.t("kiosk.files"), I18n.t("kiosk.filesSelected", checkedFiles.size()));

        // Right column: Product options (fixed + dynamic)
        if (selectedSize != null) addReviewItemTo(rightCol, I18n.t("newOrder.size"), selectedSize.getName());
        if (selectedCover != null) addReviewItemTo(rightCol, I18n.t("newOrder.cover"), selectedCover.getName());
        if (selectedPad != null) addReviewItemTo(rightCol, I18n.t("newOrder.pad"), selectedPad.getName());
        if (selectedBag != null) addReviewItemTo(rightCol, I18n.t("newOrder.bag"), selectedBag.getName());
        if (selectedLamination != null) addReviewItemTo(rightCol, I18n.t("newOrder.lamination"), selectedLamination.getName());

        // Dynamic submaster field values in the right column
        List<CartItem.CartDynamicField> dynFields = collectDynamicFields();
        if (dynFields != null) {
            for (CartItem.CartDynamicField df : dynFields) {
                String label = df.getName() != null ? df.getName() : "";
                // Multi-level combos match submasters by name, other fields by id
                if (!"multicombo".equals(df.getType()) && !"childmulticombo".equals(df.getType())) {
                    // A field whose name fell back to the raw id, because its control had no
                    // Submaster, matches here by id and is shown under the submaster's name; other
                    // names usually match no id and stay as collected.
                    for (Submaster sub : allSubmastersRef) {
                        if (sub.getId() != null && sub.getId().equals(df.getName())) {
                            label = sub.getSubmastername() != null ? sub.getSubmastername() : df.getName();
                            break;
                        }
                    }
                } else {
                    for (Submaster sub : allSubmastersRef) {
                        if (sub.getSubmastername() != null && sub.getSubmastername().equals(df.getName())) {
                            label = sub.getSubmastername();
                            break;
                        }
                    }
                }
                // Falls back to the raw value when no display value is set, and leaves blank
                // values out of the review.
                String displayVal = df.getDisplayvalue() != null ? df.getDisplayvalue() : df.getValue();
                if (displayVal != null && !displayVal.isBlank()) {
                    addReviewItemTo(rightCol, label, displayVal);
                }
            }
        }

        // A dash marks the right column when no option was picked or filled.
        if (rightCol.getChildren().isEmpty()) {
            Label noOptions = new Label("-");
            noOptions.setStyle("-fx-font-size: 14px; -fx-text-fill: -color-text-muted;");
            rightCol.getChildren().add(noOptions);
        }

        Button placeOrderBtn = new Button(I18n.t("kiosk.placeOrder"));
        placeOrderBtn.getStyleClass().add("kiosk-place-order");
        placeOrderBtn.setMaxWidth(Double.MAX_VALUE);
        placeOrderBtn.setOnAction(e -> placeOrder());
        // Disabled with the navigation button while an order is being placed.
        placeOrderBtn.disableProperty().bind(nextBtn.disableProperty());
        VBox.setMargin(placeOrderBtn, new Insets(16, 0, 0, 0));
        reviewContent.getChildren().add(placeOrderBtn);
    }

    private void addReviewItemTo(VBox column, String label, String value) {
        VBox item = new VBox(2);
        item.getStyleClass().add("kiosk-summary-card");
        Label lbl = new Label(label);
        lbl.setStyle("-fx-font-size: 13px; -fx-font-weight: 600; -fx-text-fill: -color-text-muted;");
        Label val = new Label(value);
        val.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        val.setWrapText(true);
        item.getChildren().addAll(lbl, val);
        column.getChildren().add(item);
    }

    // ==================== NAVIGATION ====================

    private void goBack() {
        // There is no step before firstStep, so a non-dealer can't go back to the hidden customer
        // step.
        if (currentStep <= firstStep) return;
        currentStep--;
        // For non-dealers, never go below step 1
        if (currentStep == 0 && !state.isDealer()) currentStep = firstStep;
        updateStepUI();
    }

    private void goNext() {
        // Validate current step
        String error = validateCurrentStep();
        if (error != null) {
            showAlert(error);
            return;
        }
        // Step 6 is the last; from there the Next button places the order instead of calling this
        // method.
        if (currentStep >= 6) return;
        // Only the address, file and review steps are rebuilt on entry; the other steps keep their
        // controls and content between visits.
        currentStep++;
        // For non-dealers, skip step 0
        if (currentStep == 0 && !state.isDealer()) currentStep = 1;
        // Populate review when entering step 6
        if (currentStep == 6) populateReview();
        // Refresh address step when entering it (rebuilds columns with correct counts)
        if (currentStep == 4) refreshAddressStep();
        // Refresh paper apply-all row when entering file step
        if (currentStep == 5) refreshPaperApplyAllRow();
        updateStepUI();
    }

    /**
     * Returns a translated error message for the current step, or null to allow moving on; steps
     * 0, 3 and 6 have no check.
     */
    private String validateCurrentStep() {
        return switch (currentStep) {
            case 0 -> null; // Customer is optional
            case 1 -> {
                // Both a category and a product are required, and the category tap clears the
                // product, so a pick from the old category never passes.
                if (selectedCategory == null || selectedProduct == null) yield I18n.t("newOrder.selectCategory");
                yield null;
            }
            case 2 -> {
                // Validate multi-level combos have been fully traversed
                yield validateKioskMultiLevelCombos();
            }
            case 3 -> null; // Details has sensible defaults
            case 4 -> {
                // The Other form must be saved first; saving switches delivery to type 0, after
                // which the picked address lets the step pass.
                if (deliveryType == 2) yield I18n.t("newOrder.fillOtherAddr");
                // Billing is not required here; the review simply leaves it out when none is
                // picked.
                if (selectedDeliveryAddress == null) yield I18n.t("newOrder.selectDelivery");
                yield null;
            }
            case 5 -> {
                if (checkedFiles.isEmpty()) {
                    yield I18n.t("newOrder.selectFiles",
                            selectedProduct != null ? selectedProduct.getProduct_name() : "");
                }
                // Paper picks are only enforced with more than one paper option; with exactly one,
                // image files may go without an entry and their upload entry gets an empty paper
                // name.
                boolean hasPaperOpts = currentProductFields != null
                        && currentProductFields.getPaper_id() != null
                        && currentProductFields.getPaper_id().size() > 1;
                if (hasPaperOpts) {
                    for (File f : checkedFiles) {
                        // Example: with papers A and B, a ticked "a.jpg" without a pick blocks the
                        // step, while a ticked "a.pdf" never needs one.
                        if (isImageFile(f) && filePapers.get(f) == null) {
                            yield I18n.t("newOrder.selectPaper",
                                    selectedProduct != null ? selectedProduct.getProduct_name() : "");
                        }
                    }
                }
                yield null;
            }
            default -> null;
        };
    }

    /**
     * Redraws the chrome for currentStep: pane visibility, indicator classes, Back visibility, and
     * the Next button's text, style and action.
     */
    private void updateStepUI() {
        // Show/hide step scroll panes
        for (int i = 0; i < 7; i++) {
            boolean active = (i == currentStep);
            stepScrollPanes[i].setVisible(active);
            stepScrollPanes[i].setManaged(active);
        }

        // Update step indicator
        for (int i = 0; i < 7; i++) {
            // Both classes are removed first, so moving backwards clears the marks of steps after
            // the current one.
            stepContainers[i].getStyleClass().removeAll("kiosk-step-active", "kiosk-step-done");
            if (i == currentStep) {
                stepContainers[i].getStyleClass().add("kiosk-step-active");
            } else if (i < currentStep) {
                stepContainers[i].getStyleClass().add("kiosk-step-done");
            }
        }

        // Update connector lines
        for (int i = 0; i < stepLines.length; i++) {
            if (stepLines[i] != null) {
                stepLines[i].getStyleClass().remove("kiosk-step-done");
                if (i < currentStep) {
                    stepLines[i].getStyleClass().add("kiosk-step-done");
                }
            }
        }

        // Nav buttons
        backBtn.setVisible(currentStep > firstStep);
        backBtn.setManaged(currentStep > firstStep);

        // On the review step the Next button becomes a green place-order button, and its handler
        // is replaced, so pressing it calls placeOrder, not goNext.
        if (currentStep == 6) {
            nextBtn.setText(I18n.t("kiosk.placeOrder"));
            nextBtn.getStyleClass().remove("kiosk-nav-btn-primary");
            nextBtn.setStyle("-fx-background-color: #22c55e; -fx-text-fill: white;");
            nextBtn.setOnAction(e -> placeOrder());
        } else {
            nextBtn.setText(I18n.t("kiosk.next"));
            nextBtn.getStyleClass().add("kiosk-nav-btn-primary");
            nextBtn.setStyle("");
            nextBtn.setOnAction(e -> goNext());
        }

        stepLabel.setText(I18n.t(stepKeys[currentStep]));
    }

    // ==================== DATA LOADING ====================

    private void loadInitialData() {
        // Starts up to four independent requests; none waits for another and each applies its
        // result on the JavaFX thread when it arrives.
        String brandId = state.getBrandId();

        // Load categories
        ProductApi.getCategories(brandId)
                .thenAccept(resp -> Platform.runLater(() -> {
                    if (resp.getItems() != null) {
                        categoriesCache = resp.getItems();
                        populateCategoryTiles();
                    }
                })).exceptionally(ex -> {
                            log.warn("Failed to load categories: {}", ex.getMessage());
                            Platform.runLater(() -> {
                                if (getScene() != null && getScene().getWindow() != null) {
                            Toast.error(getScene().getWindow(), I18n.t("newOrder.failedLoadCategories"));
                                }
                            });
                            return null;
                        });

        // Load customers (dealer only)
        if (state.isDealer()) {
            // Customers are requested for the dealer's brand and dealer id with status 1; the
            // cards are drawn unfiltered when they arrive.
            Filter custFilter = new Filter();
            custFilter.setBrand_id(brandId);
            custFilter.setDealer_id(state.getDealerId());
            custFilter.setStatus(1);
            CustomerApi.getCustomers(custFilter)
                    .thenAccept(resp -> Platform.runLater(() -> {
                        if (resp.getItems() != null) {
                            customersCache = resp.getItems();
                            filterCustomers("");
                        }
                    })).exceptionally(ex -> {
                            log.warn("Failed to load customers: {}", ex.getMessage());
                            Platform.runLater(() -> {
                                if (getScene() != null && getScene().getWindow() != null) {
                            Toast.error(getScene().getWindow(), I18n.t("newOrder.failedLoadCustomers"));
                                }
                            });
                            return null;
                        });
        }

        // Load my addresses
        loadMyAddresses();

        // Load brand addresses
        Filter brandFilter = new Filter();
        brandFilter.setBrand_id(brandId);
        brandFilter.setStatus(1);
        // Brand addresses have no failure handler, so a failed call leaves the office-collect list
        // empty without a message.
        AddressApi.getBrandAddresses(brandFilter)
                .thenAccept(resp -> Platform.runLater(() -> {
                    if (resp.getItems() != null) brandAddressesCache = resp.getItems();
                }));
    }

    /**
     * Dealers fetch addresses by dealer id, everyone else by their photographer id passed as
     * customer id; also used to reload after an Other address is saved.
     */
    private void loadMyAddresses() {
        Filter addrFilter = new Filter();
        addrFilter.setBrand_id(state.getBrandId());
        addrFilter.setStatus(1);
        if (state.isDealer()) addrFilter.setDealer_id(state.getDealerId());
        else addrFilter.setCustomer_id(state.getPhotographerId());
        AddressApi.getAddresses(addrFilter)
                .thenAccept(resp -> Platform.runLater(() -> {
                    if (resp.getItems() != null) {
                        // A reply while step 4 is shown redraws it at once; otherwise the next
                        // entry into step 4 picks the new list up.
                        myAddressesCache = resp.getItems();
                        // If currently on address step, re-render
                        if (currentStep == 4) refreshAddressStep();
                    }
                })).exceptionally(ex -> {
                            log.warn("Failed to load addresses: {}", ex.getMessage());
                            return null;
                        });
    }

    /**
     * Fetched on every customer pick. A failure gives no message and leaves the list empty.
     */
    private void loadCustomerAddresses() {
        // The address step isn't redrawn here; entering step 4 through goNext shows whatever the
        // cache holds at that moment.
        if (selectedCustomer == null) return;
        Filter filter = new Filter();
        filter.setBrand_id(state.getBrandId());
        filter.setCustomer_id(selectedCustomer.getId());
        filter.setStatus(1);
        AddressApi.getAddresses(filter)
                .thenAccept(resp -> Platform.runLater(() -> {
                    if (resp.getItems() != null) {
                        customerAddressesCache = resp.getItems();
                    }
                }));
    }

    // ==================== PLACE ORDER ====================

    private void placeOrder() {
        // Validate the current step
        String error = validateCurrentStep();
        // At step 6 validateCurrentStep has no check, so this only stops a call made from an
        // earlier step.
        if (error != null && currentStep < 6) {
            showAlert(error);
            return;
        }

        CartItem item = buildCartItem();
        if (item == null) return;

        // Copied from the HashSet, so the file order, and the folder taken from the first file,
        // follow the set's iteration order.
        List<File> files = new ArrayList<>(checkedFiles);
        item.getFiles().addAll(files);
        // Sent as an empty list; per-file papers go with the upload job instead of the order.
        item.setMultiplepaperarray(new ArrayList<>());
        if (!files.isEmpty()) {
            item.setFilePath(files.get(0).getParent());
        }

        // Validate paper selection only when product has multiple paper options
        boolean hasPaperOptions = currentProductFields != null
                && currentProductFields.getPaper_id() != null
                && currentProductFields.getPaper_id().size() > 1;
        // Same rule as step 5, checked again on the list actually being sent.
        if (hasPaperOptions) {
            for (File f : files) {
                if (isImageFile(f) && filePapers.get(f) == null) {
                    showAlert(I18n.t("newOrder.selectPaper",
                            selectedProduct != null ? selectedProduct.getProduct_name() : ""));
                    return;
                }
            }
        }

        CreateOrderRequest req = buildOrderRequest();
        if (req == null) return;

        if (!files.isEmpty()) {
            req.setCustomer_folder_path(files.get(0).getParent());
        }
        // The cart item's delivery date set by buildCartItem is cleared, so the order carries its
        // date only at request level.
        item.setDelivery_date(null);
        req.setCartArr(List.of(item));

        // Log the full request object so we can see exactly what's being sent
        try {
            String payload = new ObjectMapper()
                    .writerWithDefaultPrettyPrinter().writeValueAsString(req);
            log.info("Kiosk createOrder request:\n{}", payload);
        } catch (Exception e) {
            log.warn("Could not serialize request: {}", e.getMessage());
        }

        // The button, and with it the review's own place-order button, is disabled during the
        // call to prevent a double submit, and re-enabled on both success and failure.
        nextBtn.setDisable(true);
        // The current text is kept so the button reads the same after the call, however it ends.
        String originalText = nextBtn.getText();
        nextBtn.setText(I18n.t("newOrder.placingOrder"));

        OrderApi.createOrder(req)
                .thenAccept(resp -> Platform.runLater(() -> {
                    nextBtn.setDisable(false);
                    nextBtn.setText(originalText);

                    // Success needs both the flag and the items; the items hold the new order's id
                    // and number, which the upload job needs.
                    if (resp.isSuccess() && resp.getItems() != null) {
                        UploadJob uploadJob = buildUploadJob(resp.getItems(), item);
                        // Files are queued only after the server accepted the order; the upload
                        // runs in the background and the dialog only says it has started.
                        boolean hasUpload = uploadJob != null && !uploadJob.getFiles().isEmpty();
                        if (hasUpload) {
                            UploadQueueManager.getInstance().enqueueOrder(uploadJob);
                        }
                        // Show success dialog
                        showOrderSuccessDialog(
                                resp.getItems().getOrder_number(), hasUpload);
                    } else {
                        showAlert(resp.getMessage() != null ? resp.getMessage() : I18n.t("newOrder.orderFailed"));
                    }
                })).exceptionally(ex -> {
                    // Failures of a dependent stage usually arrive wrapped in a
                    // CompletionException, so the cause's message is shown when there is one.
                    String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                    Platform.runLater(() -> {
                        nextBtn.setDisable(false);
                        nextBtn.setText(originalText);
                        showAlert("Error: " + msg);
                    });
                    return null;
                });
    }

    /**
     * Copies the picks into a CartItem: ids and names of category, product and fixed options,
     * trimmed and capped title and note, quantity, dates, paper list and dynamic fields. Returns
     * null after an alert when category or product is missing.
     */
    private CartItem buildCartItem() {
        if (selectedCategory == null || selectedProduct == null) {
            showAlert(I18n.t("newOrder.selectCategory"));
            return null;
        }
        CartItem item = new CartItem();
        item.setCategory_id(selectedCategory.getId());
        item.setProduct_id(selectedProduct.getId());
        item.setProduct_name(selectedProduct.getProduct_name());
        String t = titleField.getText().trim();
        // After trimming, a title over 255 characters keeps its first 255, and a note over 500
        // keeps its first 500.
        if (t.length() > 255) t = t.substring(0, 255);
        item.setTitle(t);
        item.setQuantity(orderQuantity);
        String note = noteArea.getText().trim();
        if (note.length() > 500) note = note.substring(0, 500);
        item.setNote(note);
        item.setUrgent(false);
        item.setStatus(1);
        item.setOrder_date(OffsetDateTime.now().format(DATE_FMT));
        item.setDelivery_date(calculateDeliveryDate());

        // Property IDs
        if (selectedSize != null) { item.setSize_id(selectedSize.getId()); item.setSize_display(selectedSize.getName()); }
        if (selectedCover != null) { item.setCover_id(selectedCover.getId()); item.setCover_display(selectedCover.getName()); }
        if (selectedPad != null) { item.setPad_id(selectedPad.getId()); item.setPad_display(selectedPad.getName()); }
        if (selectedBag != null) { item.setBag_id(selectedBag.getId()); item.setBag_display(selectedBag.getName()); }
        if (selectedLamination != null) { item.setLamination_id(selectedLamination.getId()); item.setLamination_display(selectedLamination.getName()); }

        // Paper list from product fields
        if (currentProductFields != null && currentProductFields.getPaper_id() != null) {
            // The product's full paper list goes with the item; the per-file picks are not part of
            // it.
            item.setPaperlist(currentProductFields.getPaper_id());
        }

        // Dynamic field values
        item.setOrderdynamicfield(collectDynamicFields());

        // Customer for dealer CartItem level
        if (state.isDealer() && selectedCustomer != null) {
            // customer_name carries an id: the picked customer's for a dealer, the photographer's
            // own otherwise; a dealer without a pick sends none.
            item.setCustomer_name(selectedCustomer.getId());
        } else if (state.isPhotographer()) {
            item.setCustomer_name(state.getPhotographerId());
        }

        return item;
    }

    /**
     * Fills the request-level fields with fixed payment "cash", status 1 and urgent false, then
     * maps the picked addresses to request fields by address type and role.
     */
    private CreateOrderRequest buildOrderRequest() {
        CreateOrderRequest req = new CreateOrderRequest();
        req.setBrand_id(state.getBrandId());
        req.setDealer_id(state.getDealerId());
        req.setOrder_placed_by(state.getUserId());
        req.setPayment("cash");
        req.setStatus(1);
        req.setOrder_date(OffsetDateTime.now().format(DATE_FMT));
        req.setUrgent(false);
        // Customer at request level: selected customer for dealers, own id for photographers
        if (state.isDealer() && selectedCustomer != null) {
            req.setCustomer_name(selectedCustomer.getId());
        } else if (state.isPhotographer()) {
            req.setCustomer_name(state.getPhotographerId());
        }
        req.setDelivery_date(calculateDeliveryDate());

        // Delivery address
        if (selectedDeliveryAddress != null) {
            // Delivery mapping: type 0 goes to delivery_myaddress_id for a dealer or a user
            // without a dealer id, and to customer_delivery_address_id for a user with one; type 1
            // goes to brand_address_id, type 3 to customer_delivery_address_id. Type 2 sets
            // nothing, and validation keeps it from getting here.
            switch (deliveryType) {
                case 0 -> { // my address
                    if (state.isDealer()) {
                        req.setDelivery_myaddress_id(selectedDeliveryAddress.getId());
                    } else if (state.getDealerId() != null && !state.getDealerId().isEmpty()) {
                        req.setCustomer_delivery_address_id(selectedDeliveryAddress.getId());
                    } else {
                        req.setDelivery_myaddress_id(selectedDeliveryAddress.getId());
                    }
                }
                case 1 -> req.setBrand_address_id(selectedDeliveryAddress.getId());
                case 3 -> req.setCustomer_delivery_address_id(selectedDeliveryAddress.getId());
            }
        }

        // Billing address
        if (selectedBillingAddress != null) {
            // Billing mapping: type 3 goes to customer_address_id; otherwise dealers use
            // shipping_address_id, users with a dealer id customer_address_id, and users without
            // one shipping_address_id.
            if (billingType == 3) {
                req.setCustomer_address_id(selectedBillingAddress.getId());
            } else {
                if (state.isDealer()) {
                    req.setShipping_address_id(selectedBillingAddress.getId());
                } else if (state.getDealerId() != null && !state.getDealerId().isEmpty()) {
                    req.setCustomer_address_id(selectedBillingAddress.getId());
                } else {
                    req.setShipping_address_id(selectedBillingAddress.getId());
                }
            }
        }

        return req;
    }

    // ==================== DELIVERY DATE CALCULATION ====================

    /**
     * Delivery date: base (expected_delivery) + max(expected_time from selected fixed fields).
     * If the total is 0 or less, defaults to 1 day.
     */
    private String calculateDeliveryDate() {
        // Example: expected_delivery 3 with a size of 2 days and a cover of 5 gives 3 + 5 = 8 days
        // from now; options without a time don't count, and a total of 0 or less, such as -2,
        // becomes 1.
        int productDays = 0;
        if (currentProductFields != null) {
            productDays = currentProductFields.getExpected_delivery();
        }
        List<Integer> expectedTimes = new ArrayList<>();
        if (selectedSize != null && selectedSize.getExpected_time() != null) expectedTimes.add(selectedSize.getExpected_time());
        if (selectedCover != null && selectedCover.getExpected_time() != null) expectedTimes.add(selectedCover.getExpected_time());
        if (selectedPad != null && selectedPad.getExpected_time() != null) expectedTimes.add(selectedPad.getExpected_time());
        if (selectedBag != null && selectedBag.getExpected_time() != null) expectedTimes.add(selectedBag.getExpected_time());
        if (selectedLamination != null && selectedLamination.getExpected_time() != null) expectedTimes.add(selectedLamination.getExpected_time());
        int maxFieldDays = expectedTimes.isEmpty() ? 0
                : expectedTimes.stream().max(Integer::compareTo).orElse(0);
        int totalDays = productDays + maxFieldDays;
        if (totalDays <= 0) totalDays = 1;
        // Counted from the current moment, so the time of day is kept and only the date moves
        // forward.
        return OffsetDateTime.now().plusDays(totalDays).format(DATE_FMT);
    }

    /** Collects dynamic submaster field values into CartItem.CartDynamicField list. */
    private List<CartItem.CartDynamicField> collectDynamicFields() {
        List<CartItem.CartDynamicField> fields = new ArrayList<>();
        collectDynamicFieldsFrom(dynamicFieldsBox, fields, 0);
        // Null rather than an empty list when nothing was filled; the review and the cart item
        // both accept null.
        return fields.isEmpty() ? null : fields;
    }

    /**
     * Walks the option controls depth-first: containers hand their children down first, then the
     * node's own id decides how it is read. Only VBox and HBox are entered, so FlowPane groups are
     * read as a whole by their id.
     */
    private void collectDynamicFieldsFrom(Node node, List<CartItem.CartDynamicField> fields, int seq) {
        // Recurse into containers
        if (node instanceof VBox vbox) {
            for (Node child : vbox.getChildren()) {
                // seq is a per-call position counter passed by value: a child gets the parent's
                // value plus its index, so a wrapper at 2 gives its label 2 and its text field 3.
                // It is only the fallback when the Submaster has no sequence number.
                collectDynamicFieldsFrom(child, fields, seq++);
            }
        } else if (node instanceof HBox hbox) {
            for (Node child : hbox.getChildren()) {
                collectDynamicFieldsFrom(child, fields, seq++);
            }
        }

        String id = node.getId();
        if (id == null) return;

        // Multi-level combo flow
        if (node instanceof FlowPane flowPane && id.startsWith("multiflow_")) {
            collectMultiLevelCombos(flowPane, fields, seq);
            return;
        }

        // FlowPane-based tile groups (combo, checkbox)
        if (node instanceof FlowPane flowPane && id.startsWith("sub_")) {
            // Without a Submaster on the pane, the field is named by the id after "sub_", which
            // substring 4 strips.
            Submaster sub = flowPane.getUserData() instanceof Submaster s ? s : null;
            for (Node child : flowPane.getChildren()) {
                // A tile group yields at most one field, its highlighted tile, while a checkbox
                // group yields one field per ticked box.
                if (child instanceof VBox tile && tile.getStyleClass().contains("kiosk-tile-selected")) {
                    Object userData = tile.getUserData();
                    if (userData instanceof Submaster.SubMasterDetail detail) {
                        CartItem.CartDynamicField f = new CartItem.CartDynamicField();
                        f.setName(sub != null ? sub.getSubmastername() : id.substring(4));
                        f.setValue(detail.getValue());
                        f.setType("combo");
                        f.setSequence_number(sub != null && sub.getSequence_number() != null ? sub.getSequence_number() : seq);
                        f.setParent_id(detail.getParent_id());
                        f.setConnectedId(detail.getConnectedId());
                        fields.add(f);
                    }
                }
                // Checkbox inside flowpane
                if (child instanceof CheckBox cb && cb.isSelected() && cb.getUserData() instanceof Submaster.SubMasterDetail detail) {
                    CartItem.CartDynamicField f = new CartItem.CartDynamicField();
                    f.setName(sub != null ? sub.getSubmastername() : id.substring(4));
                    f.setValue(detail.getValue());
                    f.setType("checkbox");
                    f.setSequence_number(sub != null && sub.getSequence_number() != null ? sub.getSequence_number() : seq);
                    f.setParent_id(detail.getParent_id());
                    f.setConnectedId(detail.getConnectedId());
                    fields.add(f);
                }
            }
            return;
        }

        // VBox-based radio groups
        if (node instanceof VBox vbox && id.startsWith("sub_")) {
            Submaster sub = vbox.getUserData() instanceof Submaster s ? s : null;
            for (Node child : vbox.getChildren()) {
                if (child instanceof RadioButton rb && rb.isSelected() && rb.getUserData() instanceof Submaster.SubMasterDetail detail) {
                    CartItem.CartDynamicField f = new CartItem.CartDynamicField();
                    f.setName(sub != null ? sub.getSubmastername() : id.substring(4));
                    f.setValue(detail.getValue());
                    f.setType("radio");
                    f.setSequence_number(sub != null && sub.getSequence_number() != null ? sub.getSequence_number() : seq);
                    f.setParent_id(detail.getParent_id());
                    f.setConnectedId(detail.getConnectedId());
                    fields.add(f);
                }
            }
            return;
        }

        // TextField / Spinner inputs
        if (!id.startsWith("sub_")) return;
        if (node instanceof TextField tf) {
            if (!tf.getText().trim().isEmpty()) {
                Submaster sub = tf.getUserData() instanceof Submaster s ? s : null;
                CartItem.CartDynamicField f = new CartItem.CartDynamicField();
                f.setName(sub != null ? sub.getSubmastername() : id.substring(4));
                f.setValue(tf.getText().trim());
                f.setType("text");
                f.setSequence_number(sub != null && sub.getSequence_number() != null ? sub.getSequence_number() : seq);
                if (sub != null) f.setConnectedId(sub.getConnectedId());
                fields.add(f);
            }
        } else if (node instanceof Spinner<?> sp) {
            Submaster sub = sp.getUserData() instanceof Submaster s ? s : null;
            CartItem.CartDynamicField f = new CartItem.CartDynamicField();
            f.setName(sub != null ? sub.getSubmastername() : id.substring(4));
            f.setValue(String.valueOf(sp.getValue()));
            f.setType("number");
            f.setSequence_number(sub != null && sub.getSequence_number() != null ? sub.getSequence_number() : seq);
            if (sub != null) f.setConnectedId(sub.getConnectedId());
            fields.add(f);
        }
    }

    /** Collects all multi-level combo selections from a multi-level flow pane as CartDynamicField entries.
     *  - First selected combo: type="multicombo"
     *  - Subsequent combos: type="childmulticombo" with parent_id
     *  - Skip any combo whose value starts with "Select " and contains the submaster name (placeholder)
     */
    private void collectMultiLevelCombos(FlowPane multiFlow, List<CartItem.CartDynamicField> fields, int seq) {
        // Reads cells in level order: the first picked level is sent as multicombo and every later
        // one as childmulticombo with its submaster's parent_id. Name and sequence come from the
        // Submaster on each combo.
        boolean isFirst = true;
        for (Node cell : multiFlow.getChildren()) {
            if (cell instanceof VBox cellBox) {
                ComboBox<Submaster.SubMasterDetail> cb = findComboInCell(cellBox);
                if (cb != null && cb.getValue() != null) {
                    Submaster.SubMasterDetail selected = cb.getValue();
                    Submaster sub = (Submaster) cb.getUserData();
                    if (sub == null) continue;

                    // Skip placeholder values like "Select ..."
                    String selVal = selected.getValue();
                    // Drops a picked value that reads like the prompt, such as "Select Cover" on a
                    // submaster named Cover.
                    if (selVal != null && selVal.startsWith("Select ") && selVal.contains(sub.getSubmastername())) {
                        continue;
                    }

                    CartItem.CartDynamicField f = new CartItem.CartDynamicField();
                    f.setName(sub.getSubmastername());
                    f.setValue(selVal);
                    f.setConnectedId(sub.getConnectedId());
                    f.setSequence_number(sub.getSequence_number());

                    if (isFirst) {
                        // Root combo — type multicombo
                        f.setType("multicombo");
                        isFirst = false;
                    } else {
                        // Child combo — type childmulticombo with parent_id
                        f.setType("childmulticombo");
                        f.setParent_id(sub.getParent_id());
                    }

                    fields.add(f);
                }
            }
        }
    }

    /** Finds the ComboBox inside a multi-level cell VBox (may be nested in an HBox) */
    @SuppressWarnings("unchecked")
    private ComboBox<Submaster.SubMasterDetail> findComboInCell(VBox cell) {
        // Same search as findKioskComboInCell: direct children first, then one HBox deep.
        for (Node child : cell.getChildren()) {
            if (child instanceof ComboBox) return (ComboBox<Submaster.SubMasterDetail>) child;
            if (child instanceof HBox hbox) {
                for (Node hc : hbox.getChildren()) {
                    if (hc instanceof ComboBox) return (ComboBox<Submaster.SubMasterDetail>) hc;
                }
            }
        }
        return null;
    }

    /** Builds an UploadJob from the order response for background file upload. */
    private UploadJob buildUploadJob(CreateOrderResponseItems resp, CartItem cartItem) {
        // Links the files to the created order by id and number; the order date string is
        // day-month-year.
        UploadJob job = new UploadJob();
        job.setOrderId(resp.getId());
        job.setOrderNumber(resp.getOrder_number());
        job.setBrandId(state.getBrandId());
        job.setOrderDate(LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
        job.setCreatedAt(System.currentTimeMillis());

        // FTP is used whenever a default FTP detail exists, and then the base URL is empty;
        // otherwise it is the bucket URL, or empty when that is unset.
        boolean useFtp = FtpUploaderService.getDefaultFtpDetail() != null;
        job.setUseFtp(useFtp);
        job.setBaseUrl(useFtp ? "" : (state.getBucketUrl() != null ? state.getBucketUrl() : ""));
        job.setBucketName(state.getBucketName());
        job.setBucketUrl(state.getBucketUrl());
        job.setUserId(state.getUserId());

        // The folder path is the parent of the cart's first file, the same folder placeOrder puts
        // on the request.
        if (!cartItem.getFiles().isEmpty()) {
            job.setCustomerFolderPath(cartItem.getFiles().get(0).getParent());
        }

        // Convert selected files (with paper info) to UploadFileEntry list
        List<UploadFileEntry> entries = new ArrayList<>();
        for (File f : cartItem.getFiles()) {
            // Files without a paper pick get an empty paper name.
            FixedField paper = filePapers.get(f);
            String paperName = paper != null ? paper.getName() : "";
            entries.add(new UploadFileEntry(f.getAbsolutePath(), f.getName(), paperName));
        }
        job.setFiles(entries);
        job.setTotalFiles(entries.size());
        // Starts queued with nothing done; UploadQueueManager takes over once placeOrder enqueues
        // it.
        job.setCompletedFiles(0);
        job.setStatus(UploadJob.Status.QUEUED);
        return job;
    }

    // ==================== HELPERS ====================

    /** Shows a styled modal alert dialog with a warning icon and a close button. */
    private void showAlert(String msg) {
        // Modal over the whole application and blocking until closed, so callers such as goNext go
        // on only after the user dismisses it.
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

        // Warning icon
        Label icon = new Label("\u26A0"); // ⚠
        icon.setStyle("-fx-font-size: 32px; -fx-padding: 0 0 4 0;");

        // Message — wrapping
        Label msgLabel = new Label(msg);
        msgLabel.setWrapText(true);
        msgLabel.setMaxWidth(340);
        msgLabel.setStyle("-fx-font-size: 14px; -fx-line-spacing: 2;");
        msgLabel.getStyleClass().add("text-body");

        StyledButton okBtn = StyledButton.primary(I18n.t("common.close"));
        okBtn.setMinWidth(100);
        okBtn.setOnAction(e -> dialog.close());

        HBox btnRow = new HBox(okBtn);
        btnRow.setAlignment(Pos.CENTER_RIGHT);
        btnRow.setPadding(new Insets(8, 0, 0, 0));

        VBox root = new VBox(10, icon, msgLabel, btnRow);
        root.setPadding(new Insets(24, 28, 20, 28));
        root.setAlignment(Pos.TOP_LEFT);
        root.getStyleClass().add("card");
        root.setMinWidth(380);
        root.setMaxWidth(420);
        root.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 24, 0, 0, 6);");

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        // Escape and Enter close it as well, so a keyboard can dismiss the alert without the
        // button.
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE || e.getCode() == KeyCode.ENTER) dialog.close();
        });
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        // The owner is set only when the screen has a window; otherwise the dialog opens without
        // one.
        if (getScene() != null && getScene().getWindow() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        dialog.showAndWait();
    }

    /**
     * Shows a compact success modal after order placement. User can navigate
     * to dashboard or start a new order.
     */
    private void showOrderSuccessDialog(String orderNumber, boolean uploading) {
        // Modal and owned by the primary stage, with the new-order and dashboard buttons as its
        // only controls; showAndWait returns after either closes it.
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

        // Success checkmark icon — compact
        Label icon = new Label("\u2713");
        icon.setStyle(
                "-fx-font-size: 32px; -fx-font-weight: bold; " +
                "-fx-text-fill: white; " +
                "-fx-background-color: #22c55e; " +
                "-fx-background-radius: 30; " +
                "-fx-min-width: 60; -fx-min-height: 60; " +
                "-fx-max-width: 60; -fx-max-height: 60; " +
                "-fx-alignment: center;"
        );

        HBox iconBox = new HBox(icon);
        iconBox.setAlignment(Pos.CENTER);

        // Title — compact
        Label titleLbl = new Label(I18n.t("kiosk.orderPlaced"));
        titleLbl.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: #0f172a;");

        // Order number — clean badge
        Label orderBadge = new Label("Order #" + orderNumber);
        orderBadge.setStyle(
                "-fx-background-color: #f0fdf4; " +
                "-fx-text-fill: #15803d; " +
                "-fx-font-weight: bold; " +
                "-fx-font-size: 16px; " +
                "-fx-padding: 8 20; " +
                "-fx-background-radius: 14; " +
                "-fx-border-color: #bbf7d0; " +
                "-fx-border-radius: 14; " +
                "-fx-border-width: 1;"
        );
        HBox badgeBox = new HBox(orderBadge);
        badgeBox.setAlignment(Pos.CENTER);

        // Upload status — only if files were selected
        VBox statusBox = new VBox(4);
        statusBox.setAlignment(Pos.CENTER);
        // The upload line appears only when files were queued.
        if (uploading) {
            Label uploadLabel = new Label(I18n.t("kiosk.uploading"));
            uploadLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #3b82f6;");
            statusBox.getChildren().add(uploadLabel);
        }

        // Buttons — compact, touch-friendly
        Button newOrderBtn = new Button(I18n.t("kiosk.newOrder"));
        newOrderBtn.getStyleClass().add("kiosk-place-order");
        newOrderBtn.setMaxWidth(Double.MAX_VALUE);
        // Closes first, then resets, so the wizard is back on its first step when the dialog is
        // gone.
        newOrderBtn.setOnAction(e -> {
            dialog.close();
            resetWizard();
        });

        StyledButton dashBtn = StyledButton.secondary(I18n.t("kiosk.goToDashboard"));
        dashBtn.setMaxWidth(Double.MAX_VALUE);
        dashBtn.setStyle(dashBtn.getStyle() + "-fx-font-size: 15px; -fx-padding: 12 24;");
        dashBtn.setOnAction(e -> {
            dialog.close();
            AppShell.getInstance().showDashboard();
        });

        VBox contentBox = new VBox(16, iconBox, titleLbl, badgeBox, statusBox, newOrderBtn, dashBtn);
        contentBox.setAlignment(Pos.CENTER);
        contentBox.setPadding(new Insets(36, 40, 28, 40));
        contentBox.getStyleClass().add("card");
        contentBox.setMinWidth(400);
        contentBox.setMaxWidth(400);
        contentBox.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.2), 28, 0, 0, 8); -fx-background-radius: 16; -fx-border-radius: 16;");

        Scene scene = new Scene(contentBox);
        scene.setFill(Color.TRANSPARENT);
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);

        dialog.initOwner(ScreenNavigator.getInstance().getPrimaryStage());
        dialog.showAndWait();
    }

    /** Resets all wizard state and returns to the first step for a new order. */
    private void resetWizard() {
        // Clear all selections
        selectedCustomer = null;
        selectedCategory = null;
        selectedProduct = null;
        selectedSize = null;
        selectedCover = null;
        selectedPad = null;
        selectedBag = null;
        selectedLamination = null;
        currentProductFields = null;
        allSubmasters = null;
        // Cleared in place, like the refill in loadProductFields, rather than replaced.
        allSubmastersRef.clear();
        orderQuantity = 1;
        deliveryType = 0;
        billingType = 0;
        selectedDeliveryAddress = null;
        selectedBillingAddress = null;

        // Clear files
        selectedFiles.clear();
        checkedFiles.clear();
        filePapers.clear();

        // Reset UI
        if (qtyLabel != null) qtyLabel.setText("1");
        if (titleField != null) titleField.clear();
        if (noteArea != null) {
            noteArea.clear();
            if (state.getBrand() != null && state.getBrand().getDefaultNote() != null) {
                noteArea.setText(state.getBrand().getDefaultNote());
            }
        }

        // Reset options content
        VBox optionsContent = getStepContent(2);
        optionsContent.getChildren().clear();
        Label hint = new Label(I18n.t("newOrder.selectProductHint"));
        hint.setStyle("-fx-font-size: 15px; -fx-text-fill: -color-text-muted;");
        optionsContent.getChildren().add(hint);

        // Repopulate lists
        populateCategoryTiles();
        productTilesPane.getChildren().clear();
        if (state.isDealer()) {
            filterCustomers("");
        }

        // Clear file list
        if (fileListBox != null) fileListBox.getChildren().clear();
        if (fileCountLabel != null) fileCountLabel.setText(I18n.t("kiosk.noFiles"));

        // Go back to first step
        currentStep = firstStep;
        updateStepUI();
    }

    /**
     * Images plus five archive and document types; the eleven match ALLOWED_EXT_LABELS and the set
     * used for dropped files.
     */
    private static boolean isAllowedFile(File f) {
        String name = f.getName().toLowerCase();
        int dot = name.lastIndexOf('.');
        if (dot < 0) return false;
        String ext = name.substring(dot);
        return IMAGE_EXTS.contains(ext) || Set.of(".psd", ".zip", ".rar", ".pdf", ".txt").contains(ext);
    }
}
