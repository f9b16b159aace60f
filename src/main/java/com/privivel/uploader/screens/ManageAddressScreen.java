/*
 * A JavaFX screen that lists the current brand's addresses in a paged, searchable table and opens
 * a modal dialog to add or edit one. The constructor builds the layout and then calls
 * loadAddresses. loadAddresses turns the shared AppState plus the stored search and page fields
 * into a Filter, fetches one page asynchronously and fills the table and pagination bar on the FX
 * thread. Searching, clearing and paging each update those fields before reloading. showForm
 * chains country, state and city lookups, validates the form, saves through AddressApi and reloads
 * the list on success.
 */
package com.privivel.uploader.screens;

import com.privivel.uploader.api.AddressApi;
import com.privivel.uploader.api.MiscApi;
import com.privivel.uploader.components.FormField;
import com.privivel.uploader.components.PaginationBar;
import com.privivel.uploader.components.SearchableComboBox;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.StyledComboBox;
import com.privivel.uploader.components.StyledTextField;
import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.components.Toast;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.Address;
import com.privivel.uploader.model.ApiResponse;
import com.privivel.uploader.model.City;
import com.privivel.uploader.model.Country;
import com.privivel.uploader.model.Filter;
import com.privivel.uploader.model.State;
import com.privivel.uploader.navigation.ScreenNavigator;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageAddressScreen extends BorderPane {
    private static final Logger log = LoggerFactory.getLogger(ManageAddressScreen.class);
    /**
     * Shared session state; its brand id and its dealer-or-photographer choice scope both the list
     * query and every address the dialog saves.
     */
    private final AppState state = AppState.getInstance();

    private TableView<Address> table;
    private final PaginationBar pagination = new PaginationBar();

    /**
     * Page numbers are 1-based: an empty or failed load resets the bar to page 1. The pagination
     * callback and the search actions write these fields before reloading.
     */
    private int currentPage = 1;
    private int pageSize = 20;
    private StyledComboBox<String> searchFieldCombo;
    private StyledTextField searchInput;
    /**
     * Index of the submitted search field, matching the combo's item order: 0 name, 1 address, 2
     * phone, with -1 meaning no filter. Only doSearch and clearSearch change it, so picking a
     * combo item alone does not filter.
     */
    private int searchKey = -1;
    /**
     * The trimmed query from the last accepted search; it is empty whenever searchKey is -1.
     */
    private String searchValue = "";

    /**
     * buildCenter must run before loadAddresses, because the load writes into the table and
     * pagination bar that buildCenter creates.
     */
    public ManageAddressScreen() {
        getStyleClass().add("main-root");
        setCenter(buildCenter());
        loadAddresses();
        ThemeManager.animateEntrance(this);
    }

    private VBox buildCenter() {
        Label title = new Label(I18n.t("addresses.title"));
        title.getStyleClass().add("text-heading");
        StyledButton addBtn = StyledButton.primary(I18n.t("addresses.addAddress"));
        addBtn.setOnAction(e -> showForm(null)); // add mode

        // The anonymous Region sets its own horizontal grow to ALWAYS, which takes up the spare
        // width and pushes the add button to the right edge.
        HBox topBar = new HBox(16, title, new Region() {{ HBox.setHgrow(this, Priority.ALWAYS); }}, addBtn);
        topBar.setAlignment(Pos.CENTER_LEFT);
        topBar.setPadding(new Insets(20, 0, 12, 0));

        searchFieldCombo = new StyledComboBox<>(I18n.t("addresses.searchBy"));
        // The order of these items sets the index that doSearch stores, and the switch in
        // loadAddresses maps those indexes to filter fields, so the two must stay in step.
        searchFieldCombo.setItems(FXCollections.observableArrayList(
                I18n.t("addresses.name"), I18n.t("addresses.address"), I18n.t("addresses.phone")));
        searchFieldCombo.setPrefWidth(150);
        searchInput = new StyledTextField(I18n.t("addresses.searchPrompt"));
        HBox.setHgrow(searchInput, Priority.ALWAYS);
        StyledButton searchBtn = StyledButton.primary(I18n.t("common.search"));
        searchBtn.setOnAction(e -> doSearch());
        StyledButton clearBtn = StyledButton.secondary(I18n.t("common.clear"));
        clearBtn.setOnAction(e -> clearSearch());
        HBox searchBar = new HBox(10, searchFieldCombo, searchInput, searchBtn, clearBtn);
        searchBar.setAlignment(Pos.CENTER_LEFT);
        searchBar.setPadding(new Insets(0, 0, 12, 0));

        table = buildTable();
        // The callback keeps the current search fields, so moving between pages or changing the
        // page size stays within the active filter.
        pagination.setOnPageChange((page, size) -> { currentPage = page; pageSize = size; loadAddresses(); });

        VBox center = new VBox(0, topBar, searchBar, table, pagination);
        VBox.setVgrow(table, Priority.ALWAYS);
        center.setPadding(new Insets(0, 24, 24, 24));
        return center;
    }

    /**
     * Suppresses the generic-varargs warning from passing the typed columns to addAll further
     * down.
     */
    @SuppressWarnings("unchecked")
    private TableView<Address> buildTable() {
        TableView<Address> tv = new TableView<>();
        tv.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        tv.getStyleClass().add("orders-table");

        TableColumn<Address, String> colName = new TableColumn<>(I18n.t("addresses.name"));
        // PropertyValueFactory looks the name up on Address, using a nameProperty() method or else
        // a getName() getter. Column 124's "phone_no" therefore needs getPhone_no.
        colName.setCellValueFactory(new PropertyValueFactory<>("name"));

        TableColumn<Address, String> colAddress = new TableColumn<>(I18n.t("addresses.address"));
        colAddress.setCellValueFactory(new PropertyValueFactory<>("address"));

        TableColumn<Address, String> colZip = new TableColumn<>(I18n.t("addresses.zip"));
        colZip.setCellValueFactory(new PropertyValueFactory<>("zipcode"));
        colZip.setPrefWidth(80);

        TableColumn<Address, String> colPhone = new TableColumn<>(I18n.t("addresses.phone"));
        colPhone.setCellValueFactory(new PropertyValueFactory<>("phone_no"));
        colPhone.setPrefWidth(120);

        TableColumn<Address, Void> colActions = new TableColumn<>(I18n.t("common.actions"));
        // The action column has type Void, so it has no cell value and only shows a button. Cells
        // are reused as rows scroll, so the handler reads getIndex() at click time instead of
        // capturing a row when the cell is built.
        colActions.setCellFactory(col -> new TableCell<>() {
            final StyledButton editBtn = StyledButton.secondary(I18n.t("common.edit"));
            final HBox box = new HBox(8, editBtn);
            {
                editBtn.getStyleClass().add("btn-sm");
                box.setAlignment(Pos.CENTER);
                editBtn.setOnAction(e -> {
                    int idx = getIndex();
                    // A reused or filler cell can report an index of -1 or one past the current
                    // items, and clicking there must not open the form.
                    if (idx >= 0 && idx < getTableView().getItems().size()) {
                        showForm(getTableView().getItems().get(idx));
                    }
                });
            }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Filler rows below the data are empty, so they get no edit button.
                setGraphic(empty ? null : box);
            }
        });
        colActions.setPrefWidth(100);

        tv.getColumns().addAll(colName, colAddress, colZip, colPhone, colActions);
        tv.setPlaceholder(new Label(I18n.t("addresses.noAddresses")));
        return tv;
    }

    /**
     * A search runs only when a field is chosen and the text is not blank; otherwise nothing
     * happens and the previous filter stays. It jumps back to page 1 because a narrower result may
     * have fewer pages. For example, page 5 of 10 could be past the end of a 2-page result.
     */
    private void doSearch() {
        int idx = searchFieldCombo.getSelectionModel().getSelectedIndex();
        String query = searchInput.getText().trim();
        if (idx >= 0 && !query.isEmpty()) { searchKey = idx; searchValue = query; currentPage = 1; loadAddresses(); }
    }
    /**
     * Clears the combo, the text and the stored filter together, then reloads page 1 without any
     * search criterion.
     */
    private void clearSearch() {
        searchFieldCombo.setValue(null); searchInput.clear(); searchKey = -1; searchValue = ""; currentPage = 1; loadAddresses();
    }

    /**
     * The query is always scoped to the brand. Dealers filter by dealer id and everyone else by
     * photographer id, sent as customer_id. At most one search field is added on top.
     */
    private void loadAddresses() {
        Filter filter = new Filter();
        filter.setBrand_id(state.getBrandId());
        if (state.isDealer()) filter.setDealer_id(state.getDealerId());
        else filter.setCustomer_id(state.getPhotographerId());
        if (searchKey >= 0 && !searchValue.isEmpty()) {
            // There is no default case, so a key outside 0 to 2 adds no search criterion.
            switch (searchKey) {
                case 0 -> filter.setName(searchValue);
                case 1 -> filter.setAddress(searchValue);
                case 2 -> filter.setContact_person_phone(searchValue);
            }
        }

        // The request completes off the FX thread, so table and pagination updates are posted
        // through Platform.runLater.
        AddressApi.getAddresses(filter, currentPage, pageSize)
            .thenAccept(resp -> Platform.runLater(() -> {
                // A null response or null item list is shown as an empty table, and the pagination
                // is reset to page 1 with a total of 0.
                if (resp != null && resp.getItems() != null) {
                    table.setItems(FXCollections.observableArrayList(resp.getItems()));
                    pagination.update(currentPage, pageSize, resp.getTotalCount());
                } else {
                    table.setItems(FXCollections.emptyObservableList());
                    pagination.update(1, pageSize, 0);
                }
            }))
            .exceptionally(ex -> {
                log.error("Load addresses: {}", ex.getMessage());
                // The first load starts in the constructor, which can finish before this pane is
                // in a scene, so the toast is shown only when a window exists.
                Platform.runLater(() -> { if (getScene() != null && getScene().getWindow() != null) Toast.error(getScene().getWindow(), I18n.t("addresses.loadFailed")); });
                return null;
            });
    }

    /**
     * Show address form — acts as both ADD and EDIT depending on {@code address} being null or not.
     */
    private void showForm(Address address) {
        // A null address means add mode. Otherwise its values fill the fields and select its
        // country, state and city.
        boolean isEdit = address != null;
        Stage dialog = new Stage();
        // Together with showAndWait at the end, the modal stage blocks input to other windows and
        // the caller until the dialog closes.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle(isEdit ? I18n.t("addresses.editTitle") : I18n.t("addresses.addTitle"));
        dialog.setResizable(true); dialog.setMinWidth(500); dialog.setMinHeight(350);
        ScreenNavigator.applyIcon(dialog);

        // In add mode each field starts empty. In edit mode it starts with the address's current
        // value.
        StyledTextField nameField = stf(address, Address::getName);
        StyledTextField addressField = stf(address, Address::getAddress);
        StyledTextField zipField = stf(address, Address::getZipcode);
        StyledTextField phoneField = stf(address, Address::getPhone_no);

        StyledComboBox<Country> countryCombo = new StyledComboBox<>(I18n.t("addresses.selectCountry"));
        SearchableComboBox<State> stateCombo = new SearchableComboBox<>(I18n.t("addresses.searchState"));
        SearchableComboBox<City> cityCombo = new SearchableComboBox<>(I18n.t("addresses.searchCity"));

        FormField ffName = FormField.of(I18n.t("addresses.name"), nameField).required();
        FormField ffAddress = FormField.of(I18n.t("addresses.address"), addressField);
        FormField ffCountry = FormField.of(I18n.t("addresses.country"), countryCombo).required();
        FormField ffState = FormField.of(I18n.t("addresses.state"), stateCombo).required();
        FormField ffCity = FormField.of(I18n.t("addresses.city"), cityCombo).required();
        FormField ffZip = FormField.of(I18n.t("customers.zipCode"), zipField);
        FormField ffPhone = FormField.of(I18n.t("addresses.phone"), phoneField);

        // Changing the country empties both child combos first, so a state or city from the
        // previous country cannot remain selected. On failure, the retry action fires a new
        // ActionEvent at the country combo, which runs this handler again.
        countryCombo.setOnAction(e -> {
            stateCombo.clear(); cityCombo.clear();
            Country c = countryCombo.getValue();
            if (c != null) {
                stateCombo.setLoading(true);
                // States are fetched by country id and brand id. The loading flag is cleared on
                // both success and failure, and a null item list leaves the combo empty.
                MiscApi.getStates(c.getId(), state.getBrandId())
                    .thenAccept(r -> Platform.runLater(() -> { stateCombo.setLoading(false); if (r.getItems() != null) stateCombo.setItems(r.getItems()); }))
                    .exceptionally(ex -> { Platform.runLater(() -> { stateCombo.setLoading(false); stateCombo.setErrorState(I18n.t("newOrder.failedLoadStates") + " — " + I18n.t("error.clickRetry"), () -> countryCombo.fireEvent(new ActionEvent())); }); return null; });
            }
        });
        // The same pattern as the country combo, one level down: it clears the city, loads cities
        // for the chosen state, and on retry runs this handler again through getOnAction().
        stateCombo.setOnAction(() -> {
            cityCombo.clear();
            State s = stateCombo.getValue();
            if (s != null) {
                cityCombo.setLoading(true);
                MiscApi.getCities(s.getId(), state.getBrandId())
                    .thenAccept(r -> Platform.runLater(() -> { cityCombo.setLoading(false); if (r.getItems() != null) cityCombo.setItems(r.getItems()); }))
                    .exceptionally(ex -> { Platform.runLater(() -> { cityCombo.setLoading(false); cityCombo.setErrorState(I18n.t("newOrder.failedLoadCities") + " — " + I18n.t("error.clickRetry"), () -> stateCombo.getOnAction().run()); }); return null; });
            }
        });

        // Load countries, pre-select if edit
        MiscApi.getCountries(state.getBrandId()).thenAccept(r -> Platform.runLater(() -> {
            // An empty or null country list leaves all three combos empty. The save check then
            // blocks saving.
            if (r.getItems() != null && !r.getItems().isEmpty()) {
                countryCombo.setItems(FXCollections.observableArrayList(r.getItems()));
                // Pre-select country, state, city for edit mode
                if (isEdit && address.getCountry_id() != null) {
                    // Ids are compared with equals, so they must match in type and value. If no
                    // country matches, nothing is preselected and no states load.
                    r.getItems().stream().filter(c -> c.getId().equals(address.getCountry_id())).findFirst()
                        .ifPresent(c -> {
                            countryCombo.setValue(c);
                            // Load states for this country, then pre-select
                            MiscApi.getStates(c.getId(), state.getBrandId()).thenAccept(sr -> Platform.runLater(() -> {
                                // A null state list ends the edit-mode chain, so neither a state
                                // nor a city is preselected.
                                if (sr.getItems() == null) return;
                                stateCombo.setItems(sr.getItems());
                                if (address.getState_id() != null) {
                                    // Each level loads and selects only after the level above it
                                    // has matched, so a missing state id or an unmatched state
                                    // leaves the city list unloaded.
                                    sr.getItems().stream().filter(s -> s.getId().equals(address.getState_id())).findFirst()
                                        .ifPresent(s -> {
                                            stateCombo.setValue(s);
                                            // Load cities for this state, then pre-select
                                            MiscApi.getCities(s.getId(), state.getBrandId()).thenAccept(cr -> Platform.runLater(() -> {
                                                if (cr.getItems() == null) return;
                                                cityCombo.setItems(cr.getItems());
                                                if (address.getCity_id() != null) {
                                                    cr.getItems().stream().filter(ct -> ct.getId().equals(address.getCity_id())).findFirst()
                                                        .ifPresent(cityCombo::setValue);
                                                }
                                            }));
                                        });
                                }
                            }));
                        });
                } else {
                    // Add mode, or an edit with no country id, defaults to the first country.
                    // Setting a ComboBox value fires its action, so the country handler also loads
                    // that country's states.
                    countryCombo.setValue(r.getItems().get(0));
                }
            }
        })).exceptionally(ex -> { Platform.runLater(() -> ffCountry.setError(I18n.t("signup.failedToLoad"))); return null; });

        GridPane grid = new GridPane(); grid.setHgap(16); grid.setVgap(12);
        grid.add(ffName, 0, 0); grid.add(ffAddress, 1, 0);
        grid.add(ffCountry, 0, 1); grid.add(ffState, 1, 1);
        grid.add(ffCity, 0, 2); grid.add(ffZip, 1, 2);
        grid.add(ffPhone, 0, 3);
        ColumnConstraints cc1 = new ColumnConstraints();
        // Both columns are limited to 270 to 300 pixels. At the preferred width, 280 + 16 + 280
        // plus 24 padding on each side is 624, which fits the dialog's initial width of 650.
        cc1.setMinWidth(270); cc1.setPrefWidth(280); cc1.setMaxWidth(300); cc1.setHgrow(Priority.SOMETIMES);
        ColumnConstraints cc2 = new ColumnConstraints();
        cc2.setMinWidth(270); cc2.setPrefWidth(280); cc2.setMaxWidth(300); cc2.setHgrow(Priority.SOMETIMES);
        grid.getColumnConstraints().addAll(cc1, cc2);

        StyledButton saveBtn = StyledButton.primary(I18n.t("common.save"));
        StyledButton cancelBtn = StyledButton.secondary(I18n.t("common.cancel"));
        cancelBtn.setOnAction(e -> dialog.close());
        HBox btnBar = new HBox(10, new Region() {{ HBox.setHgrow(this, Priority.ALWAYS); }}, cancelBtn, saveBtn);
        btnBar.setAlignment(Pos.CENTER_RIGHT); btnBar.setPadding(new Insets(12, 0, 0, 0));

        // Old errors are cleared first so fixed fields lose their messages. All four checks run
        // before returning, so every missing required value is flagged at once.
        saveBtn.setOnAction(e -> {
            boolean valid = true;
            ffName.clearError(); ffCountry.clearError(); ffState.clearError(); ffCity.clearError();
            if (nameField.isEmpty()) { ffName.setError(I18n.t("addresses.nameRequired")); valid = false; }
            if (countryCombo.getValue() == null) { ffCountry.setError(I18n.t("addresses.countryRequired")); valid = false; }
            if (stateCombo.getValue() == null) { ffState.setError(I18n.t("addresses.stateRequired")); valid = false; }
            if (cityCombo.getValue() == null) { ffCity.setError(I18n.t("addresses.cityRequired")); valid = false; }
            if (!valid) return;

            // In edit mode the edited values go into a copy (id and user_id are the only fields
            // the form does not set), so the table row keeps the stored values if saving fails.
            Address a = new Address();
            // Only id and user_id are carried over from the original; every other field comes from
            // the form.
            if (address != null) { a.setId(address.getId()); a.setUser_id(address.getUser_id()); }
            a.setName(nameField.getText().trim());
            a.setAddress(addressField.getText().trim());
            a.setZipcode(zipField.getText().trim());
            a.setPhone_no(phoneField.getText().trim());
            a.setCountry_id(countryCombo.getValue() != null ? countryCombo.getValue().getId() : null);
            a.setState_id(stateCombo.getValue() != null ? stateCombo.getValue().getId() : null);
            a.setCity_id(cityCombo.getValue() != null ? cityCombo.getValue().getId() : null);
            a.setBrand_id(state.getBrandId());
            // Exactly one owner id is set, the same way loadAddresses filters, so a saved address
            // belongs to the list the user is viewing.
            if (state.isDealer()) {
                a.setDealer_id(state.getDealerId());
                a.setCustomer_id(null);
            } else {
                a.setCustomer_id(state.getPhotographerId());
                a.setDealer_id(null);
            }

            CompletableFuture<ApiResponse<Object>> future;
            // An update targets the original address's id. A create sends the new object, which
            // has no id.
            if (isEdit) future = AddressApi.updateAddress(address.getId(), a);
            else future = AddressApi.createAddress(a);

            // Saving stays disabled while the request is pending to prevent duplicate submissions.
            // Both the success and failure paths enable it again.
            saveBtn.setDisable(true);
            future.thenAccept(resp -> Platform.runLater(() -> {
                    saveBtn.setDisable(false);
                    // The success toast goes to the screen's window because the dialog is about to
                    // close. A failure is shown on the dialog and leaves it open so the user can
                    // correct the form. An exception's cause message is preferred, because a
                    // failed CompletableFuture wraps the original error.
                    if (resp.isSuccess()) {
                        if (getScene() != null && getScene().getWindow() != null)
                            Toast.success(getScene().getWindow(), isEdit ? I18n.t("addresses.updated") : I18n.t("addresses.added"));
                        // Reloading keeps the current page and search, so the saved row shows up
                        // if it matches them.
                        dialog.close(); loadAddresses();
                    } else Toast.error(dialog.getScene().getWindow(), resp.getMessage());
                }))
                .exceptionally(ex -> { Platform.runLater(() -> { saveBtn.setDisable(false); String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage(); Toast.error(dialog.getScene().getWindow(), msg != null ? msg : I18n.t("common.unexpectedError")); }); return null; });
        });

        // The grid is wrapped in a vertical-only scroll pane so its rows stay reachable when the
        // dialog is shrunk toward its 350-pixel minimum height.
        ScrollPane scrollPane = new ScrollPane(grid);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        VBox content = new VBox(16, scrollPane, btnBar);
        content.setPadding(new Insets(24)); content.getStyleClass().add("card");
        Scene scene = new Scene(content, 650, 480);
        // The theme is applied before the scene is shown. showAndWait returns only after the
        // dialog closes, whether by cancel, by a successful save or by the window's own close.
        ThemeManager.applyTheme(scene); dialog.setScene(scene); dialog.showAndWait();
    }

    /**
     * A null address, or a null or empty value, produces an empty field, so add mode and missing
     * values look the same.
     */
    private StyledTextField stf(Address a, Function<Address, String> getter) {
        String val = a != null ? getter.apply(a) : null;
        StyledTextField tf = new StyledTextField();
        if (val != null && !val.isEmpty()) tf.setText(val);
        return tf;
    }
}
