/*
 * Shows the signed-in user's orders as a paged, searchable JavaFX table with per-row actions and
 * modal dialogs for details, tracking and cancellation. The constructor builds the layout, wires
 * the pagination bar to loadOrders, loads the first page and starts a two-second timer that
 * repaints cells while uploads run. loadOrders builds a Filter from AppState and the search bar,
 * calls OrderApi asynchronously and applies the reply on the FX thread only if no newer load has
 * started since. Column visibility lives in columnVisibility, is read from and written to
 * SessionStorage, keeps four columns forced on, and every change re-runs applyResizePolicy. The
 * details dialog fetches product fields and order details in parallel, then merges them with the
 * Order's own fields into a key/value grid.
 */
package com.privivel.uploader.screens;

import com.privivel.uploader.api.OrderApi;
import com.privivel.uploader.api.ProductApi;
import com.privivel.uploader.components.ConfirmDialog;
import com.privivel.uploader.components.PaginationBar;
import com.privivel.uploader.components.StatusBadge;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.components.Toast;
import com.privivel.uploader.components.UploadDetailsDialog;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.ApiResponse;
import com.privivel.uploader.model.Filter;
import com.privivel.uploader.model.FixedField;
import com.privivel.uploader.model.Order;
import com.privivel.uploader.model.PagedResponse;
import com.privivel.uploader.model.ProductFieldResponse;
import com.privivel.uploader.navigation.ScreenNavigator;
import com.privivel.uploader.upload.UploadQueueManager;
import com.privivel.uploader.utils.CsvExporter;

import java.io.File;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dashboard/Orders screen — table + search + pagination.
 */
public class DashboardScreen extends BorderPane {

    private static final Logger log = LoggerFactory.getLogger(DashboardScreen.class);
    /**
     * Formats a two-digit day, abbreviated month name, four-digit year, then 12-hour time with an
     * AM/PM marker; the month name and marker follow the JVM default locale, because ofPattern
     * without a locale uses it.
     */
    private static final DateTimeFormatter LOCAL_FMT = DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a");

    /**
     * Shared session singleton; buildFilter reads brand, dealer and user ids from it, and the
     * dialogs and cancel call read the brand and user ids.
     */
    private final AppState state = AppState.getInstance();
    private TextField searchField;
    private ComboBox<String> searchFieldCombo;
    private TableView<Order> ordersTable;
    private final PaginationBar pagination = new PaginationBar();
    /**
     * Repaints table cells every two seconds, but only while UploadQueueManager reports active
     * uploads, so the progress column advances without re-fetching orders from the server.
     */
    private Timeline progressRefreshTimer;
    /**
     * Thin bar at the top of the content area; loadOrders shows it and the reply or failure
     * handler hides it again.
     */
    private ProgressBar loadingBar;
    /**
     * Shows "--" until the first reply arrives, then the total count from the response, or "0"
     * when the response is empty.
     */
    private final Label totalOrdersBadge = new Label("--");

    /**
     * One-based page number sent with each request; refresh, search, clear and the refresh button
     * reset it to 1, and the pagination callback overwrites it.
     */
    private int currentPage = 1;
    /** Counts order loads, so the reply to one overtaken by a newer page or search is dropped. */
    private int ordersRequest;
    /**
     * Page size sent with each request; only the pagination callback changes it after
     * construction.
     */
    private int pageSize = 20;

    // ── Column visibility ──
    private static final String COL_SETTINGS_FILE = "column_settings.json";
    /**
     * Column keys that loadColumnSettings forces to true and the settings popup shows as disabled,
     * checked boxes, so these four can never be hidden.
     */
    private static final Set<String> ALWAYS_VISIBLE = Set.of("orderNum", "status", "actions", "uploadProgress");
    /**
     * Keys in insertion order, matching the on-screen column order; the visibility code, the width
     * sum in applyResizePolicy and the popup's checkbox order all walk this map.
     */
    private final LinkedHashMap<String, TableColumn<Order, ?>> allColumns = new LinkedHashMap<>();
    /**
     * Assigned once in buildTable from loadColumnSettings, then changed by the popup's checkbox
     * listeners and saved after each change.
     */
    private Map<String, Boolean> columnVisibility;

    /**
     * buildCenter must run before the first loadOrders call, because loadOrders and buildFilter
     * read searchField, searchFieldCombo and loadingBar, which only exist after the layout is
     * built.
     */
    public DashboardScreen() {
        getStyleClass().add("main-root");

        // Center panel
        setCenter(buildCenter());

        // Pagination listener
        pagination.setOnPageChange((page, size) -> {
            // Stores both values before reloading, so the request uses the page and size the bar
            // just chose; unlike search, this path does not reset to page 1.
            currentPage = page;
            pageSize = size;
            loadOrders();
        });

        // Load initial data
        loadOrders();

        // Progress refresh timer
        progressRefreshTimer = new Timeline(new KeyFrame(Duration.seconds(2), e -> {
            // Skipping the repaint when nothing uploads avoids rerunning every cell's updateItem
            // every two seconds for no change.
            if (UploadQueueManager.getInstance().hasActiveUploads()) {
                if (ordersTable != null) ordersTable.refresh();
            }
        }));
        // Runs until stopped; nothing shown here stops it.
        progressRefreshTimer.setCycleCount(Timeline.INDEFINITE);
        progressRefreshTimer.play();

        // Listen for upload completion → refresh table cells
        UploadQueueManager.getInstance().uploadInProgressProperty().addListener((obs, wasActive, isActive) -> {
            // Fires when the upload-active flag flips to false, so the final status label
            // (uploaded, partial, failed) appears at once instead of waiting for the timer, which
            // stops repainting once no uploads are active.
            if (!isActive && ordersTable != null) {
                ordersTable.refresh();
            }
        });
    }

    /**
     * Builds the content first, because buildContent creates ordersTable and the pagination area;
     * the top bar's handlers only read fields when clicked.
     */
    private VBox buildCenter() {
        VBox content = buildContent();
        VBox center = new VBox(0);
        center.getChildren().addAll(buildTopBar(), content);
        VBox.setVgrow(content, Priority.ALWAYS);
        return center;
    }

    private HBox buildTopBar() {
        Label title = new Label(I18n.t("orders.title"));
        title.getStyleClass().add("text-heading");

        // Total orders badge
        totalOrdersBadge.getStyleClass().add("badge");
        // Inline style gives the count a pill shape with blue text on a pale blue background,
        // independent of the theme stylesheet.
        totalOrdersBadge.setStyle("-fx-background-color: #eff6ff; -fx-text-fill: #3b82f6; -fx-font-weight: bold; -fx-font-size: 13px; -fx-padding: 4 12; -fx-background-radius: 12;");
        Label totalLabel = new Label(I18n.t("orders.totalOrders"));
        totalLabel.getStyleClass().add("text-muted");
        totalLabel.setStyle("-fx-font-size: 12px;");
        HBox totalBox = new HBox(6, totalLabel, totalOrdersBadge);
        totalBox.setAlignment(Pos.CENTER_LEFT);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        StyledButton refreshBtn = StyledButton.secondary(I18n.t("common.refresh"));
        // Reloads from page 1, so a refresh while on a later page jumps back to the first page.
        refreshBtn.setOnAction(e -> { currentPage = 1; loadOrders(); });

        StyledButton exportBtn = StyledButton.ghost(I18n.t("orders.exportCsv"));
        exportBtn.setOnAction(e -> exportOrders());

        StyledButton newOrderBtn = StyledButton.primary(I18n.t("orders.newOrder"));
        // Uses the no-argument form, unlike the row's reorder button, which passes the row's
        // Order.
        newOrderBtn.setOnAction(e -> AppShell.getInstance().showNewOrder());

        // Icon-only button; the tooltip installed below carries its meaning.
        StyledButton colSettingsBtn = StyledButton.ghost("\u2699");
        colSettingsBtn.setStyle("-fx-font-size: 16px; -fx-padding: 4 8;");
        Tooltip.install(colSettingsBtn, new Tooltip(I18n.t("orders.columnSettings")));
        // The button is passed as the anchor, so the popup opens just below it.
        colSettingsBtn.setOnAction(e -> showColumnSettingsPopup(colSettingsBtn));

        // The growing spacer pushes export, refresh, settings and new-order buttons to the right
        // edge.
        HBox topBar = new HBox(12, title, totalBox, spacer, exportBtn, refreshBtn, colSettingsBtn, newOrderBtn);
        topBar.setAlignment(Pos.CENTER_LEFT);
        topBar.setPadding(new Insets(20, 24, 12, 24));
        topBar.getStyleClass().add("top-bar");
        return topBar;
    }

    /**
     * Stacks the search bar, loading bar, table and pagination; only the table grows vertically,
     * so the bar and pagination keep their preferred heights.
     */
    private VBox buildContent() {
        VBox content = new VBox(12);
        content.setPadding(new Insets(0, 24, 24, 24));
        VBox.setVgrow(content, Priority.ALWAYS);

        // Loading progress bar
        loadingBar = new ProgressBar();
        loadingBar.setMaxWidth(Double.MAX_VALUE);
        loadingBar.setPrefHeight(3);
        loadingBar.getStyleClass().add("progress-bar-styled");
        loadingBar.setVisible(false);
        // Unmanaged as well as invisible, so the hidden bar takes no space and the table does not
        // jump when it appears.
        loadingBar.setManaged(false);

        // Table
        TableView<Order> table = buildTable();

        // Child order is the on-screen order: search row, loading bar, table, pagination.
        content.getChildren().addAll(buildSearchBar(), loadingBar, table, pagination);
        VBox.setVgrow(table, Priority.ALWAYS);

        return content;
    }

    private HBox buildSearchBar() {
        searchFieldCombo = new ComboBox<>();
        // Item order is meaningful: buildFilter switches on the selected index, so index 0 is all
        // fields, 1 order number, 2 customer, 3 product, 4 reference number and 5 title;
        // reordering these items requires the same change in buildFilter.
        searchFieldCombo.getItems().addAll(
                I18n.t("orders.allFields"), I18n.t("orders.orderNum"),
                I18n.t("orders.customer"), I18n.t("orders.product"),
                I18n.t("orders.referenceNum"), I18n.t("orders.titleField"));
        // Setting the value to the first item's text also selects index 0, which buildFilter
        // treats as the all-fields search.
        searchFieldCombo.setValue(I18n.t("orders.allFields"));
        searchFieldCombo.getStyleClass().add("styled-combo");
        searchFieldCombo.setPrefWidth(150);

        searchField = new TextField();
        searchField.setPromptText(I18n.t("orders.searchPrompt"));
        searchField.getStyleClass().add("text-field-styled");
        HBox.setHgrow(searchField, Priority.ALWAYS);
        // Pressing Enter in the field runs the same search as the button, starting from page 1.
        searchField.setOnAction(e -> {
            currentPage = 1;
            loadOrders();
        });

        StyledButton searchBtn = StyledButton.primary("\uD83D\uDD0D " + I18n.t("common.search"));
        searchBtn.setOnAction(e -> { currentPage = 1; loadOrders(); });

        StyledButton clearBtn = StyledButton.secondary(I18n.t("common.clear"));
        // Clears only the text; the field selection in the combo stays as it was, and the blank
        // text means no search criteria are sent.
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
     * Builds eleven columns, registers them in allColumns under stable keys, then applies the
     * saved visibility and the width-based resize policy.
     */
    @SuppressWarnings("unchecked")
    private TableView<Order> buildTable() {
        ordersTable = new TableView<>();
        ordersTable.getStyleClass().add("orders-table");
        // Starting value only; applyResizePolicy replaces it once the table has a width.
        ordersTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(ordersTable, Priority.ALWAYS);

        // Order# column
        TableColumn<Order, String> colOrderNum = new TableColumn<>(I18n.t("orders.orderNum"));
        // PropertyValueFactory finds the value by reflection through a matching property method or
        // getter, so the string must match the Order getter name including underscores.
        colOrderNum.setCellValueFactory(new PropertyValueFactory<>("order_number"));
        colOrderNum.setPrefWidth(100);
        colOrderNum.setMinWidth(90);

        // Customer column
        TableColumn<Order, String> colCustomer = new TableColumn<>(I18n.t("orders.customer"));
        // A fresh SimpleStringProperty per call is enough because the table only reads the value;
        // edits to the Order are not observed until the table is refreshed.
        colCustomer.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getCustomerName()));
        colCustomer.setPrefWidth(130);
        colCustomer.setMinWidth(110);

        // Product column
        TableColumn<Order, String> colProduct = new TableColumn<>(I18n.t("orders.product"));
        colProduct.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getProductName()));
        colProduct.setPrefWidth(130);
        colProduct.setMinWidth(110);

        // Title column
        TableColumn<Order, String> colTitle = new TableColumn<>(I18n.t("orders.titleField"));
        colTitle.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getTitle() != null ? data.getValue().getTitle() : ""));
        colTitle.setPrefWidth(120);
        colTitle.setMinWidth(80);

        // Reference # column
        TableColumn<Order, String> colRefNum = new TableColumn<>(I18n.t("orders.referenceNum"));
        colRefNum.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getReference_number() != null ? data.getValue().getReference_number() : ""));
        colRefNum.setPrefWidth(120);
        colRefNum.setMinWidth(80);

        // Qty column
        TableColumn<Order, String> colQty = new TableColumn<>(I18n.t("orders.qty"));
        // Read by reflection like the order number; the column is typed String, matching the
        // quantity getter used elsewhere with isBlank.
        colQty.setCellValueFactory(new PropertyValueFactory<>("quantity"));
        colQty.setPrefWidth(45);
        colQty.setMinWidth(45);

        // Order Date (with time) column
        TableColumn<Order, String> colOrderDate = new TableColumn<>(I18n.t("orders.orderDate"));
        colOrderDate.setCellValueFactory(new PropertyValueFactory<>("order_date"));
        // Custom cell formats the raw UTC string through utcToLocal; a null item shows an empty
        // cell, while a blank string reaches utcToLocal and shows its not-available text.
        colOrderDate.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : utcToLocal(item));
            }
        });
        colOrderDate.setPrefWidth(155);
        colOrderDate.setMinWidth(140);

        // Delivery Date column
        TableColumn<Order, String> colDelivery = new TableColumn<>(I18n.t("orders.deliveryDate"));
        colDelivery.setCellValueFactory(new PropertyValueFactory<>("delivery_date"));
        // Same formatting rule as the order date column.
        colDelivery.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : utcToLocal(item));
            }
        });
        colDelivery.setPrefWidth(155);
        colDelivery.setMinWidth(140);

        // Status column
        TableColumn<Order, String> colStatus = new TableColumn<>(I18n.t("orders.status"));
        // No cell value factory, so the item is always null; the cell reads the Order from its row
        // instead and builds a badge from status and label.
        colStatus.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused for empty rows below the data and during scrolling, so any
                // leftover badge is cleared when there is no row item.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    Order o = getTableRow().getItem();
                    setGraphic(StatusBadge.forStatus(o.getStatus(), o.getStatusLabel()));
                }
            }
        });
        colStatus.setPrefWidth(110);
        colStatus.setMinWidth(95);

        // Upload Progress column
        TableColumn<Order, Void> colProgress = new TableColumn<>(I18n.t("orders.uploadProgress"));
        // The cell has no value; each updateItem looks up the row's upload progress by order
        // number, and the timer's refresh() reruns this lookup.
        colProgress.setCellFactory(col -> new TableCell<>() {
            // These nodes are created once per cell and reused for whichever row the cell shows,
            // so every branch below must set text and style again.
            final ProgressBar pbar = new ProgressBar(0);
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

                // Click to show upload details when the cell shows progress or an upload status
                setOnMouseClicked(e -> {
                    // A click only opens the details dialog when the cell shows something, so
                    // blank rows and rows with no upload state do nothing.
                    if (getGraphic() != null) {
                        UploadDetailsDialog.show();
                    }
                });
            }
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    Order o = getTableRow().getItem();
                    var prog = UploadQueueManager.getInstance().getOrderProgress(o.getOrder_number());
                    // Branch order decides which state wins: in progress first, then completed
                    // with failures, then fully completed, then cancelled, then failures without
                    // completion.
                    if (prog != null && prog.inProgress) {
                        // A zero total gives ratio 0 instead of dividing by zero; for example 3 of
                        // 12 files gives 0.25 and the label 3/12.
                        double ratio = prog.totalFiles > 0 ? (double) prog.completedFiles / prog.totalFiles : 0;
                        pbar.setProgress(ratio);
                        countLabel.setText(prog.completedFiles + "/" + prog.totalFiles);
                        setGraphic(progressBox);
                    } else if (prog != null && prog.completed && prog.failedFiles > 0) {
                        // Partial success — completed with some failed files
                        msgLabel.setText(I18n.t("orders.partialUpload", prog.completedFiles, prog.failedFiles));
                        // The style is set in every branch because msgLabel is shared, and a
                        // colour from a previous row would otherwise carry over.
                        msgLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #f59e0b; -fx-font-weight: bold;");
                        setGraphic(msgLabel);
                    } else if (prog != null && prog.completed) {
                        // All files uploaded successfully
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
                    // Set cursor to hand when there is clickable content
                    setCursor(getGraphic() != null ? javafx.scene.Cursor.HAND : javafx.scene.Cursor.DEFAULT);
                }
            }
        });
        colProgress.setPrefWidth(140);
        colProgress.setMinWidth(120);

        // Actions column — 320px, render only visible buttons
        TableColumn<Order, Void> colActions = new TableColumn<>(I18n.t("common.actions"));
        // Buttons are built once per cell and only shown or hidden per row; details and reorder
        // are never hidden, so they appear on every non-empty row.
        colActions.setCellFactory(col -> new TableCell<>() {
            // Create buttons ONCE per cell — not on every repaint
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
                detailsBtn.setMinWidth(65); detailsBtn.setPrefWidth(65);
                reorderBtn.setMinWidth(75); reorderBtn.setPrefWidth(75);
                uploadBtn.setMinWidth(75); uploadBtn.setPrefWidth(75);
                trackBtn.setMinWidth(70); trackBtn.setPrefWidth(70);
                cancelBtn.setMinWidth(70); cancelBtn.setPrefWidth(70);
                box = new HBox(4, detailsBtn, reorderBtn, uploadBtn, trackBtn, cancelBtn);
                box.setAlignment(Pos.CENTER_LEFT);

                detailsBtn.setOnAction(e -> {
                    // getIndex can be -1 or past the end when the cell is empty or being reused,
                    // so each handler checks bounds before reading the row's Order.
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size())
                        showOrderDetails(getTableView().getItems().get(idx));
                });
                reorderBtn.setOnAction(e -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size())
                        AppShell.getInstance().showNewOrder(getTableView().getItems().get(idx));
                });
                uploadBtn.setOnAction(e -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size())
                        openUploadDialog(getTableView().getItems().get(idx));
                });
                trackBtn.setOnAction(e -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size())
                        showTrackingInfo(getTableView().getItems().get(idx));
                });
                cancelBtn.setOnAction(e -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size())
                        confirmCancel(getTableView().getItems().get(idx));
                });
            }
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    Order o = getTableRow().getItem();
                    // An order with a non-empty order_image value is treated as already having
                    // images, which hides the upload button.
                    boolean hasImages = o.getOrder_image() != null && !o.getOrder_image().isEmpty();
                    var prog = UploadQueueManager.getInstance().getOrderProgress(o.getOrder_number());
                    boolean uploading = prog != null && prog.inProgress;
                    boolean uploadCompleted = prog != null && prog.completed;

                    // Upload shows only for an order with no images, no download started or
                    // finished, not completed, and no upload running or finished in this session;
                    // any one of these hides it.
                    boolean showUpload = !hasImages && !o.isStart_download() && !o.isComplete_download()
                            && !o.isIs_completed() && !uploading && !uploadCompleted;
                    uploadBtn.setVisible(showUpload);
                    uploadBtn.setManaged(showUpload);

                    boolean showTrack = o.isIs_completed();
                    trackBtn.setVisible(showTrack);
                    trackBtn.setManaged(showTrack);

                    // Cancel appears while an upload is still possible or running; for example, a
                    // row with images but an upload in progress hides upload yet still shows
                    // cancel.
                    boolean showCancel = (showUpload || uploading) && !uploadCompleted;
                    cancelBtn.setVisible(showCancel);
                    cancelBtn.setManaged(showCancel);

                    setGraphic(box);
                }
            }
        });
        // The widest usual set, details, reorder, upload and cancel, takes 285 px of buttons plus
        // 12 px of gaps, 297 px, which fits in 320.
        colActions.setPrefWidth(320);
        colActions.setMinWidth(320);

        // ── Register columns in ordered map for visibility toggling ──
        allColumns.put("orderNum", colOrderNum);
        allColumns.put("customer", colCustomer);
        allColumns.put("product", colProduct);
        allColumns.put("title", colTitle);
        allColumns.put("refNum", colRefNum);
        allColumns.put("qty", colQty);
        allColumns.put("orderDate", colOrderDate);
        allColumns.put("deliveryDate", colDelivery);
        allColumns.put("status", colStatus);
        allColumns.put("uploadProgress", colProgress);
        allColumns.put("actions", colActions);

        // This call fixes the on-screen order; it matches the map's insertion order, which the
        // popup and width sum rely on.
        ordersTable.getColumns().addAll(colOrderNum, colCustomer, colProduct, colTitle,
                colRefNum, colQty, colOrderDate, colDelivery, colStatus, colProgress, colActions);

        // Smart resize policy: use ALL_COLUMNS when everything fits, UNCONSTRAINED when scrollable
        ordersTable.widthProperty().addListener((obs, oldW, newW) -> applyResizePolicy(newW.doubleValue()));
        // Before layout the width is still 0, so this first call returns early and the listener
        // does the real work.
        applyResizePolicy(ordersTable.getWidth());

        // Load saved column visibility & apply
        columnVisibility = loadColumnSettings();
        applyColumnVisibility();

        ordersTable.setPlaceholder(new Label(I18n.t("orders.noOrders")));
        return ordersTable;
    }

    /**
     * Switch resize policy based on whether visible columns fit in the table width.
     * CONSTRAINED_ALL_COLUMNS distributes extra space → no gap.
     * UNCONSTRAINED lets columns keep their prefWidth → horizontal scroll.
     */
    private void applyResizePolicy(double tableWidth) {
        // With every column visible the preferred widths sum to 1525, so a table of 1529 px or
        // wider fills the width, while at 1400 px columns keep their widths and the table scrolls
        // sideways.
        if (tableWidth <= 0) return; // skip before the table has been laid out
        double totalPref = 0;
        for (var entry : allColumns.entrySet()) {
            TableColumn<Order, ?> col = entry.getValue();
            if (col.isVisible()) totalPref += col.getPrefWidth();
        }
        // The 4 px margin keeps the constrained policy from being chosen when the columns would
        // only fit by a pixel or two.
        boolean fits = totalPref <= tableWidth - 4; // 4px buffer for borders/padding
        var desired = fits
                ? TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS
                : TableView.UNCONSTRAINED_RESIZE_POLICY;
        // Both policies are shared static constants, so comparing references is enough, and
        // skipping an unchanged policy avoids resetting it on every width change.
        if (ordersTable.getColumnResizePolicy() != desired) {
            ordersTable.setColumnResizePolicy(desired);
        }
    }

    /** Apply column visibility from the current columnVisibility map. */
    private void applyColumnVisibility() {
        // Keys missing from the map default to visible.
        for (var entry : allColumns.entrySet()) {
            entry.getValue().setVisible(columnVisibility.getOrDefault(entry.getKey(), true));
        }
        // Hiding or showing a column changes the width sum, so the policy is recalculated right
        // away.
        applyResizePolicy(ordersTable.getWidth());
    }

    /** Load saved column settings from disk, or defaults if none. */
    @SuppressWarnings("unchecked")
    private Map<String, Boolean> loadColumnSettings() {
        // The file is read into a plain LinkedHashMap and treated as holding Boolean values; a
        // null result means no saved settings and every column falls back to visible.
        Map<String, Boolean> saved = com.privivel.uploader.storage.SessionStorage.loadJson(COL_SETTINGS_FILE, LinkedHashMap.class);
        Map<String, Boolean> result = new LinkedHashMap<>();
        // Walking the current column keys drops saved keys that no longer exist and gives newly
        // added columns the default.
        for (String key : allColumns.keySet()) {
            // A saved false for one of these keys is ignored, so an edited settings file cannot
            // hide them.
            if (ALWAYS_VISIBLE.contains(key)) {
                result.put(key, true);
            } else if (saved != null && saved.containsKey(key)) {
                result.put(key, saved.get(key));
            } else {
                result.put(key, true); // default visible
            }
        }
        return result;
    }

    /** Save current column visibility to disk. */
    private void saveColumnSettings() {
        // Writes the whole map, including the forced keys, after every checkbox change.
        com.privivel.uploader.storage.SessionStorage.saveJson(COL_SETTINGS_FILE, columnVisibility);
    }

    /** Show a popup with CheckBoxes for each optional column. */
    private void showColumnSettingsPopup(Node anchor) {
        // A new popup and checkbox list is built on each click, so the checkboxes always reflect
        // the current map.
        VBox content = new VBox(4);
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color: white; -fx-border-color: -color-border; -fx-border-radius: 8; -fx-background-radius: 8; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 12, 0, 0, 4);");

        Label header = new Label(I18n.t("orders.columnSettings"));
        header.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-padding: 0 0 6 0;");
        content.getChildren().add(header);

        for (var entry : allColumns.entrySet()) {
            String key = entry.getKey();
            TableColumn<Order, ?> col = entry.getValue();
            CheckBox cb = new CheckBox(col.getText());
            // Forced columns are disabled and checked, and get no listener, so they can never
            // change the map.
            cb.setSelected(columnVisibility.getOrDefault(key, true));
            if (ALWAYS_VISIBLE.contains(key)) {
                cb.setDisable(true);
                cb.setSelected(true);
            } else {
                // Each toggle updates the map, re-applies visibility and the resize policy, then
                // saves to disk straight away.
                cb.selectedProperty().addListener((obs, oldVal, newVal) -> {
                    columnVisibility.put(key, newVal);
                    applyColumnVisibility();
                    saveColumnSettings();
                });
            }
            content.getChildren().add(cb);
        }

        Popup popup = new Popup();
        // Auto-hide closes the popup when the user clicks elsewhere, so no close button is needed.
        popup.setAutoHide(true);
        popup.getContent().add(content);

        // Converts the anchor's bounds to screen coordinates and places the popup 4 px below its
        // bottom-left corner.
        var bounds = anchor.localToScreen(anchor.getBoundsInLocal());
        popup.show(anchor.getScene().getWindow(), bounds.getMinX(), bounds.getMaxY() + 4);
    }

    public void focusSearch() {
        // Guarded against a call before the search field exists.
        if (searchField != null) searchField.requestFocus();
    }

    /**
     * Public entry point for other screens; always reloads from page 1.
     */
    public void refresh() {
        currentPage = 1;
        loadOrders();
    }

    /**
     * Each call takes a new request number. For example, if page 2 is request 5 and the user then
     * searches, that becomes request 6; when request 5 answers late, 5 differs from 6, so its
     * reply is dropped and the loading bar stays up for request 6.
     */
    private void loadOrders() {
        Filter filter = buildFilter();
        int request = ++ordersRequest;

        // A progress of -1 makes the bar indeterminate, since the request gives no progress to
        // report.
        loadingBar.setProgress(-1); // indeterminate
        loadingBar.setVisible(true);
        loadingBar.setManaged(true);

        OrderApi.getOrders(filter, currentPage, pageSize)
                .thenAccept(response -> Platform.runLater(() -> {
                    if (request != ordersRequest) return;
                    loadingBar.setVisible(false);
                    loadingBar.setManaged(false);
                    updateTable(response);
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        if (request != ordersRequest) return;
                        loadingBar.setVisible(false);
                        loadingBar.setManaged(false);
                        log.error("Failed to load orders: {}", ex.getMessage());
                    });
                    // Returning null completes the chain normally.
                    return null;
                });
    }

    /**
     * Builds the query for one page: the brand, a fixed status value of 1, an ownership field, and
     * at most the search criteria chosen in the combo.
     */
    private Filter buildFilter() {
        Filter filter = new Filter();
        filter.setBrand_id(state.getBrandId());
        filter.setStatus(1);

        // Exactly one ownership field is set: the dealer id for dealers, otherwise the user id as
        // the one who placed the order.
        if (state.isDealer()) {
            filter.setDealer_id(state.getDealerId());
        } else {
            filter.setOrder_placed_by(state.getUserId());
        }

        // Trimming first means surrounding spaces never reach the server, and text made only of
        // spaces adds no criteria.
        String query = searchField.getText().trim();
        if (!query.isBlank()) {
            int idx = searchFieldCombo.getSelectionModel().getSelectedIndex();
            switch (idx) {
                case 1 -> filter.setOrder_number(query);
                case 2 -> filter.setCustomer_name(query);
                case 3 -> filter.setProduct_name(query);
                case 4 -> filter.setReference_number(query);
                case 5 -> filter.setTitle(query);
                // Index 0 (all fields), or -1 when nothing is selected, sends the same text as
                // both order number and customer name.
                default -> { filter.setOrder_number(query); filter.setCustomer_name(query); }
            }
        }

        return filter;
    }

    private void updateTable(PagedResponse<Order> response) {
        // A null response or null item list clears the table, resets the pagination to page 1 with
        // a total of 0, and shows 0 in the badge.
        if (response == null || response.getItems() == null) {
            ordersTable.setItems(FXCollections.emptyObservableList());
            pagination.update(1, pageSize, 0);
            totalOrdersBadge.setText("0");
            return;
        }

        // Replacing the item list makes every visible cell rerun updateItem, so progress and
        // action cells pick up the new orders.
        ordersTable.setItems(FXCollections.observableArrayList(response.getItems()));
        // The page passed on is the one that was requested, not one read back from the response.
        pagination.update(currentPage, pageSize, response.getTotalCount());
        totalOrdersBadge.setText(String.valueOf(response.getTotalCount()));
    }

    private void openUploadDialog(Order order) {
        // Passes loadOrders to the dialog as its callback and uses this screen's window as the
        // owner.
        UploadDialog.show(getScene().getWindow(), order, this::loadOrders);
    }

    /** Open order details modal — fetches product fields and order details in parallel. */
    private void showOrderDetails(Order order) {
        // Resolve product_id for the category endpoint
        String productId = order.getProduct_id() != null ? order.getProduct_id().getId() : null;

        if (productId == null) {
            showDetailsDialog(order, null, null);
            return;
        }

        // Fetch product fields and order details in parallel
        var fieldsFuture = ProductApi.getProductFields(productId, state.getBrandId());
        var detailsFuture = OrderApi.getOrderDetails(order.getOrder_number(), state.getBrandId());

        // If either request fails, the exceptionally branch opens the dialog with both parts null,
        // even when the other part succeeded.
        fieldsFuture.thenCombine(detailsFuture, (fields, details) -> {
            // Posted to the FX thread because the dialog builds nodes and calls showAndWait, which
            // must run there.
            Platform.runLater(() -> showDetailsDialog(order, fields, details));
            return null;
        }).exceptionally(ex -> {
            log.warn("Failed to fetch details: {}", ex.getMessage());
            Platform.runLater(() -> showDetailsDialog(order, null, null));
            return null;
        });
    }

    /** Build and show the details modal with category-enriched data. */
    @SuppressWarnings("unchecked")
    private void showDetailsDialog(Order order,
                                   ProductFieldResponse fieldResp,
                                   ApiResponse<Object> detailResp) {
        // Application-modal, so other windows of the app are blocked while it is open; the
        // transparent style removes the native frame, so the rounded card is the whole visible
        // window.
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(javafx.stage.StageStyle.TRANSPARENT);
        dialog.setTitle(I18n.t("orderDetails.title"));
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

        // Extract category data
        ProductFieldResponse.ProductFieldResponseItems fields = fieldResp != null ? fieldResp.getItems() : null;

        // Extract order detail data
        String deliveryAddress = null;
        String courierName = null;
        String detailNote = null;
        String holdRemarks = null;
        // Starts as an empty list rather than null, so the paper loop and the quantity fallback
        // work when nothing is parsed.
        java.util.List<String> paperRows = new java.util.ArrayList<>();

        if (detailResp != null && detailResp.getItems() != null) {
            try {
                Object items = detailResp.getItems();
                Map<String, Object> detailMap = null;
                // The detail payload may be a list or a single object; for a list only the first
                // element is used, and only if it is a map, while any other shape leaves detailMap
                // null and the extras empty.
                if (items instanceof java.util.List<?> list && !list.isEmpty() && list.get(0) instanceof Map) {
                    detailMap = (Map<String, Object>) list.get(0);
                } else if (items instanceof Map) {
                    detailMap = (Map<String, Object>) items;
                }
                if (detailMap != null) {
                    deliveryAddress = extractDeliveryAddress(detailMap);
                    courierName = extractCourierName(detailMap);
                    holdRemarks = extractHoldRemarks(detailMap);
                    paperRows = extractPaperRows(detailMap);
                    Object noteObj = detailMap.get("note");
                    if (noteObj instanceof String s && !s.isBlank()) detailNote = s;
                }
            } catch (Exception e) {
                log.warn("Failed to parse order detail extras: {}", e.getMessage());
            }
        }

        // Build details rows
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        rows.add(new String[]{I18n.t("orderDetails.orderNumber"), order.getOrder_number()});
        if (order.getReference_number() != null && !order.getReference_number().isBlank())
            rows.add(new String[]{I18n.t("orderDetails.referenceNumber"), order.getReference_number()});
        // utcToLocal turns a missing date into the not-available text, so this row is always
        // present.
        rows.add(new String[]{I18n.t("orderDetails.orderDate"), utcToLocal(order.getOrder_date())});
        rows.add(new String[]{I18n.t("orderDetails.status"), order.getStatusLabel()});

        if (order.getTitle() != null && !order.getTitle().isBlank())
            rows.add(new String[]{I18n.t("orders.titleField"), order.getTitle()});

        // Category (from ProductFieldResponse)
        if (fields != null && fields.getCategory_id() != null)
            rows.add(new String[]{I18n.t("orderDetails.category"), fields.getCategory_id().getName()});

        rows.add(new String[]{I18n.t("orderDetails.productName"), order.getProductName()});

        // Multiple paper — each entry on its own row
        for (String paper : paperRows) {
            rows.add(new String[]{I18n.t("orderDetails.paper"), paper});
        }
        // Fallback to quantity if no multiplepaperarray
        if (paperRows.isEmpty() && order.getQuantity() != null && !order.getQuantity().isBlank()) {
            rows.add(new String[]{I18n.t("orderDetails.quantity"), order.getQuantity()});
        }

        // Fixed fields — look up names from category
        addFixedFieldRow(rows, "Size", order.getSize_id(), fields != null ? fields.getSize_id() : null);
        addFixedFieldRow(rows, "Cover", order.getCover_id(), fields != null ? fields.getCover_id() : null);
        addFixedFieldRow(rows, "Bag", order.getBag_id(), fields != null ? fields.getBag_id() : null);
        addFixedFieldRow(rows, "Lamination", order.getLamination_id(), fields != null ? fields.getLamination_id() : null);
        addFixedFieldRow(rows, "Mini Book", order.getPad_id(), fields != null ? fields.getPad_id() : null);

        // Build name maps from category submasters
        Map<String, String> submasterNameMap = new HashMap<>();
        Map<String, String> detailValueMap = new HashMap<>();
        if (fields != null && fields.getSubmaster() != null) {
            for (var sub : fields.getSubmaster()) {
                if (sub.getId() != null && sub.getSubmastername() != null) {
                    submasterNameMap.put(sub.getId(), sub.getSubmastername());
                }
                if (sub.getDetails() != null) {
                    for (var det : sub.getDetails()) {
                        if (det.getId() != null && det.getValue() != null) {
                            detailValueMap.put(det.getId(), det.getValue());
                        }
                    }
                }
            }
        }

        // Dynamic fields with category name/value resolution + multicombo chain merging
        if (order.getOrderdynamicfield() != null) {
            var allDyn = order.getOrderdynamicfield();
            for (var df : allDyn) {
                // Child multicombo fields are shown as part of their root's chain
                if ("childmulticombo".equals(df.getType())) continue;

                // A non-blank dependent id marks the row as dependent, which the grid indents and
                // colours.
                boolean isDependent = df.getDependent_id() != null && !df.getDependent_id().isBlank();
                String name;
                String value;

                // A multicombo keeps its raw name, and its value is the whole chain, or null when
                // the root has no real choice, which drops the row.
                if ("multicombo".equals(df.getType())) {
                    // Try multi_combo_chain: build from connected_id traversal
                    name = df.getName();
                    value = buildMultiComboChain(df, allDyn);
                } else {
                    // Regular dynamic field: resolve name_id → submaster name, value → detail value
                    name = submasterNameMap.getOrDefault(df.getName(),
                            df.getSubmastername() != null ? df.getSubmastername() : df.getName());
                    value = detailValueMap.getOrDefault(df.getValue(),
                            df.getDisplayvalue() != null ? df.getDisplayvalue() : df.getValue());
                }
                // Rows with no name, a blank value or the literal text null are left out.
                if (name != null && value != null && !value.isBlank() && !"null".equals(value)) {
                    rows.add(new String[]{name, value, isDependent ? "dep" : null});
                }
            }
        }

        // Delivery date
        rows.add(new String[]{I18n.t("orderDetails.deliveryDate"), utcToLocal(order.getDelivery_date())});

        // Delivery address
        if (deliveryAddress != null && !deliveryAddress.isBlank())
            rows.add(new String[]{I18n.t("orderDetails.deliveryAddress"), deliveryAddress});

        // Courier
        if (courierName != null && !courierName.isBlank())
            rows.add(new String[]{I18n.t("orderDetails.courier"), courierName});

        // Note
        String noteToShow = detailNote != null ? detailNote : order.getNote();
        if (noteToShow != null && !noteToShow.isBlank())
            rows.add(new String[]{I18n.t("orderDetails.note"), noteToShow});

        // Hold remarks (only when putonhold_id is set)
        if (holdRemarks != null && !holdRemarks.isBlank())
            rows.add(new String[]{I18n.t("orderDetails.holdRemarks"), holdRemarks});

        // Tracking number is shown only when set.
        if (order.getTracking_number() != null && !order.getTracking_number().isBlank())
            rows.add(new String[]{I18n.t("orderDetails.trackingNum"), order.getTracking_number()});

        String folderPath = order.getCustomer_folder_path();
        if (folderPath != null && !folderPath.isBlank())
            rows.add(new String[]{I18n.t("orderDetails.localPath"), folderPath});

        // Build grid with field-label background and alternating row stripes
        Label title = new Label(I18n.t("orderDetails.details"));
        title.getStyleClass().add("text-heading");

        GridPane grid = new GridPane();
        grid.setHgap(16); grid.setVgap(1);
        // Column 0 holds the label and column 1 the value, one grid row per entry in rows.
        for (int i = 0; i < rows.size(); i++) {
            Label key = new Label(rows.get(i)[0]);
            key.setMinWidth(120); key.setMaxWidth(120); key.setWrapText(true);
            key.setStyle("-fx-font-size: 12px; -fx-font-weight: 600; -fx-text-fill: #475569; -fx-padding: 8 10;");

            // A null value, for example a fixed field with no name, shows the not-available text.
            Label val = new Label(rows.get(i)[1] != null ? rows.get(i)[1] : I18n.t("common.na"));
            val.setWrapText(true); val.setMaxWidth(400);
            val.setStyle("-fx-font-size: 12px; -fx-text-fill: #1e293b; -fx-padding: 8 10;");

            // Alternating row backgrounds — hold remarks always yellow
            boolean isHold = I18n.t("orderDetails.holdRemarks").equals(rows.get(i)[0]);
            // Even indices get the pale stripe and odd indices white, so row 0 is striped.
            String bgColor = isHold ? "#fef9c3" : (i % 2 == 0 ? "#f8fafc" : "#ffffff");
            // Appended to the existing inline style, so the font and padding set above stay in the
            // string.
            key.setStyle(key.getStyle() + "-fx-background-color: " + bgColor + ";");
            val.setStyle(val.getStyle() + "-fx-background-color: " + bgColor + ";");

            // Indent dependent child rows
            boolean isDep = rows.get(i).length > 2 && "dep".equals(rows.get(i)[2]);
            if (isDep) {
                key.setStyle(key.getStyle() + "-fx-padding: 8 10 8 26; -fx-text-fill: #5d78ff;");
            }

            // Clickable local path — open folder in file explorer
            if (I18n.t("orderDetails.localPath").equals(rows.get(i)[0]) && rows.get(i)[1] != null) {
                val.setStyle(val.getStyle() + "-fx-text-fill: #3b82f6; -fx-cursor: hand;");
                String path = rows.get(i)[1];
                val.setOnMouseClicked(ev -> {
                    try {
                        File folder = new File(path);
                        // getParentFile can return null, so the null and exists checks below cover
                        // a path with no parent or a parent that no longer exists.
                        File target = folder.exists() && folder.isDirectory() ? folder : folder.getParentFile();
                        if (target != null && target.exists()) {
                            AppConfig.openFileOrFolder(target);
                        }
                    } catch (Exception ex) {
                        log.warn("Failed to open folder: {}", ex.getMessage());
                    }
                });
            }

            grid.add(key, 0, i);
            grid.add(val, 1, i);
        }

        VBox gridWrapper = new VBox(grid);
        gridWrapper.setStyle("-fx-border-color: #e2e8f0; -fx-border-width: 1; -fx-border-radius: 8; -fx-background-radius: 8; -fx-background-color: white;");

        StyledButton closeBtn = StyledButton.secondary(I18n.t("common.close"));
        closeBtn.setOnAction(e -> dialog.close());
        StyledButton reorderBtn = StyledButton.primary(I18n.t("orders.reorder"));
        // Closes the dialog before navigating, so the modal does not stay open over the new-order
        // screen.
        reorderBtn.setOnAction(e -> { dialog.close(); AppShell.getInstance().showNewOrder(order); });
        HBox buttons = new HBox(10);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(12, 24, 16, 24));

        // Show "View Proof" button if a receipt exists for this order
        var receipt = com.privivel.uploader.upload.ReceiptStore.load(state.getBrandId(), order.getOrder_number());
        if (receipt != null) {
            StyledButton proofBtn = StyledButton.ghost(I18n.t("receipts.viewProof"));
            proofBtn.getStyleClass().add("btn-success");
            proofBtn.setOnAction(e -> com.privivel.uploader.components.ReceiptDetailDialog.show(receipt));
            buttons.getChildren().add(proofBtn);
        }

        // Added after the optional proof button, so the order reads proof, reorder, close.
        buttons.getChildren().addAll(reorderBtn, closeBtn);

        // Wrap rows in ScrollPane for long content
        VBox scrollContent = new VBox(12, title, gridWrapper);
        scrollContent.setPadding(new Insets(24, 24, 8, 24));
        javafx.scene.control.ScrollPane scroll = new javafx.scene.control.ScrollPane(scrollContent);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        // Long detail lists scroll inside a 500 px area instead of growing the window past the
        // screen.
        scroll.setMaxHeight(500);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        VBox root = new VBox(scroll, buttons);
        root.getStyleClass().add("card");
        root.setMinWidth(600);
        root.setMaxWidth(600);
        // Appends the shadow to any existing inline style, treating a null style as empty.
        root.setStyle((root.getStyle() != null ? root.getStyle() : "")
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 24, 0, 0, 6);");

        Scene scene = new Scene(root);
        // A transparent fill lets the card's rounded corners and shadow show, since the stage has
        // no frame of its own.
        scene.setFill(Color.TRANSPARENT);
        // Escape closes the dialog, as the frameless window has no title bar close button.
        scene.setOnKeyPressed(e -> { if (e.getCode() == KeyCode.ESCAPE) dialog.close(); });
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        // The owner must be set before the stage is shown; tying it to the primary stage keeps the
        // dialog above the main window.
        dialog.initOwner(ScreenNavigator.getInstance().getPrimaryStage());
        // Blocks the calling handler until the dialog closes, while a nested event loop keeps the
        // UI responsive.
        dialog.showAndWait();
    }

    /** Add a fixed-field row by resolving the ID against the category field list. */
    private void addFixedFieldRow(java.util.List<String[]> rows, String label, String fieldId, java.util.List<FixedField> fieldList) {
        // An id that is null, blank or "0" means the field is unset, so no row is added.
        if (fieldId == null || fieldId.isBlank() || "0".equals(fieldId)) return;
        if (fieldList == null) return;
        // Takes the first entry whose id matches; for example, label Size with id s2 and a list
        // entry s2 named A4 adds the row Size, A4, while an id missing from the list adds nothing.
        for (var ff : fieldList) {
            if (fieldId.equals(ff.getId())) {
                rows.add(new String[]{label, ff.getName()});
                return;
            }
        }
    }

    /**
     * Build multiple_combo_chain from root multicombo field.
     * Traverses connected_id to build the chain: root_value -> child1 -> child2 ...
     */
    private String buildMultiComboChain(Order.OrderDynamicField root, java.util.List<Order.OrderDynamicField> allFields) {
        String currentValue = root.getValue();
        // A null root value or one starting with "Select " is treated as no choice, and null drops
        // the row in the caller.
        if (currentValue == null || currentValue.startsWith("Select ")) return null;

        StringBuilder chain = new StringBuilder(currentValue);
        String connectedId = root.getConnectedId();

        // Traverse: find child fields whose parent_id matches
        Set<String> guard = new java.util.HashSet<>();
        while (connectedId != null) {
            String guardKey = currentValue + "|" + connectedId;
            if (!guard.add(guardKey)) break; // prevent cycles

            // Copied into locals because the stream lambda needs effectively final variables.
            String matchName = currentValue;
            String matchParent = connectedId;
            // The next link is the first field whose name equals the current value and whose
            // parent id equals the current connected id.
            var child = allFields.stream()
                    .filter(df -> matchName.equals(df.getName())
                            && matchParent != null
                            && matchParent.equals(df.getParent_id()))
                    .findFirst().orElse(null);
            // Example: root A connected to c1, a field named A with parent c1 and value B
            // connected to c2, then a field named B with parent c2 whose value starts with "Select
            // "; the walk stops there and returns A -> B.
            if (child == null || child.getValue() == null || child.getValue().startsWith("Select ")) break;
            chain.append(" -> ").append(child.getValue());
            currentValue = child.getValue();
            connectedId = child.getConnectedId();
        }
        return chain.toString();
    }

    /** Extract delivery address from raw detail map — returns a comma-separated formatted string. */
    private String extractDeliveryAddress(Map<String, Object> detailMap) {
        Object addrObj = detailMap.get("delivery_address");
        // The address must be a nested map; any other shape yields no address row.
        if (!(addrObj instanceof Map<?, ?> rawAddr)) return null;
        @SuppressWarnings("unchecked")
        Map<String, Object> addr = (Map<String, Object>) rawAddr;
        // str returns an empty string for missing or non-string entries, so the empty checks below
        // cover both.
        String name = str(addr, "name"), address = str(addr, "address"),
                city = str(addr, "city"), zip = str(addr, "zip_code"),
                st = str(addr, "state"), country = str(addr, "country");
        StringBuilder sb = new StringBuilder();
        if (!name.isEmpty()) sb.append(name);
        if (!address.isEmpty()) sb.append(sb.length() > 0 ? ", " : "").append(address);
        if (!city.isEmpty()) sb.append(sb.length() > 0 ? ", " : "").append(city);
        // The zip is joined to whatever came before by a hyphen with no comma, giving for example
        // Name, Street, City-12345, State, Country.
        if (!zip.isEmpty()) sb.append("-").append(zip);
        if (!st.isEmpty()) sb.append(sb.length() > 0 ? ", " : "").append(st);
        if (!country.isEmpty()) sb.append(sb.length() > 0 ? ", " : "").append(country);
        // Returns null when every part was empty, so the caller adds no row.
        return sb.length() > 0 ? sb.toString() : null;
    }

    /** Extract hold remarks from putonhold_id — only set when putonhold_id exists. */
    @SuppressWarnings("unchecked")
    private String extractHoldRemarks(Map<String, Object> detailMap) {
        Object holdObj = detailMap.get("putonhold_id");
        // Remarks exist only when putonhold_id is a nested map; a blank remark also yields null.
        if (!(holdObj instanceof Map)) return null;
        String remark = str((Map<String, Object>) holdObj, "remark");
        return remark.isBlank() ? null : remark;
    }

    /** Extract multiple paper array — returns list of "Name - (Qty)" strings. */
    @SuppressWarnings("unchecked")
    private java.util.List<String> extractPaperRows(Map<String, Object> detailMap) {
        java.util.List<String> out = new java.util.ArrayList<>();
        Object arr = detailMap.get("multiplepaperarray");
        // A missing or non-list value gives an empty list, which makes the caller fall back to the
        // quantity row.
        if (!(arr instanceof java.util.List<?> list)) return out;
        for (Object item : list) {
            // Entries that are not maps, or have a blank name, are skipped.
            if (!(item instanceof Map)) continue;
            Map<String, Object> m = (Map<String, Object>) item;
            String name = str(m, "name");
            if (name.isBlank()) continue;
            Object qty = m.get("quantity");
            String qtyStr = qty != null ? String.valueOf(qty) : "";
            // For example, name Gloss with quantity 2 gives Gloss - (2), and with no quantity just
            // Gloss.
            out.add(qtyStr.isBlank() ? name : name + " - (" + qtyStr + ")");
        }
        return out;
    }

    /** Extract courier company name from raw detail response (courier_id.company_name). */
    @SuppressWarnings("unchecked")
    private String extractCourierName(Map<String, Object> detailMap) {
        Object courierObj = detailMap.get("courier_id");
        if (!(courierObj instanceof Map)) return null;
        Map<String, Object> courier = (Map<String, Object>) courierObj;
        // Returns an empty string when company_name is missing, which the caller's blank check
        // drops.
        return str(courier, "company_name");
    }

    /**
     * Only String values pass through; numbers, maps and missing keys all become an empty string.
     */
    private static String str(Map<String, Object> map, String key) {
        Object v = map.get(key);
        return v instanceof String s ? s : "";
    }

    /** Show tracking info modal — fetches courier master for website URL. */
    private void showTrackingInfo(Order order) {
        // Missing tracking number or dispatch date show the not-available text, which the copy
        // button would then copy.
        String tracking = order.getTracking_number() != null ? order.getTracking_number() : I18n.t("common.na");
        String dispatch = order.getCourier_dispatch() != null ? order.getCourier_dispatch() : I18n.t("common.na");

        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(javafx.stage.StageStyle.TRANSPARENT);
        dialog.setTitle(I18n.t("tracking.title"));
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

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

        Label courierLabel = new Label(I18n.t("tracking.courier"));
        courierLabel.getStyleClass().add("text-muted");
        // Starts as not-available and is replaced only if the courier lookup below finds a display
        // name.
        Label courierValue = new Label(I18n.t("common.na"));
        courierValue.getStyleClass().add("text-body");
        courierValue.setStyle("-fx-font-weight: 600;");
        VBox courierBox = new VBox(4, courierLabel, courierValue);

        VBox info = new VBox(12, trackBox, courierBox, dispatchBox);
        info.setPadding(new Insets(12, 0, 8, 0));

        StyledButton copyBtn = StyledButton.primary(I18n.t("tracking.copyTracking"));
        // Copies the tracking text to the system clipboard and switches the button label to the
        // copied text, which stays until the dialog closes.
        copyBtn.setOnAction(e -> {
            ClipboardContent cc = new ClipboardContent();
            cc.putString(tracking);
            Clipboard.getSystemClipboard().setContent(cc);
            copyBtn.setText(I18n.t("tracking.copied"));
        });

        // Hidden, unmanaged and disabled until the courier lookup finds a website URL for this
        // order's courier.
        StyledButton webBtn = StyledButton.secondary(I18n.t("tracking.openWebsite"));
        webBtn.fullWidth();
        webBtn.setDisable(true);
        webBtn.setVisible(false);
        webBtn.setManaged(false);
        StyledButton closeBtn = StyledButton.secondary(I18n.t("common.close"));
        closeBtn.setOnAction(e -> dialog.close());
        HBox buttons = new HBox(12, copyBtn, closeBtn);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox actionArea = new VBox(8, webBtn, buttons);
        actionArea.setPadding(new Insets(8, 0, 0, 0));

        // Fetch courier master to show name + website URL
        String courierId = order.getCourier_id();
        // The request starts before showAndWait; its runLater callback runs inside the dialog's
        // nested event loop, so the open dialog updates in place.
        if (courierId != null && !courierId.isBlank()) {
            com.privivel.uploader.api.CustomerApi.getCouriers(state.getBrandId())
                .thenAccept(resp -> Platform.runLater(() -> {
                    if (resp == null || resp.getItems() == null) return;
                    // Fetches the brand's courier list and picks the entry whose id equals the
                    // order's courier id; with no match the dialog keeps its defaults.
                    com.privivel.uploader.model.Courier match = resp.getItems().stream()
                            .filter(c -> courierId.equals(c.getId()))
                            .findFirst().orElse(null);
                    if (match == null) return;
                    // Show courier name
                    if (match.getDisplayName() != null && !match.getDisplayName().isBlank()) {
                        courierValue.setText(match.getDisplayName());
                    }
                    // Show website button if URL exists
                    String url = match.getUrl();
                    if (url != null && !url.isBlank()) {
                        webBtn.setVisible(true);
                        webBtn.setManaged(true);
                        webBtn.setDisable(false);
                        webBtn.setOnAction(e -> {
                            try {
                                AppConfig.openUrl(url);
                            } catch (Exception ex) {
                                log.warn("Failed to open courier website: {}", ex.getMessage());
                            }
                        });
                        // Resizes the window because the button now takes layout space.
                        dialog.sizeToScene();
                    }
                }))
                .exceptionally(ex -> {
                    log.warn("Failed to load courier for tracking: {}", ex.getMessage());
                    return null;
                });
        }

        VBox root = new VBox(12, header, info, actionArea);
        root.setPadding(new Insets(28));
        root.getStyleClass().add("card");
        // Minimum width keeps the card from shrinking around short values.
        root.setMinWidth(400);
        root.setStyle((root.getStyle() != null ? root.getStyle() : "")
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 20, 0, 0, 4);");

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        scene.setOnKeyPressed(e -> { if (e.getCode() == KeyCode.ESCAPE) dialog.close(); });
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        dialog.initOwner(ScreenNavigator.getInstance().getPrimaryStage());
        dialog.showAndWait();
    }

    private void confirmCancel(Order order) {
        // cancelOrder runs only from the confirm callback, so dismissing the dialog changes
        // nothing.
        ConfirmDialog.show(
                I18n.t("orders.cancelOrder"),
                I18n.t("orders.cancelConfirm", order.getOrder_number()),
                () -> cancelOrder(order));
    }

    private void cancelOrder(Order order) {
        // If upload is in progress, cancel it
        var prog = UploadQueueManager.getInstance().getOrderProgress(order.getOrder_number());
        // A running upload for this order is stopped locally before the server is asked to cancel.
        if (prog != null && prog.inProgress) {
            UploadQueueManager.getInstance().cancelOrder(order.getOrder_number());
        }

        // The server call uses the order's id rather than its order number, together with the
        // current user id.
        OrderApi.cancelOrder(order.getId(), state.getUserId())
                .thenAccept(resp -> Platform.runLater(() -> {
                    // Success reloads the current page so the row reflects the cancellation;
                    // otherwise the server's message is shown as an error toast.
                    if (resp.isSuccess()) {
                        loadOrders();
                    } else {
                        showAlert(I18n.t("orders.cancelFailed"), resp.getMessage());
                    }
                }))
                .exceptionally(ex -> {
                    // Prefers the cause's message, because an exception reaching exceptionally is
                    // usually a CompletionException wrapping the real error.
                    String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                    Platform.runLater(() -> showAlert(I18n.t("common.error"), msg));
                    return null;
                });
    }

    /** Export loaded orders to a CSV file. */
    public void exportOrders() {
        // Exports only the rows currently in the table, that is, the loaded page; an empty table
        // shows an info toast instead.
        if (ordersTable.getItems() == null || ordersTable.getItems().isEmpty()) {
            Toast.info(getScene().getWindow(), I18n.t("orders.noOrdersExport"));
            return;
        }
        FileChooser fc = new FileChooser();
        fc.setTitle(I18n.t("orders.exportTitle"));
        // The suggested name embeds today's date in ISO form.
        fc.setInitialFileName("orders_" + java.time.LocalDate.now() + ".csv");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));
        File file = fc.showSaveDialog(getScene().getWindow());
        if (file == null) return;

        try {
            // The exporter returns the row count shown in the toast, and the saved file is then
            // opened.
            int count = CsvExporter.exportOrders(ordersTable.getItems(), file);
            Toast.success(getScene().getWindow(), I18n.t("orders.exportSuccess", count, file.getName()));
            AppConfig.openFileOrFolder(file);
        } catch (Exception ex) {
            log.error("Export failed: {}", ex.getMessage());
            Toast.error(getScene().getWindow(), I18n.t("orders.exportFailed", ex.getMessage()));
        }
    }

    /** Convert UTC date string to local time formatted as "dd MMM yyyy, hh:mm a". */
    private static String utcToLocal(String utc) {
        // Null or blank input gives the not-available text rather than an empty string.
        if (utc == null || utc.isBlank()) return I18n.t("common.na");
        try {
            // ISO_DATE_TIME accepts a trailing Z or an offset; a value with no offset or zone
            // cannot form a ZonedDateTime, fails to parse and is returned unchanged below.
            java.time.ZonedDateTime zdt = java.time.ZonedDateTime.parse(utc.trim(),
                    DateTimeFormatter.ISO_DATE_TIME);
            // Converts the same instant to the machine's default zone before formatting with
            // LOCAL_FMT.
            return zdt.withZoneSameInstant(ZoneId.systemDefault()).format(LOCAL_FMT);
        } catch (java.time.format.DateTimeParseException e) {
            return utc; // fallback to raw string
        }
    }

    private void showAlert(String title, String message) {
        // Shows an error toast when the screen is attached to a window, and otherwise only logs,
        // since a toast needs a window to attach to.
        if (getScene() != null && getScene().getWindow() != null) {
            Toast.error(getScene().getWindow(), title + ": " + message);
        } else {
            log.error("{}: {}", title, message);
        }
    }
}
