/*
 * Builds the JavaFX screen for composing and placing an order, either as product cart items with
 * per-item file lists (Step 1, then Step 2) or as a single folder upload. Catalogue, customer and
 * address data arrive through asynchronous API calls whose results are applied on the FX thread.
 * Step 1 turns the chosen product, fixed options, dynamic fields and addresses into CartItem
 * objects. Step 2 builds one file tab per cart item, keyed by cart item ID in shared maps that
 * submission reads back before queueing an UploadJob. Reorder and template prefill go through
 * reorderSource, which applyReorderFields consumes once after product fields arrive.
 */
package com.privivel.uploader.screens;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privivel.uploader.api.AddressApi;
import com.privivel.uploader.api.CustomerApi;
import com.privivel.uploader.api.MiscApi;
import com.privivel.uploader.api.OrderApi;
import com.privivel.uploader.api.ProductApi;
import com.privivel.uploader.components.FileGridPane;
import com.privivel.uploader.components.ImagePickerDialog;
import com.privivel.uploader.components.SearchableComboBox;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.components.Toast;
import com.privivel.uploader.config.AppConfig;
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
import com.privivel.uploader.model.DependentBundle;
import com.privivel.uploader.model.DependentFieldResponse;
import com.privivel.uploader.model.Filter;
import com.privivel.uploader.model.FixedField;
import com.privivel.uploader.model.LastAddressUsed;
import com.privivel.uploader.model.Order;
import com.privivel.uploader.model.OrderTemplate;
import com.privivel.uploader.model.Product;
import com.privivel.uploader.model.ProductCategory;
import com.privivel.uploader.model.ProductFieldResponse;
import com.privivel.uploader.model.State;
import com.privivel.uploader.model.Submaster;
import com.privivel.uploader.model.UploadFileEntry;
import com.privivel.uploader.model.UploadJob;
import com.privivel.uploader.navigation.ScreenNavigator;
import com.privivel.uploader.storage.SessionStorage;
import com.privivel.uploader.storage.TemplateStorage;
import com.privivel.uploader.upload.FtpUploaderService;
import com.privivel.uploader.upload.UploadQueueManager;
import com.privivel.uploader.util.NaturalOrderComparator;

import java.io.File;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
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
 * The whole UI sits in the BorderPane center as one VBox. Step 1, Step 2 and the folder pane are
 * stacked and switched by toggling visible and managed together, so hidden panes keep their state
 * and take no layout space.
 */
public class NewOrderScreen extends BorderPane {

	private static final Logger log = LoggerFactory.getLogger(NewOrderScreen.class);
	/**
	 * Seven fractional-second digits plus an offset. Order and delivery dates are written with
	 * this pattern, and getMaxDeliveryDate parses them back with it, so the two uses must keep the
	 * same pattern.
	 */
	private static final DateTimeFormatter DATE_FMT = DateTimeFormatter
			.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSXXX");

	/**
	 * Shared singleton read throughout for brand, dealer, photographer and user IDs, role checks,
	 * upload mode and the last used folder.
	 */
	private final AppState state = AppState.getInstance();
	/**
	 * Stays null until the dealer customer request succeeds. applyReorderFields checks it before
	 * matching a reorder customer, so a prefill that runs before customers load leaves the
	 * customer unselected at that point.
	 */
	private List<Customer> customersCache;
	/**
	 * Last list of the user's own addresses, assigned on each successful loadAddresses; each combo
	 * gets its own copy of it.
	 */
	private List<Address> myAddressesCache;
	/**
	 * Office (brand) addresses behind the Office Collect option, assigned once by loadInitialData.
	 */
	private List<Address> brandAddressesCache;
	/**
	 * Holds step1Pane, step2Pane and folderPane; only the pane with visible and managed set is
	 * shown.
	 */
	private StackPane contentArea;
	private VBox step1Pane;
	private VBox step2Pane;
	private StackPane folderPane;
	/**
	 * One tab per cart item, rebuilt from scratch by buildFileTabsForCart every time Step 2 is
	 * entered.
	 */
	private TabPane fileTabPane;

	// Step 1 controls
	private SearchableComboBox<ProductCategory> categoryCombo;
	/**
	 * Its action runs loadProductFields, which also reads this combo's value to drop replies for a
	 * product the user has since left.
	 */
	private SearchableComboBox<Product> productCombo;
	/**
	 * Dealer-only picker; its action runs onCustomerSelected, which reveals the customer-address
	 * rows and loads that customer's addresses.
	 */
	private SearchableComboBox<Customer> customerCombo;
	private VBox customerRow;
	private TextField titleField;
	/**
	 * Range 1 to 9999, starting at 1; the value goes straight into CartItem quantity and template
	 * quantity.
	 */
	private Spinner<Integer> quantitySpinner;
	private TextArea noteArea;
	/**
	 * Its direct children are the top-level dynamic field nodes. Dependent-field tagging, insert
	 * positions and value collection all work on this one level of children, so any new field must
	 * be added as a direct child.
	 */
	private VBox dynamicFieldsBox;
	/**
	 * Shown while no product is chosen; loadProducts and loadProductFields switch it on and off.
	 */
	private Label dynamicPlaceholder;
	/**
	 * The five fixed-option combos are each wrapped in a VBox by compactLabeled, and
	 * populateFixedCombo hides that parent VBox when the product offers no values.
	 */
	private SearchableComboBox<FixedField> sizeCombo;
	private SearchableComboBox<FixedField> coverCombo;
	private SearchableComboBox<FixedField> padCombo;
	private SearchableComboBox<FixedField> bagCombo;
	private SearchableComboBox<FixedField> laminationCombo;
	/**
	 * Product-fields reply for the product currently selected, or null after a category or product
	 * change. It supplies the paper list and expected_delivery days used when building a cart
	 * item.
	 */
	private ProductFieldResponse.ProductFieldResponseItems currentProductFields;

	// Delivery and billing controls
	private ToggleGroup deliveryToggleGroup;
	/**
	 * Delivery and billing choices are read by comparing getSelectedToggle() by identity with
	 * these radio fields, in validateAddresses, buildOrderRequest and saveAddressUsage.
	 */
	private RadioButton radDeliveryMyAddress;
	private RadioButton radDeliveryOffice;
	private RadioButton radDeliveryOther;
	private RadioButton radDeliveryCustAddress;
	private ComboBox<Address> deliveryMyAddressCombo;
	private ComboBox<Address> deliveryOfficeCombo;
	private ComboBox<Address> deliveryCustAddressCombo;
	/**
	 * Container for the inline new-address form, shown only while radDeliveryOther is selected.
	 */
	private VBox otherAddressPane;
	private TextField otherNameField;
	private TextField otherAddressField;
	private TextField otherZipField;
	private TextField otherPhoneField;
	private ComboBox<Country> otherCountryCombo;
	private SearchableComboBox<State> otherStateCombo;
	private SearchableComboBox<City> otherCityCombo;
	private ToggleGroup billingToggleGroup;
	private RadioButton radBillingMyAddress;
	private RadioButton radBillingCustAddress;
	private ComboBox<Address> billingMyAddressCombo;
	private ComboBox<Address> billingCustAddressCombo;
	/**
	 * Customer-address rows for billing and delivery stay hidden until onCustomerSelected sees a
	 * non-null customer.
	 */
	private VBox billingCustRow;
	private VBox deliveryCustRow;

	/**
	 * Submasters of the current product. Dependents are added to it when injected and removed
	 * again with their nodes, and multi-level combos search it to find the child level for a
	 * selected value.
	 */
	private List<Submaster> allSubmasters;
	/**
	 * Dependent bundles for the current product, replaced on every product-field load.
	 * resolveBundle searches this list, so it must be filled before any dependent trigger fires.
	 */
	private List<DependentBundle> dependentFieldArr = new ArrayList<>();

	/**
	 * Keys for values stored in a node's getProperties() map. Field id and instance go on every
	 * node built by buildSubmasterField; the dependent keys go only on injected dependent nodes.
	 */
	private static final String PROP_FIELD_SUB_ID = "field_sub_id";
	/**
	 * Instance number that tells apart two nodes built from the same submaster; it serves as the
	 * owner ID for dependents.
	 */
	private static final String PROP_FIELD_INSTANCE = "field_instance_id";
	/**
	 * ID of the selected option whose bundle injected this node; removal matches on this plus the
	 * owner.
	 */
	private static final String PROP_DEP_ID = "dependent_id";
	/**
	 * Instance number of the top-level node whose selection injected this dependent.
	 */
	private static final String PROP_DEP_OWNER = "dependent_owner";
	private static final String PROP_DEP_PARENT_ID = "dependent_parent_id";
	/**
	 * Sequence number given to the dependent at injection, later copied into the collected field
	 * by applyDepMeta.
	 */
	private static final String PROP_DEP_SEQ = "dep_seq";
	/**
	 * connectedId of the bundle that produced the dependent.
	 */
	private static final String PROP_DEP_CONNECTED = "dep_connectedId";
	/**
	 * Reset to 0 by renderDynamicFields and pre-incremented per built node, so the first node of a
	 * product gets instance "1".
	 */
	private int fieldInstanceCounter = 0;

	/**
	 * Wraps the fixed-option grid; renderFixedFields shows it only when at least one fixed list is
	 * non-empty.
	 */
	private HBox fixedFieldsRow;

	/**
	 * Ordered list of items to order. Step 2 makes one tab per entry, and the per-tab maps below
	 * are keyed by each entry's getCartItemID().
	 */
	private final List<CartItem> cart = new ArrayList<>();
	private ListView<CartItem> cartListView;
	private VBox cartSection;
	private StyledButton addToCartBtn;
	private StyledButton placeOrderBtn;

	// Folder mode controls
	private TextField folderPathField;
	private SearchableComboBox<Customer> folderCustomerCombo;
	private VBox folderCustomerRow;
	private ComboBox<Address> folderDeliveryCombo;
	private Label folderFileCountLabel;
	private StyledButton submitFolderBtn;

	/**
	 * Glob patterns for the FileChooser filter. They mirror IMAGE_EXTS plus the extra set in
	 * isAllowedFile, which covers drag-and-drop and folder scans that bypass the chooser.
	 */
	private static final String[] ALLOWED_EXTENSIONS = {
			"*.jpg", "*.jpeg", "*.png", "*.bmp", "*.tiff", "*.tif",
			"*.psd", "*.zip", "*.rar", "*.pdf", "*.txt"
	};

	/**
	 * Extensions carry the leading dot because callers compare against the substring from the last
	 * dot.
	 */
	private static final Set<String> IMAGE_EXTS = Set.of(".jpg", ".jpeg", ".png", ".bmp", ".tiff", ".tif");

	/** Returns true if the file has an image extension (eligible for paper selection). */
	private static boolean isImageFile(File f) {
		// Lower-casing first makes the test case-insensitive. Using the last dot means
		// "photo.final.JPG" yields ".jpg" and passes, while a name with no dot returns false.
		String name = f.getName().toLowerCase();
		int dot = name.lastIndexOf('.');
		return dot >= 0 && IMAGE_EXTS.contains(name.substring(dot));
	}

	/** Returns true if the file has an allowed extension for upload. */
	private static boolean isAllowedFile(File f) {
		// Same extension extraction as isImageFile; a name with no dot is rejected before
		// substring is called.
		String name = f.getName().toLowerCase();
		int dot = name.lastIndexOf('.');
		if (dot < 0) return false;
		String ext = name.substring(dot);
		// Images pass through IMAGE_EXTS; documents and archives pass through the second set,
		// which is rebuilt on each call.
		return IMAGE_EXTS.contains(ext)
				|| Set.of(".psd", ".zip", ".rar", ".pdf", ".txt").contains(ext);
	}

	/**
	 * Per cart item ID, the list that backs that tab's list and grid views. submitDetailOrder
	 * reads it back to learn which files remain.
	 */
	private final Map<String, ObservableList<File>> fileTabItems = new HashMap<>();

	/**
	 * Per cart item ID, the files currently ticked. Files enter it when added and leave it when
	 * unticked, removed or cleared.
	 */
	private final Map<String, Set<File>> fileTabChecked = new HashMap<>();

	/**
	 * Per cart item ID, the paper chosen for each image file; non-image files never get an entry.
	 */
	private final Map<String, Map<File, FixedField>> fileTabPapers = new HashMap<>();

	/**
	 * Bumped on each customer pick and captured by that pick's request, so a reply for an earlier
	 * customer that arrives late is dropped.
	 */
	private int customerAddressRequestId = 0;

	/**
	 * Order used to prefill the form, set by the reorder constructor or by loadTemplate and set to
	 * null once applyReorderFields has used it.
	 */
	private Order reorderSource;

	/**
	 * Remembered delivery choice from SessionStorage. Each address loader that matches its option
	 * consumes it by setting it to null, so it is applied at most once.
	 */
	private LastAddressUsed pendingRestore;

	// Background pool for image loading; shut down when the screen leaves the scene
	private final ExecutorService imageLoadExecutor = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r, "image-loader");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Synchronized wrapper because cell updates add tasks while cancelImageLoading iterates;
	 * iteration still needs the explicit lock taken there.
	 */
	private final List<Future<?>> imageLoadTasks = Collections.synchronizedList(new ArrayList<>());

	public NewOrderScreen() {
		// buildCenter must run before loadInitialData, because the loaders write into combos that
		// buildCenter creates.
		getStyleClass().add("main-root");
		setCenter(buildCenter());
		loadInitialData();
		// Removing the screen from its scene stops the thumbnail pool, interrupting running loads
		// and dropping queued ones.
		sceneProperty().addListener((obs, oldScene, newScene) -> {
			if (newScene == null) imageLoadExecutor.shutdownNow();
		});
	}

	public NewOrderScreen(Order reorderSource) {
		// Set before anything is built so loadInitialData skips the remembered address and the
		// category, product and customer loaders know to pre-select.
		this.reorderSource = reorderSource;
		getStyleClass().add("main-root");
		setCenter(buildCenter());
		// Runs before loadInitialData, but both are asynchronous; the fixed-field IDs it fetches
		// only matter if they land before applyReorderFields reads reorderSource.
		fetchOrderDetailsForReorder(reorderSource);
		loadInitialData();
		sceneProperty().addListener((obs, oldScene, newScene) -> {
			if (newScene == null) imageLoadExecutor.shutdownNow();
		});
	}

	/**
	 * Fetch full order details from the API to get size_id, cover_id, pad_id,
	 * bag_id and lamination_id, and store them on the reorder source.
	 */
	@SuppressWarnings("unchecked")
	private void fetchOrderDetailsForReorder(Order order) {
		OrderApi.getOrderDetails(order.getOrder_number(), state.getBrandId())
				.thenAccept(resp -> {
					// A missing reply or item body leaves reorderSource without fixed-field IDs,
					// so those combos keep their first items.
					if (resp == null || resp.getItems() == null) return;
					try {
						Object items = resp.getItems();
						Map<String, Object> detailMap;
						// The detail body may be one object or a list; for a list only its first
						// element is used, and any other shape ends here.
						if (items instanceof Map) {
							detailMap = (Map<String, Object>) items;
						} else if (items instanceof List<?> list && !list.isEmpty() && list.get(0) instanceof Map) {
							detailMap = (Map<String, Object>) list.get(0);
						} else {
							return;
						}

						// Setters run on the FX thread, the same thread as applyReorderFields. If
						// prefill has already happened, reorderSource is null and the late details
						// are ignored.
						Platform.runLater(() -> {
							if (reorderSource == null) return;

							// Extract fixed field IDs from API response. API may return IDs
							// as plain strings or as nested objects holding an "_id".
							extractFixedFieldId(detailMap, "size_id",        reorderSource::setSize_id);
							extractFixedFieldId(detailMap, "cover_id",       reorderSource::setCover_id);
							extractFixedFieldId(detailMap, "pad_id",         reorderSource::setPad_id);
							extractFixedFieldId(detailMap, "bag_id",         reorderSource::setBag_id);
							extractFixedFieldId(detailMap, "lamination_id",  reorderSource::setLamination_id);

							log.info("Reorder details fetched: size={}, cover={}, pad={}, bag={}, lam={}",
									reorderSource.getSize_id(), reorderSource.getCover_id(),
									reorderSource.getPad_id(), reorderSource.getBag_id(),
									reorderSource.getLamination_id());
						});
					} catch (Exception e) {
						// A malformed reply is only logged; the form simply gets no fixed-field
						// prefill.
						log.warn("Failed to parse order details for reorder: {}", e.getMessage());
					}
				})
				.exceptionally(ex -> {
					log.warn("Failed to fetch order details for reorder: {}", ex.getMessage());
					return null;
				});
	}

	/**
	 * Extract a fixed-field ID from the order details map.
	 * The API may return the ID as a plain string (e.g. {"pad_id": "id"})
	 * or as a nested object (e.g. {"pad_id": {"_id": "id", ...}}).
	 * This helper checks both patterns and calls the setter with the extracted ID.
	 */
	@SuppressWarnings("unchecked")
	private void extractFixedFieldId(Map<String, Object> map, String key,
									 Consumer<String> setter) {
		// An absent or null key leaves the setter uncalled, so any ID already on the order stays.
		Object val = map.get(key);
		if (val == null) return;

		// A blank string is treated as no value; a nested object counts only when its "_id" is a
		// String.
		if (val instanceof String s && !s.isBlank()) {
			// Top-level string ID
			setter.accept(s);
		} else if (val instanceof Map<?, ?> nested) {
			// Nested object: extract "_id" value
			Object id = nested.get("_id");
			if (id instanceof String s) setter.accept(s);
		}
	}

	/** Builds the main content area: header row (title + template buttons) + step and folder panes. */
	private VBox buildCenter() {
		// Spacing 0 so the header bar sits directly on top of the content stack.
		VBox center = new VBox(0);

		// ── Header row: Title | spacer | Load Template | Save Template ──
		Label title = new Label(I18n.t("newOrder.title"));
		title.getStyleClass().add("text-heading");

		Region topSpacer = new Region();
		HBox.setHgrow(topSpacer, Priority.ALWAYS);

		StyledButton loadTemplateBtn = StyledButton.ghost(I18n.t("newOrder.loadTemplate"));
		loadTemplateBtn.getStyleClass().add("btn-sm");
		loadTemplateBtn.setOnAction(e -> showTemplateMenu(loadTemplateBtn));

		StyledButton saveTemplateBtn = StyledButton.ghost(I18n.t("newOrder.saveTemplate"));
		saveTemplateBtn.getStyleClass().add("btn-sm");
		saveTemplateBtn.setOnAction(e -> saveCurrentAsTemplate());

		HBox topBar = new HBox(12, title, topSpacer, loadTemplateBtn, saveTemplateBtn);
		topBar.setAlignment(Pos.CENTER_LEFT);
		topBar.setPadding(new Insets(16, 24, 8, 24));

		// ── Build all panes, only one will be visible at a time ──
		step1Pane = buildStep1Pane();
		step2Pane = buildStep2Pane();
		folderPane = buildFolderPane();

		// Stacking order does not matter for display because at most one pane is visible and
		// managed at a time.
		contentArea = new StackPane(step1Pane, step2Pane, folderPane);

		// Default: Step 2 (file selection / cart) — hidden until "Next" is clicked
		step2Pane.setVisible(false);
		step2Pane.setManaged(false);
		folderPane.setVisible(false);
		folderPane.setManaged(false);

		// In folder mode, show folder pane instead of step1
		boolean isFolderMode = "folder_mode".equals(state.getUploadMode());
		if (isFolderMode) {
			step1Pane.setVisible(false);
			step1Pane.setManaged(false);
			folderPane.setVisible(true);
			folderPane.setManaged(true);
		}

		// Lets the stacked panes take all height below the header bar.
		VBox.setVgrow(contentArea, Priority.ALWAYS);

		center.getChildren().addAll(topBar, contentArea);
		return center;
	}

	/** Show Step 1 (product selection), hide Step 2 & Folder.
	 *  Does NOT clear cart — user returns to step 1 to add more items. */
	private void showStep1() {
		// Returning to Step 1 leaves the Step 2 tabs in place, but they are rebuilt from the cart
		// the next time Step 2 opens.
		step1Pane.setVisible(true);
		step1Pane.setManaged(true);
		step2Pane.setVisible(false);
		step2Pane.setManaged(false);
		folderPane.setVisible(false);
		folderPane.setManaged(false);
	}

	/** Show Step 2 (file selection / cart), hide Step 1 & Folder. */
	private void showStep2() {
		// Tabs are rebuilt from each cart item's own file list on every entry, replacing the
		// per-item maps, so files added in a tab are carried only once submitDetailOrder writes
		// them back to the item.
		step1Pane.setVisible(false);
		step1Pane.setManaged(false);
		step2Pane.setVisible(true);
		step2Pane.setManaged(true);
		folderPane.setVisible(false);
		folderPane.setManaged(false);
		buildFileTabsForCart();
	}

	// =========================================================================
	// STEP 1: PRODUCT SELECTION (3-column: Order Details | Product Options | Delivery)
	// =========================================================================

	private VBox buildStep1Pane() {
		// ── LEFT COLUMN: Order Details ──
		VBox leftCol = new VBox(6);
		// Left column of Step 1: customer, category, product, title, quantity and note.
		leftCol.getStyleClass().add("form-section");
		leftCol.setPadding(new Insets(10));

		Label leftTitle = new Label(I18n.t("newOrder.orderDetails"));
		leftTitle.getStyleClass().add("form-section-title");

		// Customer picker (dealers only)
		customerCombo = new SearchableComboBox<>(I18n.t("newOrder.searchCustomer"));
		customerCombo.setMaxWidth(Double.MAX_VALUE);
		customerCombo.getStyleClass().add("compact-combo");
		customerCombo.setLabelExtractor(NewOrderScreen::customerLabel);
		customerCombo.setOnAction(this::onCustomerSelected);
		customerRow = compactLabeled(I18n.t("newOrder.customer"), customerCombo);
		// Visible and managed together for dealers only; for other roles the row takes no space.
		customerRow.setVisible(state.isDealer());
		customerRow.setManaged(state.isDealer());

		// Category
		categoryCombo = new SearchableComboBox<>(I18n.t("newOrder.searchCategory"));
		categoryCombo.setMaxWidth(Double.MAX_VALUE);
		categoryCombo.getStyleClass().add("compact-combo");
		// Picking a category reloads products and clears the product, fixed and dynamic fields.
		categoryCombo.setOnAction(this::loadProducts);

		// Product
		productCombo = new SearchableComboBox<>(I18n.t("newOrder.searchProduct"));
		productCombo.setMaxWidth(Double.MAX_VALUE);
		productCombo.getStyleClass().add("compact-combo");
		// Picking a product fetches its fixed and dynamic fields.
		productCombo.setOnAction(this::loadProductFields);

		// Title
		titleField = new TextField();
		titleField.setPromptText(I18n.t("newOrder.titlePrompt"));
		titleField.getStyleClass().add("compact-field");

		// Quantity
		quantitySpinner = new Spinner<>(1, 9999, 1);
		// Editable, so typed values are accepted as well as arrow steps.
		quantitySpinner.setEditable(true);
		quantitySpinner.getStyleClass().add("compact-spinner");
		quantitySpinner.setMaxWidth(Double.MAX_VALUE);

		// Note
		noteArea = new TextArea();
		noteArea.setPromptText(I18n.t("newOrder.notePrompt"));
		noteArea.setPrefRowCount(4);
		noteArea.getStyleClass().add("compact-textarea");
		// Brand default note is prefilled when present; resetProductForm puts it back after each
		// add to cart.
		if (state.getBrand() != null && state.getBrand().getDefaultNote() != null) {
			noteArea.setText(state.getBrand().getDefaultNote());
		}

		leftCol.getChildren().addAll(leftTitle,
				customerRow,
				compactLabeled(I18n.t("newOrder.category"), categoryCombo),
				compactLabeled(I18n.t("newOrder.product"), productCombo),
				compactLabeled(I18n.t("newOrder.titleField"), titleField),
				compactLabeled(I18n.t("newOrder.qty"), quantitySpinner),
				compactLabeled(I18n.t("newOrder.note"), noteArea));

		// ── CENTER COLUMN: Product Options ──
		VBox centerCol = new VBox(6);
		centerCol.getStyleClass().add("form-section");
		centerCol.setPadding(new Insets(10));

		Label centerTitle = new Label(I18n.t("newOrder.productOptions"));
		centerTitle.getStyleClass().add("form-section-title");

		// All five fixed combos start empty; populateFixedCombo fills them once product fields
		// arrive.
		sizeCombo = createFixedFieldCombo(I18n.t("newOrder.size"));
		coverCombo = createFixedFieldCombo(I18n.t("newOrder.cover"));
		padCombo = createFixedFieldCombo(I18n.t("newOrder.pad"));
		bagCombo = createFixedFieldCombo(I18n.t("newOrder.bag"));
		laminationCombo = createFixedFieldCombo(I18n.t("newOrder.lamination"));

		// 2-column grid: Size|Cover / Pad|Bag / Lam
		GridPane fixedGrid = new GridPane();
		fixedGrid.setHgap(6);
		fixedGrid.setVgap(4);
		ColumnConstraints halfCol = new ColumnConstraints();
		halfCol.setPercentWidth(50);
		halfCol.setHgrow(Priority.ALWAYS);
		// Second column is set up by an instance-initializer anonymous subclass with the same
		// settings as halfCol.
		fixedGrid.getColumnConstraints().addAll(halfCol, new ColumnConstraints() {{ setPercentWidth(50); setHgrow(Priority.ALWAYS); }});

		VBox sizeBox = compactLabeled(I18n.t("newOrder.size"), sizeCombo);
		VBox coverBox = compactLabeled(I18n.t("newOrder.cover"), coverCombo);
		VBox padBox = compactLabeled(I18n.t("newOrder.pad"), padCombo);
		VBox bagBox = compactLabeled(I18n.t("newOrder.bag"), bagCombo);
		VBox lamBox = compactLabeled(I18n.t("newOrder.lamination"), laminationCombo);

		fixedGrid.addRow(0, sizeBox, coverBox);
		fixedGrid.addRow(1, padBox, bagBox);
		// Lamination sits alone in the third row, left column.
		fixedGrid.addRow(2, lamBox);

		// Hidden until renderFixedFields finds at least one non-empty fixed list.
		fixedFieldsRow = new HBox(fixedGrid);
		fixedFieldsRow.setVisible(false);
		fixedFieldsRow.setManaged(false);
		HBox.setHgrow(fixedGrid, Priority.ALWAYS);

		dynamicFieldsBox = new VBox(6);
		dynamicPlaceholder = new Label(I18n.t("newOrder.selectProductHint"));
		dynamicPlaceholder.getStyleClass().add("compact-label");
		// Inline style keeps the hint muted and padded 20px above and below.
		dynamicPlaceholder.setStyle("-fx-text-fill: -color-text-muted; -fx-padding: 20 0;");

		// Order matters: fixed options sit above dynamic fields, and the placeholder sits last.
		centerCol.getChildren().addAll(centerTitle, fixedFieldsRow, dynamicFieldsBox, dynamicPlaceholder);

		// ── RIGHT COLUMN: Delivery & Billing ──
		VBox rightCol = buildAddressSection();

		// ── Wrap all 3 columns in ScrollPanes for independent scrolling ──
		ScrollPane leftScroll = wrapColumnScroll(leftCol);
		ScrollPane centerScroll = wrapColumnScroll(centerCol);
		ScrollPane rightScroll = wrapColumnScroll(rightCol);

		HBox threeColumns = new HBox(10, leftScroll, centerScroll, rightScroll);
		HBox.setHgrow(leftScroll, Priority.ALWAYS);
		HBox.setHgrow(centerScroll, Priority.ALWAYS);
		HBox.setHgrow(rightScroll, Priority.ALWAYS);
		// Min/max: left & right get more room for form content
		leftScroll.setMinWidth(230);
		leftScroll.setMaxWidth(320);
		leftScroll.setPrefWidth(280);
		centerScroll.setMinWidth(230);
		centerScroll.setPrefWidth(300);
		rightScroll.setMinWidth(250);
		rightScroll.setMaxWidth(340);
		rightScroll.setPrefWidth(290);

		// ── Cart section (multi-cart mode only) ──
		addToCartBtn = StyledButton.secondary("+ Add to Cart");
		addToCartBtn.getStyleClass().add("compact-btn");
		addToCartBtn.setOnAction(e -> addToCart());
		addToCartBtn.setVisible(state.isMulticartItem());
		addToCartBtn.setManaged(state.isMulticartItem());

		cartListView = new ListView<>();
		cartListView.setPrefHeight(64);
		cartListView.setMaxHeight(80);
		// Each cell owns one remove button and reuses it; the handler reads getItem() at click
		// time, so it removes the row's current item.
		cartListView.setCellFactory(lv -> {
			return new ListCell<CartItem>() {
				private final Button removeBtn = new Button("✕");
				{
					removeBtn.getStyleClass().addAll("btn", "btn-ghost");
					removeBtn.setStyle("-fx-font-size: 10px; -fx-padding: 2 6;");
					removeBtn.setOnAction(e -> {
						CartItem item = getItem();
						if (item != null) {
							// Removes from the cart list itself, then refreshCartList copies the
							// cart into a new list for display.
							cart.remove(item);
							refreshCartList();
						}
					});
				}

				@Override
				protected void updateItem(CartItem item, boolean empty) {
					super.updateItem(item, empty);
					// Empty or reused cells are cleared, or a scrolled cell would keep the
					// previous row's graphic.
					if (empty || item == null) {
						setText(null);
						setGraphic(null);
					} else {
						Label label = new Label(item.toString());
						Region spacer = new Region();
						HBox.setHgrow(spacer, Priority.ALWAYS);
						HBox row = new HBox(8, label, spacer, removeBtn);
						row.setAlignment(Pos.CENTER_LEFT);
						setGraphic(row);
					}
				}
			};
		});

		// The label is created with an initializer block that adds its style class; the section
		// stays hidden until the cart has items.
		cartSection = new VBox(4,
				new Label(I18n.t("newOrder.cartItems")) {{ getStyleClass().add("compact-label"); }},
				cartListView);
		cartSection.setVisible(false);
		cartSection.setManaged(false);

		// Bottom: [+ Add to Cart] ... [Next: Select Files]
		StyledButton nextBtn = StyledButton.primary(I18n.t("newOrder.nextSelectFiles"));
		// goToStep2 validates multi-level fields and addresses and builds the first cart item when
		// the cart is empty.
		nextBtn.setOnAction(e -> goToStep2());
		nextBtn.setMaxWidth(Double.MAX_VALUE);
		// Anonymous spacer region grows to push Next to the right of Add to Cart.
		HBox bottomBar = new HBox(10, addToCartBtn, new Region() {{ HBox.setHgrow(this, Priority.ALWAYS); }}, nextBtn);
		bottomBar.setAlignment(Pos.CENTER_LEFT);
		HBox.setHgrow(nextBtn, Priority.ALWAYS);

		// Step 1 pane
		VBox pane = new VBox(10);
		pane.setPadding(new Insets(0, 16, 16, 16));
		pane.getChildren().addAll(threeColumns, cartSection, bottomBar);
		// The three columns take the spare height; the cart list and bottom bar keep their
		// preferred heights.
		VBox.setVgrow(threeColumns, Priority.ALWAYS);

		return pane;
	}

    /**
     * Right column: four delivery options and two billing options, each radio followed by content
     * that is shown only while it is selected.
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
        // Only one delivery option can be chosen; buildOrderRequest maps the selected radio to
        // request fields.
        deliveryToggleGroup = new ToggleGroup();

        // === 4. Customer's Address ===
        radDeliveryCustAddress = new RadioButton(I18n.t("newOrder.customerAddress"));
        radDeliveryCustAddress.setToggleGroup(deliveryToggleGroup);
        radDeliveryCustAddress.setStyle("-fx-font-size: 11px;");
        deliveryCustAddressCombo = createAddressCombo();
        VBox deliveryCustAddressContent = wrapAddressComboWithDetail(deliveryCustAddressCombo);
        deliveryCustAddressContent.setPadding(new Insets(0, 0, 4, 0));
        // Hidden at start; the selection listener reveals it when its radio is picked.
        setManagedVisible(deliveryCustAddressContent, false);

        deliveryCustRow = new VBox(2, radDeliveryCustAddress, deliveryCustAddressContent);
        // Row visibility follows customerCombo; the inner content follows the radio.
        deliveryCustRow.setVisible(false); // Hidden by default
        deliveryCustRow.setManaged(false);

        // === 1. My Address (default) ===
        radDeliveryMyAddress = new RadioButton(I18n.t("newOrder.myAddress"));
        radDeliveryMyAddress.setToggleGroup(deliveryToggleGroup);
        radDeliveryMyAddress.setStyle("-fx-font-size: 11px;");
        deliveryMyAddressCombo = createAddressCombo();
        VBox deliveryMyAddressContent = wrapAddressComboWithDetail(deliveryMyAddressCombo);
        deliveryMyAddressContent.setPadding(new Insets(0, 0, 4, 0));
        setManagedVisible(deliveryMyAddressContent, false);

        // === 2. Office Collect ===
        radDeliveryOffice = new RadioButton(I18n.t("newOrder.officeCollect"));
        radDeliveryOffice.setToggleGroup(deliveryToggleGroup);
        radDeliveryOffice.setStyle("-fx-font-size: 11px;");
        deliveryOfficeCombo = createAddressCombo();
        VBox deliveryOfficeContent = wrapAddressComboWithDetail(deliveryOfficeCombo);
        deliveryOfficeContent.setPadding(new Insets(0, 0, 4, 0));
        setManagedVisible(deliveryOfficeContent, false);

        // === 3. Other Address ===
        radDeliveryOther = new RadioButton(I18n.t("newOrder.otherAddress"));
        radDeliveryOther.setToggleGroup(deliveryToggleGroup);
        radDeliveryOther.setStyle("-fx-font-size: 11px;");
        // The other-address form starts hidden and shows only for radDeliveryOther.
        otherAddressPane = buildOtherAddressForm();
        setManagedVisible(otherAddressPane, false);

        // Toggle visibility on delivery selection
        deliveryToggleGroup.selectedToggleProperty().addListener((obs, old, sel) -> {
            setManagedVisible(deliveryMyAddressContent, sel == radDeliveryMyAddress);
            setManagedVisible(deliveryOfficeContent, sel == radDeliveryOffice);
            setManagedVisible(otherAddressPane, sel == radDeliveryOther);
            setManagedVisible(deliveryCustAddressContent, sel == radDeliveryCustAddress);
        });

        // Default selection: My Address
        radDeliveryMyAddress.setSelected(true);

        // Display order differs from option numbering: the customer row sits first, then options
        // 1, 2 and 3. The numbers are the option codes that saveAddressUsage stores.
        VBox deliveryCol = new VBox(3,
                deliveryCustRow, // Customer's address
                radDeliveryMyAddress, deliveryMyAddressContent, // My address (default)
                radDeliveryOffice, deliveryOfficeContent, // Office Collect
                radDeliveryOther, otherAddressPane // Other Address
        );

        // === BILLING ADDRESS ===
        Separator sep = new Separator();
        // Inline padding puts 4px above and below the divider.
        sep.setStyle("-fx-padding: 4 0;");

        Label billingLabel = new Label(I18n.t("newOrder.billingAddress"));
        billingLabel.getStyleClass().add("compact-label");
        billingLabel.setStyle("-fx-font-size: 10px; -fx-letter-spacing: 0.5px;");
        // Billing has only two options, own address or customer address, and no office or
        // other-address choice.
        billingToggleGroup = new ToggleGroup();

        // === 4. Customer's Address ===
        radBillingCustAddress = new RadioButton(I18n.t("newOrder.customerAddress"));
        radBillingCustAddress.setToggleGroup(billingToggleGroup);
        radBillingCustAddress.setStyle("-fx-font-size: 11px;");
        billingCustAddressCombo = createAddressCombo();
        VBox billingCustAddressContent = wrapAddressComboWithDetail(billingCustAddressCombo);
        billingCustAddressContent.setPadding(new Insets(0, 0, 4, 0));
        setManagedVisible(billingCustAddressContent, false);

        // Hidden until onCustomerSelected sees a customer, same as the delivery customer row.
        billingCustRow = new VBox(2, radBillingCustAddress, billingCustAddressContent);
        billingCustRow.setVisible(false); // Hidden by default
        billingCustRow.setManaged(false);

        // === 1. My Address (default) ===
        radBillingMyAddress = new RadioButton(I18n.t("newOrder.myAddress"));
        radBillingMyAddress.setToggleGroup(billingToggleGroup);
        radBillingMyAddress.setStyle("-fx-font-size: 11px;");
        billingMyAddressCombo = createAddressCombo();
        VBox billingMyAddressContent = wrapAddressComboWithDetail(billingMyAddressCombo);
        billingMyAddressContent.setPadding(new Insets(0, 0, 4, 0));
        setManagedVisible(billingMyAddressContent, false);

        // Same ordering rule as delivery: this listener must be registered before radBillingMyAddress is
        // selected, or billingMyAddressContent stays hidden.
        billingToggleGroup.selectedToggleProperty().addListener((obs, old, sel) -> {
            setManagedVisible(billingMyAddressContent, sel == radBillingMyAddress);
            setManagedVisible(billingCustAddressContent, sel == radBillingCustAddress);
        });

        // Default billing choice; the listener above has already been registered, so its content
        // shows.
        radBillingMyAddress.setSelected(true);

        VBox billingCol = new VBox(3,
                billingCustRow, // Customer's address
                radBillingMyAddress, billingMyAddressContent // My address (default)
        );

        // Delivery block, separator, then billing block.
        section.getChildren().addAll(
                sectionTitle,
                deliveryLabel, deliveryCol,
                sep,
                billingLabel, billingCol);
        return section;
    }

    /**
     * Sets visible and managed together so a hidden node also leaves the layout.
     */
    private static void setManagedVisible(Node node, boolean show) {
        node.setVisible(show);
        node.setManaged(show);
    }

    /**
     * Inline form for an address not yet saved; its values go into the order request directly, or
     * through saveOtherAddress into the user's own list.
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

        otherCountryCombo = new ComboBox<>();
        otherCountryCombo.setPromptText(I18n.t("addresses.countryPrompt"));
        otherCountryCombo.getStyleClass().add("compact-combo");
        otherCountryCombo.setMaxWidth(Double.MAX_VALUE);
        // Each country change reloads states and clears states and cities through loadStates.
        otherCountryCombo.setOnAction(e -> {
            Country c = otherCountryCombo.getValue();
            if (c != null)
                loadStates(c.getId());
        });

        otherStateCombo = new SearchableComboBox<>(I18n.t("addresses.searchState"));
        otherStateCombo.getStyleClass().add("compact-combo");
        otherStateCombo.setMaxWidth(Double.MAX_VALUE);
        // Each state change reloads cities for that state.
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
            if (resp.getItems() != null) {
                otherCountryCombo.setItems(FXCollections.observableArrayList(resp.getItems()));
            }
        }));
        return form;
    }

    // Loaders for the "Other Address" form
    private void loadStates(String countryId) {
        // Both dependent combos are cleared first, because a new country makes any chosen state
        // and city invalid.
        otherStateCombo.clear();
        otherCityCombo.clear();
        otherStateCombo.setLoading(true, I18n.t("newOrder.loadingStates"));
        // The reply is applied on the FX thread; a null item list leaves the combo empty with
        // loading turned off.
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
            return null;
        });
    }

    private void loadCities(String stateId) {
        // Clearing first stops a city from the previous state staying selected while the new list
        // loads.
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

    private void saveOtherAddress() {
        // Every required field is trimmed, so whitespace-only input counts as empty.
        String name = otherNameField.getText().trim();
        String addr = otherAddressField.getText().trim();
        Country country = otherCountryCombo.getValue();
        State st = otherStateCombo.getValue();
        String zip = otherZipField.getText().trim();
        City city = otherCityCombo.getValue();
        // Name, address, country, state, city and zip are required; phone is optional and may be
        // sent empty.
        if (name.isEmpty() || addr.isEmpty() || country == null
                || st == null
                || city == null
                || zip.isEmpty()) {
            showAlert(I18n.t("newOrder.fillOtherAddr"));
            return;
        }

        // New address belongs to the active brand, and also to the dealer when the user is one.
        Address newAddr = new Address();
        newAddr.setName(name);
        newAddr.setAddress(addr);
        newAddr.setCountry_id(country.getId());
        newAddr.setState_id(st.getId());
        newAddr.setCity_id(city.getId());
        newAddr.setZipcode(zip);
        newAddr.setPhone_no(otherPhoneField.getText().trim());
        newAddr.setBrand_id(state.getBrandId());
        if (state.isDealer())
            newAddr.setDealer_id(state.getDealerId());

        AddressApi.createAddress(newAddr).thenAccept(resp -> Platform.runLater(() -> {
            // On success the own-address list reloads with this name preselected, and delivery
            // switches to My Address so the saved entry is used instead of the inline form.
            if (resp.isSuccess()) {
                Toast.success(getScene().getWindow(), I18n.t("newOrder.addressSaved"));
                loadAddresses(name);
                radDeliveryMyAddress.setSelected(true);
            } else {
                // Server message is shown when there is one, otherwise a generic failure text.
                Toast.error(getScene().getWindow(),
                        resp.getMessage() != null ? resp.getMessage() : I18n.t("newOrder.addressSaveFailed"));
            }
        }));
    }

    private ComboBox<Address> createAddressCombo() {
        // Shared factory for every address combo, so list rows and the closed button look the same
        // everywhere.
        ComboBox<Address> cb = new ComboBox<>();
        cb.setPromptText(I18n.t("newOrder.selectAddress"));
        cb.getStyleClass().add("compact-combo");
        cb.setMaxWidth(Double.MAX_VALUE);
        cb.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(Address a, boolean empty) {
                super.updateItem(a, empty);
                if (empty || a == null) {
                    setText(null);
                    setGraphic(null);
                    // Empty or reused cells also reset their border, or a reused cell would keep a
                    // divider line.
                    setStyle("-fx-border-color: transparent;");
                } else {
                    // Non-blank parts are joined with different separators: name N, address A, zip
                    // Z and phone P give "N  •  A - Z  |  ☎ P", and with only A and P the result
                    // is "A  |  ☎ P".
                    StringBuilder sb = new StringBuilder();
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
        // The closed combo shows only the name, and an empty string when the name is null, to stay
        // narrow.
        cb.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(Address a, boolean empty) {
                super.updateItem(a, empty);
                if (empty || a == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(a.getName() != null ? a.getName() : "");
                    setGraphic(null);
                }
            }
        });
        return cb;
    }

    /** Wrap an address combo with a detail label that shows the selected address */
    private VBox wrapAddressComboWithDetail(ComboBox<Address> cb) {
        // The detail label starts hidden and takes no space until the combo holds a value.
        Label detailLabel = new Label();
        detailLabel.setWrapText(true);
        detailLabel.setStyle(
                "-fx-font-size: 11px; -fx-text-fill: -color-text-muted; " +
                        "-fx-padding: 6 8; -fx-background-color: derive(-color-bg-subtle, -3%); -fx-background-radius: 4;");
        detailLabel.setMaxWidth(Double.MAX_VALUE);
        detailLabel.setVisible(false);
        detailLabel.setManaged(false);

        // Rebuilds the text on each value change and hides the label again when the value is
        // cleared.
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
            // The zip joins with " - " only after an address line, else on its own line: name N
            // with zip Z gives "N\nZ", while N, A and Z give "N\nA - Z".
            if (newVal.getZipcode() != null && !newVal.getZipcode().isBlank()) {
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

        // Combo above, detail below; callers add padding and visibility to this VBox.
        return new VBox(4, cb, detailLabel);
    }

    private SearchableComboBox<FixedField> createFixedFieldCombo(String prompt) {
        // Prompt is built from the lower-cased label, so "Size" becomes "Search size...".
        SearchableComboBox<FixedField> cb = new SearchableComboBox<>("Search " + prompt.toLowerCase() + "...");
        cb.getStyleClass().add("compact-combo");
        cb.setMaxWidth(Double.MAX_VALUE);
        return cb;
    }

    /**
     * Step 2 layout: header, tabs of per-item file lists, and Back and Place Order buttons.
     */
    private VBox buildStep2Pane() {
        VBox pane = new VBox(0);

        Label stepLabel = new Label(I18n.t("newOrder.step2"));
        stepLabel.getStyleClass().add("compact-label");
        stepLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-padding: 12 24 8 24;");

        // Tab pane for per-item file uploads
        fileTabPane = new TabPane();
        // Tabs cannot be closed; items are removed from the cart only in Step 1.
        fileTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        VBox.setVgrow(fileTabPane, Priority.ALWAYS);

        // Bottom button bar
        StyledButton backBtn = StyledButton.secondary("← Back");
        // Back keeps the cart and the form; Step 2 tabs are rebuilt when the user returns.
        backBtn.setOnAction(e -> showStep1());

        placeOrderBtn = StyledButton.primary(I18n.t("newOrder.placeOrder"));
        // Submission reads the file state of every tab, not only the visible one.
        placeOrderBtn.setOnAction(e -> submitDetailOrder());
        HBox.setHgrow(placeOrderBtn, Priority.ALWAYS);
        placeOrderBtn.setMaxWidth(Double.MAX_VALUE);

        HBox buttons = new HBox(12, backBtn, placeOrderBtn);
        buttons.setPadding(new Insets(8, 24, 12, 24));

        pane.getChildren().addAll(stepLabel, fileTabPane, buttons);
        VBox.setVgrow(fileTabPane, Priority.ALWAYS);
        return pane;
    }

    private void buildFileTabsForCart() {
        // Clears the old tabs first; buildFileTabContent replaces each item's entries in the
        // shared file maps.
        fileTabPane.getTabs().clear();
        for (int i = 0; i < cart.size(); i++) {
            CartItem item = cart.get(i);
            // A null product name falls back to a 1-based label, so the third item would read
            // "Item 3".
            String tabTitle = item.getProduct_name() != null ? item.getProduct_name() : "Item " + (i + 1);
            Tab tab = new Tab(tabTitle);
            tab.setClosable(false);
            tab.setContent(buildFileTabContent(item));
            fileTabPane.getTabs().add(tab);
        }
    }

    private VBox buildFileTabContent(CartItem item) {
        // Per-tab state lives in local collections that the cell factory, toolbar, grid and drag
        // handlers all close over, and the same objects are put into the shared maps read at
        // submission.
        VBox content = new VBox(6);
        content.setPadding(new Insets(10));

        // Paper selectors appear only when the item's product has a non-empty paper list.
        boolean hasPaper = item.getPaperlist() != null && !item.getPaperlist().isEmpty();
        List<FixedField> paperOptionsList = hasPaper ? item.getPaperlist() : Collections.emptyList();

        // Starts from a copy of the item's files, with every one of them ticked.
        ObservableList<File> fileItems = FXCollections.observableArrayList(item.getFiles());
        Set<File> checkedFiles = new HashSet<>(fileItems);
        Map<File, FixedField> filePapers = new HashMap<>();

        // Keyed by cart item ID, replacing whatever an earlier build of this tab stored.
        fileTabItems.put(item.getCartItemID(), fileItems);
        fileTabChecked.put(item.getCartItemID(), checkedFiles);
        fileTabPapers.put(item.getCartItemID(), filePapers);

        // One-element array so lambdas can change the flag although Java captures only effectively
        // final locals.
        boolean[] showImages = {false};

        // Paper combo width for consistent alignment
        final double PAPER_COMBO_WIDTH = 220;

        // Custom cell: checkbox | name | spacer | paper combo (fixed width) | size
        ListView<File> fileListView = new ListView<>(fileItems);
        fileListView.setStyle("-fx-background-color: white; -fx-border-color: #e0e0e0; -fx-border-radius: 4;");
        VBox.setVgrow(fileListView, Priority.ALWAYS);
        fileListView.setPrefHeight(400);

        Label countLabel = new Label("0 / 0 Selected");
        countLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");

        // Counts only files still in the list, so a ticked file that was later removed is not
        // counted; 3 files with 2 ticked show "2 / 3 Selected".
        Runnable updateCount = () -> {
            int total = fileItems.size();
            int selected = (int) fileItems.stream().filter(checkedFiles::contains).count();
            countLabel.setText(selected + " / " + total + " Selected");
        };

        // Custom cell factory
        fileListView.setCellFactory(lv -> new ListCell<File>() {
            private final CheckBox cb = new CheckBox();
            private final Label nameLabel = new Label();
            private final Label sizeLabel = new Label();
            private final SearchableComboBox<FixedField> paperCb = new SearchableComboBox<>("Paper...");
            private final StackPane paperSlot = new StackPane();
            private final ImageView thumb = new ImageView();
            private final Label removeBtn = new Label("×");
            private final HBox row = new HBox(8);

            {
                // Remove button styling
                removeBtn.setStyle("-fx-font-size: 15px; -fx-text-fill: #94a3b8; -fx-cursor: hand; -fx-padding: 0 4;");
                removeBtn.setOnMouseEntered(e -> removeBtn.setStyle("-fx-font-size: 15px; -fx-text-fill: #ef4444; -fx-cursor: hand; -fx-padding: 0 4;"));
                removeBtn.setOnMouseExited(e -> removeBtn.setStyle("-fx-font-size: 15px; -fx-text-fill: #94a3b8; -fx-cursor: hand; -fx-padding: 0 4;"));

                row.setAlignment(Pos.CENTER_LEFT);
                row.setPadding(new Insets(2, 6, 2, 6));
                nameLabel.getStyleClass().add("file-list-name");
                nameLabel.setMinWidth(80);
                sizeLabel.getStyleClass().add("file-list-size");
                sizeLabel.setMinWidth(60);
                sizeLabel.setAlignment(Pos.CENTER_RIGHT);
                cb.getStyleClass().add("file-list-cb");
                // Paper combo: fixed width, searchable via SearchableComboBox
                paperCb.setItems(paperOptionsList);
                paperCb.setLabelExtractor(FixedField::toString);
                paperCb.setPrefWidth(PAPER_COMBO_WIDTH);
                paperCb.setMinWidth(PAPER_COMBO_WIDTH);
                paperCb.setMaxWidth(PAPER_COMBO_WIDTH);

                // Paper slot: fixed-width container so all cells align
                paperSlot.setPrefWidth(hasPaper ? PAPER_COMBO_WIDTH : 0);
                paperSlot.setMinWidth(hasPaper ? PAPER_COMBO_WIDTH : 0);
                paperSlot.setMaxWidth(hasPaper ? PAPER_COMBO_WIDTH : 0);
                paperSlot.setAlignment(Pos.CENTER_LEFT);

                // Thumbnail for images
                thumb.setFitWidth(60);
                thumb.setFitHeight(60);
                thumb.setPreserveRatio(true);
                thumb.setSmooth(true);
            }

            @Override
            protected void updateItem(File file, boolean empty) {
                super.updateItem(file, empty);
                // Empty cells drop their graphic so a reused cell shows nothing.
                if (empty || file == null) {
                    setGraphic(null);
                    return;
                }
                nameLabel.setText(file.getName());
                // Integer KB first; above 1024 KB it shows MB with one decimal, so 1,572,864 bytes
                // is 1536 KB and reads "1.5 MB", while exactly 1024 KB still reads "1024 KB".
                long kb = file.length() / 1024;
                sizeLabel.setText(kb > 1024 ? String.format("%.1f MB", kb / 1024.0) : kb + " KB");
                cb.setSelected(checkedFiles.contains(file));
                // Ticking or unticking updates the shared checked set and the counter for this
                // file only.
                cb.setOnAction(e -> {
                    if (cb.isSelected()) checkedFiles.add(file); else checkedFiles.remove(file);
                    updateCount.run();
                });

                Region spacer = new Region();
                HBox.setHgrow(spacer, Priority.ALWAYS);

                // Paper combo: only for image files, inside fixed-width slot
                paperSlot.getChildren().clear();
                if (hasPaper && isImageFile(file)) {
                    // The handler is detached while this file's stored paper is shown, then
                    // attached again bound to this file, so the previous file's handler cannot
                    // receive the value.
                    paperCb.setOnAction(null);
                    paperCb.setValue(filePapers.get(file));
                    paperCb.setOnAction(() -> {
                        FixedField sel = paperCb.getValue();
                        // Clearing the combo removes the entry, which submitDetailOrder treats as
                        // no paper chosen.
                        if (sel != null) filePapers.put(file, sel); else filePapers.remove(file);
                    });
                    paperSlot.getChildren().add(paperCb);
                }

                // Remove button
                removeBtn.setOnMouseClicked(e -> {
                    fileItems.remove(file);
                    checkedFiles.remove(file);
                    filePapers.remove(file);
                    updateCount.run();
                });

                // Layout: [cb][nameLabel(fixed)][spacer][paperSlot(fixed)][sizeLabel][removeBtn]
                row.getChildren().setAll(cb, nameLabel, spacer, paperSlot, sizeLabel, removeBtn);

                // Thumbnail (only if showImages is on)
                thumb.setImage(null);
                if (showImages[0] && isImageFile(file)) {
                    row.getChildren().add(thumb);
                    // Load image asynchronously with cancellation support
                    Future<?> task = imageLoadExecutor.submit(() -> {
                        try {
                            Image img = new Image(file.toURI().toString(), 60, 60, true, true, false);
                            // A failed decode leaves the thumbnail blank instead of raising an
                            // error.
                            if (!img.isError()) {
                                Platform.runLater(() -> {
                                    if (getItem() == file) thumb.setImage(img);
                                });
                            }
                        } catch (Exception ignored) {}
                    });
                    // Finished loads are dropped as new ones come, so the list holds only live tasks.
                    imageLoadTasks.removeIf(Future::isDone);
                    imageLoadTasks.add(task);
                }

                setGraphic(row);
            }
        });

        // Helper to apply default paper to files without individual selection
        Runnable applyDefaultPaper = () -> {
            if (!hasPaper) return;
            if (item.getPaper_id() == null || item.getPaper_id().isBlank()) return;
            FixedField defaultPaper = paperOptionsList.stream()
                    .filter(p -> item.getPaper_id().equals(p.getId()))
                    .findFirst().orElse(null);
            if (defaultPaper == null) return;
            for (File f : fileItems) {
                if (isImageFile(f) && !filePapers.containsKey(f)) {
                    filePapers.put(f, defaultPaper);
                }
            }
        };

        // View mode: false = list, true = grid
        boolean[] gridMode = {ViewModePreference.isGrid()};

        // Holder so the helpers below can call the refresh runnable that is assigned later
        Runnable[] refreshActiveViewHolder = new Runnable[1];

        // Add helpers — set initial directory to last used folder
        Runnable addFilesHelper = () -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle(I18n.t("common.selectFiles"));
            chooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("Allowed Files", ALLOWED_EXTENSIONS));
            String lastPath = state.getLastFolderPath();
            if (lastPath != null) {
                File lastDir = new File(lastPath);
                if (lastDir.isDirectory()) chooser.setInitialDirectory(lastDir);
            }
            List<File> files = chooser.showOpenMultipleDialog(
                    ScreenNavigator.getInstance().getPrimaryStage());
            if (files != null && !files.isEmpty()) {
                // The folder of the first picked file becomes the starting folder for the next
                // chooser.
                state.setLastFolderPath(files.get(0).getParent());
                for (File f : files) {
                    if (!fileItems.contains(f)) { fileItems.add(f); checkedFiles.add(f); }
                }
                fileItems.sort(NaturalOrderComparator.BY_FILE_NAME);
                applyDefaultPaper.run();
                updateCount.run();
                if (refreshActiveViewHolder[0] != null) refreshActiveViewHolder[0].run();
            }
        };
        // Adds the allowed, non-hidden files at the top level of the chosen folder; subfolders are
        // not walked.
        Runnable addFolderHelper = () -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle(I18n.t("common.browseFolder"));
            String lastPath = state.getLastFolderPath();
            if (lastPath != null) {
                File lastDir = new File(lastPath);
                if (lastDir.isDirectory()) chooser.setInitialDirectory(lastDir);
            }
            File dir = chooser.showDialog(
                    ScreenNavigator.getInstance().getPrimaryStage());
            if (dir != null) {
                state.setLastFolderPath(dir.getAbsolutePath());
                addFilesFromFolder(dir, fileItems, checkedFiles, updateCount);
                applyDefaultPaper.run();
                if (refreshActiveViewHolder[0] != null) refreshActiveViewHolder[0].run();
            }
        };

        // Toolbar
        StyledButton browseFilesBtn = StyledButton.secondary(I18n.t("common.browseFiles"));
        browseFilesBtn.getStyleClass().add("compact-btn");
        browseFilesBtn.setOnAction(e -> addFilesHelper.run());

        StyledButton browseFolderBtn = StyledButton.secondary(I18n.t("common.browseFolder"));
        browseFolderBtn.getStyleClass().add("compact-btn");
        browseFolderBtn.setOnAction(e -> addFolderHelper.run());

        CheckBox selectAllCb = new CheckBox(I18n.t("common.selectAll"));
        selectAllCb.setSelected(true);
        selectAllCb.setStyle("-fx-font-size: 11px;");
        // Ticking fills the checked set with every listed file; unticking empties it entirely.
        selectAllCb.setOnAction(e -> {
            if (selectAllCb.isSelected()) checkedFiles.addAll(fileItems); else checkedFiles.clear();
            updateCount.run();
            if (refreshActiveViewHolder[0] != null) refreshActiveViewHolder[0].run(); else fileListView.refresh();
        });

        StyledButton clearBtn = StyledButton.ghost(I18n.t("common.clearAll"));
        clearBtn.getStyleClass().add("compact-btn");
        // Empties list, ticks and papers for this tab only; other cart items keep their files.
        clearBtn.setOnAction(e -> {
            fileItems.clear();
            checkedFiles.clear();
            filePapers.clear();
            updateCount.run();
            if (refreshActiveViewHolder[0] != null) refreshActiveViewHolder[0].run();
        });

        CheckBox showImagesCb = new CheckBox(I18n.t("common.displayImages"));
        showImagesCb.setStyle("-fx-font-size: 11px;");
        // Turning images off cancels pending thumbnail loads before the list refreshes.
        showImagesCb.setOnAction(e -> {
            showImages[0] = showImagesCb.isSelected();
            if (!showImages[0]) cancelImageLoading();
            if (refreshActiveViewHolder[0] != null) refreshActiveViewHolder[0].run(); else fileListView.refresh();
        });

        // View toggle (list vs grid)
        Label listToggle = new Label("☰");
        listToggle.getStyleClass().addAll("view-toggle", "view-toggle-left");
        Label gridToggle = new Label("▦");
        gridToggle.getStyleClass().addAll("view-toggle", "view-toggle-right");
        // In grid mode the image checkbox is hidden, since it affects only the list view's
        // thumbnails.
        if (gridMode[0]) {
            gridToggle.getStyleClass().add("view-toggle-active");
            showImagesCb.setVisible(false); showImagesCb.setManaged(false);
        } else {
            listToggle.getStyleClass().add("view-toggle-active");
        }

        HBox viewToggle = new HBox(0, listToggle, gridToggle);
        viewToggle.setAlignment(Pos.CENTER_LEFT);

        Region spacer1 = new Region();
        HBox.setHgrow(spacer1, Priority.ALWAYS);

        HBox toolbar = new HBox(8, browseFilesBtn, browseFolderBtn, selectAllCb, clearBtn,
                showImagesCb, viewToggle, spacer1, countLabel);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(4, 0, 4, 0));

        // Paper All row
        HBox paperRow = new HBox();
        if (hasPaper) {
            Label paperLabel = new Label(I18n.t("newOrder.paperTypeAll"));
            paperLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666; -fx-padding: 0 6 0 0;");
            SearchableComboBox<FixedField> paperAllCombo = new SearchableComboBox<>(I18n.t("newOrder.selectPaperAll"));
            paperAllCombo.setItems(paperOptionsList);
            paperAllCombo.setLabelExtractor(FixedField::toString);
            paperAllCombo.setPrefWidth(260); paperAllCombo.setMaxWidth(260);
            // Unlike applyDefaultPaper, this overwrites every image file's paper, including ones
            // chosen one by one, and also becomes the item's default paper ID.
            paperAllCombo.setOnAction(() -> {
                FixedField sel = paperAllCombo.getValue();
                if (sel != null) {
                    item.setPaper_id(sel.getId());
                    for (File f : fileItems) {
                        if (isImageFile(f)) filePapers.put(f, sel);
                    }
                    if (refreshActiveViewHolder[0] != null) refreshActiveViewHolder[0].run(); else fileListView.refresh();
                }
            });
            paperRow.getChildren().addAll(paperLabel, paperAllCombo);
            paperRow.setAlignment(Pos.CENTER_LEFT);
            paperRow.setPadding(new Insets(2, 0, 4, 0));
        }

        // Empty state label (stacked on top of list, shows when empty)
        Label emptyLabel = new Label(I18n.t("newOrder.noFilesYet"));
        emptyLabel.setStyle("-fx-text-fill: #aaa; -fx-font-size: 12px; -fx-text-alignment: center;");
        emptyLabel.setAlignment(Pos.CENTER);

        // Drag overlay (shown during drag-and-drop)
        Label dragOverlay = new Label(I18n.t("newOrder.dropFilesHere"));
        dragOverlay.setStyle("-fx-background-color: rgba(59,130,246,0.08); -fx-border-color: #3b82f6; -fx-border-style: dashed; -fx-border-width: 2; -fx-border-radius: 8; -fx-background-radius: 8; -fx-text-fill: #3b82f6; -fx-font-size: 14px; -fx-font-weight: bold; -fx-alignment: center;");
        dragOverlay.setMaxWidth(Double.MAX_VALUE);
        dragOverlay.setMaxHeight(Double.MAX_VALUE);
        dragOverlay.setVisible(false);
        // Mouse-transparent so the overlay never takes the drop event from the content pane.
        dragOverlay.setMouseTransparent(true);

        // ── Grid view ──
        FileGridPane fileGridPane = new FileGridPane(fileItems, checkedFiles, filePapers,
                paperOptionsList, hasPaper,
                imageLoadExecutor, imageLoadTasks, updateCount,
                updateCount);
        // Start with the correct view mode
        fileGridPane.setVisible(gridMode[0]);
        fileGridPane.setManaged(gridMode[0]);
        fileListView.setVisible(!gridMode[0]);
        fileListView.setManaged(!gridMode[0]);
        if (gridMode[0]) fileGridPane.refresh();

        // ── Refresh helper (respects current view mode) ──
        Runnable refreshActiveView = () -> {
            if (gridMode[0]) fileGridPane.refresh(); else fileListView.refresh();
        };
        refreshActiveViewHolder[0] = refreshActiveView;

        // View toggle handlers
        listToggle.setOnMouseClicked(e -> {
            // Clicking the active mode does nothing; otherwise the views, style classes and image
            // checkbox swap.
            if (!gridMode[0]) return;
            gridMode[0] = false;
            listToggle.getStyleClass().add("view-toggle-active");
            gridToggle.getStyleClass().remove("view-toggle-active");
            fileListView.setVisible(true); fileListView.setManaged(true);
            fileGridPane.setVisible(false); fileGridPane.setManaged(false);
            showImagesCb.setVisible(true); showImagesCb.setManaged(true);
            fileListView.refresh();
        });
        gridToggle.setOnMouseClicked(e -> {
            if (gridMode[0]) return;
            gridMode[0] = true;
            gridToggle.getStyleClass().add("view-toggle-active");
            listToggle.getStyleClass().remove("view-toggle-active");
            fileGridPane.setVisible(true); fileGridPane.setManaged(true);
            fileListView.setVisible(false); fileListView.setManaged(false);
            showImagesCb.setVisible(false); showImagesCb.setManaged(false);
            fileGridPane.refresh();
        });

        // Stack: list behind, empty label + drag overlay on top
        StackPane listWithEmpty = new StackPane(fileListView, fileGridPane, emptyLabel, dragOverlay);
        VBox.setVgrow(listWithEmpty, Priority.ALWAYS);

        // Show empty label when file list is empty, hide when has files
        emptyLabel.visibleProperty().bind(javafx.beans.binding.Bindings.isEmpty(fileItems));
        emptyLabel.mouseTransparentProperty().bind(javafx.beans.binding.Bindings.isNotEmpty(fileItems));

        // ── Drag and drop ──
        content.setOnDragOver(event -> {
            // Copy is accepted only when the drag carries files, and the overlay shows only then.
            if (event.getDragboard().hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY);
                dragOverlay.setVisible(true);
            }
            event.consume();
        });
        content.setOnDragExited(event -> {
            dragOverlay.setVisible(false);
            event.consume();
        });
        // Dropped folders are expanded one level; single files pass through isAllowedFile because
        // the chooser's filter does not apply to drops.
        content.setOnDragDropped(event -> {
            dragOverlay.setVisible(false);
            Dragboard db = event.getDragboard();
            if (db.hasFiles()) {
                for (File dropped : db.getFiles()) {
                    if (dropped.isDirectory()) {
                        addFilesFromFolder(dropped, fileItems, checkedFiles, updateCount);
                    } else if (isAllowedFile(dropped) && !fileItems.contains(dropped)) {
                        fileItems.add(dropped);
                        checkedFiles.add(dropped);
                    }
                }
                // After a drop the whole list is sorted by natural name order, the default paper
                // is applied, and the active view refreshed.
                fileItems.sort(NaturalOrderComparator.BY_FILE_NAME);
                applyDefaultPaper.run();
                updateCount.run();
                refreshActiveView.run();
                event.setDropCompleted(true);
            } else {
                event.setDropCompleted(false);
            }
            event.consume();
        });

        // Sets the initial "n / n Selected" text before the tab is shown.
        updateCount.run();
        content.getChildren().addAll(toolbar, paperRow, listWithEmpty);
        return content;
    }

    private void addFilesFromFolder(File dir, ObservableList<File> fileItems, Set<File> checkedFiles, Runnable updateCount) {
        // listFiles returns null for an unreadable folder or a path that is not a folder, which
        // skips the whole block.
        File[] found = dir.listFiles((d, name) -> isAllowedFile(new File(d, name)));
        if (found != null) {
            // Sorted within the folder, so its files keep natural order when appended after what
            // is already listed.
            Arrays.sort(found, NaturalOrderComparator.BY_FILE_NAME);
            for (File f : found) {
                // Hidden files are skipped, and duplicates already in the list are not added
                // twice.
                if (!f.isHidden() && !fileItems.contains(f)) {
                    fileItems.add(f);
                    checkedFiles.add(f);
                }
            }
            updateCount.run();
        }
    }

    private void cancelImageLoading() {
        // Lock on the synchronized list while iterating; cancel(true) interrupts loads already
        // running.
        synchronized (imageLoadTasks) {
            for (Future<?> task : imageLoadTasks) task.cancel(true);
            imageLoadTasks.clear();
        }
    }

    private StackPane buildFolderPane() {
        // Folder mode form: folder path, file count, customer for dealers, delivery address and
        // submit.
        VBox pane = new VBox(12);
        pane.setPadding(new Insets(0, 24, 24, 24));

        Label header = new Label(I18n.t("newOrder.folderUpload"));
        header.getStyleClass().add("text-label");
        header.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;");

        // Folder path
        folderPathField = new TextField();
        folderPathField.setPromptText(I18n.t("newOrder.folderPrompt"));
        folderPathField.getStyleClass().add("text-field-styled");
        // The path field takes the spare width beside the Browse button.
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
        // Uses labeled, not compactLabeled, so folder mode keeps the larger form labels.
        folderCustomerRow = labeled(I18n.t("newOrder.customer"), folderCustomerCombo);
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
        folderDragOverlay.setMouseTransparent(true);

        StackPane wrapper = new StackPane(pane, folderDragOverlay);
        // The drop target is accepted only when at least one dragged item is a folder.
        wrapper.setOnDragOver(e -> {
            if (e.getDragboard().hasFiles()) {
                boolean hasDir = e.getDragboard().getFiles().stream().anyMatch(File::isDirectory);
                if (hasDir) {
                    e.acceptTransferModes(TransferMode.COPY);
                    folderDragOverlay.setVisible(true);
                }
            }
            e.consume();
        });
        wrapper.setOnDragExited(e -> { folderDragOverlay.setVisible(false); e.consume(); });
        // Only the first folder in the drop is used; plain files are ignored.
        wrapper.setOnDragDropped(e -> {
            folderDragOverlay.setVisible(false);
            Dragboard db = e.getDragboard();
            if (db.hasFiles()) {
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
        // The chooser opens at the last used folder only while that path still is a folder.
        String last = state.getLastFolderPath();
        if (last != null) {
            File lastDir = new File(last);
            if (lastDir.isDirectory()) chooser.setInitialDirectory(lastDir);
        }
        File dir = chooser.showDialog(ScreenNavigator.getInstance().getPrimaryStage());
        if (dir != null) {
            // Sets the path, remembers the folder and refreshes the count shown under it.
            folderPathField.setText(dir.getAbsolutePath());
            state.setLastFolderPath(dir.getAbsolutePath());
            updateFolderFileCount(dir);
        }
    }

    private void updateFolderFileCount(File dir) {
        // Counts top-level regular files that are not hidden and have an allowed extension, the
        // same filter that submitFolderOrder and buildFolderUploadJob use.
        File[] files = dir.listFiles(f -> f.isFile() && !f.isHidden() && isAllowedFile(f));
        int count = files != null ? files.length : 0;
        // Singular only for one file: 1 gives "1 file found", 0 and 2 give "0 files found" and "2
        // files found".
        folderFileCountLabel.setText(count + " file" + (count != 1 ? "s" : "") + " found");
    }

    // ── Data loading ───────────────────────────────────

    private void loadInitialData() {
        // Starts independent requests for categories, customers (dealers only), own addresses and
        // office addresses; each result is applied on the FX thread in whatever order it arrives.
        String brandId = state.getBrandId();

        // Load remember-last-used state first so radio selection is preserved
        // across restarts. Skipped during Re-Order seeds.
        pendingRestore = (reorderSource == null)
                ? SessionStorage.loadLastAddress(state.getUserId(), brandId)
                : null;
        if (pendingRestore != null) {
            // Options 1 to 3 map to radios here. Option 4 (customer address) is not set here
            // because onCustomerSelected selects radDeliveryCustAddress itself once a customer is picked.
            switch (pendingRestore.getOption()) {
                case 1: radDeliveryMyAddress.setSelected(true); break;
                case 2: radDeliveryOffice.setSelected(true); break;
                case 3: radDeliveryOther.setSelected(true); break;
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
                        // For a reorder the matching category is selected and products are loaded,
                        // which chains to product fields and then applyReorderFields.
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
                        // The retry reruns all of loadInitialData, so customers and addresses are
                        // requested again too.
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
            // Status 1 limits the list to active customers of this dealer and brand.
            custFilter.setStatus(1);

            CustomerApi.getCustomers(custFilter)
                    .thenAccept(resp -> Platform.runLater(() -> {
                        customerCombo.setLoading(false);
                        folderCustomerCombo.setLoading(false);
                        if (resp.getItems() != null) {
                            // Kept for applyReorderFields, which matches reorder customers against
                            // it.
                            customersCache = resp.getItems();
                            customerCombo.setItems(customersCache);
                            folderCustomerCombo.setItems(customersCache);
                            // Re-Order: pre-select customer
                            if (reorderSource != null && reorderSource.getCustomer_name() != null) {
                                String custId = reorderSource.getCustomer_name().getId();
                                for (Customer c : customersCache) {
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
                            // Both pickers show the error, and either retry reruns the full
                            // initial load.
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
        // Office addresses are loaded once; a remembered office (option 2) is chosen when found,
        // else the first.
        AddressApi.getBrandAddresses(brandFilter)
                .thenAccept(resp -> Platform.runLater(() -> {
                    if (resp.getItems() != null) {
                        brandAddressesCache = resp.getItems();
                        deliveryOfficeCombo.setItems(FXCollections.observableArrayList(brandAddressesCache));
                        // A value already present is left untouched, so a later reply does not
                        // override a choice.
                        if (!brandAddressesCache.isEmpty() && deliveryOfficeCombo.getValue() == null) {
                            Address remembered = null;
                            if (pendingRestore != null && pendingRestore.getOption() == 2) {
                                remembered = findById(brandAddressesCache, pendingRestore.getSelectedAddressId());
                                // Consumed even if the remembered ID is no longer in the list, in
                                // which case the first office is used.
                                pendingRestore = null; // consume
                            }
                            deliveryOfficeCombo.setValue(remembered != null ? remembered : brandAddressesCache.get(0));
                        }
                    }
                }));
    }

    private static Address findById(List<Address> list, String id) {
        // Null list or ID returns null; otherwise the first address whose ID equals id.
        if (list == null || id == null) return null;
        for (Address a : list) if (id.equals(a.getId())) return a;
        return null;
    }

    private void loadAddresses() {
        // No name to preselect; the remembered or first address is chosen instead.
        loadAddresses(null);
    }

    private void loadAddresses(String selectName) {
        // All three own-address combos are disabled with a loading prompt until the reply or
        // failure arrives.
        deliveryMyAddressCombo.setPromptText(I18n.t("newOrder.loadingAddresses"));
        deliveryMyAddressCombo.setDisable(true);
        billingMyAddressCombo.setPromptText(I18n.t("newOrder.loadingAddresses"));
        billingMyAddressCombo.setDisable(true);
        folderDeliveryCombo.setPromptText(I18n.t("newOrder.loadingAddresses"));
        folderDeliveryCombo.setDisable(true);
        Filter addrFilter = new Filter();
        addrFilter.setBrand_id(state.getBrandId());
        addrFilter.setStatus(1);

        // Dealers load addresses by dealer ID, other users by their photographer ID.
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
                                // Scans from the end, so when several addresses share the name the
                                // last one in the reply is chosen.
                                for (int i = list.size() - 1; i >= 0; i--) {
                                    if (selectName.equals(list.get(i).getName())) { toSelect = list.get(i); break; }
                                }
                            }
                            // Remembered option 1 applies only when no name was asked for or the
                            // name matched nothing.
                            if (toSelect == null && pendingRestore != null && pendingRestore.getOption() == 1) {
                                toSelect = findById(list, pendingRestore.getSelectedAddressId());
                                pendingRestore = null; // consume
                            }
                            if (toSelect != null) {
                                deliveryMyAddressCombo.getSelectionModel().select(toSelect);
                            } else {
                                deliveryMyAddressCombo.getSelectionModel().selectFirst();
                            }
                            // Billing and folder delivery always take the first own address.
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
                        // Toast only when the screen still has a window; if it has left the scene
                        // there is nothing to show on.
                        if (getScene() != null && getScene().getWindow() != null)
                            Toast.error(getScene().getWindow(), I18n.t("newOrder.failedLoadAddresses"));
                    });
                    return null;
                });
    }

    // ── Customer → Delivery address ────────────────────

    private static String customerLabel(Customer c) {
        // Name and trimmed phone joined with " — "; with no name only the phone is shown, with no
        // phone only the name, and a null customer gives "".
        if (c == null) return "";
        String name = c.getPhotographername() != null ? c.getPhotographername() : "";
        String phone = c.getContact_person_phone();
        if (phone != null && !phone.trim().isEmpty()) {
            return name.isEmpty() ? phone.trim() : name + " — " + phone.trim();
        }
        return name;
    }

    private void onCustomerSelected() {
        Customer customer = customerCombo.getValue();
        boolean hasCust = customer != null;
        // Customer-address rows for delivery and billing appear only while a customer is chosen.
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
            // Incremented before the request; only the reply whose captured ID still equals the
            // field is applied.
            final int requestId = ++customerAddressRequestId;
            AddressApi.getAddresses(custAddrFilter)
                    .thenAccept(resp -> Platform.runLater(() -> {
                        if (requestId != customerAddressRequestId) return; // stale response — a newer pick is in flight
                        deliveryCustAddressCombo.setPromptText(I18n.t("newOrder.selectAddress"));
                        deliveryCustAddressCombo.setDisable(false);
                        if (resp.getItems() != null) {
                            ObservableList<Address> list = FXCollections.observableArrayList(resp.getItems());
                            deliveryCustAddressCombo.setItems(list);
                            // Billing gets a separate list copy so the two combos do not share one
                            // list.
                            billingCustAddressCombo.setItems(FXCollections.observableArrayList(resp.getItems()));
                            if (!list.isEmpty()) {
                                Address remembered = null;
                                // Remembered option 4 is used for the first customer whose
                                // addresses come back, then consumed.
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
                            if (requestId != customerAddressRequestId) return; // stale failure — a newer pick is in flight
                            deliveryCustAddressCombo.setPromptText(I18n.t("newOrder.selectAddress"));
                            deliveryCustAddressCombo.setDisable(false);
                            if (getScene() != null && getScene().getWindow() != null)
                                Toast.error(getScene().getWindow(), I18n.t("newOrder.failedLoadCustAddresses"));
                        });
                        return null;
                    });
            // Selected before addresses arrive, so delivery shows the customer combo disabled with
            // a loading prompt until the reply.
            radDeliveryCustAddress.setSelected(true);
        } else {
            // With no customer, delivery goes back to My Address, since the customer option is
            // hidden.
            radDeliveryMyAddress.setSelected(true);
        }
    }

    // ── Product loading ────────────────────────────────

    private void loadProducts() {
        // Clears the product, fixed and dynamic fields before loading, so nothing from the
        // previous category survives.
        ProductCategory cat = categoryCombo.getValue();
        productCombo.clear();
        dynamicFieldsBox.getChildren().clear();
        hideFixedFields();
        currentProductFields = null;
        if (dynamicPlaceholder != null) {
            // The hint shows only when no category is chosen.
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

    private void loadProductFields() {
        Product product = productCombo.getValue();
        // Clearing the product resets fields and bundles and shows the hint again.
        if (product == null) {
            dynamicFieldsBox.getChildren().clear();
            hideFixedFields();
            currentProductFields = null;
            dependentFieldArr = new ArrayList<>();
            if (dynamicPlaceholder != null) { dynamicPlaceholder.setVisible(true); dynamicPlaceholder.setManaged(true); }
            return;
        }
        if (dynamicPlaceholder != null) { dynamicPlaceholder.setVisible(false); dynamicPlaceholder.setManaged(false); }

        // Preserve previously selected Size + Cover on the last cart item before clearing
        if (!cart.isEmpty()) {
            CartItem last = cart.get(cart.size() - 1);
            // Must run before hideFixedFields below, which clears the combos; the last cart item
            // takes the size and cover that are selected right now.
            if (sizeCombo.getValue() != null)  { last.setSize_id(sizeCombo.getValue().getId());   last.setSize_display(sizeCombo.getValue().getName()); }
            if (coverCombo.getValue() != null) { last.setCover_id(coverCombo.getValue().getId());  last.setCover_display(coverCombo.getValue().getName()); }
        }

        dynamicFieldsBox.getChildren().clear();
        hideFixedFields();
        sizeCombo.setLoading(true, I18n.t("newOrder.loadingFields"));
        coverCombo.setLoading(true, I18n.t("newOrder.loadingFields"));
        // Cleared so dependents from the previous product cannot be resolved while the new one
        // loads.
        dependentFieldArr = new ArrayList<>();

        // Load fields together with dependent fields (dependent fields are optional)
        ProductApi.getProductFields(product.getId(), state.getBrandId())
            .thenCombine(
                ProductApi.getDependentFields(product.getId(), state.getBrandId())
                    .exceptionally(ex -> {
                        log.warn("Failed to load dependent fields (continuing without them): {}", ex.getMessage());
                        return new DependentFieldResponse();
                    }),
                (resp, depResp) -> new Object[]{resp, depResp}
            )
            .thenAccept(pair -> {
                ProductFieldResponse resp = (ProductFieldResponse) pair[0];
                DependentFieldResponse depResp = (DependentFieldResponse) pair[1];
                Platform.runLater(() -> {
                    // The reply for a product the user has since switched away from is dropped.
                    if (product != productCombo.getValue()) return;
                    // All five combos leave loading state, including the three that were not set
                    // loading above.
                    sizeCombo.setLoading(false);
                    coverCombo.setLoading(false);
                    padCombo.setLoading(false);
                    bagCombo.setLoading(false);
                    laminationCombo.setLoading(false);

                    if (resp != null && resp.getItems() != null) {
                        // Set before rendering so resolveBundle finds bundles once reorder prefill
                        // or the user selects an option.
                        dependentFieldArr = (depResp != null && depResp.getItems() != null)
                            ? depResp.getItems() : new ArrayList<>();
                        currentProductFields = resp.getItems();
                        renderFixedFields(currentProductFields);
                        renderDynamicFields(currentProductFields);
                        // Prefill runs only after both renders, because it looks up combo items
                        // and dynamic field nodes.
                        if (reorderSource != null) applyReorderFields();
                    }
                });
            })
            .exceptionally(ex -> {
                log.warn("Failed to load product fields: {}", ex.getMessage());
                Platform.runLater(() -> {
                    // A failure for a product no longer selected is ignored, like a late success.
                    if (product != productCombo.getValue()) return;
                    sizeCombo.setLoading(false);
                    coverCombo.setLoading(false);
                    padCombo.setLoading(false);
                    bagCombo.setLoading(false);
                    laminationCombo.setLoading(false);
                    if (getScene() != null && getScene().getWindow() != null)
                        Toast.error(getScene().getWindow(), I18n.t("newOrder.failedLoadFields"));
                });
                return null;
            });
    }

    private void hideFixedFields() {
        // Hides the row and empties all five combos; renderFixedFields brings the row back when it
        // has values.
        fixedFieldsRow.setVisible(false);
        fixedFieldsRow.setManaged(false);
        sizeCombo.clear();
        coverCombo.clear();
        padCombo.clear();
        bagCombo.clear();
        laminationCombo.clear();
    }

    private void renderFixedFields(ProductFieldResponse.ProductFieldResponseItems fields) {
        boolean hasAny = false;

        // Populate in fixed order - API order is ignored
        hasAny |= populateFixedCombo(sizeCombo,       fields.getSize_id());
        hasAny |= populateFixedCombo(coverCombo,      fields.getCover_id());
        hasAny |= populateFixedCombo(padCombo,        fields.getPad_id());
        hasAny |= populateFixedCombo(bagCombo,        fields.getBag_id());
        hasAny |= populateFixedCombo(laminationCombo, fields.getLamination_id());
        fixedFieldsRow.setVisible(hasAny);
        fixedFieldsRow.setManaged(hasAny);
    }

    /**
     * Loads items into a combo and auto-selects the first item.
     * Each combo is enclosed in a VBox (container only, no label). Hide the
     * container when the field has no items.
     */
    private boolean populateFixedCombo(SearchableComboBox<FixedField> combo, List<FixedField> items) {
        // The first item is selected automatically, so delivery date and cart item pick up a
        // default without user action.
        if (items != null && !items.isEmpty()) {
            combo.setItems(items);
            combo.setValue(items.get(0));
            ((VBox) combo.getParent()).setVisible(true);
            ((VBox) combo.getParent()).setManaged(true);
            return true;
        } else {
            combo.clear();
            ((VBox) combo.getParent()).setVisible(false);
            ((VBox) combo.getParent()).setManaged(false);
            return false;
        }
    }

    private void renderDynamicFields(ProductFieldResponse.ProductFieldResponseItems fields) {
        // Instance numbers restart at 1 for each product's fields.
        dynamicFieldsBox.getChildren().clear();
        fieldInstanceCounter = 0;

        if (fields.getSubmaster() == null) return;

        // Store ALL submasters with parent-child structure for multi-level combos
        allSubmasters = fields.getSubmaster();

        // Just render first-level submasters (those without parent_id)
        // Multi-level combos will auto-expand on selection via onMultiLevelComboChanged
        List<Submaster> sorted = allSubmasters.stream()
            .filter(s -> s.getParent_id() == null || s.getParent_id().isEmpty())
            .sorted(Comparator.comparingInt(s -> s.getSequence_number() != null ? s.getSequence_number().intValue() : 0))
            .collect(Collectors.toList());

        for (Submaster sub : sorted) {
            // buildSubmasterFieldInner returns a node for every type here, so each top-level
            // submaster adds a child.
            Node fieldNode = buildSubmasterField(sub, allSubmasters);
            if (fieldNode != null) {
                dynamicFieldsBox.getChildren().add(fieldNode);
            }
        }
    }

    /**
     * Wrapper that builds a field via {@link #buildSubmasterFieldInner} and
     * assigns a unique instance id to the returned node. The id is stored as a
     * node property.
     */
    private Node buildSubmasterField(Submaster sub, List<Submaster> allSubmasters) {
        // Stamping happens on the returned top-level node, which is the node that dependent lookup
        // and topLevelNodeOf work with.
        Node node = buildSubmasterFieldInner(sub, allSubmasters);
        if (node != null) {
            node.getProperties().put(PROP_FIELD_SUB_ID, sub.getId());
            // Pre-increment, so instance IDs start at "1" after each reset.
            node.getProperties().put(PROP_FIELD_INSTANCE, String.valueOf(++fieldInstanceCounter));
        }
        return node;
    }

    private Node buildSubmasterFieldInner(Submaster sub, List<Submaster> allSubmasters) {
        // Type is lower-cased with null meaning text; unknown types fall through to a text field.
        String type = sub.getType() != null ? sub.getType().toLowerCase() : "text";
        String label = sub.getSubmastername() != null ? sub.getSubmastername() : "";

        Pane pane;
        switch (type) {
            case "combo":
            case "dropdown":
            case "combobox":
                // Three spellings produce the same searchable combo; options show their value
                // text, with null shown as "".
                SearchableComboBox<Submaster.SubMasterDetail> cb = new SearchableComboBox<>(label + "...");
                cb.setLabelExtractor(d -> d.getValue() != null ? d.getValue() : "");
                if (sub.getDetails() != null) {
                    cb.setItems(sub.getDetails());
                }
                cb.setImageExtractor(Submaster.SubMasterDetail::getItem_image);
                // The "sub_" prefix is what collectDynamicFieldsFrom and applyDynamicFieldValues
                // look for; the submaster as user data gives them the field name.
                cb.setId("sub_" + sub.getId());
                cb.setUserData(sub);

                // Small inline thumbnail shown next to the combo matching the
                // currently selected item. Updated whenever the selection changes.
                HBox comboWithImage = new HBox(8);
                comboWithImage.setAlignment(Pos.CENTER_LEFT);
                HBox.setHgrow(cb, Priority.ALWAYS);
                comboWithImage.getChildren().add(cb);

                // Any old thumbnail is dropped before the new selection's image is added, so at
                // most one image sits beside the combo.
                cb.setOnAction(() -> {
                    comboWithImage.getChildren().removeIf(n -> n instanceof ImageView);
                    Submaster.SubMasterDetail sel = cb.getValue();
                    if (sel != null && sel.getItem_image() != null && !sel.getItem_image().isBlank()) {
                        ImageView thumb = buildItemThumbnail(sel.getItem_image());
                        if (thumb != null) comboWithImage.getChildren().add(thumb);
                    }
                });
                // Dependent-field trigger on selection change.
                cb.valueProperty().addListener((o, oldVal, newVal) ->
                    onDependentTriggerChanged(sub, oldVal, newVal, cb));
                pane = compactLabeled(label, comboWithImage);
                break;

            case "radio":
                ToggleGroup tg = new ToggleGroup();
                VBox radioBox = new VBox(4);
                FlowPane radioFlow = new FlowPane(8, 4);
                radioFlow.setAlignment(Pos.CENTER_LEFT);
                // Holder for the single image shown for the currently selected radio option
                HBox imageHolder = new HBox();
                imageHolder.setId("radioimg_" + sub.getId());
                if (sub.getDetails() != null) {
                    for (Submaster.SubMasterDetail d : sub.getDetails()) {
                        RadioButton rb = new RadioButton(d.getValue());
                        rb.setToggleGroup(tg);
                        rb.setStyle("-fx-font-size: 11px;");
                        rb.setUserData(d);
                        // Allow toggle-off: clicking an already-selected radio deselects it
                        rb.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                            if (rb.isSelected()) {
                                tg.selectToggle(null);
                                e.consume();
                            }
                        });
                        radioFlow.getChildren().add(rb);
                    }
                }
                // Update image when the selected radio option changes
                tg.selectedToggleProperty().addListener((obs, oldT, newT) -> {
                    imageHolder.getChildren().clear();
                    Submaster.SubMasterDetail oldSel = oldT != null ? (Submaster.SubMasterDetail) ((RadioButton) oldT).getUserData() : null;
                    Submaster.SubMasterDetail newSel = newT != null ? (Submaster.SubMasterDetail) ((RadioButton) newT).getUserData() : null;
                    if (newSel != null && newSel.getItem_image() != null && !newSel.getItem_image().isBlank()) {
                        ImageView thumb = buildItemThumbnail(newSel.getItem_image());
                        if (thumb != null) imageHolder.getChildren().add(thumb);
                    }
                    onDependentTriggerChanged(sub, oldSel, newSel, radioFlow);
                });
                // The flow, not the radios, carries the "sub_" ID and submaster, and
                // currentSelectionOf looks inside such a flow for the selected radio.
                radioFlow.setId("sub_" + sub.getId());
                radioFlow.setUserData(sub);
                radioBox.getChildren().addAll(radioFlow, imageHolder);
                pane = compactLabeled(label, radioBox);
                break;

            // Checkboxes are independent: each option shows its own image and adds or removes its
            // own dependents.
            case "checkbox":
                VBox cbBox = new VBox(4);
                FlowPane cbFlow = new FlowPane(8, 4);
                cbFlow.setAlignment(Pos.CENTER_LEFT);
                // Holder for the images of currently checked options (one per option, card layout)
                FlowPane cbImageHolder = new FlowPane(6, 4);
                cbImageHolder.setId("cbimg_" + sub.getId());
                if (sub.getDetails() != null) {
                    for (Submaster.SubMasterDetail d : sub.getDetails()) {
                        CheckBox cb2 = new CheckBox(d.getValue());
                        cb2.setStyle("-fx-font-size: 11px;");
                        cb2.setUserData(d);
                        cb2.selectedProperty().addListener((obs, oldV, newV) -> {
                            // Keep an image for EVERY checked option at once (no
                            // jumping); remove the image only for the unchecked one.
                            String imgId = "cbimg_" + d.getId();
                            if (newV && d.getItem_image() != null && !d.getItem_image().isBlank()) {
                                ImageView thumb = buildItemThumbnail(d.getItem_image());
                                if (thumb != null) {
                                    thumb.setId(imgId);
                                    cbImageHolder.getChildren().add(thumb);
                                }
                            } else {
                                cbImageHolder.getChildren().removeIf(n -> imgId.equals(n.getId()));
                            }
                            // Per-option dependent-fields trigger: inject when checked, remove when unchecked.
                            Node ownerNode = topLevelNodeOf(cb2);
                            if (newV) {
                                injectDependentsFor(sub, d, ownerNode);
                            } else {
                                removeDependentsFor(ownerNode, d);
                            }
                        });
                        cbFlow.getChildren().add(cb2);
                    }
                }
                cbFlow.setId("sub_" + sub.getId());
                cbFlow.setUserData(sub);
                cbBox.getChildren().addAll(cbFlow, cbImageHolder);
                pane = compactLabeled(label, cbBox);
                break;
            case "number":
                // Range 0 to 99999 starting at 0; the value is always collected, even when left at
                // 0.
                Spinner<Integer> sp = new Spinner<>(0, 99999, 0);
                sp.setEditable(true);
                sp.getStyleClass().add("compact-spinner");
                sp.setMaxWidth(Double.MAX_VALUE);
                sp.setId("sub_" + sub.getId());
                sp.setUserData(sub);
                pane = compactLabeled(label, sp);
                break;

            // The FlowPane itself is the top-level node, with no label wrapper; levels are added
            // as cells inside it.
            case "multilevelcombo":
                FlowPane multiFlow = new FlowPane(12, 6);
                multiFlow.setAlignment(Pos.TOP_LEFT);
                multiFlow.setId("multiflow_" + sub.getId());
                addMultiLevelCombo(sub, multiFlow, null);
                pane = multiFlow;
                break;

            default:
                // Blank text is skipped when fields are collected.
                TextField tf = new TextField();
                tf.setPromptText(label + "...");
                tf.getStyleClass().add("compact-field");
                tf.setId("sub_" + sub.getId());
                tf.setUserData(sub);
                pane = compactLabeled(label, tf);
                break;
        }

        return pane;
    }

    /**
     * Add multi-level combo to existing flow pane
     * Adds only current level; auto-adds next level when parent is selected
     */
    private void addMultiLevelCombo(Submaster sub, FlowPane multiFlow, String parentComboId) {
        // A level with no options adds no cell, which ends the chain there.
        if (sub.getDetails() == null || sub.getDetails().isEmpty()) return;

        ComboBox<Submaster.SubMasterDetail> cb = new ComboBox<>();
        cb.getStyleClass().add("compact-combo");
        cb.setPrefWidth(160);
        cb.setMinWidth(140);
        cb.setMaxWidth(180);

        // Child IDs extend the parent's ID: root "mlcmb_A", its child "mlcmb_A_B", grandchild
        // "mlcmb_A_B_C". A change on "mlcmb_A" then finds every descendant by the prefix
        // "mlcmb_A_".
        String comboId = parentComboId != null ? parentComboId + "_" + sub.getId() : "mlcmb_" + sub.getId();
        cb.setId(comboId);
        cb.setUserData(sub);

        // Copy of the options, shared by the combo list and the image picker.
        List<Submaster.SubMasterDetail> items = new ArrayList<>(sub.getDetails());
        cb.setItems(FXCollections.observableArrayList(items));
        cb.setPromptText("Select " + sub.getSubmastername());

        // Container carries the selected option's image next to the combo.
        HBox comboRow = new HBox(6);
        comboRow.setAlignment(Pos.CENTER_LEFT);
        comboRow.getChildren().add(cb);

        // Shared updater: refresh the adjacent image thumbnail to the current selection.
        Runnable applySelection = () -> {
            comboRow.getChildren().removeIf(n -> n instanceof ImageView);
            Submaster.SubMasterDetail sel = cb.getValue();
            if (sel != null && sel.getItem_image() != null && !sel.getItem_image().isBlank()) {
                ImageView thumb = buildItemThumbnail(sel.getItem_image());
                if (thumb != null) comboRow.getChildren().add(thumb);
            }
            onMultiLevelComboChanged(cb, multiFlow);
        };
        cb.setOnAction(e -> applySelection.run());

        // Only when the level actually has item images, replace the dropdown with a
        // dialog where every option shows its image. If no item references an
        // image, keep the plain combo dropdown (no dialog at all).
        if (hasAnyItemImage(items)) {
            Runnable openPicker = () -> {
                Submaster.SubMasterDetail picked = ImagePickerDialog.show(
                        getScene() != null ? getScene().getWindow() : null,
                        "Select " + sub.getSubmastername(), items,
                        d -> d.getValue() != null ? d.getValue() : "",
                        Submaster.SubMasterDetail::getItem_image,
                        cb.getValue());
                // Cancelling the picker returns null and leaves the current value.
                if (picked != null) {
                    cb.setValue(picked);
                    applySelection.run();
                }
            };

            // Swallow the combo's own dropdown, if any.
            cb.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                openPicker.run();
                e.consume();
            });
            // Covers popups opened another way, such as the keyboard: the popup is closed and the
            // picker opened on a later pulse, outside the show in progress.
            cb.showingProperty().addListener((o, was, isShowing) -> {
                if (isShowing) {
                    cb.hide();
                    Platform.runLater(openPicker);
                }
            });
        }

        Label lbl = new Label(sub.getSubmastername());
        lbl.getStyleClass().add("compact-label");

        // Clear (×) link label next to the field label
        Label clearLink = new Label("×");
        clearLink.setStyle("-fx-font-size: 13px; -fx-text-fill: #e74c3c; -fx-cursor: hand; -fx-padding: 0 0 0 3; -fx-font-weight: normal;");
        clearLink.setOnMouseEntered(ev -> clearLink.setStyle("-fx-font-size: 13px; -fx-text-fill: #c0392b; -fx-cursor: hand; -fx-padding: 0 0 0 3; -fx-font-weight: normal;"));
        clearLink.setOnMouseExited(ev -> clearLink.setStyle("-fx-font-size: 13px; -fx-text-fill: #e74c3c; -fx-cursor: hand; -fx-padding: 0 0 0 3; -fx-font-weight: normal;"));
        // Clearing sets the value to null and runs the change handler, which removes deeper levels
        // and releases dependents of the old option.
        clearLink.setOnMouseClicked(e -> {
            cb.getSelectionModel().clearSelection();
            cb.setValue(null);
            cb.setPromptText("Select " + sub.getSubmastername());
            // Remove any adjacent option image.
            comboRow.getChildren().removeIf(n -> n instanceof ImageView);
            onMultiLevelComboChanged(cb, multiFlow);
        });

        HBox labelRow = new HBox(2, lbl, clearLink);
        labelRow.setAlignment(Pos.CENTER_LEFT);

        // Wrap label + combo row in a VBox cell tagged with "mlcell_<comboId>"
        // so onMultiLevelComboChanged can find and remove descendants.
        VBox cell = new VBox(2, labelRow, comboRow);
        // The "mlcell_" prefix marks level cells; the rest of the ID is the combo ID, used for
        // descendant matching.
        cell.setId("mlcell_" + comboId);
        multiFlow.getChildren().add(cell);
    }

    /**
     * Handle multi-level combo selection - auto-adds next level
     */
    private void onMultiLevelComboChanged(ComboBox<Submaster.SubMasterDetail> cb, FlowPane multiFlow) {
        String comboId = cb.getId();
        Submaster sub = cb.getUserData() instanceof Submaster ? (Submaster) cb.getUserData() : null;
        // The owner ID comes from the flow, since buildSubmasterField stamped the instance number
        // on the FlowPane as the top-level node.
        String ownerId = (String) multiFlow.getProperties().get(PROP_FIELD_INSTANCE);

        // Untrigger the previously selected option, if it had dependent fields.
        Object prev = cb.getProperties().get("ml_last");
        Submaster.SubMasterDetail oldSel = prev instanceof Submaster.SubMasterDetail ? (Submaster.SubMasterDetail) prev : null;
        Submaster.SubMasterDetail selected = cb.getValue();
        cb.getProperties().put("ml_last", selected);

        // Re-selecting the same option keeps its dependents; a different or cleared selection
        // removes them.
        if (oldSel != null && oldSel != selected) {
            removeDependentsForOwner(ownerId, oldSel.getId(), new HashSet<>());
        }
        List<Node> descendantCells = new ArrayList<>();
        for (Node node : multiFlow.getChildren()) {
            String cellId = node.getId();
            if (cellId == null || !cellId.startsWith("mlcell_")) {
                continue;
            }

            String childComboId = cellId.substring("mlcell_".length());
            // Descendants are the cells whose combo ID starts with this combo's ID plus "_".
            if (childComboId.startsWith(comboId + "_")) {
                descendantCells.add(node);
            }
        }
        // Before removing descendants, untrigger any of their currently
        // selected options so their dependent fields are released.
        for (Node cell : descendantCells) {
            if (cell instanceof VBox) {
                VBox cellBox = (VBox) cell;
                ComboBox<Submaster.SubMasterDetail> childCombo = findComboInCell(cellBox);
                if (childCombo != null && childCombo.getValue() != null) {
                    removeDependentsForOwner(ownerId, childCombo.getValue().getId(), new HashSet<>());
                }
            }
        }
        // Deeper levels go after their dependents have been released, so the next level reflects
        // only the new choice.
        multiFlow.getChildren().removeAll(descendantCells);

        Submaster.SubMasterDetail sel = selected;
        // Clearing stops here, once deeper levels and dependents are gone.
        if (sel == null) return;

        // Per-option dependent-fields trigger: inject for this selection.
        if (sub != null) injectDependentsFor(sub, sel, multiFlow);

        // Check if any submaster has this selection as parent_id
        if (allSubmasters != null && sub != null) {
            String selectedValue = sel.getValue();
            String currentSubId = sub.getId();

            // Find child by comparing selected value to submaster name and checking parent_id
            Submaster childSub = allSubmasters.stream()
                .filter(s -> selectedValue != null && selectedValue.equals(s.getSubmastername())
                          && currentSubId != null && currentSubId.equals(s.getParent_id()))
                .findFirst()
                .orElse(null);

            if (childSub != null) {
                addMultiLevelCombo(childSub, multiFlow, comboId);
            }
        }
    }

    // ---------------------------------------------------------------
    // Dependent fields
    // ---------------------------------------------------------------

    /**
     * Common handler for a single-select dependent trigger (combo / radio).
     * The owner node is "untriggered" with its previous value and "triggered"
     * with its new one.
     */
    private void onDependentTriggerChanged(Submaster parentSub, Submaster.SubMasterDetail oldVal,
                                           Submaster.SubMasterDetail newVal, Node triggerControl) {
        // Both changes are keyed on the top-level node of the control, the owner used when the
        // dependents were tagged.
        Node anchorNode = topLevelNodeOf(triggerControl);
        if (oldVal != null) {
            removeDependentsFor(anchorNode, oldVal);
        }
        if (newVal != null) {
            injectDependentsFor(parentSub, newVal, anchorNode);
        }
    }

    // ---- Dependent field inserter ----
    private void injectDependentsFor(Submaster parentSub, Submaster.SubMasterDetail option, Node anchorNode) {
        // An option without a bundle for the current product injects nothing.
        DependentBundle bundle = resolveBundle(option);
        if (bundle == null || bundle.getDependentItemDetails() == null) {
            return;
        }
        // Identity of the node that owns the trigger combo; dependents inserted
        // under this owner are not touched by sibling trigger handlers.
        String ownerId = anchorNode != null
                ? (String) anchorNode.getProperties().get(PROP_FIELD_INSTANCE) : null;

        // Clear only stale dependents still linked to this same trigger.
        removeDependentsForOwner(ownerId, option.getId(), new HashSet<>());

        int insertIndex = computeInsertIndex(anchorNode, ownerId, option.getId());
        // Null parent sequence counts as 0.
        int parentSeq = parentSub.getSequence_number() != null ? parentSub.getSequence_number().intValue() : 0;
        int seq = parentSeq;
        for (Submaster injected : bundle.getDependentItemDetails()) {
            String t = injected.getType() != null ? injected.getType().toLowerCase() : "text";
            // Entries of type "parent" are not turned into fields.
            if ("parent".equals(t)) {
                continue;
            }
            // Dependents take sequence numbers just after their parent.
            seq++;
            Node depNode = buildSubmasterField(injected, allSubmasters);
            if (depNode == null) continue;
            // Tags let removal, cascading and collection find this node's option, owner, parent
            // and order.
            depNode.getProperties().put(PROP_DEP_ID, option.getId());
            if (ownerId != null) {
                depNode.getProperties().put(PROP_DEP_OWNER, ownerId);
            }
            // The option's own parent_id.
            depNode.getProperties().put(PROP_DEP_PARENT_ID, option.getParent_id());
            // This dependent's own sequence number.
            depNode.getProperties().put(PROP_DEP_SEQ, seq);
            // Stamp the owning dependent bundle's connectedId.
            if (bundle.getConnectedId() != null) {
                depNode.getProperties().put(PROP_DEP_CONNECTED, bundle.getConnectedId());
            }
            decorateDependentNode(depNode, parentSub, option);
            // The index advances after each insert, so dependents keep bundle order right after
            // the trigger; an out-of-range index appends instead.
            if (insertIndex >= 0 && insertIndex <= dynamicFieldsBox.getChildren().size()) {
                dynamicFieldsBox.getChildren().add(insertIndex++, depNode);
            } else {
                dynamicFieldsBox.getChildren().add(depNode);
            }
            // Injected submasters join allSubmasters so a multi-level dependent can find its child
            // levels; removeDependentsForOwner takes them out again.
            if (allSubmasters != null && !allSubmasters.contains(injected)) {
                allSubmasters.add(injected);
            }
        }
    }

    // ---- Visual distinction for injected dependent fields ----
    /**
     * Marks an injected dependent field with a left accent line, a "↳ {parentName}:"
     * prefix and a tooltip explaining it was shown because the parent selected the
     * matching option.
     */
    private void decorateDependentNode(Node depNode, Submaster parentSub,
                                       Submaster.SubMasterDetail option) {
        // The style class goes on every dependent; the border and label changes below need a
        // Region and a compact label.
        depNode.getStyleClass().add("dependent-field");

        // Left accent border and padding in the primary color.
        if (depNode instanceof Region r) {
            r.setPadding(new Insets(3, 0, 3, 12));
            r.setStyle("-fx-border-color: -color-primary; -fx-border-width: 0 0 0 2; "
                    + "-fx-border-insets: 0 0 0 2;");
        }

        // Prefix the label with the parent's name: "↳ Language: Hindi".
        Label lbl = findDescendant(depNode, Label.class);
        if (lbl != null && lbl.getStyleClass().contains("compact-label")) {
            String parentName = parentSub != null ? parentSub.getSubmastername() : "";
            // "Size" injected by parent "Language" reads "↳ Language: Size".
            lbl.setText("\u21b3 " + parentName + ": " + lbl.getText());
            lbl.setStyle("-fx-text-fill: -color-primary;");
            if (option != null && option.getValue() != null) {
                Tooltip.install(depNode,
                        new Tooltip("Shown because " + parentName + " = \"" + option.getValue() + "\""));
            }
        }
    }

    /**
     * Removes the dependent fields that the given option owns (tagged
     * with dependent_id == option.getId()) from the dynamic fields box.
     */
    private void removeDependentsFor(Node anchorNode, Submaster.SubMasterDetail option) {
        // The owner ID comes from the same top-level node used when injecting, so only this
        // owner's dependents match.
        String ownerId = anchorNode != null
                ? (String) anchorNode.getProperties().get(PROP_FIELD_INSTANCE) : null;
        removeDependentsForOwner(ownerId, option.getId(), new HashSet<>());
    }

    /**
     * Removes the dependents owned by a specific (trigger-node, option) pair.
     * A removed dependent whose own option is still selected has its dependents
     * removed recursively. {@code visited} guards the recursion.
     */
    private void removeDependentsForOwner(String ownerId, String optionId,
                                          Set<String> visited) {
        // The visited key joins owner and option, so a null owner gives "null|id"; a pair already
        // handled returns at once, which stops cycles.
        if (optionId == null || !visited.add(ownerId + "|" + optionId)) {
            return;
        }
        // Collect first (don't mutate while iterating + recursing).
        List<Node> toRemove = new ArrayList<>();
        for (Node n : dynamicFieldsBox.getChildren()) {
            if (optionId.equals(n.getProperties().get(PROP_DEP_ID))
                    && Objects.equals(ownerId, n.getProperties().get(PROP_DEP_OWNER))) {
                toRemove.add(n);
            }
        }
        for (Node n : toRemove) {
            // Before a dependent goes, anything injected by its own current selection is removed
            // under that dependent's instance ID.
            Submaster.SubMasterDetail sel = currentSelectionOf(n);
            if (sel != null) { // child is still selected → cascade deeper
                String childOwner = (String) n.getProperties().get(PROP_FIELD_INSTANCE);
                removeDependentsForOwner(childOwner, sel.getId(), visited);
            }
            dynamicFieldsBox.getChildren().remove(n);
            Object subId = n.getProperties().get(PROP_FIELD_SUB_ID);
            // The dependent's submaster leaves allSubmasters, matched by the submaster ID stored
            // on the node.
            if (subId != null && allSubmasters != null) {
                allSubmasters.removeIf(s -> subId.equals(s.getId()));
            }
        }
    }

    private Node topLevelNodeOf(Node control) {
        // Walks up the parent chain until the direct child of dynamicFieldsBox is reached, or
        // returns null when the control is not inside it.
        Node n = control;
        while (n != null && n.getParent() != dynamicFieldsBox) {
            n = n.getParent();
        }
        return n;
    }

    private DependentBundle resolveBundle(Submaster.SubMasterDetail option) {
        // The chain runs option, then its dependent item for the current product, then the bundle
        // ID, then the bundle in dependentFieldArr; a missing link gives null.
        if (option == null || option.getDependent_items() == null) {
            return null;
        }
        Product product = productCombo.getValue();
        if (product == null) {
            return null;
        }
        // Only the entry whose product_id equals the selected product counts, so one option can
        // carry different bundles per product.
        Submaster.DependentItem di = option.getDependent_items().stream()
                .filter(x -> product.getId().equals(x.getProduct_id()))
                .findFirst().orElse(null);
        if (di == null || di.getDependent_fields_id() == null) {
            return null;
        }
        DependentBundle bundle = dependentFieldArr.stream()
                .filter(b -> di.getDependent_fields_id().equals(b.getId()))
                .findFirst().orElse(null);
        // Warn when the referenced bundle is missing instead of silently injecting nothing.
        if (bundle == null) {
            log.warn("Dependent bundle {} referenced by option {} not found in v3 response "
                    + "(possible v1/v3 catalogue id mismatch)",
                    di.getDependent_fields_id(), option.getId());
        }
        return bundle;
    }

    /**
     * Where to insert a new dependent: directly after the trigger node, advancing
     * past any existing sibling dependents this same option already owns (so a
     * re-select appends in order). Returns the list size (append) when the trigger
     * node can't be located.
     */
    private int computeInsertIndex(Node anchorNode, String ownerId, String optionId) {
        // Returns the slot right after the trigger, skipping siblings owned by the same owner and
        // option: children [A, T, D1, B] with D1 owned by T's option give 3, after D1.
        ObservableList<Node> children = dynamicFieldsBox.getChildren();
        int triggerIdx = anchorNode != null ? children.indexOf(anchorNode) : -1;
        // A trigger not found among the children means appending at the end.
        if (triggerIdx < 0) {
            return children.size();
        }
        int idx = triggerIdx + 1;
        while (idx < children.size()
                && optionId.equals(children.get(idx).getProperties().get(PROP_DEP_ID))
                && Objects.equals(ownerId, children.get(idx).getProperties().get(PROP_DEP_OWNER))) {
            idx++;
        }
        return idx;
    }

    /**
     * Reads the currently-selected option of a (possibly dependent) top-level
     * field node, regardless of whether it renders as a combo box or a radio
     * group. Used to decide whether a dependency is still active.
     */
    private Submaster.SubMasterDetail currentSelectionOf(Node fieldNode) {
        // Searchable combo first, then radios in the first "sub_" flow; anything else, such as a
        // text field, gives null.
        SearchableComboBox<?> scb = findDescendant(fieldNode, SearchableComboBox.class);
        if (scb != null && scb.getValue() instanceof Submaster.SubMasterDetail d) {
            return d;
        }
        FlowPane radioFlow = findRadioFlow(fieldNode);
        if (radioFlow != null) {
            for (Node c : radioFlow.getChildren()) {
                if (c instanceof RadioButton rb && rb.isSelected()
                        && rb.getUserData() instanceof Submaster.SubMasterDetail d) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first, pre-order, and counts the node itself, so the first match in layout order wins.
     */
    @SuppressWarnings("unchecked")
    private <T extends Node> T findDescendant(Node node, Class<T> type) {
        if (type.isInstance(node)) {
            return (T) node;
        }
        if (node instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) {
                T found = findDescendant(c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private FlowPane findRadioFlow(Node node) {
        // Returns the first FlowPane with a "sub_" ID; checkbox flows match too, but their callers
        // look only for selected radios.
        if (node instanceof FlowPane fp && fp.getId() != null && fp.getId().startsWith("sub_")) {
            return fp;
        }
        if (node instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) {
                FlowPane found = findRadioFlow(c);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // CART MANAGEMENT
    private void addToCart() {
        // Invalid input leaves the cart unchanged and the form as it was; a valid item is added
        // and the product part of the form reset.
        CartItem item = buildCartItemFromForm();
        if (item == null) return;

        cart.add(item);
        refreshCartList();
        resetProductForm();
    }

    private void refreshCartList() {
        // The list view gets a fresh copy of the cart; changes go to cart first and then through
        // this method.
        cartListView.setItems(FXCollections.observableArrayList(cart));
        boolean hasItems = !cart.isEmpty();
        // The cart section shows only while the cart has items.
        cartSection.setVisible(hasItems);
        cartSection.setManaged(hasItems);
    }

    private void resetProductForm() {
        // Category, customer and addresses stay, so the next item can be added to the same order
        // quickly.
        productCombo.setValue(null);
        titleField.clear();
        quantitySpinner.getValueFactory().setValue(1);
        dynamicFieldsBox.getChildren().clear();
        // Bundles are cleared along with the fields; picking a product again reloads them.
        dependentFieldArr = new ArrayList<>();
        hideFixedFields();
        noteArea.clear();
        if (state.getBrand() != null && state.getBrand().getDefaultNote() != null) {
            noteArea.setText(state.getBrand().getDefaultNote());
        }
    }

    // BUILD CART ITEM FROM FORM
    private CartItem buildCartItemFromForm() {
        // Any failed check shows an alert and returns null, so nothing is added to the cart.
        ProductCategory cat = categoryCombo.getValue();
        Product product = productCombo.getValue();
        if (cat == null || product == null) {
            showAlert(I18n.t("newOrder.selectCategory"));
            return null;
        }

        CartItem item = new CartItem();
        item.setCategory_id(cat.getId());
        item.setProduct_id(product.getId());
        item.setProduct_name(product.getProduct_name());

        // Truncate title to 255 chars
        String title = titleField.getText().trim();
        // Title is trimmed and cut to 255 characters; note below is cut to 500.
        if (title.length() > 255) title = title.substring(0, 255);
        item.setTitle(title);

        item.setQuantity(quantitySpinner.getValue());

        // Truncate note to 500 chars
        String note = noteArea.getText().trim();
        if (note.length() > 500) note = note.substring(0, 500);
        item.setNote(note);

        item.setUrgent(false);
        item.setStatus(1);
        // Order date is the time the item is built, not the submit time.
        item.setOrder_date(OffsetDateTime.now().format(DATE_FMT));
        // Delivery date uses the fixed options selected now, so it must run before
        // resetProductForm clears them.
        item.setDelivery_date(calculateDeliveryDate());

        // Fixed fields — IDs and display names
        if (sizeCombo.getValue() != null) {
            item.setSize_id(sizeCombo.getValue().getId());
            item.setSize_display(sizeCombo.getValue().getName());
        }
        if (coverCombo.getValue() != null) {
            item.setCover_id(coverCombo.getValue().getId());
            item.setCover_display(coverCombo.getValue().getName());
        }
        if (padCombo.getValue() != null) {
            item.setPad_id(padCombo.getValue().getId());
            item.setPad_display(padCombo.getValue().getName());
        }
        if (bagCombo.getValue() != null) {
            item.setBag_id(bagCombo.getValue().getId());
            item.setBag_display(bagCombo.getValue().getName());
        }
        if (laminationCombo.getValue() != null) {
            item.setLamination_id(laminationCombo.getValue().getId());
            item.setLamination_display(laminationCombo.getValue().getName());
        }

        // Paper list from product fields response
        if (currentProductFields != null && currentProductFields.getPaper_id() != null) {
            item.setPaperlist(currentProductFields.getPaper_id());
        }

        // Validate multi-level combo completeness before collecting
        String mlError = validateMultiLevelCombos();
        if (mlError != null) {
            showAlert(mlError);
            return null;
        }

        // Dynamic fields
        item.setOrderdynamicfield(collectDynamicFields());

        // Customer
        Customer cust = customerCombo.getValue();
        // Dealers set the customer only when one is picked; photographers always use their own ID.
        if (state.isDealer() && cust != null) {
            item.setCustomer_name(cust.getId());
        } else if (state.isPhotographer()) {
            item.setCustomer_name(state.getPhotographerId());
        }

        return item;
    }

    // ---- Validation ----

    @SuppressWarnings("unchecked")
    private String validateMultiLevelCombos() {
        // Only top-level multi-level flows are checked, and only those with a root value; an
        // untouched root is treated as optional.
        for (Node node : dynamicFieldsBox.getChildren()) {
            if (!(node instanceof FlowPane multiFlow)) continue;
            String flowId = multiFlow.getId();
            if (flowId == null || !flowId.startsWith("multiflow_")) continue;

            List<VBox> cells = multiFlow.getChildren().stream()
                    .filter(n -> n instanceof VBox && n.getId() != null && n.getId().startsWith("mlcell_"))
                    .map(n -> (VBox) n)
                    .collect(Collectors.toList());

            if (cells.isEmpty()) continue;

            ComboBox<Submaster.SubMasterDetail> rootCb = findComboInCell(cells.get(0));
            if (rootCb == null || rootCb.getValue() == null) continue;

            ComboBox<Submaster.SubMasterDetail> lastCb = findComboInCell(cells.get(cells.size() - 1));
            if (lastCb == null) continue;

            // If the last visible level has no value, the error names that level.
            Submaster.SubMasterDetail lastSelected = lastCb.getValue();
            if (lastSelected == null) {
                Submaster lastSub = (Submaster) lastCb.getUserData();
                String name = lastSub != null ? lastSub.getSubmastername() : "option";
                return I18n.t("newOrder.selectDynamic", name);
            }
            if (allSubmasters != null) {
                String selVal = lastSelected.getValue();
                Submaster lastSub = lastCb.getUserData() instanceof Submaster s ? s : null;
                String curId = lastSub != null ? lastSub.getId() : null;

                // A selection that still has a non-empty child level counts as incomplete and
                // blocks the order.
                boolean hasMoreChildren = allSubmasters.stream().anyMatch(s ->
                        selVal != null && selVal.equals(s.getSubmastername()) &&
                        curId != null && curId.equals(s.getParent_id()) &&
                        s.getDetails() != null && !s.getDetails().isEmpty());

                if (hasMoreChildren) {
                    return I18n.t("newOrder.completeLevels", lastSelected.getValue());
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private ComboBox<Submaster.SubMasterDetail> findComboInCell(VBox cell) {
        // Looks at direct children and one level into HBoxes, which matches the label row and
        // combo row in each multi-level cell.
        for (Node child : cell.getChildren()) {
            if (child instanceof ComboBox) {
                return (ComboBox<Submaster.SubMasterDetail>) child;
            }
            if (child instanceof HBox hbox) {
                for (Node hc : hbox.getChildren()) {
                    if (hc instanceof ComboBox) {
                        return (ComboBox<Submaster.SubMasterDetail>) hc;
                    }
                }
            }
        }
        return null;
    }

    // ---- Delivery date ----

    private String calculateDeliveryDate() {
        // Product base days plus the MAX expected_time of the selected fixed
        // fields — size, cover, pad, bag and lamination. At least one day.
        int productDays = 0;
        if (currentProductFields != null) {
            productDays = currentProductFields.getExpected_delivery();
        }
        List<Integer> expectedTimes = new ArrayList<>();
        if (sizeCombo.getValue() != null && sizeCombo.getValue().getExpected_time() != null)
            expectedTimes.add(sizeCombo.getValue().getExpected_time());
        if (coverCombo.getValue() != null && coverCombo.getValue().getExpected_time() != null)
            expectedTimes.add(coverCombo.getValue().getExpected_time());
        if (padCombo.getValue() != null && padCombo.getValue().getExpected_time() != null)
            expectedTimes.add(padCombo.getValue().getExpected_time());
        if (bagCombo.getValue() != null && bagCombo.getValue().getExpected_time() != null)
            expectedTimes.add(bagCombo.getValue().getExpected_time());
        if (laminationCombo.getValue() != null && laminationCombo.getValue().getExpected_time() != null)
            expectedTimes.add(laminationCombo.getValue().getExpected_time());
        int maxFieldDays = expectedTimes.isEmpty() ? 0
                : expectedTimes.stream().max(Integer::compareTo).orElse(0);

        // Product days plus the largest fixed-option time: expected_delivery 5 with size 2 and
        // cover 3 gives 8 days; no product days and no option times gives 0, raised to 1.
        int totalDays = productDays + maxFieldDays;
        if (totalDays <= 0) totalDays = 1;
        return OffsetDateTime.now().plusDays(totalDays).format(DATE_FMT);
    }

    private String getMaxDeliveryDate() {
        // Latest delivery date across the cart becomes the order's delivery date.
        OffsetDateTime maxDate = null;
        for (CartItem item : cart) {
            if (item.getDelivery_date() != null) {
                try {
                    OffsetDateTime d = OffsetDateTime.parse(item.getDelivery_date(), DATE_FMT);
                    if (maxDate == null || d.isAfter(maxDate)) {
                        maxDate = d;
                    }
                } catch (Exception e) {
                    log.warn("Could not parse delivery date: {}", item.getDelivery_date());
                }
            }
        }
        // With no usable dates the order is due one day from now.
        if (maxDate == null) {
            maxDate = OffsetDateTime.now().plusDays(1);
        }
        return maxDate.format(DATE_FMT);
    }

    // COLLECT DYNAMIC FIELD VALUES
    /** Collects every dynamic field value across the form. */
    private List<CartItem.CartDynamicField> collectDynamicFields() {
        // The position among top-level nodes is the fallback sequence for fields without their own
        // sequence number.
        List<CartItem.CartDynamicField> fields = new ArrayList<>();
        int seq = 0;
        for (Node fieldNode : dynamicFieldsBox.getChildren()) {
            // Fields collected from a dependent node all share its dependency context; other nodes
            // pass null.
            DepContext ctx = depContextOf(fieldNode);
            collectDynamicFieldsFrom(fieldNode, fields, seq++, ctx);
        }

        // Fields collected twice are dropped, keeping the first.
        return dedupeDynamicFields(fields);
    }

    /**
     * Identifies the dependency (if any) a top-level field node belongs to, so all
     * collected fields from that node can be tagged as children of one parent.
     */
    private DepContext depContextOf(Node fieldNode) {
        // Only injected nodes carry PROP_DEP_ID, so a null return marks a normal field.
        Object depId = fieldNode.getProperties().get(PROP_DEP_ID);
        if (depId == null) {
            return null;
        }
        DepContext ctx = new DepContext();
        ctx.dependentId = (String) depId;
        ctx.dependentParentId = (String) fieldNode.getProperties().get(PROP_DEP_PARENT_ID);
        Object depSeq = fieldNode.getProperties().get(PROP_DEP_SEQ);
        // Only an Integer sequence is copied; otherwise the field keeps its submaster sequence.
        if (depSeq instanceof Integer i) {
            ctx.seq = i;
        }
        return ctx;
    }

    /**
     * Stamps dependency metadata (dependent_id, dependent_parent_id and, when
     * known, the sequence number) onto a collected field. Normal (non-dependent)
     * fields carry no dependency tags.
     **/
    private void applyDepMeta(CartItem.CartDynamicField f, DepContext ctx, Submaster.SubMasterDetail detail) {
        // A dependent's injected sequence replaces the sequence set earlier from the submaster.
        if (ctx != null) {
            f.setDependent_id(ctx.dependentId);
            f.setDependent_parent_id(ctx.dependentParentId);
            if (ctx.seq != null) {
                f.setSequence_number(ctx.seq);
            }
        }
        // detail-level flags: invoiceable (when set) and is_design (only when true).
        if (detail != null) {
            if (detail.getInvoiceable() != null) {
                f.setInvoiceable(detail.getInvoiceable());
            }
            // is_design is set only when true, so false leaves the field's default.
            if (detail.isDesign()) {
                f.setIs_design(true);
            }
        }
    }

    /**
     * Drops duplicate rows, keeping the first. childmulticombo rows are keyed by
     * value, name, parent_id and connectedId; all other rows by type, value and name.
     */
    private List<CartItem.CartDynamicField> dedupeDynamicFields(List<CartItem.CartDynamicField> fields) {
        // Null parts become the text "null" in the key: two text fields named "T" with value "v"
        // share "text|v|T" and only the first is kept.
        List<CartItem.CartDynamicField> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (CartItem.CartDynamicField f : fields) {
            String key;
            if ("childmulticombo".equals(f.getType())) {
                key = "childmulticombo|" + f.getValue() + "|" + f.getName() + "|"
                        + f.getParent_id() + "|" + f.getConnectedId();
            } else {
                key = f.getType() + "|" + f.getValue() + "|" + f.getName();
            }
            if (seen.add(key)) {
                out.add(f);
            }
        }
        return out;
    }

    /** Parent-context for the dynamic fields injected from one selected option. */
    private static final class DepContext {
        /**
         * Mutable holder filled by depContextOf; seq stays null when the node had no Integer
         * sequence.
         */
        String dependentId;
        String dependentParentId;
        Integer seq;
    }

    private void collectDynamicFieldsFrom(Node node,
                                           List<CartItem.CartDynamicField> fields,
                                           int seq, DepContext ctx) {
        // Containers are searched first, then the node itself; only nodes with an ID starting
        // "sub_" or "multiflow_" produce values.
        if (node instanceof VBox vbox) {
            for (Node child : vbox.getChildren()) {
                collectDynamicFieldsFrom(child, fields, seq++, ctx);
            }
        } else if (node instanceof HBox hbox) {
            for (Node child : hbox.getChildren()) {
                collectDynamicFieldsFrom(child, fields, seq++, ctx);
            }
        }

        String id = node.getId();
        if (id == null) return;

        // A multi-level field is handed over whole, so its combos are not also collected as plain
        // combos.
        if (node instanceof FlowPane flowPane && id.startsWith("multiflow_")) {
            collectMultiLevelCombos(flowPane, fields, seq, ctx);
            return;
        }

        if (node instanceof FlowPane subFlow && id.startsWith("sub_")) {
            Submaster sub = subFlow.getUserData() instanceof Submaster s ? s : null;
            for (Node child : subFlow.getChildren()) {
                if (child instanceof RadioButton rb && rb.isSelected()
                        && rb.getUserData() instanceof Submaster.SubMasterDetail detail) {
                    CartItem.CartDynamicField f = new CartItem.CartDynamicField();
                    // Without a submaster, the name is the ID after "sub_", i.e. the submaster ID.
                    f.setName(sub != null ? sub.getSubmastername() : id.substring(4));
                    f.setValue(detail.getValue());
                    f.setType("radio");
                    f.setSequence_number(sub != null && sub.getSequence_number() != null
                            ? sub.getSequence_number() : seq);
                    f.setParent_id(detail.getParent_id());
                    f.setConnectedId(detail.getConnectedId());
                    applyDepMeta(f, ctx, detail);
                    fields.add(f);
                } else if (child instanceof CheckBox cb && cb.isSelected()
                        && cb.getUserData() instanceof Submaster.SubMasterDetail checkDetail) {
                    CartItem.CartDynamicField f = new CartItem.CartDynamicField();
                    f.setName(sub != null ? sub.getSubmastername() : id.substring(4));
                    f.setValue(checkDetail.getValue());
                    f.setType("checkbox");
                    f.setSequence_number(sub != null && sub.getSequence_number() != null
                            ? sub.getSequence_number() : seq);
                    f.setParent_id(checkDetail.getParent_id());
                    f.setConnectedId(checkDetail.getConnectedId());
                    applyDepMeta(f, ctx, checkDetail);
                    fields.add(f);
                }
            }
            return;
        }

        // Image holders, multi-level combos and other ID prefixes produce no field.
        if (!id.startsWith("sub_")) return;

        // SearchableComboBox is tested before ComboBox, so searchable combos are always reported
        // with this branch.
        if (node instanceof SearchableComboBox<?> scb) {
            Object val = scb.getValue();
            if (val instanceof Submaster.SubMasterDetail detail) {
                Submaster sub = scb.getUserData() instanceof Submaster s ? s : null;
                // A value that equals the "Select <name>" prompt text is treated as no choice.
                if (sub != null && detail.getValue() != null
                        && detail.getValue().equals("Select " + sub.getSubmastername())) return;
                CartItem.CartDynamicField f = new CartItem.CartDynamicField();
                f.setName(sub != null ? sub.getSubmastername() : id.substring(4));
                f.setValue(detail.getValue());
                f.setType("combo");
                f.setSequence_number(sub != null && sub.getSequence_number() != null
                        ? sub.getSequence_number() : seq);
                f.setParent_id(detail.getParent_id());
                f.setConnectedId(detail.getConnectedId());
                applyDepMeta(f, ctx, detail);
                fields.add(f);
            }
        } else if (node instanceof ComboBox<?> cb) {
            Object val = cb.getValue();
            if (val instanceof Submaster.SubMasterDetail detail) {
                Submaster sub = cb.getUserData() instanceof Submaster s ? s : null;
                if (sub != null && detail.getValue() != null
                        && detail.getValue().equals("Select " + sub.getSubmastername())) return;
                CartItem.CartDynamicField f = new CartItem.CartDynamicField();
                f.setName(sub != null ? sub.getSubmastername() : id.substring(4));
                f.setValue(detail.getValue());
                f.setType("combo");
                f.setSequence_number(sub != null && sub.getSequence_number() != null
                        ? sub.getSequence_number() : seq);
                f.setParent_id(detail.getParent_id());
                f.setConnectedId(detail.getConnectedId());
                applyDepMeta(f, ctx, detail);
                fields.add(f);
            }
        } else if (node instanceof TextField tf) {
            // Text is trimmed; blank text adds nothing.
            if (!tf.getText().trim().isEmpty()) {
                Submaster sub = tf.getUserData() instanceof Submaster s ? s : null;
                CartItem.CartDynamicField f = new CartItem.CartDynamicField();
                f.setName(sub != null ? sub.getSubmastername() : id.substring(4));
                f.setValue(tf.getText().trim());
                f.setType("text");
                f.setSequence_number(sub != null && sub.getSequence_number() != null
                        ? sub.getSequence_number() : seq);
                if (sub != null) f.setConnectedId(sub.getConnectedId());
                applyDepMeta(f, ctx, null);
                fields.add(f);
            }
        } else if (node instanceof Spinner<?> sp) {
            Submaster sub = sp.getUserData() instanceof Submaster s ? s : null;
            CartItem.CartDynamicField f = new CartItem.CartDynamicField();
            f.setName(sub != null ? sub.getSubmastername() : id.substring(4));
            f.setValue(String.valueOf(sp.getValue()));
            f.setType("number");
            f.setSequence_number(sub != null && sub.getSequence_number() != null
                    ? sub.getSequence_number() : seq);
            if (sub != null) f.setConnectedId(sub.getConnectedId());
            applyDepMeta(f, ctx, null);
            fields.add(f);
        }
    }

    private void collectMultiLevelCombos(FlowPane multiFlow,
                                          List<CartItem.CartDynamicField> fields,
                                          int seq, DepContext ctx) {
        // Cells are read in layout order, which is level order because each level is appended
        // after its parent.
        List<String> selection = new ArrayList<>();
        boolean isFirst = true;

        for (Node cell : multiFlow.getChildren()) {
            if (!(cell instanceof VBox cellBox)) continue;
            ComboBox<Submaster.SubMasterDetail> cb = findComboInCell(cellBox);
            // Levels with no value, such as a cleared deepest level, are skipped.
            if (cb == null || cb.getValue() == null) continue;

            Submaster.SubMasterDetail selected = cb.getValue();
            Submaster sub = (Submaster) cb.getUserData();
            if (sub == null) continue;
            String selVal = selected.getValue();
            // Options whose value starts with "Select " and contains the level name are treated as
            // placeholders.
            if (selVal != null && selVal.startsWith("Select ") && selVal.contains(sub.getSubmastername()))
                continue;

            CartItem.CartDynamicField f = new CartItem.CartDynamicField();
            f.setName(sub.getSubmastername());
            f.setValue(selVal);
            f.setConnectedId(sub.getConnectedId());
            f.setSequence_number(sub.getSequence_number());

            // The first selected level is the "multicombo" root; later ones are "childmulticombo"
            // rows carrying their parent_id.
            if (isFirst) {
                f.setType("multicombo");
                isFirst = false;
            } else {
                f.setType("childmulticombo");
                f.setParent_id(sub.getParent_id());
            }

            applyDepMeta(f, ctx, selected);
            fields.add(f);
        }
    }

    // ── Step navigation ───────────────────────────────────────

    private void goToStep2() {
        // Validate multi-level combo chain before allowing step 2
        String mlError = validateMultiLevelCombos();
        // The first check runs before any cart item is built, so an incomplete multi-level field
        // stops here.
        if (mlError != null) { showAlert(mlError); return; }

        // Only an empty cart gets the current form added; when items exist, Add to Cart is the
        // only way to add another one.
        if (cart.isEmpty()) {
            // Build cart item from current form
            CartItem item = buildCartItemFromForm();
            if (item == null) return;
            cart.add(item);
            refreshCartList();
        }
        // Addresses are checked after the cart item is built, so a failed check here leaves that
        // item in the cart.
        if (!validateAddresses()) return;
        showStep2();
    }

    private boolean validateAddresses() {
        // Delivery must have a radio and, for address-list options, a chosen address.
        Toggle deliverySel = deliveryToggleGroup.getSelectedToggle();
        if (deliverySel == null) {
            showAlert(I18n.t("newOrder.selectDelivery")); return false;
        }
        if (deliverySel == radDeliveryMyAddress && deliveryMyAddressCombo.getValue() == null) {
            showAlert(I18n.t("newOrder.selectMyDelivery")); return false;
        }
        if (deliverySel == radDeliveryOffice && deliveryOfficeCombo.getValue() == null) {
            showAlert(I18n.t("newOrder.selectOffice")); return false;
        }
        if (deliverySel == radDeliveryOther) {
            // The other-address option needs name, address, country, state and zip filled.
            if (otherNameField.getText().trim().isEmpty() || otherAddressField.getText().trim().isEmpty()
                    || otherCountryCombo.getValue() == null || otherStateCombo.getValue() == null
                    || otherZipField.getText().trim().isEmpty()) {
                showAlert(I18n.t("newOrder.fillOtherAddr")); return false;
            }
        }
        if (deliverySel == radDeliveryCustAddress && deliveryCustAddressCombo.getValue() == null) {
            showAlert(I18n.t("newOrder.selectCustDelivery")); return false;
        }
        // Billing has the same rule for its own and customer options.
        Toggle billingSel = billingToggleGroup.getSelectedToggle();
        if (billingSel == null) {
            showAlert(I18n.t("newOrder.selectBilling")); return false;
        }
        if (billingSel == radBillingMyAddress && billingMyAddressCombo.getValue() == null) {
            showAlert(I18n.t("newOrder.selectMyBilling")); return false;
        }
        if (billingSel == radBillingCustAddress && billingCustAddressCombo.getValue() == null) {
            showAlert(I18n.t("newOrder.selectCustBilling")); return false;
        }
        return true;
    }

    private void submitDetailOrder() {
        // Thumbnail loads are cancelled first; from here on only file paths matter.
        cancelImageLoading();
        // Collect checked files per cart item
        for (CartItem item : cart) {
            ObservableList<File> allFiles = fileTabItems.get(item.getCartItemID());
            Set<File> checked = fileTabChecked.get(item.getCartItemID());
            if (allFiles != null && checked != null) {
                List<File> selectedFiles = allFiles.stream()
                        .filter(checked::contains)
                        .collect(Collectors.toList());
                // The item's file list becomes the ticked files in their on-screen order.
                item.getFiles().clear();
                item.getFiles().addAll(selectedFiles);
                // Reset to an empty list on each submit for every item whose tab state was found.
                item.setMultiplepaperarray(new ArrayList<>());
            }
        }

        // Validate files
        for (CartItem item : cart) {
            // The first item with no ticked files stops submission and is named in the alert.
            if (item.getFiles().isEmpty()) {
                showAlert(I18n.t("newOrder.selectFiles", item.getProduct_name()));
                return;
            }
        }

        // Validate paper selection for products with paperlist
        for (CartItem item : cart) {
            // Paper is required only when there is more than one option: a single-paper product
            // passes, while two papers need a choice for every image file.
            boolean hasPaperOptions = item.getPaperlist() != null && item.getPaperlist().size() > 1;
            if (hasPaperOptions) {
                Map<File, FixedField> papers = fileTabPapers.get(item.getCartItemID());
                for (File f : item.getFiles()) {
                    if (!isImageFile(f)) continue;
                    if (papers == null || papers.get(f) == null) {
                        showAlert(I18n.t("newOrder.selectPaper", item.getProduct_name()));
                        return;
                    }
                }
            }
        }

        // Delivery date comes from the items' dates here, so the per-item dates are cleared only
        // afterwards.
        CreateOrderRequest req = buildOrderRequest();
        if (req == null) return;

        // Clear per-item delivery date
        for (CartItem item : cart) {
            item.setDelivery_date(null);
            // Stamp local folder path from the first file
            if (!item.getFiles().isEmpty())
                item.setFilePath(item.getFiles().get(0).getParent());
        }

        // Set folder path from first file's parent
        if (!cart.isEmpty() && !cart.get(0).getFiles().isEmpty()) {
            // The order's folder path is the folder of the first item's first file.
            req.setCustomer_folder_path(cart.get(0).getFiles().get(0).getParent());
        }
        // A copy of the cart goes into the request, so later cart changes do not alter it.
        req.setCartArr(new ArrayList<>(cart));

        // Log the exact payload before it is POSTed.
        try {
            // Payload is logged pretty-printed just before sending; a serialization failure only
            // logs a warning.
            String payload = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(req);
            log.info("createOrder request payload (POST {}):\n===== CREATE ORDER PAYLOAD BEGIN =====\n{}\n===== CREATE ORDER PAYLOAD END =====",
                    AppConfig.endpoint("productOrder/create"), payload);
        } catch (Exception e) {
            log.warn("Could not serialize request for logging: {}", e.getMessage());
        }

        // The button stays disabled until the reply or error, which blocks a second click.
        placeOrderBtn.setDisable(true);
        String originalText = placeOrderBtn.getText();
        placeOrderBtn.setText(I18n.t("newOrder.placingOrder"));
        OrderApi.createOrder(req)
            .thenAccept(resp -> Platform.runLater(() -> {
                placeOrderBtn.setDisable(false);
                placeOrderBtn.setText(originalText);
                if (resp.isSuccess() && resp.getItems() != null) {
                    // Address choice is saved only after a successful order.
                    saveAddressUsage();
                    UploadJob uploadJob = buildUploadJob(resp.getItems(), cart);
                    // Upload is queued only when the job has files; the success dialog says
                    // whether files are uploading.
                    boolean hasUpload = uploadJob != null && !uploadJob.getFiles().isEmpty();
                    if (hasUpload) UploadQueueManager.getInstance().enqueueOrder(uploadJob);
                    showOrderSuccessDialog(resp.getItems().getOrder_number(), hasUpload);
                } else {
                    showAlert(resp.getMessage() != null ? resp.getMessage()
                            : I18n.t("newOrder.orderFailed"));
                }
            }))
            .exceptionally(ex -> {
                // Exceptions from the future usually wrap the real error, so the cause's message
                // is shown when there is one.
                String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                Platform.runLater(() -> {
                    placeOrderBtn.setDisable(false);
                    placeOrderBtn.setText(originalText);
                    showAlert("Error: " + msg);
                });
                return null;
            });
    }

    // ── Folder mode order submission ──────────────────────────

    private void submitFolderOrder() {
        // Each check alerts and stops: empty path, not a folder, no allowed files, or a dealer
        // with no customer.
        String folder = folderPathField.getText().trim();
        if (folder.isBlank()) { showAlert(I18n.t("newOrder.selectFolder")); return; }

        File dir = new File(folder);
        if (!dir.isDirectory()) { showAlert(I18n.t("newOrder.folderNotExist")); return; }

        File[] folderFiles = dir.listFiles(f -> f.isFile() && !f.isHidden() && isAllowedFile(f));
        if (folderFiles == null || folderFiles.length == 0) {
            showAlert(I18n.t("newOrder.folderEmpty"));
            return;
        }
        Arrays.sort(folderFiles, NaturalOrderComparator.BY_FILE_NAME);

        Customer customer = folderCustomerCombo.getValue();
        if (state.isDealer() && customer == null) {
            showAlert(I18n.t("newOrder.selectCustomer"));
            return;
        }

        // Single placeholder cart item (product_id = -1) for folder mode
        CartItem item = new CartItem();
        // "-1" product and category IDs mark one placeholder item standing for the whole folder.
        item.setProduct_id("-1");
        item.setCategory_id("-1");
        item.setQuantity(1);
        item.setTitle(I18n.t("newOrder.folderUpload"));
        item.setFolderUploadMode(true);
        item.setStatus(1);

        CreateOrderRequest req = new CreateOrderRequest();
        req.setBrand_id(state.getBrandId());
        req.setDealer_id(state.getDealerId());
        req.setOrder_placed_by(state.getUserId());
        // Without a selected customer, the photographer ID is used.
        req.setCustomer_name(customer != null ? customer.getId() : state.getPhotographerId());
        req.setCustomer_folder_path(folder);
        req.setOrder_date(OffsetDateTime.now().format(DATE_FMT));
        // Folder orders are due one day from now, with no product times involved.
        req.setDelivery_date(OffsetDateTime.now().plusDays(1).format(DATE_FMT));
        req.setPayment("cash");
        req.setStatus(1);

        Address deliveryAddr = folderDeliveryCombo.getValue();
        // Delivery address is optional here; with none chosen the field is left unset.
        if (deliveryAddr != null) req.setDelivery_myaddress_id(deliveryAddr.getId());

        req.setCartArr(List.of(item));

        try {
            String payload = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(req);
            log.info("createFolderModeOrder request payload:\n{}", payload);
        } catch (Exception e) {
            log.warn("Could not serialize request for logging: {}", e.getMessage());
        }

        submitFolderBtn.setDisable(true);
        String originalText = submitFolderBtn.getText();
        submitFolderBtn.setText(I18n.t("newOrder.placingOrder"));
        OrderApi.createFolderModeOrder(req)
            .thenAccept(resp -> Platform.runLater(() -> {
                submitFolderBtn.setDisable(false);
                submitFolderBtn.setText(originalText);
                if (resp.isSuccess() && resp.getItems() != null) {
                    // The job lists the folder again, so it reflects the files present when the
                    // order succeeds.
                    UploadJob uploadJob = buildFolderUploadJob(resp.getItems(), folder);
                    boolean hasUpload = uploadJob != null && !uploadJob.getFiles().isEmpty();
                    if (hasUpload) UploadQueueManager.getInstance().enqueueOrder(uploadJob);
                    showOrderSuccessDialog(resp.getItems().getOrder_number(), hasUpload);
                } else {
                    showAlert(resp.getMessage() != null ? resp.getMessage()
                            : I18n.t("newOrder.orderFailed"));
                }
            }))
            .exceptionally(ex -> {
                String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                Platform.runLater(() -> {
                    submitFolderBtn.setDisable(false);
                    submitFolderBtn.setText(originalText);
                    showAlert("Error: " + msg);
                });
                return null;
            });
    }

    private UploadJob buildUploadJob(CreateOrderResponseItems resp, List<CartItem> cartItems) {
        // Job fields are copied from the reply and app state; the order date uses day-month-year.
        UploadJob job = new UploadJob();
        job.setOrderId(resp.getId());
        job.setOrderNumber(resp.getOrder_number());
        job.setBrandId(state.getBrandId());
        job.setOrderDate(LocalDate.now()
                .format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
        job.setCreatedAt(System.currentTimeMillis());
        // The FTP flag comes from whether a default FTP setting exists; with FTP, the base URL is
        // empty.
        boolean useFtp = FtpUploaderService.getDefaultFtpDetail() != null;
        job.setUseFtp(useFtp);
        job.setBaseUrl(useFtp ? "" : (state.getBucketUrl() != null ? state.getBucketUrl() : ""));
        job.setBucketName(state.getBucketName());
        job.setBucketUrl(state.getBucketUrl());
        job.setUserId(state.getUserId());

        // Job folder is the folder of the first item's first file, as in the request.
        if (!cartItems.isEmpty() && cartItems.get(0).getFiles() != null && !cartItems.get(0).getFiles().isEmpty())
            job.setCustomerFolderPath(cartItems.get(0).getFiles().get(0).getParent());

        List<UploadFileEntry> entries = new ArrayList<>();
        for (CartItem item : cartItems) {
            List<File> files = item.getFiles();
            if (files == null) continue;
            Map<File, FixedField> papers = fileTabPapers.get(item.getCartItemID());
            for (File f : files) {
                // Files without a paper choice, such as non-image files, get an empty paper name.
                FixedField paper = papers != null ? papers.get(f) : null;
                String paperName = paper != null ? paper.getName() : "";
                entries.add(new UploadFileEntry(f.getAbsolutePath(), f.getName(), paperName));
            }
        }
        // Files are listed item by item in their tab order; progress starts at 0 with status
        // QUEUED.
        job.setFiles(entries);
        job.setTotalFiles(entries.size());
        job.setCompletedFiles(0);
        job.setStatus(UploadJob.Status.QUEUED);
        return job;
    }

    private UploadJob buildFolderUploadJob(CreateOrderResponseItems resp, String folderPath) {
        // Same job fields as buildUploadJob, but files come from the folder, not cart items.
        UploadJob job = new UploadJob();
        job.setOrderId(resp.getId());
        job.setOrderNumber(resp.getOrder_number());
        job.setBrandId(state.getBrandId());
        job.setOrderDate(LocalDate.now()
                .format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
        job.setCreatedAt(System.currentTimeMillis());
        boolean useFtp = FtpUploaderService.getDefaultFtpDetail() != null;
        job.setUseFtp(useFtp);
        job.setBaseUrl(useFtp ? "" : (state.getBucketUrl() != null ? state.getBucketUrl() : ""));
        job.setBucketName(state.getBucketName());
        job.setBucketUrl(state.getBucketUrl());
        job.setUserId(state.getUserId());
        job.setCustomerFolderPath(folderPath);

        List<UploadFileEntry> entries = new ArrayList<>();
        File dir = new File(folderPath);
        // Same filter and natural sort as the file count and folder submission checks.
        File[] files = dir.listFiles(f -> f.isFile() && !f.isHidden() && isAllowedFile(f));
        if (files != null) {
            Arrays.sort(files, NaturalOrderComparator.BY_FILE_NAME);
            for (File f : files) {
                entries.add(new UploadFileEntry(f.getAbsolutePath(), f.getName(), ""));
            }
        }
        job.setFiles(entries);
        job.setTotalFiles(entries.size());
        job.setCompletedFiles(0);
        job.setStatus(UploadJob.Status.QUEUED);
        return job;
    }

    // ── Order request builder ─────────────────────────────────────────────────

    private CreateOrderRequest buildOrderRequest() {
        // Builds the request header for the detail flow; cart items are attached later by
        // submitDetailOrder.
        CreateOrderRequest req = new CreateOrderRequest();
        req.setBrand_id(state.getBrandId());
        req.setDealer_id(state.getDealerId());
        req.setOrder_placed_by(state.getUserId());
        req.setPayment("cash");
        req.setStatus(1);
        req.setOrder_date(OffsetDateTime.now().format(DATE_FMT));
        req.setUrgent(false);

        // Customer
        Customer cust = customerCombo.getValue();
        if (state.isDealer() && cust != null) {
            req.setCustomer_name(cust.getId());
        } else if (state.isPhotographer()) {
            req.setCustomer_name(state.getPhotographerId());
        }

        // Delivery date
        req.setDelivery_date(getMaxDeliveryDate());

        // Delivery address
        Toggle dt = deliveryToggleGroup.getSelectedToggle();
        // Own addresses map to dealer fields for dealers (delivery_myaddress_id,
        // shipping_address_id) and to customer fields for other users.
        if (dt == radDeliveryMyAddress) {
            Address a = deliveryMyAddressCombo.getValue();
            if (state.isDealer()) {
                req.setDelivery_myaddress_id(a != null ? a.getId() : null);
            } else {
                req.setCustomer_delivery_address_id(a != null ? a.getId() : null);
            }
        } else if (dt == radDeliveryOffice) {
            Address a = deliveryOfficeCombo.getValue();
            req.setBrand_address_id(a != null ? a.getId() : null);
        } else if (dt == radDeliveryOther) {
            // Other address sends every field of the inline form, with null IDs when a combo has
            // no value.
            req.setOther_address_name(otherNameField.getText().trim());
            req.setOther_address_address(otherAddressField.getText().trim());
            Country country = otherCountryCombo.getValue();
            State st = otherStateCombo.getValue();
            City city = otherCityCombo.getValue();
            req.setOther_address_country_id(country != null ? country.getId() : null);
            req.setOther_address_state_id(st != null ? st.getId() : null);
            req.setOther_address_city_id(city != null ? city.getId() : null);
            req.setOther_address_zipcode(otherZipField.getText().trim());
            req.setOther_address_phone_no(otherPhoneField.getText().trim());
        } else if (dt == radDeliveryCustAddress) {
            Address a = deliveryCustAddressCombo.getValue();
            req.setCustomer_delivery_address_id(a != null ? a.getId() : null);
        }

        // Billing address
        Toggle bt = billingToggleGroup.getSelectedToggle();
        if (bt == radBillingMyAddress) {
            Address a = billingMyAddressCombo.getValue();
            if (state.isDealer()) {
                req.setShipping_address_id(a != null ? a.getId() : null);
            } else {
                req.setCustomer_address_id(a != null ? a.getId() : null);
            }
        } else if (bt == radBillingCustAddress) {
            Address a = billingCustAddressCombo.getValue();
            req.setCustomer_address_id(a != null ? a.getId() : null);
        }

        return req;
    }

    private void saveAddressUsage() {
        // Codes: 1 own address, 2 office, 3 other, 4 customer address. Other stores no ID, and
        // with no radio the default 1 is stored with a null ID.
        Toggle dt = deliveryToggleGroup.getSelectedToggle();
        int option = 1;
        String id = null;
        if (dt == radDeliveryMyAddress) {
            option = 1;
            id = deliveryMyAddressCombo.getValue() != null ? deliveryMyAddressCombo.getValue().getId() : null;
        } else if (dt == radDeliveryOffice) {
            option = 2;
            id = deliveryOfficeCombo.getValue() != null ? deliveryOfficeCombo.getValue().getId() : null;
        } else if (dt == radDeliveryOther) {
            option = 3;
        } else if (dt == radDeliveryCustAddress) {
            option = 4;
            id = deliveryCustAddressCombo.getValue() != null ? deliveryCustAddressCombo.getValue().getId() : null;
        }
        SessionStorage.saveLastAddress(option, id, state.getUserId(), state.getBrandId());
    }

    // ── Layout helpers ────────────────────────────────────────────────────────

    private VBox labeled(String label, Node control) {
        // Larger "text-label" variant used by the folder form.
        Label lbl = new Label(label);
        lbl.getStyleClass().add("text-label");
        return new VBox(3, lbl, control);
    }

    // ── Reorder prefill ───────────────────────────────────────────────────────

    /**
     * Populate the form from {@link #reorderSource} so the new order mirrors the
     * previous one.
     */
    private void applyReorderFields() {
        // reorderSource is cleared first, so this runs at most once per prefill even when later
        // product loads call it.
        if (reorderSource == null) return;
        Order src = reorderSource;
        reorderSource = null; // apply only once

        // Order meta
        if (src.getTitle() != null) titleField.setText(src.getTitle());
        try {
            // A missing or non-numeric quantity throws NumberFormatException, which is ignored,
            // leaving the spinner as it was.
            int qty = Integer.parseInt(src.getQuantity());
            quantitySpinner.getValueFactory().setValue(qty);
        } catch (NumberFormatException ignored) {}
        if (src.getNote() != null) noteArea.setText(src.getNote());

        // Customer (dealers only)
        if (state.isDealer() && src.getCustomer_name() != null && customersCache != null) {
            String custId = src.getCustomer_name().getId();
            for (Customer c : customersCache) {
                if (c.getId().equals(custId)) {
                    customerCombo.setValue(c);
                    onCustomerSelected();
                    break;
                }
            }
        }

        // Fixed fields
        selectFixedFieldById(sizeCombo,       src.getSize_id());
        selectFixedFieldById(coverCombo,      src.getCover_id());
        selectFixedFieldById(padCombo,        src.getPad_id());
        selectFixedFieldById(bagCombo,        src.getBag_id());
        selectFixedFieldById(laminationCombo, src.getLamination_id());

        // Dynamic submaster fields — match by name and dependent ID.
        // Applying a value may add nested fields, so re-scan (up to 10 passes)
        // until the number of children stops changing.
        List<Order.OrderDynamicField> dynFields = src.getOrderdynamicfield();
        if (dynFields != null) {
            int prevCount = -1;
            // Passes stop once the child count is stable: 5 children grow to 7 after pass one,
            // pass two starts with 7 and adds none, and the loop ends.
            for (int pass = 0; pass < 10; pass++) {
                int before = dynamicFieldsBox.getChildren().size();
                if (before == prevCount) break;
                prevCount = before;
                // Iterates a copy because applying values can insert dependent nodes into the box.
                for (Node fieldNode : new ArrayList<>(dynamicFieldsBox.getChildren())) {
                    // A dependent node passes its owning option ID so saved fields can be matched
                    // to the right dependency.
                    String depId = (String) fieldNode.getProperties().get(PROP_DEP_ID);
                    applyDynamicFieldValues(fieldNode, dynFields, depId);
                }
                if (dynamicFieldsBox.getChildren().size() == before) break;
            }
        }
        log.info("Reorder prefill applied for order #{}", src.getOrder_number());
    }

    /** Select the FixedField matching {@code fieldId} in the given combo. */
    private void selectFixedFieldById(SearchableComboBox<FixedField> combo,
            String fieldId) {
        // Blank ID or no items means no change; otherwise the first item with that ID is selected.
        if (fieldId == null || fieldId.isBlank()) return;
        List<FixedField> items = combo.getItems();
        if (items == null) return;
        for (FixedField ff : items) {
            if (fieldId.equals(ff.getId())) {
                combo.setValue(ff);
                return;
            }
        }
    }

    /** Recursively set values on dynamic field nodes to match saved order data. */
    private void applyDynamicFieldValues(Node node,
            List<Order.OrderDynamicField> dynFields, String depId) {
        // Containers (VBox / HBox) — recurse into children
        if (node instanceof VBox vb) {
            // Recursion runs first, then the node itself is checked by its ID prefix and type.
            for (Node child : vb.getChildren())
                applyDynamicFieldValues(child, dynFields, depId);
        } else if (node instanceof HBox hb) {
            for (Node child : hb.getChildren())
                applyDynamicFieldValues(child, dynFields, depId);
        }

        String id = node.getId();
        if (id == null) return;

        // multicombo / childmulticombo — restore the full level path
        if (id.startsWith("multiflow_") && node instanceof FlowPane fp) {
            applyMultiLevelComboValues(fp, dynFields);
            return;
        }

        // Submaster name of the control, if attached as user data
        Submaster sub = (node.getUserData() instanceof Submaster s) ? s : null;
        String subName = sub != null ? sub.getSubmastername() : null;

        // SearchableComboBox
        if (id.startsWith("sub_") && node instanceof SearchableComboBox<?> scb) {
            Order.OrderDynamicField df = matchSavedField(dynFields, id.substring(4), subName, depId);
            if (df != null) {
                @SuppressWarnings("unchecked")
                SearchableComboBox<Submaster.SubMasterDetail> typedScb =
                        (SearchableComboBox<Submaster.SubMasterDetail>) scb;
                // A saved value matches an option by ID or by its text.
                for (var detail : typedScb.getItems()) {
                    if (detail.getId().equals(df.getValue())
                            || detail.getValue().equals(df.getValue())) {
                        typedScb.setValue(detail);
                        break;
                    }
                }
            }
        }

        // ComboBox
        if (id.startsWith("sub_") && node instanceof ComboBox<?> cb) {
            Order.OrderDynamicField df = matchSavedField(dynFields, id.substring(4), subName, depId);
            if (df != null) {
                @SuppressWarnings("unchecked")
                ComboBox<Submaster.SubMasterDetail> typedCb = (ComboBox<Submaster.SubMasterDetail>) cb;
                for (var detail : typedCb.getItems()) {
                    if (detail.getId().equals(df.getValue())
                            || detail.getValue().equals(df.getValue())) {
                        typedCb.setValue(detail);
                        break;
                    }
                }
            }
        }

        // Radio / Checkbox inside FlowPane
        if (id.startsWith("sub_") && node instanceof FlowPane fp) {
            for (Order.OrderDynamicField df : dynFields) {
                if (!savedFieldMatches(df, id.substring(4), subName, depId)) continue;
                for (Node n : fp.getChildren()) {
                    if (n instanceof RadioButton rb &&
                            rb.getUserData() instanceof Submaster.SubMasterDetail d) {
                        if (d.getId().equals(df.getValue()) || d.getValue().equals(df.getValue()))
                            rb.setSelected(true);
                    } else if (n instanceof CheckBox cbx &&
                            cbx.getUserData() instanceof Submaster.SubMasterDetail d) {
                        if (d.getId().equals(df.getValue()) || d.getValue().equals(df.getValue()))
                            cbx.setSelected(true);
                    }
                }
            }
        }

        // TextField (short text)
        if (id.startsWith("sub_") && node instanceof TextField tf) {
            // Saved text replaces the field's text as it is.
            Order.OrderDynamicField df = matchSavedField(dynFields, id.substring(4), subName, depId);
            if (df != null && df.getValue() != null) tf.setText(df.getValue());
        }

        // Spinner (number)
        if (id.startsWith("sub_") && node instanceof Spinner<?> sp) {
            Order.OrderDynamicField df = matchSavedField(dynFields, id.substring(4), subName, depId);
            if (df != null && df.getValue() != null) {
                try {
                    @SuppressWarnings("unchecked")
                    SpinnerValueFactory<Integer> vf =
                            (SpinnerValueFactory<Integer>) sp.getValueFactory();
                    // Non-numeric saved values are ignored and the spinner keeps its value.
                    vf.setValue(Integer.parseInt(df.getValue()));
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    private Order.OrderDynamicField matchSavedField(List<Order.OrderDynamicField> dynFields,
            String subId, String subName, String depId) {
        for (Order.OrderDynamicField df : dynFields) {
            if (savedFieldMatches(df, subId, subName, depId)) return df;
        }
        return null;
    }

    private boolean savedFieldMatches(Order.OrderDynamicField df,
            String subId, String subName, String depId) {
        // Name matches by submaster name or by submaster ID. Dependent IDs are compared only when
        // both sides have one, so a saved field with no dependent ID matches any node with the
        // same name.
        boolean nameMatches = (subName != null && subName.equals(df.getName()))
                || subId.equals(df.getName());
        if (!nameMatches) return false;
        if (depId != null && df.getDependent_id() != null)
            return depId.equals(df.getDependent_id());
        return true;
    }

    /**
     * Restore a multilevel combo value from a saved order.
     * <p>
     * If the saved order has multicombo / childmulticombo fields, their values are
     * applied in order to the cascade (index 0 = root combo, 1 = first child, etc.).
     * <p>
     * Otherwise the saved fields are matched by name against the {@code allSubmasters}
     * tree, ordered root-first, and the cascade is walked in that order.
     */
    private void applyMultiLevelComboValues(FlowPane multiFlow, List<Order.OrderDynamicField> dynFields) {
        // Values are collected root-first and applied one level at a time, since each level exists
        // only after its parent is chosen.
        List<String> valuesToApply = new ArrayList<>();

        List<Order.OrderDynamicField> multiFields = dynFields.stream()
                .filter(df -> "multicombo".equals(df.getType()) || "childmulticombo".equals(df.getType()))
                .collect(Collectors.toList());

        if (!multiFields.isEmpty()) {
            // Primary: use saved multilevel values directly
            for (Order.OrderDynamicField df : multiFields) {
                if (df.getValue() != null) valuesToApply.add(df.getValue());
            }
        } else if (allSubmasters != null) {
            // Fallback: match by name against the submaster tree, walk in root-first order
            Map<String, String> nameToValue = new LinkedHashMap<>();
            for (Order.OrderDynamicField df : dynFields)
                if (df.getName() != null && df.getValue() != null)
                    nameToValue.put(df.getName(), df.getValue());

            ComboBox<?> rootCb = findFirstComboInFlow(multiFlow);
            if (rootCb != null && rootCb.getUserData() instanceof Submaster rootSub)
                collectMultiLevelValuesFromTree(rootSub, nameToValue, valuesToApply);
        }

        log.info("Multilevel prefill: {} values to apply: [{}]",
                valuesToApply.size(), String.join(" -> ", valuesToApply));
        if (!valuesToApply.isEmpty())
            applyNextMultiLevelValue(multiFlow, valuesToApply, 0);
    }

    /**
     * Recursively walk the {@code allSubmasters} tree (parent → child) to collect
     * values in root-first order.
     */
    private void collectMultiLevelValuesFromTree(
            Submaster sub, Map<String, String> nameToValue, List<String> result) {
        // Example: root "Material" saved as "Wood" adds "Wood", then looks for a submaster named
        // "Wood" under Material and continues with its saved value; a level with no saved value
        // ends the walk.
        String value = nameToValue.get(sub.getSubmastername());
        if (value == null) return;   // saved order has no value for this level → stop
        result.add(value);
        if (allSubmasters == null) return;
        String currentSubId = sub.getId();
        for (Submaster child : allSubmasters) {
            if (value.equals(child.getSubmastername()) &&
                    currentSubId != null && currentSubId.equals(child.getParent_id())) {
                collectMultiLevelValuesFromTree(child, nameToValue, result);
                return;
            }
        }
    }

    /** Apply multilevel dynamic field values one level at a time, deferring each next level for cascading combos. */
    private void applyNextMultiLevelValue(FlowPane multiFlow, List<String> values, int index) {
        // Always targets the last combo in the flow, since choosing a level appends its child cell
        // at the end.
        if (index >= values.size()) return;

        String targetValue = values.get(index);
        ComboBox<Submaster.SubMasterDetail> targetCombo = null;

        // Walk the FlowPane from END to START to find the last combo.
        for (int i = multiFlow.getChildren().size() - 1; i >= 0; i--) {
            Node cell = multiFlow.getChildren().get(i);
            if (cell instanceof VBox cellBox) {
                // The combo sits in the cell's row beside its option image (addMultiLevelCombo).
                targetCombo = findComboInCell(cellBox);
                if (targetCombo != null) break;
            }
        }

        if (targetCombo == null) {
            log.warn("Multilevel prefill [{}]: no combo found in FlowPane for value '{}'", index, targetValue);
            return;
        }

        // Match by value (name) first, then by ID as fallback.
        Submaster.SubMasterDetail matched = null;
        Submaster comboSub = (Submaster) targetCombo.getUserData();
        String comboName = comboSub != null ? comboSub.getSubmastername() : "?";

        // Text match first, then ID, covering saved values stored either way.
        for (Submaster.SubMasterDetail item : targetCombo.getItems()) {
            if (targetValue.equals(item.getValue())) {
                matched = item;
                log.info("Multilevel prefill [{}]: '{}' = '{}' (matched by value)", index, comboName, targetValue);
                break;
            }
        }

        // Fallback: try matching by ID
        if (matched == null) {
            for (Submaster.SubMasterDetail item : targetCombo.getItems()) {
                if (targetValue.equals(item.getId())) {
                    matched = item;
                    log.info("Multilevel prefill [{}]: '{}' = '{}' (matched by ID)", index, comboName, item.getValue());
                    break;
                }
            }
        }

        if (matched != null) {
            // The selection is followed by the change handler, which adds the next level that the
            // following value needs.
            targetCombo.setValue(matched);
            onMultiLevelComboChanged(targetCombo, multiFlow);
        } else {
            log.warn("Multilevel prefill [{}]: no match for '{}' in combo '{}' (items: {})",
                    index, targetValue, comboName,
                    targetCombo.getItems().stream().map(Submaster.SubMasterDetail::getValue).collect(Collectors.joining(", ")));
        }

        // Chain next level on a later pulse for cascading combos
        if (matched != null && index + 1 < values.size()) {
            // The next level is applied on a later pulse, after the child cell has been added; an
            // unmatched value ends the chain.
            Platform.runLater(() -> applyNextMultiLevelValue(multiFlow, values, index + 1));
        }
    }

    private ComboBox<Submaster.SubMasterDetail> findFirstComboInFlow(FlowPane multiFlow) {
        // Returns the first cell's combo, the root level.
        for (Node cell : multiFlow.getChildren()) {
            if (cell instanceof VBox cellBox && findComboInCell(cellBox) != null) {
                return findComboInCell(cellBox);
            }
        }
        return null;
    }

    // ========================================================================
    // Template functionality
    // ========================================================================

    private void saveCurrentAsTemplate() {
        // Needs a category and a product; the summary shows the options at open time, and the
        // dialog is modal so they cannot change before saving.
        ProductCategory cat = categoryCombo.getValue();
        Product prod = productCombo.getValue();

        if (cat == null || prod == null) {
            showAlert(I18n.t("newOrder.selectCategory"));
            return;
        }

        // Frameless dialog for template name
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setTitle("Save Template");
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

        // Title
        Label dialogTitle = new Label("Save as Template");
        dialogTitle.getStyleClass().add("text-heading");

        // Description
        Label desc = new Label("Save your current product configuration as a reusable template. " +
                "Next time you create an order, load this template to auto-fill all product options instantly.");
        desc.setWrapText(true);
        desc.getStyleClass().add("text-muted");
        desc.setStyle("-fx-font-size: 12px; -fx-line-spacing: 2;");
        desc.setMaxWidth(380);

        // What's saved — info box
        VBox infoBox = new VBox(4);
        infoBox.setStyle("-fx-background-color: #f8fafc; -fx-border-color: #e2e8f0; " +
                "-fx-border-radius: 8; -fx-background-radius: 8; -fx-padding: 12;");
        Label infoTitle = new Label("What will be saved:");
        infoTitle.setStyle("-fx-font-size: 12px; -fx-font-weight: 600; -fx-text-fill: #475569;");

        StringBuilder savedParts = new StringBuilder();
        // Summary lists only fixed options that have values.
        savedParts.append("Category: ").append(cat.toString()).append("\n");
        savedParts.append("Product: ").append(prod.toString());
        if (sizeCombo.getValue() != null) savedParts.append("\nSize: ").append(sizeCombo.getValue().getName());
        if (coverCombo.getValue() != null) savedParts.append("\nCover: ").append(coverCombo.getValue().getName());
        if (padCombo.getValue() != null) savedParts.append("\nPad: ").append(padCombo.getValue().getName());
        if (bagCombo.getValue() != null) savedParts.append("\nBag: ").append(bagCombo.getValue().getName());
        if (laminationCombo.getValue() != null) savedParts.append("\nLamination: ").append(laminationCombo.getValue().getName());

        Label partsLabel = new Label(savedParts.toString());
        partsLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #64748b;");
        Label notSaved = new Label("Customer, files, and addresses are NOT saved in templates.");
        notSaved.setStyle("-fx-font-size: 11px; -fx-text-fill: #94a3b8; -fx-font-style: italic;");
        infoBox.getChildren().addAll(infoTitle, partsLabel, notSaved);

        // Name input
        Label nameLabel = new Label("Template Name");
        nameLabel.getStyleClass().add("text-label");
        nameLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: 600;");
        TextField nameField = new TextField();
        nameField.setPromptText("e.g., 12x36 Matte Album, Wedding Package...");
        nameField.getStyleClass().add("text-field-styled");
        nameField.setMaxWidth(Double.MAX_VALUE);
        Label nameErrorLabel = new Label();
        nameErrorLabel.setStyle("-fx-text-fill: #ef4444; -fx-font-size: 11px;");
        nameErrorLabel.setVisible(false);
        nameErrorLabel.setManaged(false);
        VBox namebox = new VBox(6, nameLabel, nameField, nameErrorLabel);

        // Buttons
        StyledButton saveBtn = StyledButton.primary("Save Template");
        saveBtn.setMaxWidth(Double.MAX_VALUE);
        saveBtn.setOnAction(e -> {
            // An empty or whitespace name shows an inline error and keeps the dialog open.
            String name = nameField.getText().trim();
            if (name.isEmpty()) {
                nameErrorLabel.setText("Please enter a template name.");
                nameErrorLabel.setVisible(true);
                nameErrorLabel.setManaged(true);
                return;
            }

            OrderTemplate template = new OrderTemplate();
            template.setName(name);
            template.setBrandId(state.getBrandId());
            template.setCreatedAt(System.currentTimeMillis());
            template.setCategoryId(cat.getId());
            template.setCategoryName(cat.toString());
            template.setProductId(prod.getId());
            template.setProductName(prod.toString());
            // Quantity and raw note text are stored; customer, files and addresses are not.
            template.setQuantity(quantitySpinner.getValue());
            template.setNote(noteArea.getText());

            if (sizeCombo.getValue() != null) {
                template.setSizeId(sizeCombo.getValue().getId());
                template.setSizeDisplay(sizeCombo.getValue().getName());
            }
            if (coverCombo.getValue() != null) {
                template.setCoverId(coverCombo.getValue().getId());
                template.setCoverDisplay(coverCombo.getValue().getName());
            }
            if (padCombo.getValue() != null) {
                template.setPadId(padCombo.getValue().getId());
                template.setPadDisplay(padCombo.getValue().getName());
            }
            if (bagCombo.getValue() != null) {
                template.setBagId(bagCombo.getValue().getId());
                template.setBagDisplay(bagCombo.getValue().getName());
            }
            if (laminationCombo.getValue() != null) {
                template.setLaminationId(laminationCombo.getValue().getId());
                template.setLaminationDisplay(laminationCombo.getValue().getName());
            }

            // Collect dynamic fields
            template.setDynamicFields(collectDynamicFields());

            // Stored under the template's name and brand; the dialog closes and a toast confirms
            // when the screen still has a window.
            TemplateStorage.saveTemplate(template);
            dialog.close();
            if (getScene() != null && getScene().getWindow() != null) {
                Toast.success(getScene().getWindow(), "Template '" + name + "' saved!");
            }
        });

        StyledButton cancelBtn = StyledButton.ghost("Cancel");
        cancelBtn.setOnAction(e -> dialog.close());

        HBox buttonRow = new HBox(10, cancelBtn, saveBtn);
        buttonRow.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(saveBtn, Priority.ALWAYS);

        // Enter key on name field
        nameField.setOnAction(e -> saveBtn.fire());

        // Card styling
        VBox root = new VBox(16, dialogTitle, desc, infoBox, namebox, buttonRow);
        root.setPadding(new Insets(28));
        root.getStyleClass().add("card");
        root.setMinWidth(440);
        root.setMaxWidth(440);
        root.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 20, 0, 0, 4);");

        // Transparent fill lets the card's rounded corners and drop shadow show on an undecorated
        // window.
        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        dialog.initOwner(ScreenNavigator.getInstance().getPrimaryStage());
        // Focus is requested on a later pulse, once the dialog is showing.
        Platform.runLater(nameField::requestFocus);
        dialog.showAndWait();
    }

    private void showTemplateMenu(Node anchor) {
        // Templates are loaded per brand; with none, a toast explains how to create one.
        List<OrderTemplate> templates = TemplateStorage.loadTemplates(state.getBrandId());
        if (templates.isEmpty()) {
            if (getScene() != null && getScene().getWindow() != null) {
                Toast.info(getScene().getWindow(), "No saved templates yet. Fill product options and click 'Save as Template'.");
            }
            return;
        }

        ContextMenu menu = new ContextMenu();
        menu.setStyle("-fx-background-radius: 10; -fx-padding: 6;");

        for (OrderTemplate t : templates) {
            // Menu label: name, then product and size when present, joined with "  •  ".
            String label = t.getName();
            if (t.getProductName() != null) label += "  •  " + t.getProductName();
            if (t.getSizeDisplay() != null) label += "  •  " + t.getSizeDisplay();

            MenuItem item = new MenuItem(label);
            item.setOnAction(e -> loadTemplate(t));
            menu.getItems().add(item);
        }

        menu.getItems().add(new SeparatorMenuItem());
        MenuItem manageItem = new MenuItem("Manage Templates...");
        manageItem.setOnAction(e -> showManageTemplatesDialog());
        menu.getItems().add(manageItem);

        menu.show(anchor, Side.BOTTOM, 0, 4);
    }

    private void loadTemplate(OrderTemplate template) {
        // Build a reorderSource from the template's saved options
        reorderSource = new Order();
        reorderSource.setCategory_id(template.getCategoryId());

        Order.ProductRef prodRef = new Order.ProductRef();
        prodRef.setId(template.getProductId());
        prodRef.setProduct_name(template.getProductName());
        reorderSource.setProduct_id(prodRef);
        reorderSource.setQuantity(String.valueOf(template.getQuantity()));
        reorderSource.setNote(template.getNote());
        reorderSource.setSize_id(template.getSizeId());
        reorderSource.setCover_id(template.getCoverId());
        reorderSource.setPad_id(template.getPadId());
        reorderSource.setBag_id(template.getBagId());
        reorderSource.setLamination_id(template.getLaminationId());

        // Copy dynamic fields into reorderSource
        List<Order.OrderDynamicField> dynFields = new ArrayList<>();
        if (template.getDynamicFields() != null) {
            for (CartItem.CartDynamicField cdf : template.getDynamicFields()) {
                // Only name, value, type and sequence are copied, so matching during prefill is by
                // name without dependent IDs.
                Order.OrderDynamicField odf = new Order.OrderDynamicField();
                odf.setName(cdf.getName());
                odf.setValue(cdf.getValue());
                odf.setType(cdf.getType());
                odf.setSequence_number(cdf.getSequence_number());
                dynFields.add(odf);
            }
        }
        reorderSource.setOrderdynamicfield(dynFields);

        // Select the template's category and load its products
        List<ProductCategory> cats = categoryCombo.getItems();
        if (cats != null) {
            for (ProductCategory c : cats) {
                if (c.getId().equals(template.getCategoryId())) {
                    categoryCombo.setValue(c);
                    loadProducts();
                    break;
                }
            }
        }

        if (getScene() != null && getScene().getWindow() != null) {
            Toast.info(getScene().getWindow(), "Loading template '" + template.getName() + "'...");
        }
    }

    private void showManageTemplatesDialog() {
        // Templates are read again from storage when the dialog opens.
        List<OrderTemplate> templates = TemplateStorage.loadTemplates(state.getBrandId());
        if (templates.isEmpty()) {
            if (getScene() != null && getScene().getWindow() != null) {
                Toast.info(getScene().getWindow(), "No templates to manage.");
            }
            return;
        }

        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

        Label dialogTitle = new Label("Manage Templates");
        dialogTitle.getStyleClass().add("text-heading");
        dialogTitle.setStyle("-fx-font-size: 16px;");

        Label desc = new Label("Remove templates you no longer need");
        desc.getStyleClass().add("text-muted");
        desc.setStyle("-fx-font-size: 12px;");

        VBox templateList = new VBox(6);

        // Make a mutable copy so we can update the list after deletions
        ObservableList<OrderTemplate> items = FXCollections.observableArrayList(templates);

        // Builds one row per template; each delete handler rebuilds the remaining rows with
        // buildManageTemplateRow.
        Runnable rebuildList = () -> {
            templateList.getChildren().clear();
            for (OrderTemplate t : items) {
                Label templateName = new Label(t.getName());
                templateName.setStyle("-fx-font-weight: 600; -fx-font-size: 13px;");

                String detail = t.getCategoryName() != null ? t.getCategoryName() : "";
                if (t.getProductName() != null) detail += " / " + t.getProductName();
                if (t.getSizeDisplay() != null) detail += "  •  " + t.getSizeDisplay();

                Label detailLabel = new Label(detail);
                detailLabel.getStyleClass().add("text-muted");
                detailLabel.setStyle("-fx-font-size: 11px;");

                VBox infoBox = new VBox(2, templateName, detailLabel);
                HBox.setHgrow(infoBox, Priority.ALWAYS);

                StyledButton deleteBtn = StyledButton.destructive("Delete");
                deleteBtn.getStyleClass().add("btn-sm");
                deleteBtn.setOnAction(e -> {
                    // Deletes by brand and name, so templates are identified by name within a
                    // brand.
                    TemplateStorage.deleteTemplate(t.getBrandId(), t.getName());
                    items.remove(t);
                    templateList.getChildren().clear();
                    if (items.isEmpty()) {
                        Label emptyLabel = new Label("No templates remaining");
                        emptyLabel.getStyleClass().add("text-muted");
                        emptyLabel.setStyle("-fx-padding: 20 0;");
                        templateList.getChildren().add(emptyLabel);
                    } else {
                        // Rebuild rows for remaining items
                        for (OrderTemplate remaining : items) {
                            templateList.getChildren().add(
                                    buildManageTemplateRow(remaining, items, templateList));
                        }
                    }
                    if (getScene() != null && getScene().getWindow() != null) {
                        Toast.success(getScene().getWindow(), "Template '" + t.getName() + "' deleted");
                    }
                });

                HBox row = new HBox(12, infoBox, deleteBtn);
                row.setAlignment(Pos.CENTER_LEFT);
                row.setPadding(new Insets(10, 14, 10, 14));
                row.setStyle("-fx-background-color: #f8fafc; -fx-background-radius: 8;");
                templateList.getChildren().add(row);
            }
        };

        rebuildList.run();

        ScrollPane scrollPane = new ScrollPane(templateList);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        scrollPane.setMaxHeight(320);
        // About 62px per row plus 10, capped at 320: 3 templates give 196px, while 6 would give
        // 382 and are capped at 320.
        scrollPane.setPrefHeight(Math.min(items.size() * 62 + 10, 320));

        // Bottom buttons
        StyledButton closeBtn = StyledButton.secondary("Close");
        closeBtn.setOnAction(e -> dialog.close());

        HBox buttonRow = new HBox(closeBtn);
        buttonRow.setAlignment(Pos.CENTER_RIGHT);
        buttonRow.setPadding(new Insets(8, 0, 0, 0));

        VBox root = new VBox(12, dialogTitle, desc, scrollPane, buttonRow);
        root.setPadding(new Insets(24));
        root.getStyleClass().add("card");
        root.setMinWidth(420);
        root.setMaxWidth(420);
        root.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 24, 0, 0, 6);");

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        dialog.initOwner(ScreenNavigator.getInstance().getPrimaryStage());
        // Modal and blocking until closed; deletions have already been written to storage.
        dialog.showAndWait();
    }

    // ── Manage Template Row ─────────────────────────────────────────

    /** Build a row for the manage templates list with name, details, and delete button. */
    private HBox buildManageTemplateRow(OrderTemplate t,
                                        ObservableList<OrderTemplate> items,
                                        VBox templateList) {
        // Builds the row for one template; its delete handler rebuilds the whole list from the
        // rows that remain.
        Label nameLabel = new Label(t.getName());
        nameLabel.setStyle("-fx-font-weight: 600; -fx-font-size: 13px;");

        String details = t.getCategoryName() != null ? t.getCategoryName() : "";
        if (t.getProductName() != null) details += " / " + t.getProductName();
        if (t.getSizeDisplay() != null) details += "  •  " + t.getSizeDisplay();
        Label detailLabel = new Label(details);
        detailLabel.getStyleClass().add("text-muted");
        detailLabel.setStyle("-fx-font-size: 11px;");

        VBox info = new VBox(2, nameLabel, detailLabel);
        HBox.setHgrow(info, Priority.ALWAYS);

        StyledButton deleteBtn = StyledButton.destructive("Delete");
        deleteBtn.getStyleClass().add("btn-sm");
        deleteBtn.setOnAction(e -> {
            // Removes the template from storage, then rebuilds the list or shows "No templates
            // remaining".
            TemplateStorage.deleteTemplate(t.getBrandId(), t.getName());
            items.remove(t);
            // Refresh list
            templateList.getChildren().clear();
            if (items.isEmpty()) {
                Label emptyLabel = new Label("No templates remaining");
                emptyLabel.getStyleClass().add("text-muted");
                emptyLabel.setStyle("-fx-padding: 20 0;");
                templateList.getChildren().add(emptyLabel);
            } else {
                for (OrderTemplate remaining : items) {
                    templateList.getChildren().add(
                            buildManageTemplateRow(remaining, items, templateList));
                }
            }
            if (getScene() != null && getScene().getWindow() != null) {
                Toast.success(getScene().getWindow(), "Template '" + t.getName() + "' deleted");
            }
        });

        HBox row = new HBox(12, info, deleteBtn);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(10, 14, 10, 14));
        row.setStyle("-fx-background-color: #f8fafc; -fx-background-radius: 8;");
        return row;
    }

    // ── Catalog Item Row ────────────────────────────────────────────

    /** Check whether any item in the list has a non-empty image URL. */
    private static boolean hasAnyItemImage(List<Submaster.SubMasterDetail> items) {
        // True as soon as one option has a non-blank image URL; null or empty lists give false.
        if (items == null) return false;
        for (Submaster.SubMasterDetail d : items) {
            if (d.getItem_image() != null && !d.getItem_image().isBlank()) return true;
        }
        return false;
    }

    /**
     * Build a small thumbnail ImageView for a catalog item image URL.
     * Returns null if the URL is null or blank, or if loading fails.
     */
    private ImageView buildItemThumbnail(String imageUrl) {
        // Loads the URL twice: a 35px-high thumbnail and a 200px-high preview inside a tooltip
        // shown after 50 ms for up to 30 seconds.
        if (imageUrl == null || imageUrl.isBlank()) return null;
        try {
            // Background loading is on, so the image loads after return and the UI thread does not
            // wait on the network.
            Image smallImg = new Image(imageUrl, 0, 35, true, true, true);
            ImageView thumb = new ImageView(smallImg);
            thumb.setFitHeight(35);
            thumb.setPreserveRatio(true);
            thumb.setSmooth(true);
            thumb.setStyle("-fx-cursor: hand;");
            Tooltip tip = new Tooltip();
            tip.setShowDelay(Duration.millis(50));
            tip.setShowDuration(Duration.seconds(30));
            ImageView bigPreview = new ImageView(new Image(imageUrl, 0, 200, true, true, true));
            bigPreview.setFitHeight(200);
            bigPreview.setPreserveRatio(true);
            bigPreview.setSmooth(true);
            tip.setGraphic(bigPreview);
            Tooltip.install(thumb, tip);
            return thumb;
        } catch (Exception e) {
            // A URL the Image constructor rejects is logged at debug level and gives no thumbnail.
            log.debug("Failed to load item image: {}", e.getMessage());
            return null;
        }
    }

    // ── Compact Labeled Field ───────────────────────────────────────

    /** Build a label:control pair stacked vertically. */
    private VBox compactLabeled(String label, Node control) {
        // Label first, then control, inside a VBox; populateFixedCombo and decorateDependentNode
        // rely on this structure.
        Label lbl = new Label(label);
        lbl.getStyleClass().add("compact-label");
        VBox box = new VBox(2, lbl, control);
        box.setPadding(new Insets(3, 0, 3, 0));
        return box;
    }

    /** Wrap column in a ScrollPane for edge-to-edge scroll. */
    private ScrollPane wrapColumnScroll(VBox column) {
        // Fits the column to the viewport width and never scrolls sideways; the vertical bar shows
        // only when needed.
        ScrollPane sp = new ScrollPane(column);
        sp.setFitToWidth(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        sp.getStyleClass().add("edge-to-edge");
        sp.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        return sp;
    }

    // ── Alert ───────────────────────────────────────────────────────

    /** Show a warning alert dialog. Wrapper around styled dialog. */
    private void showAlert(String msg) {
        // Used for every validation and error message on this screen.
        showStyledDialog("\u26a0", msg, false);
    }

    /** Styled modal status dialog with an icon, a message and a close button. */
    private void showStyledDialog(String icon, String msg, boolean isSuccess) {
        // Modal and undecorated; Escape or Enter closes it, as does the button.
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

        Label iconLabel = new Label(icon);
        iconLabel.setStyle("-fx-font-size: 32px; -fx-padding: 0 0 4 0;");

        Label msgLabel = new Label(msg);
        msgLabel.setWrapText(true);
        msgLabel.setMaxWidth(340);
        msgLabel.setStyle("-fx-font-size: 13px; -fx-line-spacing: 2;");
        msgLabel.getStyleClass().add("text-body");

        // Both branches build the same Close button.
        StyledButton okBtn = isSuccess
            ? StyledButton.primary(I18n.t("common.close"))
            : StyledButton.primary(I18n.t("common.close"));
        okBtn.setMinWidth(100);
        okBtn.setOnAction(e -> dialog.close());

        HBox btnRow = new HBox(okBtn);
        btnRow.setAlignment(Pos.CENTER_RIGHT);
        btnRow.setPadding(new Insets(8, 0, 0, 0));

        VBox root = new VBox(10, iconLabel, msgLabel, btnRow);
        root.setPadding(new Insets(24, 28, 20, 28));
        root.setAlignment(Pos.TOP_LEFT);
        root.getStyleClass().add("card");
        root.setMinWidth(380);
        root.setMaxWidth(420);
        root.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 24, 0, 0, 6);");

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE || e.getCode() == KeyCode.ENTER) { dialog.close(); }
        });
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);

        // Owned by the screen's window when attached; otherwise it opens without an owner.
        if (getScene() != null && getScene().getWindow() != null) {
            dialog.initOwner(getScene().getWindow());
        }
        dialog.showAndWait();
    }

    // ── Order Success Dialog ────────────────────────────────────────

    private void showOrderSuccessDialog(String orderNumber, boolean uploading) {
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

        Label icon = new Label("\u2713");
        icon.setStyle("-fx-font-size: 32px; -fx-font-weight: bold; -fx-text-fill: white; "
                + "-fx-background-color: #22c55e; -fx-background-radius: 30; "
                + "-fx-min-width: 60; -fx-min-height: 60; -fx-max-width: 60; -fx-max-height: 60; "
                + "-fx-alignment: center;");
        HBox iconBox = new HBox(icon);
        iconBox.setAlignment(Pos.CENTER);

        Label title = new Label("Order Created Successfully!");
        title.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #0f172a;");

        Label orderBadge = new Label("Order #" + orderNumber);
        orderBadge.setStyle("-fx-background-color: #f0fdf4; -fx-text-fill: #15803d; "
                + "-fx-font-weight: bold; -fx-font-size: 15px; "
                + "-fx-padding: 6 18; -fx-background-radius: 14; "
                + "-fx-border-color: #bbf7d0; -fx-border-radius: 14; -fx-border-width: 1;");
        HBox badgeBox = new HBox(orderBadge);
        badgeBox.setAlignment(Pos.CENTER);

        VBox statusBox = new VBox(4);
        statusBox.setAlignment(Pos.CENTER);
        // Text depends on whether an upload job with files was queued.
        if (uploading) {
            Label uploadLabel = new Label("Files are being uploaded in the background");
            uploadLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #3b82f6;");
            Label uploadHint = new Label("You can continue working while files upload");
            uploadHint.setStyle("-fx-font-size: 11px; -fx-text-fill: #94a3b8;");
            statusBox.getChildren().addAll(uploadLabel, uploadHint);
        } else {
            Label doneLabel = new Label("Your order has been submitted");
            doneLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: #64748b;");
            statusBox.getChildren().add(doneLabel);
        }

        StyledButton doneBtn = StyledButton.primary("Go to Dashboard");
        doneBtn.setMaxWidth(Double.MAX_VALUE);
        doneBtn.setStyle(doneBtn.getStyle() + "-fx-font-size: 14px; -fx-padding: 10 24;");
        doneBtn.setOnAction(e -> {
            dialog.close();
            // Navigation happens after the dialog closes, leaving this screen behind.
            AppShell.getInstance().showOrders();
        });

        VBox content = new VBox(16, iconBox, title, badgeBox, statusBox, doneBtn);
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(36, 40, 28, 40));
        content.getStyleClass().add("card");
        content.setMinWidth(380);
        content.setMaxWidth(380);
        content.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.2), 28, 0, 0, 8); "
                + "-fx-background-radius: 16; -fx-border-radius: 16;");

        Scene scene = new Scene(content);
        scene.setFill(Color.TRANSPARENT);
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        dialog.initOwner(ScreenNavigator.getInstance().getPrimaryStage());
        dialog.showAndWait();
    }
}
