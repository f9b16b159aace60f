/*
 * Lists orders awaiting approval for the brand and dealer held in AppState in a paged table with a
 * single-field search, and lets the user approve or reject each row with remarks. Search, clear
 * and page changes update the shared paging and search fields and call loadApprovals. That method
 * fetches asynchronously and applies only the newest reply on the JavaFX thread. Row buttons open
 * a modal remarks dialog that posts the decision through OrderApi.approveOrder and, on success,
 * closes itself and reloads the list.
 */
package com.privivel.uploader.screens;

import com.privivel.uploader.api.OrderApi;
import com.privivel.uploader.components.FormField;
import com.privivel.uploader.components.PaginationBar;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.StyledComboBox;
import com.privivel.uploader.components.StyledTextArea;
import com.privivel.uploader.components.StyledTextField;
import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.components.Toast;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.Filter;
import com.privivel.uploader.model.Order;
import com.privivel.uploader.navigation.ScreenNavigator;

import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PendingApprovalsScreen extends BorderPane {

    private static final Logger log = LoggerFactory.getLogger(PendingApprovalsScreen.class);
    private final AppState state = AppState.getInstance();

    private TableView<Order> table;
    private final PaginationBar pagination = new PaginationBar();
    private int currentPage = 1;
    /** Counts loads, so the reply to one overtaken by a newer page or search is dropped. */
    private int loadRequest;
    private int pageSize = 20;

    // Search — one field selected at a time
    private StyledComboBox<String> searchFieldCombo;
    private StyledTextField searchInput;
    /**
     * Index of the combo entry used for the last submitted search, -1 when none. loadApprovals
     * maps it to a Filter field by position, so the order of the combo's items must match its
     * switch.
     */
    private int searchFieldIndex = -1;   // 0 = orderNumber, 1 = customer, 2 = product
    /**
     * Trimmed text of the last submitted search; it is only applied when searchFieldIndex is also
     * set.
     */
    private String searchValue = "";

    public PendingApprovalsScreen() {
        getStyleClass().add("main-root");
        setCenter(buildCenter());
        loadApprovals();
        ThemeManager.animateEntrance(this);
    }

    // ─── CENTER ────────────────────────────────────────────────────────────────

    private VBox buildCenter() {
        Label title = new Label(I18n.t("pending.title"));
        title.getStyleClass().add("text-heading");

        HBox topBar = new HBox(16, title);
        topBar.setAlignment(Pos.CENTER_LEFT);
        topBar.setPadding(new Insets(20, 0, 12, 0));

        // Search bar: one dropdown + one input
        searchFieldCombo = new StyledComboBox<>(I18n.t("pending.searchBy"));
        // Item order fixes the index: order number is 0, customer 1, product 2.
        searchFieldCombo.setItems(FXCollections.observableArrayList(
                I18n.t("orders.orderNum"), I18n.t("orders.customer"), I18n.t("orders.product")));
        searchFieldCombo.setPrefWidth(150);

        searchInput = new StyledTextField(I18n.t("pending.searchPrompt"));
        HBox.setHgrow(searchInput, Priority.ALWAYS);

        StyledButton searchBtn = StyledButton.primary(I18n.t("common.search"));
        searchBtn.setOnAction(e -> doSearch());

        StyledButton clearBtn = StyledButton.secondary(I18n.t("common.clear"));
        clearBtn.setOnAction(e -> clearSearch());

        HBox searchBar = new HBox(10, searchFieldCombo, searchInput, searchBtn, clearBtn);
        searchBar.setAlignment(Pos.CENTER_LEFT);
        searchBar.setPadding(new Insets(0, 0, 12, 0));

        table = buildTable();

        // Page-size changes arrive through the same callback, so changing the size also reloads,
        // using the page the bar reports.
        pagination.setOnPageChange((page, size) -> {
            currentPage = page;
            pageSize = size;
            loadApprovals();
        });

        VBox center = new VBox(0, topBar, searchBar, table, pagination);
        VBox.setVgrow(table, Priority.ALWAYS);
        center.setPadding(new Insets(0, 24, 24, 24));
        return center;
    }

    private TableView<Order> buildTable() {
        TableView<Order> tv = new TableView<>();
        tv.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        tv.getStyleClass().add("orders-table");

        TableColumn<Order, String> colOrderNum = new TableColumn<>(I18n.t("orders.orderNum"));
        colOrderNum.setCellValueFactory(new PropertyValueFactory<>("order_number"));
        colOrderNum.setPrefWidth(120);

        TableColumn<Order, String> colCustomer = new TableColumn<>(I18n.t("orders.customer"));
        colCustomer.setCellValueFactory(d ->
                new SimpleStringProperty(d.getValue().getCustomerName()));

        TableColumn<Order, String> colProduct = new TableColumn<>(I18n.t("orders.product"));
        colProduct.setCellValueFactory(d ->
                new SimpleStringProperty(d.getValue().getProductName()));

        TableColumn<Order, String> colDate = new TableColumn<>(I18n.t("orders.orderDate"));
        colDate.setCellValueFactory(new PropertyValueFactory<>("order_date"));
        colDate.setPrefWidth(110);

        // Actions column with Approve / Reject buttons
        TableColumn<Order, Void> colActions = new TableColumn<>(I18n.t("common.actions"));
        // Each cell builds its pair of buttons once and keeps them as the cell is recycled across
        // rows. The clicked row is therefore looked up at click time from getIndex rather than
        // captured when the button is built.
        colActions.setCellFactory(col -> new TableCell<>() {
            final StyledButton approveBtn = StyledButton.primary(I18n.t("pending.approve"));
            final StyledButton rejectBtn = StyledButton.destructive(I18n.t("pending.reject"));
            final HBox box = new HBox(8, approveBtn, rejectBtn);
            {
                approveBtn.getStyleClass().add("btn-sm");
                rejectBtn.getStyleClass().add("btn-sm");
                box.setAlignment(Pos.CENTER);
                approveBtn.setOnAction(e -> {
                    int idx = getIndex();
                    // The index is bounds-checked because a recycled or empty cell can report -1
                    // or an index past the current item list, for example right after a reload
                    // returns fewer rows.
                    if (idx >= 0 && idx < getTableView().getItems().size()) {
                        showRemarksDialog(getTableView().getItems().get(idx), true);
                    }
                });
                rejectBtn.setOnAction(e -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size()) {
                        showRemarksDialog(getTableView().getItems().get(idx), false);
                    }
                });
            }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // The column holds no value, so only the empty flag decides whether the buttons
                // appear; filler rows below the data stay free of actions.
                setGraphic(empty ? null : box);
            }
        });
        colActions.setPrefWidth(180);

        tv.getColumns().addAll(colOrderNum, colCustomer, colProduct, colDate, colActions);
        tv.setPlaceholder(new Label(I18n.t("pending.noPending")));
        return tv;
    }

    // ─── Search ────────────────────────────────────────────────────────────────

    private void doSearch() {
        int fieldIndex = searchFieldCombo.getSelectionModel().getSelectedIndex();
        String query = searchInput.getText().trim();
        // Both a chosen field and non-blank text are required; otherwise the click does nothing
        // and the previous search stays in effect.
        if (fieldIndex < 0 || query.isEmpty()) return;
        searchFieldIndex = fieldIndex;
        searchValue = query;
        currentPage = 1;
        loadApprovals();
    }

    private void clearSearch() {
        // With the combo reset, the index at -1 and the value empty, loadApprovals sends only the
        // brand and dealer ids.
        searchFieldCombo.setValue(null);
        searchInput.clear();
        searchFieldIndex = -1;
        searchValue = "";
        currentPage = 1;
        loadApprovals();
    }

    // ─── Data ──────────────────────────────────────────────────────────────────

    private void loadApprovals() {
        Filter filter = new Filter();
        filter.setBrand_id(state.getBrandId());
        filter.setDealer_id(state.getDealerId());
        if (searchFieldIndex >= 0 && !searchValue.isEmpty()) {
            // An index outside 0 to 2 matches no case and leaves the filter without a search
            // field.
            switch (searchFieldIndex) {
                case 0 -> filter.setOrder_number(searchValue);
                case 1 -> filter.setCustomer_name(searchValue);
                case 2 -> filter.setProduct_name(searchValue);
            }
        }

        // Each load takes a new number, and a reply is applied only if no later load has been
        // issued since.
        int request = ++loadRequest;
        OrderApi.getPendingApprovals(filter, currentPage, pageSize)
                .thenAccept(resp -> Platform.runLater(() -> {
                    if (request != loadRequest) return;
                    if (resp != null && resp.getItems() != null) {
                        table.setItems(FXCollections.observableArrayList(resp.getItems()));
                        pagination.update(currentPage, pageSize, resp.getTotalCount());
                    } else {
                        table.setItems(FXCollections.emptyObservableList());
                        pagination.update(1, pageSize, 0);
                    }
                }))
                .exceptionally(ex -> {
                    log.error("Load approvals: {}", ex.getMessage());
                    Platform.runLater(() -> {
                        if (request != loadRequest) return;
                        // The screen may no longer be in a window when the failure is handled; the
                        // toast is then skipped.
                        if (getScene() != null && getScene().getWindow() != null)
                            Toast.error(getScene().getWindow(), I18n.t("pending.loadFailed"));
                    });
                    return null;
                });
    }

    // ─── Remarks Dialog ────────────────────────────────────────────────────────

    private void showRemarksDialog(Order order, boolean approve) {
        Stage dialog = new Stage();
        // Application modality blocks the main window while remarks are entered, so the table
        // cannot open a second dialog meanwhile.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle(approve ? I18n.t("pending.approveTitle") : I18n.t("pending.rejectTitle"));
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

        Label titleLabel = new Label(approve ? I18n.t("pending.approveTitle") : I18n.t("pending.rejectTitle"));
        titleLabel.getStyleClass().add("text-heading");

        Label subtitle = new Label(I18n.t("orders.orderNum") + " " + order.getOrder_number());
        subtitle.getStyleClass().add("text-muted");

        StyledTextArea remarksArea = new StyledTextArea(I18n.t("pending.remarksHint"), 2);
        FormField ffRemarks = FormField.of(I18n.t("pending.remarks"), remarksArea);

        StyledButton actionBtn = approve ? StyledButton.primary(I18n.t("pending.approve")) : StyledButton.destructive(I18n.t("pending.reject"));
        StyledButton cancelBtn = StyledButton.secondary(I18n.t("common.cancel"));
        cancelBtn.setOnAction(e -> dialog.close());

        // The empty Region grows to take the spare width, pushing Cancel and the action button to
        // the right edge.
        HBox btnBar = new HBox(10, new Region() {{ HBox.setHgrow(this, Priority.ALWAYS); }}, cancelBtn, actionBtn);
        btnBar.setAlignment(Pos.CENTER_RIGHT);
        btnBar.setPadding(new Insets(12, 0, 0, 0));

        actionBtn.setOnAction(e -> {
            // Remarks may be empty; null text is turned into an empty string before sending.
            String remarks = remarksArea.getText() != null ? remarksArea.getText().trim() : "";

            // Map.of throws NullPointerException on any null value, so the order id and the brand
            // and user ids from AppState must all be non-null here.
            Map<String, Object> req = Map.of(
                    "order_id", order.getId(),
                    "brand_id", state.getBrandId(),
                    "user_id", state.getUserId(),
                    "approved", approve,
                    "remarks", remarks
            );

            // Disabled while the request is in flight to stop repeated submissions. It is
            // re-enabled on both the reply path and the failure path so the user can retry.
            actionBtn.setDisable(true);
            OrderApi.approveOrder(req)
                    .thenAccept(resp -> Platform.runLater(() -> {
                        actionBtn.setDisable(false);
                        // On success the toast goes to the main screen's window because the dialog
                        // is closed next. The list is then reloaded so the table reflects the
                        // server's current pending orders.
                        if (resp.isSuccess()) {
                            if (getScene() != null && getScene().getWindow() != null)
                                Toast.success(getScene().getWindow(), approve ? I18n.t("pending.approved") : I18n.t("pending.rejected"));
                            dialog.close();
                            loadApprovals();  // Refresh list
                        } else {
                            // A refused decision keeps the dialog open and shows the server's
                            // message over it, so the typed remarks are not lost.
                            Toast.error(dialog.getScene().getWindow(), resp.getMessage());
                        }
                    }))
                    .exceptionally(ex -> {
                        Platform.runLater(() -> {
                            actionBtn.setDisable(false);
                            // CompletableFuture stages usually pass failures on wrapped in a
                            // CompletionException, so the cause's message is preferred; the
                            // generic translated text is used when neither has a message.
                            String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                            Toast.error(dialog.getScene().getWindow(), msg != null ? msg : I18n.t("common.unexpectedError"));
                        });
                        return null;
                    });
        });

        VBox content = new VBox(12, titleLabel, subtitle, ffRemarks, btnBar);
        content.setPadding(new Insets(24));
        content.getStyleClass().add("card");

        Scene scene = new Scene(content, 420, 280);
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        // showAndWait blocks the button handler that opened the dialog until it closes; the
        // request callbacks still run on the FX thread in the meantime.
        dialog.showAndWait();
    }
}
