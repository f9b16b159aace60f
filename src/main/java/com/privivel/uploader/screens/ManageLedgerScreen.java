/*
 * Shows a ledger for the current user and brand over a date range. It also shows balance badges
 * and offers PDF downloads. The constructor builds the controls, then starts the ledger search and
 * the balance request, which run at the same time. Each request applies its result on the FX
 * thread through Platform.runLater. The full search result is kept in allEntries: the pagination
 * bar only slices it locally, and the credit and debit totals cover all of it. Voucher links in
 * the table lead to invoice or receipt downloads. Every downloaded PDF is written to a file the
 * user picks in a save dialog.
 */
package com.privivel.uploader.screens;

import com.privivel.uploader.api.MiscApi;
import com.privivel.uploader.components.PaginationBar;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.components.Toast;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.LedgerEntry;
import com.privivel.uploader.navigation.ScreenNavigator;

import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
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
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageLedgerScreen extends BorderPane {
    private static final Logger log = LoggerFactory.getLogger(ManageLedgerScreen.class);
    /**
     * Shared formatter for every amount on this screen. It always shows exactly two fraction
     * digits, so 1500 renders as "1,500.00" and 0.5 as "0.50". The static block sets those digits
     * once, before any use.
     */
    private static final NumberFormat CURRENCY_FMT = NumberFormat.getNumberInstance(Locale.of("en", "IN"));
    static { CURRENCY_FMT.setMinimumFractionDigits(2); CURRENCY_FMT.setMaximumFractionDigits(2); }

    /**
     * Supplies the user id and brand id sent with every API call below.
     */
    private final AppState state = AppState.getInstance();

    private TableView<LedgerEntry> table;
    private final PaginationBar pagination = new PaginationBar();
    private DatePicker startDatePicker;
    private DatePicker endDatePicker;
    private Label currentBalanceLabel;
    private Label unbilledLabel;
    private Label totalAmountLabel;
    private Label totalCreditLabel;
    private Label totalDebitLabel;
    private StyledButton downloadBtn;

    /**
     * Full result of the last successful search. Each search replaces it rather than changing it
     * in place. The table shows one page of it, while updateSummary totals all of it.
     */
    private List<LedgerEntry> allEntries = new ArrayList<>();
    /**
     * Page number starts at 1. The pagination callback sets both the page and the page size. A new
     * search resets only the page to 1 and keeps the chosen size.
     */
    private int currentPage = 1;
    private int pageSize = 20;

    /**
     * The order matters: buildCenter must create the pickers, table and labels before searchLedger
     * and loadBalance read or fill them. With the default 16-day range, the first search passes
     * validation.
     */
    public ManageLedgerScreen() {
        getStyleClass().add("main-root");
        setCenter(buildCenter());
        searchLedger();
        loadBalance();
        ThemeManager.animateEntrance(this);
    }

    private VBox buildCenter() {
        Label title = new Label(I18n.t("ledger.title"));
        title.getStyleClass().add("text-heading");
        HBox titleBar = new HBox(title);
        titleBar.setAlignment(Pos.CENTER_LEFT);
        titleBar.setPadding(new Insets(20, 0, 12, 0));

        // Filter bar: left = date range + search, right = download button
        HBox filterBar = buildFilterBar();
        HBox balanceBar = buildBalanceBar();
        table = buildTable();
        HBox summaryBar = buildSummaryBar();
        // Changing page or size only re-slices allEntries locally; no new request is sent.
        pagination.setOnPageChange((page, size) -> { currentPage = page; pageSize = size; updateTableSlice(); });

        VBox center = new VBox(0, titleBar, filterBar, balanceBar, table, summaryBar, pagination);
        // The table takes all vertical space left after the fixed bars.
        VBox.setVgrow(table, Priority.ALWAYS);
        center.setPadding(new Insets(0, 24, 24, 24));
        return center;
    }

    private HBox buildFilterBar() {
        Label startLabel = new Label(I18n.t("ledger.startDate"));
        startLabel.getStyleClass().add("text-muted");
        // Default start is 15 days before today
        startDatePicker = new DatePicker(LocalDate.now().minusDays(15));
        startDatePicker.setPrefWidth(140);
        startDatePicker.getStyleClass().add("styled-combo");

        Label endLabel = new Label(I18n.t("ledger.endDate"));
        endLabel.getStyleClass().add("text-muted");
        // Default end is tomorrow
        endDatePicker = new DatePicker(LocalDate.now().plusDays(1));
        endDatePicker.setPrefWidth(140);
        endDatePicker.getStyleClass().add("styled-combo");

        // To-date cannot be after tomorrow
        endDatePicker.setDayCellFactory(dp -> new DateCell() {
            @Override
            public void updateItem(LocalDate item, boolean empty) {
                super.updateItem(item, empty);
                if (item.isAfter(LocalDate.now().plusDays(1))) {
                    setDisable(true);
                    setStyle("-fx-background-color: #eeeeee;");
                }
            }
        });

        StyledButton searchBtn = StyledButton.primary("\uD83D\uDD0D " + I18n.t("common.search"));
        searchBtn.setOnAction(e -> searchLedger());

        // Download button on the right side of filter bar
        downloadBtn = StyledButton.secondary(I18n.t("ledger.downloadLedger"));
        downloadBtn.setOnAction(e -> downloadLedger());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // The growing spacer pushes the download button to the right edge, while the date controls
        // stay on the left.
        HBox bar = new HBox(10, startLabel, startDatePicker, endLabel, endDatePicker, searchBtn, spacer, downloadBtn);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(0, 0, 12, 0));
        return bar;
    }

    private HBox buildBalanceBar() {
        // Right-aligned badges: current balance, unbilled balance, total amount
        currentBalanceLabel = new Label(I18n.t("ledger.currentBalance") + " " + I18n.t("common.loading"));
        currentBalanceLabel.getStyleClass().addAll("badge", "badge-info");
        unbilledLabel = new Label(I18n.t("ledger.unbilled") + " " + I18n.t("common.loading"));
        unbilledLabel.getStyleClass().addAll("badge", "badge-warning");
        totalAmountLabel = new Label(I18n.t("ledger.total") + " " + I18n.t("common.loading"));
        totalAmountLabel.getStyleClass().addAll("badge", "badge-info");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // The leading spacer right-aligns the badges. Each shows loading text until loadBalance
        // replaces it with a value or n/a.
        HBox bar = new HBox(12, spacer, currentBalanceLabel, unbilledLabel, totalAmountLabel);
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setPadding(new Insets(0, 0, 12, 0));
        return bar;
    }

    private HBox buildSummaryBar() {
        // Starts at 0.00 and is refreshed by updateSummary after each successful search.
        totalCreditLabel = new Label(I18n.t("ledger.totalCredit") + " 0.00");
        totalCreditLabel.setStyle("-fx-text-fill: #16a34a; -fx-font-weight: bold; -fx-font-size: 13px;");
        totalDebitLabel = new Label(I18n.t("ledger.totalDebit") + " 0.00");
        totalDebitLabel.setStyle("-fx-text-fill: #dc2626; -fx-font-weight: bold; -fx-font-size: 13px;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox bar = new HBox(24, spacer, totalCreditLabel, totalDebitLabel);
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setPadding(new Insets(8, 0, 0, 0));
        return bar;
    }

    @SuppressWarnings("unchecked")
    private TableView<LedgerEntry> buildTable() {
        TableView<LedgerEntry> tv = new TableView<>();
        // Columns share the table width, so the preferred widths below act as proportions rather
        // than fixed sizes.
        tv.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        tv.getStyleClass().add("orders-table");

        // Column 1: Ledger Date
        TableColumn<LedgerEntry, String> colDate = new TableColumn<>(I18n.t("ledger.date"));
        colDate.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getDisplayPaymentDate()));
        colDate.setPrefWidth(100);

        // Column 2: Order Number
        TableColumn<LedgerEntry, String> colOrderNo = new TableColumn<>(I18n.t("ledger.orderNum"));
        // Reads the order number from the nested invoice. The column shows an empty string when
        // the invoice or its number is absent, so it never shows a null.
        colOrderNo.setCellValueFactory(cd -> {
            LedgerEntry entry = cd.getValue();
            String orderNo = "";
            if (entry.getInvoiceId() != null && entry.getInvoiceId().getOrderNumber() != null) {
                orderNo = entry.getInvoiceId().getOrderNumber();
            }
            return new SimpleStringProperty(orderNo);
        });
        colOrderNo.setPrefWidth(100);

        // Column 3: Voucher Type (clickable link)
        TableColumn<LedgerEntry, String> colVoucher = new TableColumn<>(I18n.t("ledger.voucher"));
        colVoucher.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getDisplayVoucherType()));
        colVoucher.setPrefWidth(180);
        // A non-empty voucher text is drawn as a hyperlink. Empty or null cells show nothing, so
        // rows without a voucher type get no link.
        colVoucher.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null || item.isEmpty()) {
                    setText(null); setGraphic(null);
                } else {
                    Hyperlink link = new Hyperlink(item);
                    link.setStyle("-fx-text-fill: #2563eb; -fx-underline: true;");
                    link.setOnAction(e -> {
                        // Looks up the row's entry by index at click time instead of capturing it,
                        // because JavaFX reuses cells across rows. The index is into the current
                        // page slice, which is what the table holds.
                        LedgerEntry entry = getTableView().getItems().get(getIndex());
                        handleVoucherClick(entry);
                    });
                    setGraphic(link); setText(null);
                }
            }
        });

        // Column 4: Credit
        TableColumn<LedgerEntry, Double> colCredit = new TableColumn<>(I18n.t("ledger.credit"));
        // PropertyValueFactory finds the value by reflection, so "credit" must match LedgerEntry's
        // getter name.
        colCredit.setCellValueFactory(new PropertyValueFactory<>("credit"));
        colCredit.setPrefWidth(100);
        colCredit.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                // Style is cleared along with text because a reused cell would otherwise keep the
                // colour from its previous row.
                if (empty || item == null) { setText(null); setStyle(""); }
                else {
                    setText(CURRENCY_FMT.format(item));
                    setStyle("-fx-alignment: CENTER-RIGHT; -fx-font-weight: bold; -fx-text-fill: #16a34a;");
                }
            }
        });

        // Column 5: Debit
        TableColumn<LedgerEntry, Double> colDebit = new TableColumn<>(I18n.t("ledger.debit"));
        colDebit.setCellValueFactory(new PropertyValueFactory<>("debit"));
        colDebit.setPrefWidth(100);
        colDebit.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); setStyle(""); }
                else {
                    setText(CURRENCY_FMT.format(item));
                    setStyle("-fx-alignment: CENTER-RIGHT; -fx-font-weight: bold; -fx-text-fill: #dc2626;");
                }
            }
        });

        // Column 6: Balance
        TableColumn<LedgerEntry, Double> colBalance = new TableColumn<>(I18n.t("ledger.balance"));
        // Per-row running balance as sent in each entry, formatted like credit and debit but
        // without a colour.
        colBalance.setCellValueFactory(new PropertyValueFactory<>("currentBalance"));
        colBalance.setPrefWidth(110);
        colBalance.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); setStyle(""); }
                else {
                    setText(CURRENCY_FMT.format(item));
                    setStyle("-fx-alignment: CENTER-RIGHT; -fx-font-weight: bold;");
                }
            }
        });

        tv.getColumns().addAll(colDate, colOrderNo, colVoucher, colCredit, colDebit, colBalance);
        tv.setPlaceholder(new Label(I18n.t("ledger.noEntries")));
        return tv;
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private String toUtcIso(LocalDate date) {
        // Turns local midnight of the picked date, in the system zone, into a UTC instant string.
        // With a system zone of UTC+05:30, that midnight becomes 18:30:00Z of the previous day.
        // Both range bounds are therefore start-of-day instants.
        return date.atStartOfDay(ZoneId.systemDefault()).toInstant()
                .atZone(ZoneOffset.UTC)
                .format(DateTimeFormatter.ISO_INSTANT);
    }

    /** Search requires both dates, end not before start, and a gap of 60 days or less */
    private boolean validateDatesForSearch() {
        LocalDate start = startDatePicker.getValue();
        LocalDate end = endDatePicker.getValue();
        if (start == null || end == null) {
            Toast.error(getScene().getWindow(), I18n.t("ledger.dateRequired"));
            return false;
        }
        if (end.isBefore(start)) {
            Toast.error(getScene().getWindow(), I18n.t("ledger.dateInvalid"));
            return false;
        }
        // DAYS.between counts whole days. The default range, from 15 days ago to tomorrow, gives
        // 16. Equal dates give 0 and pass, 60 passes, and 61 is rejected.
        long days = ChronoUnit.DAYS.between(start, end);
        if (days > 60) {
            Toast.error(getScene().getWindow(), I18n.t("ledger.dateGap60"));
            return false;
        }
        return true;
    }

    /** Download requires both dates, end not before start, and a gap of 180 days or less */
    private boolean validateDatesForDownload() {
        LocalDate start = startDatePicker.getValue();
        LocalDate end = endDatePicker.getValue();
        if (start == null || end == null) {
            Toast.error(getScene().getWindow(), I18n.t("ledger.dateRequired"));
            return false;
        }
        if (end.isBefore(start)) {
            Toast.error(getScene().getWindow(), I18n.t("ledger.dateInvalid"));
            return false;
        }
        long days = ChronoUnit.DAYS.between(start, end);
        if (days > 180) {
            Toast.error(getScene().getWindow(), I18n.t("ledger.dateGap180"));
            return false;
        }
        return true;
    }

    // ─── Data ────────────────────────────────────────────────────────────────

    private void searchLedger() {
        // An invalid range shows a toast and returns. The previous results stay in the table.
        if (!validateDatesForSearch()) return;

        String begin = toUtcIso(startDatePicker.getValue());
        String end = toUtcIso(endDatePicker.getValue());

        // The request runs off the FX thread. Both callbacks hop back with Platform.runLater
        // because they touch controls.
        MiscApi.getLedger(state.getUserId(), state.getBrandId(), begin, end).thenAccept(resp -> {
            Platform.runLater(() -> {
                // A null item list counts as empty: the table shows its placeholder and both
                // totals show 0.00.
                allEntries = resp.getItems() != null ? resp.getItems() : new ArrayList<>();
                currentPage = 1; updateTableSlice(); updateSummary();
            });
        }).exceptionally(ex -> {
            // On failure allEntries is left untouched. The user only sees an error toast, and the
            // message is logged.
            log.error("Load ledger: {}", ex.getMessage());
            Platform.runLater(() -> Toast.error(getScene().getWindow(), I18n.t("ledger.loadFailed")));
            return null;
        });
    }

    private void updateTableSlice() {
        int total = allEntries.size();
        // Clamps both bounds to the list size. With 45 entries and size 20, page 3 gives rows 40
        // to 45 (five rows), while page 4 gives 45 to 45, an empty page.
        int from = Math.min((currentPage - 1) * pageSize, total);
        int to = Math.min(from + pageSize, total);
        List<LedgerEntry> slice = allEntries.subList(from, to);
        // Copies the slice into a fresh observable list, so the table holds its own rows, not a
        // view into allEntries.
        table.setItems(FXCollections.observableArrayList(slice));
        // The bar gets the total count so it can work out the number of pages.
        pagination.update(currentPage, pageSize, total);
    }

    private void updateSummary() {
        // Sums credits and debits over every entry of the search, not just the visible page.
        double totalCredit = allEntries.stream().mapToDouble(LedgerEntry::getCredit).sum();
        double totalDebit = allEntries.stream().mapToDouble(LedgerEntry::getDebit).sum();
        totalCreditLabel.setText(I18n.t("ledger.totalCredit") + " " + CURRENCY_FMT.format(totalCredit));
        totalDebitLabel.setText(I18n.t("ledger.totalDebit") + " " + CURRENCY_FMT.format(totalDebit));
    }

    /** Parses the current balance response.
     *  Displays: current_balance, unbilled_balance, total_amount with Dr/Cr determination.
     */
    @SuppressWarnings("unchecked")
    private void loadBalance() {
        // The response items are an untyped Object; only a Map yields the two balance fields.
        MiscApi.getCurrentBalance(state.getUserId(), state.getBrandId()).thenAccept(resp -> {
            Platform.runLater(() -> {
                if (resp != null && resp.getItems() != null) {
                    try {
                        Object items = resp.getItems();
                        double currentBal = 0, unbilledBal = 0;

                        // If items is not a Map, both balances stay 0. All badges then read 0.00,
                        // with Cr where a suffix is shown, and use the green style.
                        if (items instanceof Map<?, ?> map) {
                            currentBal = toDouble(map.get("current_balance"));
                            unbilledBal = toDouble(map.get("unbilled_balance"));
                        }

                        // The total is the sum of the two balances. For example, current -1500
                        // plus unbilled 500 gives -1000, shown as "1,000.00 Cr" in green.
                        double totalAmt = currentBal + unbilledBal;

                        // Current balance — Dr if positive, otherwise Cr
                        String balText = CURRENCY_FMT.format(Math.abs(currentBal)) + (currentBal > 0 ? " Dr" : " Cr");
                        currentBalanceLabel.setText(I18n.t("ledger.currentBalance") + " " + balText);
                        updateBalanceBadge(currentBalanceLabel, currentBal);

                        // Unbilled balance — absolute value, always with the warning badge
                        unbilledLabel.setText(I18n.t("ledger.unbilled") + " " + CURRENCY_FMT.format(Math.abs(unbilledBal)));
                        // Removes every possible colour class before adding one, so repeated loads
                        // never stack classes on the label.
                        unbilledLabel.getStyleClass().removeAll("badge-success", "badge-info", "badge-warning");
                        unbilledLabel.getStyleClass().add("badge-warning");

                        // Total amount — Dr if positive, otherwise Cr
                        String totalText = CURRENCY_FMT.format(Math.abs(totalAmt)) + (totalAmt > 0 ? " Dr" : " Cr");
                        totalAmountLabel.setText(I18n.t("ledger.total") + " " + totalText);
                        updateBalanceBadge(totalAmountLabel, totalAmt);
                    } catch (Exception e) {
                        log.warn("Parse balance: {}", e.getMessage());
                        // Fallback: show raw value in current balance badge
                        currentBalanceLabel.setText(I18n.t("ledger.currentBalance") + " " + resp.getItems());
                    }
                }
            });
        }).exceptionally(ex -> {
            // On request failure all three badges switch to n/a text; their style classes are left
            // as they were.
            log.warn("Failed to load balance: {}", ex.getMessage());
            Platform.runLater(() -> {
                currentBalanceLabel.setText(I18n.t("ledger.currentBalance") + " " + I18n.t("common.na"));
                unbilledLabel.setText(I18n.t("ledger.unbilled") + " " + I18n.t("common.na"));
                totalAmountLabel.setText(I18n.t("ledger.total") + " " + I18n.t("common.na"));
            });
            return null;
        });
    }

    /** Positive balance = customer owes = destructive (red), otherwise success (green). */
    private void updateBalanceBadge(Label label, double value) {
        // Also clears badge-info and badge-warning set when the badges were built, so exactly one
        // colour class remains. A zero value counts as success.
        label.getStyleClass().removeAll("badge-success", "badge-destructive", "badge-info", "badge-warning");
        if (value > 0) {
            label.getStyleClass().add("badge-destructive");
        } else {
            label.getStyleClass().add("badge-success");
        }
    }

    private double toDouble(Object val) {
        // Accepts numbers or numeric strings and falls back to 0.0 for null or unparsable values.
        // So "12.5" becomes 12.5 and "abc" becomes 0.0.
        if (val == null) return 0.0;
        if (val instanceof Number n) return n.doubleValue();
        try { return Double.parseDouble(val.toString()); } catch (Exception e) { return 0.0; }
    }

    // ─── Ledger PDF Download ─────────────────────────────────────────────────

    private void downloadLedger() {
        if (!validateDatesForDownload()) return;

        String begin = toUtcIso(startDatePicker.getValue());
        String end = toUtcIso(endDatePicker.getValue());

        // The button stays disabled while the request runs, so no second download can start. Both
        // the success and the failure path restore its state and label first.
        downloadBtn.setDisable(true);
        downloadBtn.setText(I18n.t("common.downloading"));

        MiscApi.downloadLedger(state.getUserId(), state.getBrandId(), begin, end).thenAccept(bytes -> {
            Platform.runLater(() -> {
                downloadBtn.setDisable(false);
                downloadBtn.setText(I18n.t("ledger.downloadLedger"));

                // A null or empty body shows an error toast and opens no save dialog.
                if (bytes != null && bytes.length > 0) {
                    FileChooser chooser = new FileChooser();
                    chooser.setInitialFileName("ledger.pdf");
                    chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
                    // The dialog is owned by the primary stage. Cancelling returns null, which
                    // skips the save silently, with no toast.
                    File file = chooser.showSaveDialog(ScreenNavigator.getInstance().getPrimaryStage());
                    if (file != null) {
                        // try-with-resources closes the stream even when write throws. Any failure
                        // to open or write ends in the save-failed toast.
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            fos.write(bytes);
                            Toast.success(getScene().getWindow(), I18n.t("ledger.downloadSuccess"));
                        } catch (Exception ex) {
                            log.error("Save ledger: {}", ex.getMessage());
                            Toast.error(getScene().getWindow(), I18n.t("ledger.fileSaveFailed"));
                        }
                    }
                } else {
                    Toast.error(getScene().getWindow(), I18n.t("ledger.downloadEmpty"));
                }
            });
        }).exceptionally(ex -> {
            Platform.runLater(() -> {
                downloadBtn.setDisable(false);
                downloadBtn.setText(I18n.t("ledger.downloadLedger"));
                Toast.error(getScene().getWindow(), I18n.t("ledger.downloadFailed"));
            });
            return null;
        });
    }

    // ─── Voucher Click Handlers ───────────────────────────────────────────────

    private void handleVoucherClick(LedgerEntry entry) {
        // Entries without a voucher type are ignored, and any type other than the two below falls
        // through with no action.
        if (entry == null || entry.getVoucherType() == null) return;
        String type = entry.getVoucherType();

        if ("Sales Invoice".equals(type)) {
            // The grouped list is checked first, so an entry carrying both a list and a single
            // invoice id downloads the grouped PDF.
            if (entry.getInvoiceIds() != null && !entry.getInvoiceIds().isEmpty()) {
                // Multiple invoices — download grouped invoice PDF
                downloadGroupInvoice(entry);
            } else if (entry.getInvoiceId() != null && entry.getInvoiceId().getId() != null) {
                // Single invoice — download invoice PDF
                downloadSingleInvoice(entry);
            } else {
                Toast.error(getScene().getWindow(), I18n.t("ledger.noInvoice"));
            }
        } else if ("Payment In".equals(type)) {
            downloadPaymentReceipt(entry);
        }
    }

    private void downloadSingleInvoice(LedgerEntry entry) {
        // The info toast appears at once. The bytes are later handed to saveDownloadedPdf on the
        // FX thread, and a failed request shows its own error toast.
        Toast.info(getScene().getWindow(), I18n.t("ledger.downloadingInvoice"));
        MiscApi.downloadInvoice(entry.getInvoiceId().getId(), state.getUserId(), state.getBrandId())
                .thenAccept(bytes -> Platform.runLater(() -> saveDownloadedPdf(bytes, "invoice.pdf")))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.error(getScene().getWindow(), I18n.t("ledger.invoiceFailed")));
                    return null;
                });
    }

    private void downloadGroupInvoice(LedgerEntry entry) {
        Toast.info(getScene().getWindow(), I18n.t("ledger.downloadingGrouped"));
        // The whole invoiceIds list goes in one request, and the result is saved under a separate
        // default name.
        MiscApi.downloadGroupInvoice(entry.getInvoiceIds(), state.getUserId(), state.getBrandId())
                .thenAccept(bytes -> Platform.runLater(() -> saveDownloadedPdf(bytes, "grouped_invoice.pdf")))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.error(getScene().getWindow(), I18n.t("ledger.invoiceFailed")));
                    return null;
                });
    }

    private void downloadPaymentReceipt(LedgerEntry entry) {
        // The receipt is keyed on the entry's own id, not on an invoice, and the request sends the
        // brand id but no user id.
        if (entry.getId() == null) {
            Toast.error(getScene().getWindow(), I18n.t("ledger.noReceipt"));
            return;
        }
        Toast.info(getScene().getWindow(), I18n.t("ledger.downloadingReceipt"));
        MiscApi.downloadPaymentReceipt(entry.getId(), state.getBrandId())
                .thenAccept(bytes -> Platform.runLater(() -> saveDownloadedPdf(bytes, "payment_receipt.pdf")))
                .exceptionally(ex -> {
                    Platform.runLater(() -> Toast.error(getScene().getWindow(), I18n.t("ledger.receiptFailed")));
                    return null;
                });
    }

    private void saveDownloadedPdf(byte[] bytes, String defaultName) {
        // The shared save path for the three voucher downloads. It must run on the FX thread
        // because it opens a dialog; every caller wraps it in runLater. An empty or null body ends
        // here with an error toast.
        if (bytes == null || bytes.length == 0) {
            Toast.error(getScene().getWindow(), I18n.t("ledger.downloadEmpty"));
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setInitialFileName(defaultName);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
        // Same save flow as downloadLedger apart from the default file name and the success
        // message key. Cancelling the dialog does nothing.
        File file = chooser.showSaveDialog(ScreenNavigator.getInstance().getPrimaryStage());
        if (file != null) {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes);
                Toast.success(getScene().getWindow(), I18n.t("ledger.fileSaved"));
            } catch (Exception ex) {
                log.error("Save PDF: {}", ex.getMessage());
                Toast.error(getScene().getWindow(), I18n.t("ledger.fileSaveFailed"));
            }
        }
    }
}
