package com.privivel.uploader.screens;
import com.privivel.uploader.api.OrderApi;
import com.privivel.uploader.components.SearchableComboBox;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.Address;
import com.privivel.uploader.model.CartItem;
import com.privivel.uploader.model.City;
import com.privivel.uploader.model.Country;
import com.privivel.uploader.model.Customer;
import com.privivel.uploader.model.DependentBundle;
import com.privivel.uploader.model.FixedField;
import com.privivel.uploader.model.LastAddressUsed;
import com.privivel.uploader.model.Order;
import com.privivel.uploader.model.Product;
import com.privivel.uploader.model.ProductCategory;
import com.privivel.uploader.model.ProductFieldResponse;
import com.privivel.uploader.model.State;
import com.privivel.uploader.model.Submaster;

import java.io.File;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewOrderScreen extends BorderPane {

	private static final Logger log = LoggerFactory.getLogger(NewOrderScreen.class);
	/**
	 * Seven fractional-second digits plus an offset such as "+05:30" or "Z", e.g.
	 * 2024-01-02T03:04:05.1234567+05:30.
	 */
	private static final DateTimeFormatter DATE_FMT = DateTimeFormatter
			.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSXXX");

	private final AppState state = AppState.getInstance();
	private List<Customer> customersCache;
	private List<Address> myAddressesCache;
	private List<Address> brandAddressesCache;
	private StackPane contentArea;
	private VBox step1Pane;
	private VBox step2Pane;
	private StackPane folderPane;
	private TabPane fileTabPane;

	// Step 1 controls
	private SearchableComboBox<ProductCategory> categoryCombo;
	private SearchableComboBox<Product> productCombo;
	private SearchableComboBox<Customer> customerCombo;
	private VBox customerRow;
	private TextField titleField;
	private Spinner<Integer> quantitySpinner;
	private TextArea noteArea;
	private VBox dynamicFieldsBox;
	private Label dynamicPlaceholder;
	private SearchableComboBox<FixedField> sizeCombo;
	private SearchableComboBox<FixedField> coverCombo;
	private SearchableComboBox<FixedField> padCombo;
	private SearchableComboBox<FixedField> bagCombo;
	private SearchableComboBox<FixedField> laminationCombo;
	private ProductFieldResponse.ProductFieldResponseItems currentProductFields;

	// Delivery and billing controls
	private ToggleGroup deliveryToggleGroup;
	private RadioButton radDelivery1;
	private RadioButton radDelivery2;
	private RadioButton radDelivery3;
	private RadioButton radDelivery4;
	private ComboBox<Address> deliveryMyAddressCombo;
	private ComboBox<Address> deliveryOfficeCombo;
	private ComboBox<Address> deliveryCustAddressCombo;
	private VBox otherAddressPane;
	private TextField otherNameField;
	private TextField otherAddressField;
	private TextField otherZipField;
	private TextField otherPhoneField;
	private ComboBox<Country> otherCountryCombo;
	private SearchableComboBox<State> otherStateCombo;
	private SearchableComboBox<City> otherCityCombo;
	private ToggleGroup billingToggleGroup;
	private RadioButton radBilling1;
	private RadioButton radBilling4;
	private ComboBox<Address> billingMyAddressCombo;
	private ComboBox<Address> billingCustAddressCombo;
	private VBox billingCustRow;
	private VBox deliveryCustRow;

	private List<Submaster> allSubmasters;
	private List<DependentBundle> dependentFieldArr = new ArrayList<>();

	private static final String PROP_FIELD_SUB_ID = "field_sub_id";
	private static final String PROP_FIELD_INSTANCE = "field_instance_id";
	private static final String PROP_DEP_ID = "dependent_id";
	private static final String PROP_DEP_OWNER = "dependent_owner";
	private static final String PROP_DEP_PARENT_ID = "dependent_parent_id";
	private static final String PROP_DEP_SEQ = "dep_seq";
	private static final String PROP_DEP_CONNECTED = "dep_connectedId";
	/**
	 * Increases for each dynamic field built, giving each instance its own id stored under
	 * PROP_FIELD_INSTANCE.
	 */
	private int fieldInstanceCounter = 0;

	private HBox fixedFieldsRow;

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
	 * Glob patterns in the "*.ext" form; IMAGE_EXTS and isAllowedFile keep the same extensions in
	 * ".ext" form.
	 */
	private static final String[] ALLOWED_EXTENSIONS = {
			"*.jpg", "*.jpeg", "*.png", "*.bmp", "*.tiff", "*.tif",
			"*.psd", "*.zip", "*.rar", "*.pdf", "*.txt"
	};

	private static final Set<String> IMAGE_EXTS = Set.of(".jpg", ".jpeg", ".png", ".bmp", ".tiff", ".tif");

	/** Returns true if the file has an image extension (eligible for paper selection). */
	private static boolean isImageFile(File f) {
		String name = f.getName().toLowerCase();
		int dot = name.lastIndexOf('.');
		// Only the text after the last dot is checked, so "photo.tar.jpg" counts as an image and
		// "archive.jpg.zip" does not; a name with no dot is never an image.
		return dot >= 0 && IMAGE_EXTS.contains(name.substring(dot));
	}

	/** Returns true if the file has an allowed extension for upload. */
	private static boolean isAllowedFile(File f) {
		String name = f.getName().toLowerCase();
		int dot = name.lastIndexOf('.');
		// A file with no extension is always rejected, even if its content would be allowed.
		if (dot < 0) return false;
		String ext = name.substring(dot);
		// Must accept the same set as ALLOWED_EXTENSIONS but without the "*" prefix; a new type
		// has to be added in both places.
		return IMAGE_EXTS.contains(ext)
				|| Set.of(".psd", ".zip", ".rar", ".pdf", ".txt").contains(ext);
	}

	/**
	 * These three maps are keyed by the same tab key; a tab's file list, checked files and paper
	 * picks stay consistent only if all three are changed together.
	 */
	private final Map<String, ObservableList<File>> fileTabItems = new HashMap<>();

	private final Map<String, Set<File>> fileTabChecked = new HashMap<>();

	private final Map<String, Map<File, FixedField>> fileTabPapers = new HashMap<>();

	/**
	 * Counter for address lookups; a response whose id no longer matches the latest request can be
	 * spotted as stale.
	 */
	private int customerAddressRequestId = 0;

	private Order reorderSource;

	private LastAddressUsed pendingRestore;

	// Background pool for image loading; shut down when the screen leaves the scene
	private final ExecutorService imageLoadExecutor = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r, "image-loader");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Synchronized because futures are added from the FX thread and can be read or cancelled from
	 * other threads.
	 */
	private final List<Future<?>> imageLoadTasks = Collections.synchronizedList(new ArrayList<>());

	public NewOrderScreen() {
		getStyleClass().add("main-root");
		setCenter(buildCenter());
		loadInitialData();
		// The pool stops for good once the screen leaves its scene; a screen put back into a scene
		// cannot load images again, because a shut-down executor refuses new tasks.
		sceneProperty().addListener((obs, oldScene, newScene) -> {
			if (newScene == null) imageLoadExecutor.shutdownNow();
		});
	}

	public NewOrderScreen(Order reorderSource) {
		this.reorderSource = reorderSource;
		getStyleClass().add("main-root");
		setCenter(buildCenter());
		// The details fetch starts before loadInitialData so both requests run at once; its result
		// lands later through Platform.runLater and only updates the Order object, not the
		// controls.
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
					if (resp == null || resp.getItems() == null) return;
					try {
						Object items = resp.getItems();
						Map<String, Object> detailMap;
						if (items instanceof Map) {
							detailMap = (Map<String, Object>) items;
						} else if (items instanceof List<?> list && !list.isEmpty() && list.get(0) instanceof Map) {
							detailMap = (Map<String, Object>) list.get(0);
						} else {
							return;
						}

						// The map is parsed on the callback thread, but the setters run on the
						// JavaFX thread so the reorder source is only touched there, the same
						// thread that reads it while building the form.
						Platform.runLater(() -> {
							// Re-checks reorderSource inside the deferred block, because it is
							// read when the block runs rather than when the response arrived.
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
									 java.util.function.Consumer<String> setter) {
		Object val = map.get(key);
		if (val == null) return;

		// A blank string is skipped, so the setter is not called and any earlier value stays in
		// place.
		if (val instanceof String s && !s.isBlank()) {
			// Top-level string ID
			setter.accept(s);
		} else if (val instanceof Map<?, ?> nested) {
			// Nested object: extract "_id" value
			Object id = nested.get("_id");
			// A nested "_id" is used only when it is a String; a numeric or missing "_id" leaves
			// the field unset, and a blank string here is still passed on.
			if (id instanceof String s) setter.accept(s);
		}
	}

	/** Builds the main content area: header row (title + template buttons) + step and folder panes. */
	private VBox buildCenter() {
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

		// All three panes stay in the StackPane; each is hidden with both visible and managed set
		// to false so a hidden pane takes no layout space.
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

		VBox.setVgrow(contentArea, Priority.ALWAYS);

		center.getChildren().addAll(topBar, contentArea);
		return center;
	}

	/** Show Step 1 (product selection), hide Step 2 & Folder.
	 *  Does NOT clear cart — user returns to step 1 to add more items. */
	private void showStep1() {
		step1Pane.setVisible(true);
		step1Pane.setManaged(true);
		step2Pane.setVisible(false);
		step2Pane.setManaged(false);
		folderPane.setVisible(false);
		folderPane.setManaged(false);
	}

	/** Show Step 2 (file selection / cart), hide Step 1 & Folder. */
	private void showStep2() {
		step1Pane.setVisible(false);
		step1Pane.setManaged(false);
		step2Pane.setVisible(true);
		step2Pane.setManaged(true);
		folderPane.setVisible(false);
		folderPane.setManaged(false);
		// The file tabs are rebuilt from the cart every time step 2 is shown, so they follow cart
		// changes made in step 1.
		buildFileTabsForCart();
	}

	// =========================================================================
	// STEP 1: PRODUCT SELECTION (3-column: Order Details | Product Options | Delivery)
	// =========================================================================

	private VBox buildStep1Pane() {
		// ── LEFT COLUMN: Order Details ──
		VBox leftCol = new VBox(6);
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
		// Only dealers see the customer picker; for others it is hidden and takes no layout space.
		customerRow.setVisible(state.isDealer());
		customerRow.setManaged(state.isDealer());

		// Category
		categoryCombo = new SearchableComboBox<>(I18n.t("newOrder.searchCategory"));
		categoryCombo.setMaxWidth(Double.MAX_VALUE);
		categoryCombo.getStyleClass().add("compact-combo");
		categoryCombo.setOnAction(this::loadProducts);

		// Product
		productCombo = new SearchableComboBox<>(I18n.t("newOrder.searchProduct"));
		productCombo.setMaxWidth(Double.MAX_VALUE);
		productCombo.getStyleClass().add("compact-combo");
		productCombo.setOnAction(this::loadProductFields);

		// Title
		titleField = new TextField();
		titleField.setPromptText(I18n.t("newOrder.titlePrompt"));
		titleField.getStyleClass().add("compact-field");

		// Quantity
		quantitySpinner = new Spinner<>(1, 9999, 1);
		quantitySpinner.setEditable(true);
		quantitySpinner.getStyleClass().add("compact-spinner");
		quantitySpinner.setMaxWidth(Double.MAX_VALUE);

		// Note
		noteArea = new TextArea();
		noteArea.setPromptText(I18n.t("newOrder.notePrompt"));
		noteArea.setPrefRowCount(4);
		noteArea.getStyleClass().add("compact-textarea");
		// The brand's default note is filled in only when the brand and its note are both present;
		// otherwise the note starts empty.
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
		// Both columns take 50% and grow, so the lamination box on row 2 fills only the left half.
		fixedGrid.getColumnConstraints().addAll(halfCol, new ColumnConstraints() {{ setPercentWidth(50); setHgrow(Priority.ALWAYS); }});

		VBox sizeBox = compactLabeled(I18n.t("newOrder.size"), sizeCombo);
		VBox coverBox = compactLabeled(I18n.t("newOrder.cover"), coverCombo);
		VBox padBox = compactLabeled(I18n.t("newOrder.pad"), padCombo);
		VBox bagBox = compactLabeled(I18n.t("newOrder.bag"), bagCombo);
		VBox lamBox = compactLabeled(I18n.t("newOrder.lamination"), laminationCombo);

		fixedGrid.addRow(0, sizeBox, coverBox);
		fixedGrid.addRow(1, padBox, bagBox);
		fixedGrid.addRow(2, lamBox);

		fixedFieldsRow = new HBox(fixedGrid);
		// Fixed fields stay hidden until a product is chosen.
		fixedFieldsRow.setVisible(false);
		fixedFieldsRow.setManaged(false);
		HBox.setHgrow(fixedGrid, Priority.ALWAYS);

		dynamicFieldsBox = new VBox(6);
		dynamicPlaceholder = new Label(I18n.t("newOrder.selectProductHint"));
		dynamicPlaceholder.getStyleClass().add("compact-label");
		dynamicPlaceholder.setStyle("-fx-text-fill: -color-text-muted; -fx-padding: 20 0;");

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
		// Add to Cart appears only in multi-cart mode; in other modes it takes no layout space.
		addToCartBtn.setVisible(state.isMulticartItem());
		addToCartBtn.setManaged(state.isMulticartItem());

		cartListView = new ListView<>();
		cartListView.setPrefHeight(64);
		cartListView.setMaxHeight(80);
		cartListView.setCellFactory(lv -> {
			var cell = new ListCell<CartItem>() {
				private final Button removeBtn = new Button("✕");
				{
					removeBtn.getStyleClass().addAll("btn", "btn-ghost");
					removeBtn.setStyle("-fx-font-size: 10px; -fx-padding: 2 6;");
					// Removes the item from the backing cart list first, then redraws the list
					// from it.
					removeBtn.setOnAction(e -> {
						CartItem item = getItem();
						if (item != null) {
							cart.remove(item);
							refreshCartList();
						}
					});
				}

				@Override
				protected void updateItem(CartItem item, boolean empty) {
					super.updateItem(item, empty);
					if (empty || item == null) {
						setText(null);
						setGraphic(null);
					} else {
						// The row is rebuilt on each update, but the remove button is made once
						// per cell and moved into each new row.
						Label label = new Label(item.toString());
						Region spacer = new Region();
						HBox.setHgrow(spacer, Priority.ALWAYS);
						HBox row = new HBox(8, label, spacer, removeBtn);
						row.setAlignment(Pos.CENTER_LEFT);
						setGraphic(row);
					}
				}
			};
			return cell;
		});

		cartSection = new VBox(4,
				new Label(I18n.t("newOrder.cartItems")) {{ getStyleClass().add("compact-label"); }},
				cartListView);
		// The cart list starts hidden and takes no layout space.
		cartSection.setVisible(false);
		cartSection.setManaged(false);

		// Bottom: [+ Add to Cart] ... [Next: Select Files]
		StyledButton nextBtn = StyledButton.primary(I18n.t("newOrder.nextSelectFiles"));
		nextBtn.setOnAction(e -> goToStep2());
		nextBtn.setMaxWidth(Double.MAX_VALUE);
		// The growing spacer pushes the Next button to the right edge.
		HBox bottomBar = new HBox(10, addToCartBtn, new Region() {{ HBox.setHgrow(this, Priority.ALWAYS); }}, nextBtn);
		bottomBar.setAlignment(Pos.CENTER_LEFT);
		HBox.setHgrow(nextBtn, Priority.ALWAYS);

		// Step 1 pane
		VBox pane = new VBox(10);
		pane.setPadding(new Insets(0, 16, 16, 16));
		pane.getChildren().addAll(threeColumns, cartSection, bottomBar);
		VBox.setVgrow(threeColumns, Priority.ALWAYS);

		return pane;
	}

}
