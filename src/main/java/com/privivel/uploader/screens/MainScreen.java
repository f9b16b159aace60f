/*
 * Shows a paged, searchable table of the current account's orders with per-row actions and live
 * upload progress, and opens modal dialogs for order details and tracking. The constructor builds
 * the layout, wires the pagination bar to reload, loads the first page, and starts a two-second
 * timer that repaints the table while uploads are active. Every reload goes through loadOrders,
 * which builds a Filter from AppState and the search controls, calls OrderApi asynchronously and
 * hands the response back to the JavaFX thread to replace the rows and update pagination.
 * currentPage and pageSize are shared state: the search, refresh and pagination handlers set them
 * just before each reload. Row cells ask UploadQueueManager for each order's progress on every
 * repaint, so the progress text and the button visibility follow the upload queue.
 */
package com.privivel.uploader.screens;

import com.privivel.uploader.api.OrderApi;
import com.privivel.uploader.components.ConfirmDialog;
import com.privivel.uploader.components.PaginationBar;
import com.privivel.uploader.components.ReceiptDetailDialog;
import com.privivel.uploader.components.StatusBadge;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.components.Toast;
import com.privivel.uploader.components.UploadDetailsDialog;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.Filter;
import com.privivel.uploader.model.Order;
import com.privivel.uploader.model.PagedResponse;
import com.privivel.uploader.model.UploadReceipt;
import com.privivel.uploader.upload.ReceiptStore;
import com.privivel.uploader.upload.UploadQueueManager;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main content pane — orders table with actions, search, pagination.
 */
public class MainScreen extends BorderPane {

    private static final Logger log = LoggerFactory.getLogger(MainScreen.class);

    /**
     * Renders a two-digit day, short month name, four-digit year, then 12-hour time with an AM/PM
     * marker, using the default locale; utcToLocal applies it after converting to the system zone.
     */
    private static final DateTimeFormatter LOCAL_FMT =
            DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a");

    /**
     * Source of brand, user and dealer ids for filters, receipt lookups and cancel requests.
     */
    private final AppState state = AppState.getInstance();

    // UI refs
    private TextField searchField;
    /**
     * buildFilter reads the selected index, not the text, so the item order added in
     * buildSearchBar must match its switch cases.
     */
    private ComboBox<String> searchFieldCombo;
    /**
     * Assigned in buildTable; the timer and the upload listener null-check it before repainting.
     */
    private TableView<Order> ordersTable;
    private final PaginationBar pagination = new PaginationBar();
    /**
     * Runs for indefinite cycles from the constructor on and is kept in a field.
     */
    private Timeline progressRefreshTimer;
    private javafx.scene.control.ProgressBar loadingBar;

    /**
     * One-based page number. Search, clear and refresh reset it to 1 because a narrower result may
     * have fewer pages than the current one.
     */
    private int currentPage = 1;
    /**
     * Default size of the first request; replaced by whatever size the pagination bar reports.
     */
    private int pageSize = 20;
    public MainScreen() {
        getStyleClass().add("main-root");
        // Must run before the first loadOrders, because loading reads searchField,
        // searchFieldCombo and loadingBar, which only exist once the center has been built.
        setCenter(buildCenter());
        // The pagination bar reports both page and size, so changing the size also reloads with
        // the new page it supplies.
        pagination.setOnPageChange((page, size) -> {
            currentPage = page;
            pageSize = size;
            loadOrders();
        });
        loadOrders();

        // Auto-refresh table every 2s to update upload progress
        progressRefreshTimer = new Timeline(
                new KeyFrame(Duration.seconds(2), e -> {
                    // refresh() re-runs updateItem on visible cells, so the progress and action
                    // cells query the queue again. KeyFrame handlers run on the JavaFX thread, so
                    // the table can be touched directly here.
                    if (UploadQueueManager.getInstance().hasActiveUploads() && ordersTable != null) {
                        ordersTable.refresh();
                    }
                })
        );
        progressRefreshTimer.setCycleCount(Animation.INDEFINITE);
        progressRefreshTimer.play();

        // Refresh the table when all uploads finish
        UploadQueueManager.getInstance().uploadInProgressProperty().addListener((obs, wasActive, isActive) -> {
            // A last repaint when the upload flag turns false, so final states such as uploaded,
            // partial, cancelled or failed show up once the timer has stopped repainting.
            if (!isActive && ordersTable != null) {
                ordersTable.refresh();
            }
        });
    }

    // ═══════════════════════════════════════════════════════════════
    // ORDERS VIEW
    // ═══════════════════════════════════════════════════════════════

    private VBox buildCenter() {
        VBox content = buildContent();

        VBox center = new VBox(0);
        center.getChildren().addAll(buildTopBar(), content);
        // Lets the content area take all vertical space left below the top bar.
        VBox.setVgrow(content, javafx.scene.layout.Priority.ALWAYS);
        return center;
    }

    private HBox buildTopBar() {
        Label title = new Label(I18n.t("orders.ordersTitle"));
        title.getStyleClass().add("text-heading");

        Region spacer = new Region();
        HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);

        StyledButton refreshBtn = StyledButton.secondary(I18n.t("common.refresh"));
        refreshBtn.setOnAction(e -> {
            // Refresh keeps the search text and field choice and only returns to the first page.
            currentPage = 1;
            loadOrders();
        });

        StyledButton newOrderBtn = StyledButton.primary(I18n.t("orders.newOrder"));
        newOrderBtn.setOnAction(e -> navigateToNewOrder());

        HBox topBar = new HBox(16, title, spacer, refreshBtn, newOrderBtn);
        topBar.setAlignment(Pos.CENTER_LEFT);
        topBar.setPadding(new Insets(20, 24, 12, 24));
        topBar.getStyleClass().add("top-bar");
        return topBar;
    }

    private VBox buildContent() {
        VBox content = new VBox(12);
        content.setPadding(new Insets(0, 24, 24, 24));
        VBox.setVgrow(content, javafx.scene.layout.Priority.ALWAYS);

        // Loading indicator bar
        loadingBar = new javafx.scene.control.ProgressBar();
        loadingBar.setMaxWidth(Double.MAX_VALUE);
        loadingBar.setPrefHeight(3);
        loadingBar.getStyleClass().add("progress-bar-styled");
        loadingBar.setVisible(false);
        // Hidden and unmanaged, so it takes no layout space until loadOrders shows it.
        loadingBar.setManaged(false);

        TableView<Order> table = buildTable();

        // Order on screen, top to bottom: search bar, a thin loading line, the table, then
        // pagination.
        content.getChildren().addAll(buildSearchBar(), loadingBar, table, pagination);
        VBox.setVgrow(table, javafx.scene.layout.Priority.ALWAYS);

        return content;
    }

    private HBox buildSearchBar() {
        searchFieldCombo = new ComboBox<>();
        // Index 0 is the all-fields choice and indices 1–5 map to the order number, customer,
        // product, reference and title cases in buildFilter.
        searchFieldCombo.getItems().addAll(
                I18n.t("orders.allFields"),
                I18n.t("orders.orderNum"),
                I18n.t("orders.customer"),
                I18n.t("orders.product"),
                I18n.t("orders.referenceNum"),
                I18n.t("orders.titleField")
        );
        // Selects the all-fields choice; any index outside 1–5 also falls to that default branch
        // in buildFilter.
        searchFieldCombo.setValue(I18n.t("orders.allFields"));
        searchFieldCombo.getStyleClass().add("styled-combo");
        searchFieldCombo.setPrefWidth(150);

        searchField = new TextField();
        searchField.setPromptText(I18n.t("orders.searchPrompt"));
        searchField.getStyleClass().add("text-field-styled");
        HBox.setHgrow(searchField, javafx.scene.layout.Priority.ALWAYS);
        // Pressing Enter in the field runs the same search as the button.
        searchField.setOnAction(e -> { currentPage = 1; loadOrders(); });

        StyledButton searchBtn = StyledButton.primary("🔍 " + I18n.t("common.search"));
        searchBtn.setOnAction(e -> { currentPage = 1; loadOrders(); });

        StyledButton clearBtn = StyledButton.secondary(I18n.t("common.clear"));
        // Clearing empties only the text; the chosen search field stays as selected.
        clearBtn.setOnAction(e -> {
            searchField.clear();
            currentPage = 1;
            loadOrders();
        });

        HBox bar = new HBox(10, searchFieldCombo, searchField, searchBtn, clearBtn);
        bar.setAlignment(Pos.CENTER_LEFT);
        return bar;
    }

    /**
     * Covers the generic varargs of getColumns().addAll with mixed column types.
     */
    @SuppressWarnings("unchecked")
    private TableView<Order> buildTable() {
        ordersTable = new TableView<>();
        ordersTable.getStyleClass().add("orders-table");
        // Columns keep their preferred widths instead of being squeezed to fit. The preferred
        // widths add up to 1505 px, so narrower windows scroll horizontally.
        ordersTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(ordersTable, javafx.scene.layout.Priority.ALWAYS);

        // Order Number
        TableColumn<Order, String> colOrderNum = new TableColumn<>(I18n.t("orders.orderNum"));
        // PropertyValueFactory finds the value reflectively by this name on Order.
        colOrderNum.setCellValueFactory(new PropertyValueFactory<>("order_number"));
        colOrderNum.setPrefWidth(100);

        // Customer name
        TableColumn<Order, String> colCustomer = new TableColumn<>(I18n.t("orders.customer"));
        // No null guard here; a null customer name leaves the cell empty.
        colCustomer.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getCustomerName()));
        colCustomer.setPrefWidth(130);

        // Product name
        TableColumn<Order, String> colProduct = new TableColumn<>(I18n.t("orders.product"));
        colProduct.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getProductName()));
        colProduct.setPrefWidth(130);

        // Title
        TableColumn<Order, String> colTitle = new TableColumn<>(I18n.t("orders.titleField"));
        colTitle.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getTitle() != null ? data.getValue().getTitle() : ""));
        colTitle.setPrefWidth(120);
        colTitle.setMinWidth(80);

        // Reference number
        TableColumn<Order, String> colRefNum = new TableColumn<>(I18n.t("orders.referenceNum"));
        colRefNum.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getReference_number() != null
                        ? data.getValue().getReference_number() : ""));
        colRefNum.setPrefWidth(100);
        colRefNum.setMinWidth(80);

        // Qty — fixed width (narrow column)
        TableColumn<Order, String> colQty = new TableColumn<>(I18n.t("orders.qty"));
        colQty.setCellValueFactory(new PropertyValueFactory<>("quantity"));
        colQty.setPrefWidth(45);

        // Order Date (UTC → local) — own fixed width
        TableColumn<Order, String> colOrderDate = new TableColumn<>(I18n.t("orders.orderDate"));
        colOrderDate.setCellValueFactory(new PropertyValueFactory<>("order_date"));
        // Cells hold the raw API string and reformat it only for display. Empty rows or a null
        // value leave the cell blank rather than showing the N/A text utcToLocal would give.
        colOrderDate.setCellFactory(c -> new javafx.scene.control.TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : utcToLocal(item));
            }
        });
        colOrderDate.setPrefWidth(155);

        // Delivery Date (UTC → local) — own fixed width
        TableColumn<Order, String> colDelivery = new TableColumn<>(I18n.t("orders.deliveryDate"));
        colDelivery.setCellValueFactory(new PropertyValueFactory<>("delivery_date"));
        colDelivery.setCellFactory(c -> new javafx.scene.control.TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : utcToLocal(item));
            }
        });
        colDelivery.setPrefWidth(155);

        // Status badge
        TableColumn<Order, String> colStatus = new TableColumn<>(I18n.t("orders.status"));
        // No cell value factory is set, so the cell's item is always null; the order is read from
        // the table row instead.
        colStatus.setCellFactory(col -> new javafx.scene.control.TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                    return;
                }
                Order o = getTableRow().getItem();
                setGraphic(StatusBadge.forStatus(o.getStatus(), o.getStatusLabel()));
            }
        });
        colStatus.setPrefWidth(110);

        // Live upload progress column
        TableColumn<Order, Void> colProgress = new TableColumn<>(I18n.t("orders.uploadProgress"));
        // Each cell creates one bar, one count label and one message label and reuses them as the
        // table recycles the cell across rows; updateItem chooses which of them to show.
        colProgress.setCellFactory(col -> new javafx.scene.control.TableCell<>() {
            final javafx.scene.control.ProgressBar pbar = new javafx.scene.control.ProgressBar(0);
            final Label countLabel = new Label();
            final Label msgLabel = new Label();
            final HBox progressBox = new HBox(6, pbar, countLabel);
            {
                pbar.setPrefWidth(80);
                pbar.setPrefHeight(6);
                pbar.setMinHeight(6);
                pbar.setMaxHeight(6);
                pbar.getStyleClass().add("progress-bar-styled");
                countLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: -color-text-muted;");
                msgLabel.setStyle("-fx-font-size: 11px;");
                progressBox.setAlignment(Pos.CENTER_LEFT);
                // Opens the upload details only when the cell currently shows progress or a
                // result, matching the hand cursor set below.
                setOnMouseClicked(e -> {
                    if (getGraphic() != null) {
                        UploadDetailsDialog.show();
                    }
                });
            }

            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                    return;
                }
                Order o = getTableRow().getItem();
                // Progress is kept per order number; null means the queue has no record for this
                // order.
                var prog = UploadQueueManager.getInstance().getOrderProgress(o.getOrder_number());
                // Branch order matters: a running upload wins, then a completed run with failures
                // (partial), a clean completion, a cancellation, and finally failures without
                // completion. For example, 8 done and 2 failed on a completed run shows the
                // partial message with 8 and 2.
                if (prog != null && prog.inProgress) {
                    // Guards against dividing by zero: 3 of 4 files gives 0.75, while zero total
                    // files gives 0.
                    double ratio = prog.totalFiles > 0 ? (double) prog.completedFiles / prog.totalFiles : 0;
                    pbar.setProgress(ratio);
                    countLabel.setText(prog.completedFiles + "/" + prog.totalFiles);
                    setGraphic(progressBox);
                } else if (prog != null && prog.completed && prog.failedFiles > 0) {
                    msgLabel.setText(I18n.t("orders.partialUpload", prog.completedFiles, prog.failedFiles));
                    // The style is set on every branch because one label is shared by all result
                    // states and would otherwise keep the previous colour.
                    msgLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #f59e0b; -fx-font-weight: bold;");
                    setGraphic(msgLabel);
                } else if (prog != null && prog.completed) {
                    msgLabel.setText(I18n.t("orders.uploaded"));
                    msgLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #22c55e; -fx-font-weight: bold;");
                    setGraphic(msgLabel);
                } else if (prog != null && prog.cancelled) {
                    msgLabel.setText(I18n.t("orders.cancelled"));
                    msgLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #f59e0b; -fx-font-weight: bold;");
                    setGraphic(msgLabel);
                } else if (prog != null && prog.failedFiles > 0) {
                    msgLabel.setText(I18n.t("orders.failed", prog.failedFiles));
                    msgLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #ef4444; -fx-font-weight: bold;");
                    setGraphic(msgLabel);
                } else {
                    setGraphic(null);
                }
                // The cursor follows the graphic chosen above, so only cells with something to
                // open look clickable.
                setCursor(getGraphic() != null ? javafx.scene.Cursor.HAND : javafx.scene.Cursor.DEFAULT);
            }
        });
        colProgress.setPrefWidth(140);

        // Actions — Details, Reorder, Upload, Track, Cancel
        TableColumn<Order, Void> colActions = new TableColumn<>(I18n.t("common.actions"));
        // Buttons and handlers are created once per cell. Each handler looks up the row's order at
        // click time through getIndex, because a recycled cell may have been showing another order
        // when it was built.
        colActions.setCellFactory(col -> new javafx.scene.control.TableCell<>() {
            final StyledButton detailsBtn = StyledButton.ghost(I18n.t("common.details"));
            final StyledButton reorderBtn = StyledButton.ghost(I18n.t("orders.reorder"));
            final StyledButton uploadBtn = StyledButton.primary(I18n.t("orders.uploadBtn"));
            final StyledButton trackBtn = StyledButton.ghost(I18n.t("orders.track"));
            final StyledButton cancelBtn = StyledButton.destructive(I18n.t("common.cancel"));
            final HBox box;
            {
                detailsBtn.getStyleClass().addAll("btn-sm", "btn-info");
                reorderBtn.getStyleClass().add("btn-sm");
                uploadBtn.getStyleClass().add("btn-sm");
                trackBtn.getStyleClass().addAll("btn-sm", "btn-success");
                cancelBtn.getStyleClass().add("btn-sm");
                detailsBtn.setMinWidth(62);
                detailsBtn.setPrefWidth(62);
                reorderBtn.setMinWidth(70);
                reorderBtn.setPrefWidth(70);
                uploadBtn.setMinWidth(62);
                uploadBtn.setPrefWidth(62);
                trackBtn.setMinWidth(58);
                trackBtn.setPrefWidth(58);
                cancelBtn.setMinWidth(62);
                cancelBtn.setPrefWidth(62);
                box = new HBox(4, detailsBtn, reorderBtn, uploadBtn, trackBtn, cancelBtn);
                box.setAlignment(Pos.CENTER_LEFT);

                detailsBtn.setOnAction(e -> {
                    int idx = getIndex();
                    // The bounds check skips clicks when the index is -1 or past the current
                    // items, for example after a reload shrank the list.
                    if (idx >= 0 && idx < getTableView().getItems().size()) {
                        showOrderDetails(getTableView().getItems().get(idx));
                    }
                });
                reorderBtn.setOnAction(e -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size()) {
                        AppShell.getInstance().showNewOrder(getTableView().getItems().get(idx));
                    }
                });
                uploadBtn.setOnAction(e -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size()) {
                        openUploadDialog(getTableView().getItems().get(idx));
                    }
                });
                trackBtn.setOnAction(e -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size()) {
                        showTrackingInfo(getTableView().getItems().get(idx));
                    }
                });
                cancelBtn.setOnAction(e -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size()) {
                        confirmCancel(getTableView().getItems().get(idx));
                    }
                });
            }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Details and Reorder are always visible on a filled row; Upload, Track and Cancel
                // depend on the order flags and on the queue state.
                if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
                    Order o = getTableRow().getItem();
                    // Any non-empty order_image value counts as images already present, which
                    // hides Upload.
                    boolean hasImages = o.getOrder_image() != null && !o.getOrder_image().isEmpty();
                    var prog = UploadQueueManager.getInstance().getOrderProgress(o.getOrder_number());
                    boolean uploading = prog != null && prog.inProgress;
                    boolean uploadCompleted = prog != null && prog.completed;

                    // Compute visibility
                    boolean showUpload = !hasImages && !o.isStart_download()
                            && !o.isComplete_download() && !o.isIs_completed()
                            && !uploading && !uploadCompleted;
                    // setVisible without setManaged keeps the hidden button's slot, so the
                    // remaining buttons do not shift between rows.
                    uploadBtn.setVisible(showUpload);

                    // Track depends on the completed flag alone.
                    boolean showTrack = o.isIs_completed();
                    trackBtn.setVisible(showTrack);

                    // Show cancel for pending uploads AND in-progress uploads
                    boolean showCancel = (showUpload || uploading) && !uploadCompleted;
                    cancelBtn.setVisible(showCancel);

                    setGraphic(box);
                } else {
                    setGraphic(null);
                }
            }
        });
        colActions.setPrefWidth(320);

        // Eleven columns in display order.
        ordersTable.getColumns().addAll(colOrderNum, colCustomer, colProduct, colTitle,
                colRefNum, colQty, colOrderDate, colDelivery, colStatus, colProgress, colActions);
        log.info("Table columns count: {}, names: {}", ordersTable.getColumns().size(),
                ordersTable.getColumns().stream().map(javafx.scene.control.TableColumnBase::getText).toList());

        ordersTable.setPlaceholder(new Label(I18n.t("orders.noOrders")));

        return ordersTable;
    }

    // ═══════════════════════════════════════════════════════════════
    // DATA LOADING
    // ═══════════════════════════════════════════════════════════════

    private void loadOrders() {
        // The filter is built first and on the calling thread because it reads the search
        // controls.
        Filter filter = buildFilter();
        // Show loading indicator
        loadingBar.setProgress(-1);
        loadingBar.setVisible(true);
        loadingBar.setManaged(true);
        OrderApi.getOrders(filter, currentPage, pageSize).thenAccept(response -> {
            // The future may complete off the JavaFX thread, so hiding the bar and replacing rows
            // are posted with runLater.
            Platform.runLater(() -> {
                loadingBar.setVisible(false);
                loadingBar.setManaged(false);
                updateTable(response);
            });
        }).exceptionally(ex -> {
            Platform.runLater(() -> {
                loadingBar.setVisible(false);
                loadingBar.setManaged(false);
                log.error("Failed to load orders: {}", ex.getMessage());
            });
            return null;
        });
    }

    private Filter buildFilter() {
        Filter filter = new Filter();
        filter.setBrand_id(state.getBrandId());
        // Status is always set to 1 regardless of the search input.
        filter.setStatus(1);

        // For dealer accounts: filter by dealer_id
        // Otherwise: filter by order_placed_by (current user id)
        if (state.isDealer()) {
            filter.setDealer_id(state.getDealerId());
        } else {
            filter.setOrder_placed_by(state.getUserId());
        }

        String query = searchField.getText().trim();
        // A blank query adds no text criteria, leaving only the brand, status and account scope.
        if (!query.isBlank()) {
            int idx = searchFieldCombo.getSelectionModel().getSelectedIndex();
            switch (idx) {
                case 1 -> filter.setOrder_number(query);           // Order Number
                case 2 -> filter.setCustomer_name(query);          // Customer
                case 3 -> filter.setProduct_name(query);           // Product
                case 4 -> filter.setReference_number(query);       // Reference #
                case 5 -> filter.setTitle(query);                  // Title
                // Covers index 0 and also -1 when nothing is selected: the same text goes into
                // both the order number and customer name fields.
                default -> {
                    // "All Fields" — set order_number and customer_name together
                    filter.setOrder_number(query);
                    filter.setCustomer_name(query);
                }
            }
        }

        return filter;
    }

    private void updateTable(PagedResponse<Order> response) {
        // A missing response or item list shows an empty table and resets pagination to page 1
        // with a total of 0; currentPage itself is not changed here.
        if (response == null || response.getItems() == null) {
            ordersTable.setItems(FXCollections.emptyObservableList());
            pagination.update(1, pageSize, 0);
            return;
        }

        // The list is copied into a fresh observable list, so later reloads replace the rows as a
        // whole.
        ordersTable.setItems(FXCollections.observableArrayList(response.getItems()));
        pagination.update(currentPage, pageSize, response.getTotalCount());
    }

    // ═══════════════════════════════════════════════════════════════
    // ACTIONS
    // ═══════════════════════════════════════════════════════════════

    private void openUploadDialog(Order order) {
        // loadOrders is passed as the callback so the table can reload after the upload dialog;
        // the owner window comes from this pane's scene.
        UploadDialog.show(getScene().getWindow(), order, this::loadOrders);
    }

    /**
     * Builds and shows a modal, undecorated details window; showAndWait blocks until it is closed.
     */
    private void showOrderDetails(Order order) {
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setTitle(I18n.t("orderDetails.title"));
        dialog.setResizable(false);
        com.privivel.uploader.navigation.ScreenNavigator.applyIcon(dialog);

        Label title = new Label(I18n.t("orderDetails.title"));
        title.getStyleClass().add("text-heading");
        Label subtitle = new Label(I18n.t("tracking.orderNum", order.getOrder_number()));
        subtitle.getStyleClass().add("text-muted");
        VBox header = new VBox(4, title, subtitle);

        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 0, 8, 0));

        // Each pair is a label and a value; dates pass through utcToLocal, which already yields
        // N/A for null or blank input.
        String[][] rows = {
                {I18n.t("orderDetails.customer"), order.getCustomerName()},
                {I18n.t("orderDetails.product"), order.getProductName()},
                {I18n.t("orderDetails.quantity"), String.valueOf(order.getQuantity())},
                {I18n.t("orderDetails.status"), order.getStatusLabel()},
                {I18n.t("orderDetails.orderDate"), utcToLocal(order.getOrder_date())},
                {I18n.t("orderDetails.deliveryDate"), utcToLocal(order.getDelivery_date())},
        };
        for (int i = 0; i < rows.length; i++) {
            Label key = new Label(rows[i][0]);
            key.getStyleClass().add("text-muted");
            key.setMinWidth(110);
            // Any remaining null value, such as a missing name or status label, is shown as N/A.
            Label val = new Label(rows[i][1] != null ? rows[i][1] : I18n.t("common.na"));
            val.getStyleClass().add("text-body");
            val.setStyle("-fx-font-weight: 600;");
            grid.add(key, 0, i);
            grid.add(val, 1, i);
        }

        // Local folder path (clickable hyperlink)
        String folderPath = order.getCustomer_folder_path();
        // The folder row goes directly below the six detail rows, at grid row 6.
        int folderRowIdx = rows.length;
        if (folderPath != null && !folderPath.isBlank()) {
            Label folderKey = new Label(I18n.t("orderDetails.localFolder"));
            folderKey.getStyleClass().add("text-muted");
            folderKey.setMinWidth(110);

            Hyperlink folderLink = new Hyperlink(folderPath);
            folderLink.setStyle(
                    "-fx-font-size: 13px; -fx-text-fill: #3b82f6; " +
                    "-fx-border-color: transparent;");
            folderLink.setWrapText(true);
            folderLink.setOnAction(ev -> {
                try {
                    java.io.File folder = new java.io.File(folderPath);
                    // An existing directory opens itself; otherwise its parent opens if it exists,
                    // and nothing happens if neither exists. Any exception is only logged.
                    if (folder.exists() && folder.isDirectory()) {
                        AppConfig.openFileOrFolder(folder);
                    } else {
                        java.io.File parent = folder.getParentFile();
                        if (parent != null && parent.exists()) {
                            AppConfig.openFileOrFolder(parent);
                        }
                    }
                } catch (Exception ex) {
                    log.warn("Failed to open folder: {}", ex.getMessage());
                }
            });

            grid.add(folderKey, 0, folderRowIdx);
            grid.add(folderLink, 1, folderRowIdx);
        }

        StyledButton closeBtn = StyledButton.secondary(I18n.t("common.close"));
        closeBtn.setOnAction(e -> dialog.close());

        HBox buttons = new HBox(8);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(8, 0, 0, 0));

        // The receipt is looked up by brand id and order number; without one, only the Close
        // button appears.
        UploadReceipt receipt = ReceiptStore.load(state.getBrandId(), order.getOrder_number());
        if (receipt != null) {
            Region btnSpacer = new Region();
            HBox.setHgrow(btnSpacer, javafx.scene.layout.Priority.ALWAYS);

            StyledButton proofBtn = StyledButton.ghost(I18n.t("receipts.viewProof"));
            proofBtn.getStyleClass().add("btn-success");
            proofBtn.setOnAction(e -> ReceiptDetailDialog.show(receipt));
            // The spacer between the two buttons pushes Close to the right edge with the proof
            // button on the left.
            buttons.getChildren().addAll(proofBtn, btnSpacer);
        }

        buttons.getChildren().add(closeBtn);

        VBox root = new VBox(12, header, grid, buttons);
        root.setPadding(new Insets(28));
        root.getStyleClass().add("card");
        root.setMinWidth(420);
        root.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 20, 0, 0, 4);");

        Scene scene = new Scene(root);
        // A transparent stage and scene fill let the card's rounded edges and drop shadow show
        // without a window background.
        scene.setFill(Color.TRANSPARENT);
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        // The primary stage is the owner, so the modal window is tied to the main application
        // window.
        dialog.initOwner(com.privivel.uploader.navigation.ScreenNavigator.getInstance().getPrimaryStage());
        dialog.showAndWait();
    }

    private void showTrackingInfo(Order order) {
        // A missing tracking number becomes the N/A text, which is also what the copy button would
        // place on the clipboard.
        String tracking = order.getTracking_number() != null ? order.getTracking_number() : I18n.t("common.na");
        String dispatch = order.getCourier_dispatch() != null ? order.getCourier_dispatch() : I18n.t("common.na");

        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setTitle(I18n.t("tracking.title"));
        dialog.setResizable(false);
        com.privivel.uploader.navigation.ScreenNavigator.applyIcon(dialog);

        Label title = new Label(I18n.t("tracking.title"));
        title.getStyleClass().add("text-heading");
        Label subtitle = new Label(I18n.t("tracking.orderNum", order.getOrder_number()));
        subtitle.getStyleClass().add("text-muted");
        VBox header = new VBox(4, title, subtitle);

        Label trackLabel = new Label(I18n.t("tracking.trackingNumber"));
        trackLabel.getStyleClass().add("text-muted");
        Label trackValue = new Label(tracking);
        trackValue.getStyleClass().add("text-body");
        trackValue.setStyle("-fx-font-weight: 600; -fx-font-size: 15px;");

        VBox trackBox = new VBox(4, trackLabel, trackValue);

        Label dispatchLabel = new Label(I18n.t("tracking.dispatchDate"));
        dispatchLabel.getStyleClass().add("text-muted");
        Label dispatchValue = new Label(dispatch);
        dispatchValue.getStyleClass().add("text-body");
        dispatchValue.setStyle("-fx-font-weight: 600;");

        VBox dispatchBox = new VBox(4, dispatchLabel, dispatchValue);

        VBox info = new VBox(12, trackBox, dispatchBox);
        info.setPadding(new Insets(12, 0, 8, 0));

        StyledButton copyBtn = StyledButton.primary(I18n.t("tracking.copyTracking"));
        copyBtn.setOnAction(e -> {
            javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
            cc.putString(tracking);
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
            // The button label changes to the copied text and stays that way while the dialog is
            // open.
            copyBtn.setText(I18n.t("tracking.copied"));
        });

        StyledButton closeBtn = StyledButton.secondary(I18n.t("common.close"));
        closeBtn.setOnAction(e -> dialog.close());

        HBox buttons = new HBox(12, copyBtn, closeBtn);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(8, 0, 0, 0));

        VBox root = new VBox(12, header, info, buttons);
        root.setPadding(new Insets(28));
        root.getStyleClass().add("card");
        root.setMinWidth(400);
        root.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 20, 0, 0, 4);");

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        dialog.initOwner(com.privivel.uploader.navigation.ScreenNavigator.getInstance().getPrimaryStage());
        dialog.showAndWait();
    }

    // ═══════════════════════════════════════════════════════════════
    // HELPERS
    // ═══════════════════════════════════════════════════════════════

    /**
     * Convert a UTC date string from the API to local time for display.
     */
    private static String utcToLocal(String utc) {
        // Null or blank input gives the localized N/A text instead of an exception.
        if (utc == null || utc.isBlank()) return I18n.t("common.na");
        try {
            // Parse as ZonedDateTime, then convert to system local time
            ZonedDateTime zdt = ZonedDateTime.parse(utc.trim(), DateTimeFormatter.ISO_DATE_TIME);
            return zdt.withZoneSameInstant(ZoneId.systemDefault()).format(LOCAL_FMT);
        } catch (DateTimeParseException e) {
            return utc;
        }
    }

    private void confirmCancel(Order order) {
        // cancelOrder runs only if the user confirms the dialog.
        ConfirmDialog.show(
                I18n.t("orders.cancelOrder"),
                I18n.t("orders.cancelConfirm", order.getOrder_number()),
                () -> cancelOrder(order)
        );
    }

    private void cancelOrder(Order order) {
        // Stop the upload if in progress
        var prog = UploadQueueManager.getInstance()
                .getOrderProgress(order.getOrder_number());
        // The local upload is stopped first so no more files are sent for an order being cancelled
        // on the server.
        if (prog != null && prog.inProgress) {
            UploadQueueManager.getInstance().cancelOrder(order.getOrder_number());
        }

        OrderApi.cancelOrder(order.getId(), state.getUserId()).thenAccept(resp -> {
            Platform.runLater(() -> {
                // A successful cancel reloads the current page; a rejected one shows the server's
                // message as an error toast.
                if (resp.isSuccess()) {
                    loadOrders();
                } else {
                    showAlert(I18n.t("orders.cancelFailed"), resp.getMessage());
                }
            });
        }).exceptionally(ex -> {
            // Extract the actual error message from the CompletionException
            String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
            Platform.runLater(() -> showAlert(I18n.t("common.error"), msg));
            return null;
        });
    }

    /** Switch to the new order screen. */
    private void navigateToNewOrder() {
        AppShell.getInstance().showNewOrder();
    }

    private void showAlert(String title, String message) {
        // Falls back to logging when this pane is not attached to a window, since a toast needs an
        // owner window.
        if (getScene() != null && getScene().getWindow() != null) {
            Toast.error(getScene().getWindow(), title + ": " + message);
        } else {
            log.error("{}: {}", title, message);
        }
    }
}
