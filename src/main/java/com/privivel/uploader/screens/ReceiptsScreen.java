/*
 * Shows the active brand's upload receipts in a sortable, searchable table and opens a detail
 * dialog for one receipt. The constructor builds the layout and then starts a load. A background
 * thread reads the receipts for the brand captured when the load starts, then hands them to the FX
 * thread, which replaces the master list and re-applies the current search text. Rows reach the
 * table through a chain: the master list, then a FilteredList whose predicate applyFilter swaps,
 * then a SortedList bound to the table's column-sort comparator. Date and outcome text are
 * formatted the same way for display and for matching, so a search compares against the text the
 * user sees.
 */
package com.privivel.uploader.screens;

import com.privivel.uploader.components.ReceiptDetailDialog;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.StyledTextField;
import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.UploadReceipt;
import com.privivel.uploader.upload.ReceiptStore;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * "Receipts" screen — searchable history of upload outcomes for the
 * active brand. Each row shows the per-order result (selected / uploaded /
 * failed) and opens a {@link ReceiptDetailDialog} on double-click or via
 * the view button.
 *
 * <p>Receipts are loaded on a background thread.
 */
public class ReceiptsScreen extends BorderPane {
    /**
     * Shared app state; the brand id is read once when a load starts and again when its results
     * arrive.
     */
    private final AppState state = AppState.getInstance();

    private TableView<UploadReceipt> table;
    /**
     * Holds every loaded receipt, unfiltered; it is only replaced wholesale by setAll on the FX
     * thread, and the filtered and sorted views follow it.
     */
    private final ObservableList<UploadReceipt> master = FXCollections.observableArrayList();
    /**
     * Created in buildTable and null until then, which applyFilter checks before using it.
     */
    private FilteredList<UploadReceipt> filtered;
    private StyledTextField searchInput;

    public ReceiptsScreen() {
        getStyleClass().add("main-root");
        // Building must come before loadReceipts, because the load's FX-thread callback reads
        // searchInput and calls applyFilter, which needs filtered and table to exist.
        setCenter(buildCenter());
        loadReceipts();
        ThemeManager.animateEntrance(this);
    }

    private VBox buildCenter() {
        Label title = new Label(I18n.t("receipts.title"));
        title.getStyleClass().add("text-heading");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        StyledButton refreshBtn = StyledButton.secondary(I18n.t("common.refresh"));
        refreshBtn.setOnAction(e -> loadReceipts());

        HBox topBar = new HBox(16, title, spacer, refreshBtn);
        topBar.setAlignment(Pos.CENTER_LEFT);
        topBar.setPadding(new Insets(20, 0, 12, 0));

        searchInput = new StyledTextField(I18n.t("receipts.searchPrompt"));
        searchInput.setPrefWidth(320);
        // Each text change re-runs applyFilter with the whole field text.
        searchInput.textProperty().addListener((obs, old, val) -> applyFilter(val));
        HBox searchBar = new HBox(searchInput);
        searchBar.setPadding(new Insets(0, 0, 12, 0));

        table = buildTable();

        VBox center = new VBox(0, topBar, searchBar, table);
        VBox.setVgrow(table, Priority.ALWAYS);
        center.setPadding(new Insets(0, 24, 24, 24));
        return center;
    }

    private TableView<UploadReceipt> buildTable() {
        TableView<UploadReceipt> tv = new TableView<>();
        tv.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        tv.getStyleClass().add("orders-table");

        TableColumn<UploadReceipt, String> colOrder = new TableColumn<>(I18n.t("receipts.colOrder"));
        colOrder.setCellValueFactory(new PropertyValueFactory<>("orderNumber"));
        colOrder.setPrefWidth(120);

        TableColumn<UploadReceipt, String> colDate = new TableColumn<>(I18n.t("receipts.colDate"));
        // The cell value is the formatted date string, so sorting this column orders that text,
        // which starts with the day of the month, rather than the timestamps.
        colDate.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(
                displayDate(c.getValue().getFinishedAt())));
        colDate.setPrefWidth(160);

        TableColumn<UploadReceipt, Number> colSelected = new TableColumn<>(I18n.t("receipts.colSelected"));
        // The counts are wrapped as integer properties, so these columns sort numerically.
        colSelected.setCellValueFactory(c -> new javafx.beans.property.SimpleIntegerProperty(c.getValue().getSelectedCount()));
        colSelected.setPrefWidth(80);

        TableColumn<UploadReceipt, Number> colUploaded = new TableColumn<>(I18n.t("receipts.colUploaded"));
        colUploaded.setCellValueFactory(c -> new javafx.beans.property.SimpleIntegerProperty(c.getValue().getUploadedCount()));
        colUploaded.setPrefWidth(80);

        TableColumn<UploadReceipt, Number> colFailed = new TableColumn<>(I18n.t("receipts.colFailed"));
        colFailed.setCellValueFactory(c -> new javafx.beans.property.SimpleIntegerProperty(c.getValue().getFailedCount()));
        colFailed.setPrefWidth(70);

        TableColumn<UploadReceipt, UploadReceipt> colOutcome = new TableColumn<>(I18n.t("receipts.colOutcome"));
        // The whole receipt is the cell value so the cell factory can read its outcome code.
        colOutcome.setCellValueFactory(c -> new javafx.beans.property.SimpleObjectProperty<>(c.getValue()));
        colOutcome.setPrefWidth(120);
        colOutcome.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(UploadReceipt r, boolean empty) {
                super.updateItem(r, empty);
                // Cells are reused as the table scrolls, so empty rows must clear both graphic and
                // text, or a chip from an earlier row would stay visible.
                if (empty || r == null) { setGraphic(null); setText(null); return; }
                // Both the chip's text and its colour come from the raw outcome code.
                Label chip = new Label(outcomeText(r.getOutcome()));
                chip.setStyle(outcomeStyle(r.getOutcome()));
                setGraphic(chip);
            }
        });

        TableColumn<UploadReceipt, UploadReceipt> colActions = new TableColumn<>(I18n.t("receipts.colActions"));
        colActions.setCellValueFactory(c -> new javafx.beans.property.SimpleObjectProperty<>(c.getValue()));
        colActions.setPrefWidth(100);
        colActions.setCellFactory(col -> new TableCell<>() {
            // One button per cell, reused for whichever row the cell currently shows.
            private final StyledButton viewBtn = StyledButton.ghost(I18n.t("receipts.view"));
            {
                viewBtn.setOnAction(e -> {
                    // getIndex is the row's position in the table's items, which is the sorted and
                    // filtered view, so this picks the receipt shown on that row, not the one at
                    // that position in master.
                    UploadReceipt r = getTableView().getItems().get(getIndex());
                    ReceiptDetailDialog.show(r);
                });
            }
            @Override protected void updateItem(UploadReceipt r, boolean empty) {
                super.updateItem(r, empty);
                setGraphic(empty || r == null ? null : viewBtn);
            }
        });

        tv.getColumns().addAll(colOrder, colDate, colSelected, colUploaded, colFailed, colOutcome, colActions);
        tv.setPlaceholder(new Label(I18n.t("receipts.none")));

        // Starts with a pass-all predicate that applyFilter later replaces; filtering and sorting
        // stack on master without changing it.
        filtered = new FilteredList<>(master, r -> true);
        SortedList<UploadReceipt> sorted = new SortedList<>(filtered);
        // Binding to the table's comparator lets header clicks reorder this view, since the table
        // cannot reorder a SortedList itself.
        sorted.comparatorProperty().bind(tv.comparatorProperty());
        tv.setItems(sorted);

        tv.setRowFactory(t -> {
            TableRow<UploadReceipt> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // Only double-clicks on rows holding a receipt open the dialog; the empty filler
                // rows below the data are ignored.
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    ReceiptDetailDialog.show(row.getItem());
                }
            });
            return row;
        });
        return tv;
    }

    private void loadReceipts() {
        // The brand id is captured before the thread starts, so the result can be compared with
        // the brand in effect when it arrives.
        String brandId = state.getBrandId();
        Thread loader = new Thread(() -> {
            // The store is read off the FX thread so the screen stays responsive during the load.
            List<UploadReceipt> receipts = ReceiptStore.loadAllForBrand(brandId);
            // Changes to lists bound to the table must happen on the FX thread.
            Platform.runLater(() -> {
                // A load for a brand switched away from meanwhile is dropped.
                if (!java.util.Objects.equals(brandId, state.getBrandId())) return;
                master.setAll(receipts);
                // Re-applies the current search box text, which also resets the placeholder to
                // match that query.
                applyFilter(searchInput.getText());
            });
        }, "Receipts-Loader");
        // A daemon thread, so a pending load does not keep the JVM running on exit.
        loader.setDaemon(true);
        loader.start();
    }

    /**
     * Matches case-insensitively against the order number, the displayed outcome text and the
     * displayed date. For example, the query "  2024 " becomes "2024" and keeps every receipt
     * whose formatted date contains that year.
     */
    private void applyFilter(String query) {
        // Guards against a call made before buildTable has created the filtered list.
        if (filtered == null) return;
        String q = query == null ? "" : query.trim().toLowerCase();
        if (q.isEmpty()) {
            filtered.setPredicate(r -> true);
        } else {
            filtered.setPredicate(r -> {
                String order = r.getOrderNumber() == null ? "" : r.getOrderNumber().toLowerCase();
                String result = outcomeText(r.getOutcome()).toLowerCase();
                String date = displayDate(r.getFinishedAt()).toLowerCase();
                return order.contains(q) || result.contains(q) || date.contains(q);
            });
        }
        // The placeholder appears when the view is empty: the no-receipts message for a blank
        // query and the no-match message otherwise.
        table.setPlaceholder(new Label(I18n.t(q.isEmpty() ? "receipts.none" : "receipts.noMatch")));
    }

    /**
     * Parses an ISO-8601 date-time with an offset and formats it as day, abbreviated month in the
     * default locale, year and 24-hour time, keeping the offset's local time. Null or blank input
     * gives "", and text that fails to parse is returned unchanged.
     */
    private static String displayDate(String iso) {
        if (iso == null || iso.isBlank()) return "";
        try {
            return OffsetDateTime.parse(iso).format(DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm"));
        } catch (Exception ignore) {
            return iso;
        }
    }

    /**
     * Maps the four known outcome codes to translated labels; any other code is shown as-is and
     * null becomes "".
     */
    private static String outcomeText(String outcome) {
        if (outcome == null) return "";
        return switch (outcome) {
            case "COMPLETE"             -> I18n.t("receipt.outcomeComplete");
            case "PARTIAL"              -> I18n.t("receipt.outcomePartial");
            case "PROCEEDED_WITH_MISSING" -> I18n.t("receipt.outcomeProceeded");
            case "FAILED"               -> I18n.t("receipt.outcomeFailed");
            default                     -> outcome;
        };
    }

    /**
     * Builds an inline pill style with one background colour for COMPLETE, one shared by PARTIAL
     * and PROCEEDED_WITH_MISSING, one for FAILED and a fallback for anything else. Null is mapped
     * to "" first because a string switch on null throws.
     */
    private static String outcomeStyle(String outcome) {
        String color = switch (outcome == null ? "" : outcome) {
            case "COMPLETE" -> "#22c55e";
            case "PARTIAL", "PROCEEDED_WITH_MISSING" -> "#f59e0b";
            case "FAILED" -> "#ef4444";
            default -> "#6b7280";
        };
        return "-fx-font-size: 10px; -fx-font-weight: bold; -fx-text-fill: white;"
                + " -fx-background-color: " + color + "; -fx-padding: 1 8; -fx-background-radius: 9999px;";
    }
}
