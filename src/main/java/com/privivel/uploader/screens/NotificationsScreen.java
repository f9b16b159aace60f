/*
 * Shows a paged, searchable table of notifications for the brand and user held in AppState.
 * Search, clear and page changes each adjust currentPage, pageSize or searchQuery and then call
 * loadNotifications. That method fetches through MiscApi asynchronously and applies the reply on
 * the JavaFX thread, but only when no newer load has been started meanwhile.
 */
package com.privivel.uploader.screens;

import com.privivel.uploader.api.MiscApi;
import com.privivel.uploader.components.PaginationBar;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.StyledTextField;
import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.components.Toast;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.Filter;
import com.privivel.uploader.model.Notification;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationsScreen extends BorderPane {

    private static final Logger log = LoggerFactory.getLogger(NotificationsScreen.class);
    private final AppState state = AppState.getInstance();

    private TableView<Notification> table;
    private final PaginationBar pagination = new PaginationBar();
    /**
     * One-based page sent with each request; search and clear reset it to 1 so a new search starts
     * from its first page.
     */
    private int currentPage = 1;
    /** Counts loads, so the reply to one overtaken by a newer page or search is dropped. */
    private int loadRequest;
    private int pageSize = 20;

    // Search
    private StyledTextField searchInput;
    /**
     * Trimmed text of the last submitted search; empty means no title is put on the filter. Only
     * doSearch and clearSearch change it, so typing in the field alone does not affect loads.
     */
    private String searchQuery = "";

    public NotificationsScreen() {
        getStyleClass().add("main-root");
        setCenter(buildCenter());
        // The bar reports both page and size, so a page-size change also triggers a reload, using
        // the page the bar hands back.
        pagination.setOnPageChange((page, size) -> {
            currentPage = page;
            pageSize = size;
            loadNotifications();
        });
        // Runs after buildCenter because the reply callback writes into both the table and the
        // pagination bar.
        loadNotifications();
        ThemeManager.animateEntrance(this);
    }

    // ─── CENTER ────────────────────────────────────────────────────────────────

    private VBox buildCenter() {
        Label title = new Label(I18n.t("notifications.title"));
        title.getStyleClass().add("text-heading");

        HBox topBar = new HBox(16, title);
        topBar.setAlignment(Pos.CENTER_LEFT);
        topBar.setPadding(new Insets(20, 0, 12, 0));

        // Search bar
        searchInput = new StyledTextField(I18n.t("notifications.searchPrompt"));
        HBox.setHgrow(searchInput, Priority.ALWAYS);

        StyledButton searchBtn = StyledButton.primary(I18n.t("common.search"));
        searchBtn.setOnAction(e -> doSearch());

        StyledButton clearBtn = StyledButton.secondary(I18n.t("common.clear"));
        clearBtn.setOnAction(e -> clearSearch());

        HBox searchBar = new HBox(10, searchInput, searchBtn, clearBtn);
        searchBar.setAlignment(Pos.CENTER_LEFT);
        searchBar.setPadding(new Insets(0, 0, 12, 0));

        table = buildTable();

        VBox center = new VBox(0, topBar, searchBar, table, pagination);
        VBox.setVgrow(table, Priority.ALWAYS);
        center.setPadding(new Insets(0, 24, 24, 24));
        return center;
    }

    private TableView<Notification> buildTable() {
        TableView<Notification> tv = new TableView<>();
        tv.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        tv.getStyleClass().add("orders-table");

        TableColumn<Notification, String> colTitle = new TableColumn<>(I18n.t("notifications.colTitle"));
        colTitle.setCellValueFactory(new PropertyValueFactory<>("title"));
        colTitle.setPrefWidth(180);

        TableColumn<Notification, String> colMessage = new TableColumn<>(I18n.t("notifications.colMessage"));
        colMessage.setCellValueFactory(new PropertyValueFactory<>("message"));
        // Long messages are cut to their first 80 characters plus "..." with the full text in a
        // tooltip. For example, a 95-character message shows 80 characters and "...", while one of
        // exactly 80 shows whole with no tooltip.
        colMessage.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused between rows, so text and tooltip must both be cleared here or
                // a previous row's values would remain visible.
                if (empty || item == null) { setText(null); setTooltip(null); return; }
                String display = item.length() > 80 ? item.substring(0, 80) + "..." : item;
                setText(display);
                if (item.length() > 80) setTooltip(new Tooltip(item));
                else setTooltip(null);
            }
        });

        TableColumn<Notification, String> colDate = new TableColumn<>(I18n.t("notifications.colDate"));
        colDate.setCellValueFactory(new PropertyValueFactory<>("created_at"));
        colDate.setPrefWidth(160);
        colDate.setCellFactory(col -> new TableCell<>() {
            // Two-digit day, abbreviated month name and four-digit year, then a 12-hour clock with
            // an AM/PM marker; month name and marker follow the default locale.
            private final DateTimeFormatter displayFmt = DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a");
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); return; }
                try {
                    // ZonedDateTime.parse expects ISO-8601 text carrying an offset or zone, such
                    // as a trailing Z or +05:30. A value without one throws, and the catch then
                    // shows the raw text.
                    ZonedDateTime zdt = ZonedDateTime.parse(item);
                    setText(zdt.format(displayFmt));
                } catch (DateTimeParseException e) {
                    setText(item);
                }
            }
        });

        tv.getColumns().addAll(colTitle, colMessage, colDate);
        tv.setPlaceholder(new Label(I18n.t("notifications.noNotifications")));
        return tv;
    }

    // ─── Search ────────────────────────────────────────────────────────────────

    private void doSearch() {
        String query = searchInput.getText().trim();
        // A blank query is ignored and the previous search stays active; clearSearch is the way to
        // drop it.
        if (query.isEmpty()) return;
        searchQuery = query;
        currentPage = 1;
        loadNotifications();
    }

    private void clearSearch() {
        searchInput.clear();
        searchQuery = "";
        currentPage = 1;
        loadNotifications();
    }

    // ─── Data ──────────────────────────────────────────────────────────────────

    private void loadNotifications() {
        Filter filter = new Filter();
        filter.setBrand_id(state.getBrandId());
        filter.setUser_id(state.getUserId());
        if (!searchQuery.isEmpty()) {
            filter.setTitle(searchQuery);
        }

        // Each load takes a new number, and callbacks compare it with the field on the FX thread.
        // If page 2 and then page 3 are requested and page 2's reply arrives last, its request 1
        // no longer equals loadRequest 2, so that reply is dropped.
        int request = ++loadRequest;
        MiscApi.getNotifications(filter, currentPage, pageSize)
                .thenAccept(resp -> Platform.runLater(() -> {
                    if (request != loadRequest) return;
                    // A null response or null item list counts as no results: the table is emptied
                    // and the bar shows page 1 of zero items.
                    if (resp != null && resp.getItems() != null) {
                        table.setItems(FXCollections.observableArrayList(resp.getItems()));
                        pagination.update(currentPage, pageSize, resp.getTotalCount());
                    } else {
                        table.setItems(FXCollections.emptyObservableList());
                        pagination.update(1, pageSize, 0);
                    }
                }))
                .exceptionally(ex -> {
                    // Logging happens on the completing thread; the toast is posted to the FX
                    // thread and is skipped for stale requests as well.
                    log.error("Load notifications: {}", ex.getMessage());
                    Platform.runLater(() -> {
                        if (request != loadRequest) return;
                        // The screen may already be detached from its window when the failure is
                        // handled, in which case no toast is shown.
                        if (getScene() != null && getScene().getWindow() != null)
                            Toast.error(getScene().getWindow(), I18n.t("notifications.loadFailed"));
                    });
                    return null;
                });
    }
}
