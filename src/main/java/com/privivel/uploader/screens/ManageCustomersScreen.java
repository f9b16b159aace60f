/*
 * Shows a paged, searchable table of customers for the brand and dealer held in AppState, and
 * opens modal dialogs to create, edit, delete or reset the password of a row's customer. Every
 * server call returns a CustomerApi or MiscApi future whose result is applied back on the FX
 * thread through Platform.runLater. The fields currentPage, pageSize, searchKey and searchValue
 * hold the query state; search, clear and pagination change them and then call loadCustomers,
 * which rebuilds the filter from them each time, while successful saves and deletes reload with
 * them unchanged. showForm assembles the add/edit dialog from grid sections built by
 * twoColFormGrid and formSection.
 */
package com.privivel.uploader.screens;

import com.privivel.uploader.api.CustomerApi;
import com.privivel.uploader.api.MiscApi;
import com.privivel.uploader.components.ConfirmDialog;
import com.privivel.uploader.components.FormField;
import com.privivel.uploader.components.PaginationBar;
import com.privivel.uploader.components.SearchableComboBox;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.StyledComboBox;
import com.privivel.uploader.components.StyledTextField;
import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.components.Toast;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.ApiResponse;
import com.privivel.uploader.model.City;
import com.privivel.uploader.model.Country;
import com.privivel.uploader.model.Courier;
import com.privivel.uploader.model.Customer;
import com.privivel.uploader.model.Filter;
import com.privivel.uploader.model.State;
import com.privivel.uploader.navigation.ScreenNavigator;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage customers — view, add/edit/delete customers, reset password, view addresses.
 *
 * <ul>
 *   <li>Add / edit dialog with two-column grid: section headers + Basic Info,
 *       Login, Tax, Courier, and (create-only) Address.</li>
 *   <li>Actions column: Reset Password | Addresses | Edit | Delete.</li>
 *   <li>Klick brand: email marked required. In edit mode username is disabled.</li>
 * </ul>
 */
public class ManageCustomersScreen extends BorderPane {

    /**
     * Used only when loading customers fails; just the exception message is logged.
     */
    private static final Logger log = LoggerFactory.getLogger(ManageCustomersScreen.class);

    /**
     * Supplies the brand and dealer ids that go into every list filter, courier and address
     * lookup, and saved customer.
     */
    private final AppState state = AppState.getInstance();

    /**
     * Created in buildCenter; loadCustomers replaces its whole item list on each response instead
     * of editing rows in place.
     */
    private TableView<Customer> table;
    private final PaginationBar pagination = new PaginationBar();
    /**
     * One-based page number sent to the server; doSearch and clearSearch reset it to 1 so a new
     * query starts from its first page.
     */
    private int currentPage = 1;
    private int pageSize = 20;

    private StyledComboBox<String> searchFieldCombo;
    private StyledTextField searchInput;
    /**
     * -1 means no search is active; otherwise it is the selected index in searchFieldCombo, which
     * loadCustomers maps to one filter field (0 name, 1 studio, 2 phone, 3 email).
     */
    private int searchKey = -1;
    /**
     * Already trimmed by doSearch; loadCustomers applies a search only when this is non-empty and
     * searchKey is 0 or more.
     */
    private String searchValue = "";

    /**
     * loadCustomers must run after buildCenter, because its response callback writes into table,
     * which is only assigned there.
     */
    public ManageCustomersScreen() {
        getStyleClass().add("main-root");
        setCenter(buildCenter());
        loadCustomers();
        ThemeManager.animateEntrance(this);
    }

    // ------------------------------------------------------------------
    //  Layout
    // ------------------------------------------------------------------

    private VBox buildCenter() {
        Label title = new Label(I18n.t("customers.title"));
        title.getStyleClass().add("text-heading");

        StyledButton addBtn = StyledButton.primary(I18n.t("customers.addCustomer"));
        addBtn.setOnAction(e -> showForm(null));

        // The anonymous Region grows to take all spare width, pushing the add button to the right
        // edge while the title stays left.
        HBox topBar = new HBox(16, title, new Region() {{ HBox.setHgrow(this, Priority.ALWAYS); }}, addBtn);
        topBar.setAlignment(Pos.CENTER_LEFT);
        topBar.setPadding(new Insets(20, 0, 12, 0));

        // Search bar
        searchFieldCombo = new StyledComboBox<>(I18n.t("customers.searchBy"));
        // The order of these four entries is what gives searchKey its meaning; reordering them
        // here without changing the switch in loadCustomers would search the wrong field.
        searchFieldCombo.setItems(FXCollections.observableArrayList(
                I18n.t("customers.name"), I18n.t("customers.studio"),
                I18n.t("customers.phone"), I18n.t("customers.email")));
        searchFieldCombo.setPrefWidth(150);

        searchInput = new StyledTextField(I18n.t("customers.searchPrompt"));
        HBox.setHgrow(searchInput, Priority.ALWAYS);

        StyledButton searchBtn = StyledButton.primary(I18n.t("common.search"));
        searchBtn.setOnAction(e -> doSearch());
        StyledButton clearBtn = StyledButton.secondary(I18n.t("common.clear"));
        clearBtn.setOnAction(e -> clearSearch());

        HBox searchBar = new HBox(10, searchFieldCombo, searchInput, searchBtn, clearBtn);
        searchBar.setAlignment(Pos.CENTER_LEFT);
        searchBar.setPadding(new Insets(0, 0, 12, 0));

        table = buildTable();

        // Only page and size are updated before reloading, so an active search stays applied while
        // paging.
        pagination.setOnPageChange((page, size) -> {
            currentPage = page;
            pageSize = size;
            loadCustomers();
        });

        VBox center = new VBox(0, topBar, searchBar, table, pagination);
        VBox.setVgrow(table, Priority.ALWAYS);
        center.setPadding(new Insets(0, 24, 24, 24));
        return center;
    }

    // ------------------------------------------------------------------
    //  Table with inline actions
    // ------------------------------------------------------------------

    private TableView<Customer> buildTable() {
        TableView<Customer> tv = new TableView<>();
        tv.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        tv.getStyleClass().add("orders-table");

        TableColumn<Customer, String> colName = new TableColumn<>(I18n.t("customers.name"));
        colName.setCellValueFactory(new PropertyValueFactory<>("photographername"));

        TableColumn<Customer, String> colStudio = new TableColumn<>(I18n.t("customers.studio"));
        colStudio.setCellValueFactory(new PropertyValueFactory<>("studio_name"));

        TableColumn<Customer, String> colPhone = new TableColumn<>(I18n.t("customers.phone"));
        colPhone.setCellValueFactory(new PropertyValueFactory<>("contact_person_phone"));

        TableColumn<Customer, String> colEmail = new TableColumn<>(I18n.t("customers.email"));
        colEmail.setCellValueFactory(new PropertyValueFactory<>("email"));

        // Inline action buttons per row.
        TableColumn<Customer, Void> colActions = new TableColumn<>(I18n.t("common.actions"));
        // TableView reuses cells across rows, so each button looks up its row at click time
        // through getIndex instead of holding a Customer; the bounds check skips clicks on a cell
        // whose index no longer points at an item.
        colActions.setCellFactory(col -> new TableCell<>() {
            private final StyledButton resetBtn   = StyledButton.ghost(I18n.t("customers.resetPwd"));
            private final StyledButton addressBtn = StyledButton.ghost(I18n.t("customers.addresses"));
            private final StyledButton editBtn    = StyledButton.secondary(I18n.t("common.edit"));
            private final StyledButton deleteBtn  = StyledButton.destructive(I18n.t("common.delete"));
            private final HBox box = new HBox(4, resetBtn, addressBtn, editBtn, deleteBtn);
            {
                resetBtn.getStyleClass().add("btn-sm");
                addressBtn.getStyleClass().add("btn-sm");
                editBtn.getStyleClass().add("btn-sm");
                deleteBtn.getStyleClass().add("btn-sm");
                box.setAlignment(Pos.CENTER);

                editBtn.setOnAction(e -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size())
                        showForm(getTableView().getItems().get(idx));
                });

                deleteBtn.setOnAction(e -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size())
                        confirmDelete(getTableView().getItems().get(idx));
                });

                resetBtn.setOnAction(e -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size())
                        showResetPassword(getTableView().getItems().get(idx));
                });

                addressBtn.setOnAction(e -> {
                    int idx = getIndex();
                    if (idx >= 0 && idx < getTableView().getItems().size())
                        showCustomerAddresses(getTableView().getItems().get(idx));
                });
            }
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows below the last customer get no graphic, so no buttons appear where
                // there is no customer to act on.
                setGraphic(empty ? null : box);
            }
        });
        colActions.setPrefWidth(320);

        tv.getColumns().addAll(colName, colStudio, colPhone, colEmail, colActions);
        tv.setPlaceholder(new Label(I18n.t("customers.noCustomers")));
        return tv;
    }

    // ------------------------------------------------------------------
    //  Delete
    // ------------------------------------------------------------------

    private void confirmDelete(Customer customer) {
        // deleteCustomer is handed to the confirmation dialog as its callback, so no delete
        // request is built here; the customer's name is inserted into the confirmation text.
        ConfirmDialog.show(
                I18n.t("common.delete"),
                I18n.t("customers.deleteConfirm", customer.getPhotographername()),
                () -> deleteCustomer(customer));
    }

    private void deleteCustomer(Customer customer) {
        // Deletes by id and, on success, reloads the current page with the current search so the
        // table reflects the server.
        CustomerApi.deleteCustomer(customer.getId()).thenAccept(resp ->
            Platform.runLater(() -> {
                if (resp.isSuccess()) {
                    // The screen may no longer be attached to a scene or window when the response
                    // arrives; then the toast is skipped, but the reload still runs.
                    if (getScene() != null && getScene().getWindow() != null)
                        Toast.success(getScene().getWindow(), I18n.t("customers.deleted"));
                    loadCustomers();
                } else {
                    if (getScene() != null && getScene().getWindow() != null)
                        Toast.error(getScene().getWindow(), resp.getMessage());
                }
            })
        ).exceptionally(ex -> {
            Platform.runLater(() -> {
                if (getScene() != null && getScene().getWindow() != null)
                    Toast.error(getScene().getWindow(), I18n.t("common.unexpectedError"));
            });
            return null;
        });
    }

    // ------------------------------------------------------------------
    //  Reset password dialog
    // ------------------------------------------------------------------

    private void showResetPassword(Customer customer) {
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        // With no window decorations, the transparent scene fill and the drop-shadow style give a
        // floating card, and Cancel or the Escape handler are the ways to close it from the dialog
        // itself.
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setTitle(I18n.t("customers.resetPwd"));
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

        Label title = new Label(I18n.t("customers.resetPwd"));
        title.getStyleClass().add("text-heading");

        // Display username prominently so the operator knows whose password this is.
        String userName = customer.getPhotographer_user_name() != null
                ? customer.getPhotographer_user_name() : customer.getPhotographername();
        Label subtitle = new Label(I18n.t("customers.resetPwdFor", userName));
        subtitle.getStyleClass().add("text-muted");

        StyledTextField passwordField = new StyledTextField(I18n.t("customers.newPassword"));
        FormField ffPassword = FormField.of(I18n.t("customers.newPassword"), passwordField).required();
        StyledButton saveBtn = StyledButton.primary(I18n.t("common.save"));
        StyledButton cancelBtn = StyledButton.secondary(I18n.t("common.cancel"));

        cancelBtn.setOnAction(e -> dialog.close());

        HBox btnBar = new HBox(10, new Region() {{ HBox.setHgrow(this, Priority.ALWAYS); }}, cancelBtn, saveBtn);
        btnBar.setAlignment(Pos.CENTER_RIGHT);

        saveBtn.setOnAction(e -> {
            ffPassword.clearError();
            // The password is trimmed before the length check and the trimmed value is what gets
            // sent; for example "  abc12 " becomes "abc12", length 5, which is under 6 and shows
            // the min-length error.
            String pwd = passwordField.getText().trim();
            if (pwd.length() < 6) {
                ffPassword.setError(I18n.t("customers.pwdMinLength"));
                return;
            }
            // Save stays disabled while the request is in flight so a second click cannot send a
            // second reset; both the response and the failure paths re-enable it.
            saveBtn.setDisable(true);
            CustomerApi.resetPassword(customer.getId(), pwd).thenAccept(resp ->
                Platform.runLater(() -> {
                    saveBtn.setDisable(false);
                    if (resp.isSuccess()) {
                        // The success toast is attached to the dialog's window immediately before
                        // the dialog closes.
                        Toast.success(dialog.getScene().getWindow(), I18n.t("customers.pwdUpdated"));
                        dialog.close();
                    } else {
                        Toast.error(dialog.getScene().getWindow(), resp.getMessage());
                    }
                })
            ).exceptionally(ex -> {
                Platform.runLater(() -> {
                    saveBtn.setDisable(false);
                    Toast.error(dialog.getScene().getWindow(), I18n.t("common.unexpectedError"));
                });
                return null;
            });
        });

        VBox root = new VBox(12, title, subtitle, ffPassword, btnBar);
        root.setPadding(new Insets(28));
        root.getStyleClass().add("card");
        root.setMinWidth(380);
        root.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 20, 0, 0, 4);");

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        // Escape is handled on the scene, so it closes the dialog whichever control has focus.
        scene.setOnKeyPressed(ev -> { if (ev.getCode() == KeyCode.ESCAPE) dialog.close(); });
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        // The owner is set before showing, as Stage requires; showAndWait then blocks the calling
        // handler until the dialog closes.
        dialog.initOwner(ScreenNavigator.getInstance().getPrimaryStage());
        dialog.showAndWait();
    }

    // ------------------------------------------------------------------
    //  Addresses switching helper
    // ------------------------------------------------------------------

    private void showCustomerAddresses(Customer customer) {
        // Jump to the addresses screen via AppShell; the list is not filtered to this customer.
        AppShell shell = AppShell.getInstance();
        if (shell != null) {
            shell.showAddresses();
        }
    }

    // ------------------------------------------------------------------
    //  Search
    // ------------------------------------------------------------------

    private void doSearch() {
        // Both a selected field and non-empty trimmed text are required; otherwise the method
        // returns without touching the stored search, so the previous results and page stay as
        // they were.
        int idx = searchFieldCombo.getSelectionModel().getSelectedIndex();
        String query = searchInput.getText().trim();
        if (idx < 0 || query.isEmpty()) return;
        searchKey = idx;
        searchValue = query;
        currentPage = 1;
        loadCustomers();
    }

    private void clearSearch() {
        // Resets the widgets and the stored search together, then reloads page 1 with no search
        // criterion.
        searchFieldCombo.setValue(null);
        searchInput.clear();
        searchKey = -1;
        searchValue = "";
        currentPage = 1;
        loadCustomers();
    }

    // ------------------------------------------------------------------
    //  Data loading
    // ------------------------------------------------------------------

    private void loadCustomers() {
        // A fresh Filter per call means at most one search field is ever set, and a cleared search
        // leaves no stale criterion behind.
        Filter filter = new Filter();
        filter.setBrand_id(state.getBrandId());
        filter.setDealer_id(state.getDealerId());

        if (searchKey >= 0 && !searchValue.isEmpty()) {
            // There is no default branch; a searchKey outside 0 to 3 adds no search criterion,
            // giving the unfiltered list.
            switch (searchKey) {
                case 0 -> filter.setPhotographername(searchValue);
                case 1 -> filter.setStudio_name(searchValue);
                case 2 -> filter.setContact_person_phone(searchValue);
                case 3 -> filter.setEmail(searchValue);
            }
        }

        CustomerApi.getCustomers(filter, currentPage, pageSize).thenAccept(resp ->
            Platform.runLater(() -> {
                // A null response or null item list empties the table and resets pagination to
                // page 1 with a total of 0.
                if (resp != null && resp.getItems() != null) {
                    table.setItems(FXCollections.observableArrayList(resp.getItems()));
                    // The total count from the response lets the pagination bar work out how many
                    // pages exist for the current size.
                    pagination.update(currentPage, pageSize, resp.getTotalCount());
                } else {
                    table.setItems(FXCollections.emptyObservableList());
                    pagination.update(1, pageSize, 0);
                }
            })
        ).exceptionally(ex -> {
            log.error("Load customers: {}", ex.getMessage());
            Platform.runLater(() -> {
                if (getScene() != null && getScene().getWindow() != null)
                    Toast.error(getScene().getWindow(), I18n.t("customers.loadFailed"));
            });
            return null;
        });
    }

    // ------------------------------------------------------------------
    //  Add / edit dialog — grouped sections, Klick brand requires email,
    //  username disabled in edit mode.
    // ------------------------------------------------------------------

    private void showForm(Customer customer) {
        // A null customer means create mode; in edit mode the save handler writes the form values
        // into this same Customer instance.
        boolean isEdit = customer != null;
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        // Unlike the reset-password dialog, this one uses a normal utility window with its own
        // title bar.
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle(isEdit ? I18n.t("customers.editTitle") : I18n.t("customers.addTitle"));
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

        // --- Basic info ---
        StyledTextField nameField = stf(customer, Customer::getPhotographername);
        StyledTextField studioField = stf(customer, Customer::getStudio_name);
        StyledTextField phoneField = stf(customer, Customer::getContact_person_phone);
        StyledTextField emailField = stf(customer, Customer::getEmail);
        // --- Login: username can't be edited once assigned. ---
        StyledTextField usernameField = stf(customer, Customer::getPhotographer_user_name);
        StyledTextField gstField = stf(customer, Customer::getGst_number);
        StyledTextField panField = stf(customer, Customer::getPan_number);
        StyledTextField aadharField = stf(customer, Customer::getAadhar_number);

        // The prefilled username is still read and sent on save; only editing it is blocked.
        if (isEdit) usernameField.setDisable(true);

        FormField ffName = FormField.of(I18n.t("customers.name"), nameField).required();
        FormField ffStudio = FormField.of(I18n.t("customers.studio"), studioField);
        FormField ffPhone = FormField.of(I18n.t("customers.phone"), phoneField);
        FormField ffEmail = FormField.of(I18n.t("customers.email"), emailField);
        // Klick brand treats email as required.
        if (AppConfig.isKlick()) ffEmail.required();
        FormField ffUsername = FormField.of(I18n.t("customers.username"), usernameField).required();
        FormField ffGst = FormField.of(I18n.t("customers.gst"), gstField);
        FormField ffPan = FormField.of(I18n.t("customers.pan"), panField);
        FormField ffAadhar = FormField.of(I18n.t("customers.aadhar"), aadharField);

        // --- Courier combo (load from API) ---
        StyledComboBox<Courier> courierCombo = new StyledComboBox<>(I18n.t("customers.courierSelectOne"));
        // Id "0" marks the "select one" entry; the save handler turns that id into a null courier
        // so choosing it clears the customer's courier.
        Courier courierPlaceholder = new Courier();
        courierPlaceholder.setId("0");
        courierPlaceholder.setCompany_name(I18n.t("customers.courierSelectOne"));
        // "Display Courier" Yes/No toggle.
        ToggleGroup displayCourierGroup = new ToggleGroup();
        RadioButton displayCourierYes = new RadioButton(I18n.t("common.yes"));
        RadioButton displayCourierNo = new RadioButton(I18n.t("common.no"));
        displayCourierYes.setToggleGroup(displayCourierGroup);
        displayCourierNo.setToggleGroup(displayCourierGroup);
        HBox displayCourierBox = new HBox(20, displayCourierYes, displayCourierNo);
        displayCourierBox.setAlignment(Pos.CENTER_LEFT);
        displayCourierBox.setPadding(new Insets(8, 0, 0, 0));

        FormField ffCourier = FormField.of(I18n.t("customers.courier"), courierCombo);
        FormField ffDisplayCourier = FormField.of(I18n.t("customers.displayInCourier"), displayCourierBox);

        // The courier list is fetched every time the dialog opens and fills the combo
        // asynchronously; until it arrives the combo has no value.
        CustomerApi.getCouriers(state.getBrandId()).thenAccept(resp ->
            Platform.runLater(() -> {
                ObservableList<Courier> courierItems =
                        FXCollections.observableArrayList();
                if (resp != null && resp.getItems() != null) {
                    courierItems.addAll(resp.getItems());
                }
                // "Select one" placeholder always available at the bottom of list.
                courierItems.add(courierPlaceholder);
                courierCombo.setItems(courierItems);
                // Preselects the courier whose id equals the customer's courier id; with no match
                // the combo stays unselected.
                if (customer != null && customer.getCourier_id() != null) {
                    for (Courier co : courierItems) {
                        if (customer.getCourier_id().equals(co.getId())) {
                            courierCombo.setValue(co);
                            break;
                        }
                    }
                }
            })
        );

        // Pre-select display_courier from customer if editing
        if (isEdit && customer.getDisplay_courier() != null) {
            // Only exact lowercase "yes" or "no" preselect a button; any other stored value leaves
            // both unselected, which the save handler sends as an empty string.
            if ("yes".equals(customer.getDisplay_courier())) displayCourierYes.setSelected(true);
            else if ("no".equals(customer.getDisplay_courier())) displayCourierNo.setSelected(true);
        }

        // --- Password (create only) ---
        StyledTextField passwordField = null;
        // The password field exists only in create mode; in edit mode it stays null and every
        // later use checks for null.
        if (!isEdit) {
            passwordField = new StyledTextField(I18n.t("customers.passwordHint"));
        }

        // --- Address (create only) ---
        StyledTextField addressField = null;
        StyledTextField zipField = null;
        StyledComboBox<Country> countryCombo = null;
        SearchableComboBox<State> stateCombo = null;
        SearchableComboBox<City> cityCombo = null;
        FormField ffPassword = null;
        FormField ffAddress = null;
        FormField ffCountry = null, ffState = null, ffCity = null, ffZip = null;

        // Address fields, their combos and the password FormField are built only when creating; in
        // edit mode all of them remain null.
        if (!isEdit) {
            addressField = stf(customer, Customer::getAddress);
            zipField = stf(customer, Customer::getZip_code);

            countryCombo = new StyledComboBox<>(I18n.t("addresses.selectCountry"));
            stateCombo = new SearchableComboBox<>(I18n.t("addresses.searchState"));
            cityCombo = new SearchableComboBox<>(I18n.t("addresses.searchCity"));

            // Cascading address lookups
            StyledComboBox<Country> countryBox = countryCombo;
            SearchableComboBox<State> stateBox = stateCombo;
            SearchableComboBox<City> cityBox = cityCombo;
            // Changing the country clears both dependent lists first, so a state or city from the
            // previous country cannot stay selected, then loads the states for the new country.
            countryBox.setOnAction(e -> {
                stateBox.clear(); cityBox.clear();
                Country c = countryBox.getValue();
                if (c != null) {
                    MiscApi.getStates(c.getId(), state.getBrandId()).thenAccept(r ->
                        Platform.runLater(() -> { if (r.getItems() != null) stateBox.setItems(r.getItems()); }));
                }
            });
            // Changing the state clears the cities and loads those of the new state, mirroring the
            // country handler one level down.
            stateBox.setOnAction(() -> {
                cityBox.clear();
                State s = stateBox.getValue();
                if (s != null) {
                    MiscApi.getCities(s.getId(), state.getBrandId()).thenAccept(r ->
                        Platform.runLater(() -> { if (r.getItems() != null) cityBox.setItems(r.getItems()); }));
                }
            });

            // Countries load once when the dialog opens, and the first one returned is selected;
            // an empty or null list leaves the combo untouched.
            MiscApi.getCountries(state.getBrandId()).thenAccept(r ->
                Platform.runLater(() -> {
                    if (r.getItems() != null && !r.getItems().isEmpty()) {
                        countryBox.setItems(FXCollections.observableArrayList(r.getItems()));
                        countryBox.setValue(r.getItems().get(0));
                    }
                }));

            ffPassword = FormField.of(I18n.t("customers.password"), passwordField).required();
            ffAddress = FormField.of(I18n.t("customers.address"), addressField);
            ffCountry = FormField.of(I18n.t("addresses.country"), countryCombo);
            ffState = FormField.of(I18n.t("addresses.state"), stateCombo);
            ffCity = FormField.of(I18n.t("addresses.city"), cityCombo);
            ffZip = FormField.of(I18n.t("customers.zipCode"), zipField);
        }

        // Finals for lambda usage
        StyledTextField passwordFieldRef = passwordField;
        StyledTextField addressFieldRef = addressField;
        StyledTextField zipFieldRef = zipField;
        StyledComboBox<Country> countryComboRef = countryCombo;
        SearchableComboBox<State> stateComboRef = stateCombo;
        SearchableComboBox<City> cityComboRef = cityCombo;
        FormField ffPasswordRef = ffPassword;

        // --- Section layout ---
        VBox sections = new VBox(16);
        sections.setFillWidth(true);

        GridPane gBasic = twoColFormGrid();
        gBasic.add(ffName, 0, 0);
        gBasic.add(ffStudio, 1, 0);
        gBasic.add(ffPhone, 0, 1);
        gBasic.add(ffEmail, 1, 1);
        sections.getChildren().add(formSection(I18n.t("customers.sectionBasic"), gBasic));

        GridPane gLogin = twoColFormGrid();
        gLogin.add(ffUsername, 0, 0);
        // In edit mode the login row holds only the disabled username.
        if (ffPassword != null) gLogin.add(ffPassword, 1, 0);
        sections.getChildren().add(formSection(I18n.t("customers.sectionLogin"), gLogin));

        GridPane gTax = twoColFormGrid();
        gTax.add(ffGst, 0, 0);
        gTax.add(ffPan, 1, 0);
        gTax.add(ffAadhar, 0, 1);
        sections.getChildren().add(formSection(I18n.t("customers.sectionTax"), gTax));

        GridPane gCourier = twoColFormGrid();
        gCourier.add(ffCourier, 0, 0);
        gCourier.add(ffDisplayCourier, 1, 0);
        sections.getChildren().add(formSection(I18n.t("customers.sectionCourier"), gCourier));

        if (!isEdit) {
            GridPane gAddr = twoColFormGrid();
            // The free-text address spans both columns (column span 2); the lookups and zip fill
            // the two rows below it.
            gAddr.add(ffAddress, 0, 0, 2, 1);
            gAddr.add(ffCountry, 0, 1);
            gAddr.add(ffState, 1, 1);
            gAddr.add(ffCity, 0, 2);
            gAddr.add(ffZip, 1, 2);
            sections.getChildren().add(formSection(I18n.t("customers.sectionAddress"), gAddr));
        }

        StyledButton saveBtn = StyledButton.primary(I18n.t("common.save"));
        StyledButton cancelBtn = StyledButton.secondary(I18n.t("common.cancel"));
        cancelBtn.setOnAction(e -> dialog.close());

        HBox btnBar = new HBox(10, new Region() {{ HBox.setHgrow(this, Priority.ALWAYS); }}, cancelBtn, saveBtn);
        btnBar.setAlignment(Pos.CENTER_RIGHT);
        btnBar.setPadding(new Insets(12, 0, 0, 0));

        // Errors are cleared first and every rule is checked without returning early, so all
        // missing fields are flagged at once before the method bails out.
        saveBtn.setOnAction(e -> {
            boolean valid = true;
            ffName.clearError(); ffUsername.clearError();
            ffEmail.clearError();
            if (ffPasswordRef != null) ffPasswordRef.clearError();

            if (nameField.isEmpty()) { ffName.setError(I18n.t("customers.nameRequired")); valid = false; }
            if (usernameField.isEmpty()) { ffUsername.setError(I18n.t("customers.usernameRequired")); valid = false; }
            // In create mode an empty password blocks the save; in edit mode passwordFieldRef is
            // null and this check is skipped.
            if (passwordFieldRef != null && passwordFieldRef.isEmpty()) {
                if (ffPasswordRef != null) ffPasswordRef.setError(I18n.t("customers.passwordRequired"));
                valid = false;
            }
            // Klick-brand email requirement.
            if (AppConfig.isKlick() && emailField.isEmpty()) {
                ffEmail.setError(I18n.t("customers.emailRequired")); valid = false;
            }
            if (!valid) return;

            // In edit mode the table's own Customer object is updated in place.
            Customer c = customer != null ? customer : new Customer();
            c.setPhotographername(nameField.getText().trim());
            c.setStudio_name(studioField.getText().trim());
            c.setContact_person_phone(phoneField.getText().trim());
            c.setEmail(emailField.getText().trim());
            c.setPhotographer_user_name(usernameField.getText().trim());
            c.setGst_number(gstField.getText().trim());
            c.setPan_number(panField.getText().trim());
            c.setAadhar_number(aadharField.getText().trim());
            // Brand and dealer always come from the current AppState, whatever the customer held
            // before.
            c.setBrand_id(state.getBrandId());
            c.setDealer_id(state.getDealerId());
            // Every save, create or edit, sends status 1.
            c.setStatus(1);

            // Courier + display_courier are sent in BOTH add and edit modes. An empty combo (the
            // courier list failed or has not loaded) keeps the customer's courier.
            Courier selCourier = courierCombo.getValue();
            // Three outcomes: an empty combo keeps the existing courier id, the placeholder with
            // id "0" sends null, and any other courier sends its own id, for example a courier
            // with id "7" sends "7".
            c.setCourier_id(selCourier == null ? c.getCourier_id()
                    : !"0".equals(selCourier.getId()) ? selCourier.getId() : null);
            // With neither button selected the value becomes an empty string, not null.
            c.setDisplay_courier(displayCourierYes.isSelected() ? "yes"
                    : displayCourierNo.isSelected() ? "no" : "");

            if (!isEdit) {
                if (passwordFieldRef != null) c.setPassword(passwordFieldRef.getText().trim());
                if (addressFieldRef != null) c.setAddress(addressFieldRef.getText().trim());
                // Each lookup id is set only when a value was chosen, so an unselected state or
                // city leaves that field unset on the new customer.
                if (countryComboRef != null && countryComboRef.getValue() != null)
                    c.setCountry_id(countryComboRef.getValue().getId());
                if (stateComboRef != null && stateComboRef.getValue() != null)
                    c.setState_id(stateComboRef.getValue().getId());
                if (cityComboRef != null && cityComboRef.getValue() != null)
                    c.setCity_id(cityComboRef.getValue().getId());
                if (zipFieldRef != null) c.setZip_code(zipFieldRef.getText().trim());
            } else {
                // Password and address are not edited here; send them as null.
                c.setPassword(null);
                c.setAddress(null);
                c.setCountry_id(null);
                c.setState_id(null);
                c.setCity_id(null);
                c.setZip_code(null);
            }

            // Edit mode updates under the original customer id; create mode posts the new object.
            CompletableFuture<ApiResponse<Object>> future = isEdit
                ? CustomerApi.updateCustomer(customer.getId(), c)
                : CustomerApi.createCustomer(c);

            // The original label is kept so both completion paths can restore it after showing the
            // saving text.
            String saveLabel = saveBtn.getText();
            saveBtn.setDisable(true);
            saveBtn.setText(I18n.t("common.saving"));
            future.thenAccept(resp -> Platform.runLater(() -> {
                saveBtn.setDisable(false);
                saveBtn.setText(saveLabel);
                if (resp.isSuccess()) {
                    // The success toast goes on the screen's window because the dialog closes
                    // right after; errors go on the dialog window since it stays open for
                    // correction.
                    if (getScene() != null && getScene().getWindow() != null)
                        Toast.success(getScene().getWindow(),
                            isEdit ? I18n.t("customers.updated") : I18n.t("customers.added"));
                    dialog.close();
                    // Reloading with the current page and search shows the added or changed row as
                    // the server returns it.
                    loadCustomers();
                } else {
                    Toast.error(dialog.getScene().getWindow(), resp.getMessage());
                }
            })).exceptionally(ex -> {
                Platform.runLater(() -> {
                    saveBtn.setDisable(false);
                    saveBtn.setText(saveLabel);
                    // The cause's message is preferred because a failed future usually wraps the
                    // real error; with neither message present the generic text is shown.
                    String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                    Toast.error(dialog.getScene().getWindow(),
                        msg != null ? msg : I18n.t("common.unexpectedError"));
                });
                return null;
            });
        });

        ScrollPane scrollPane = new ScrollPane(sections);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        VBox content = new VBox(16, scrollPane, btnBar);
        content.setPadding(new Insets(24));
        content.getStyleClass().add("card");

        // The edit dialog is shorter because it has no password field and no address section.
        double dialogWidth = 660;
        double dialogHeight = isEdit ? 560 : 720;
        Scene scene = new Scene(content, dialogWidth, dialogHeight);
        ThemeManager.applyTheme(scene);
        // Overrides the earlier setResizable(false); the minimum size keeps the dialog from being
        // shrunk below 500 by 350.
        dialog.setResizable(true);
        dialog.setMinWidth(500);
        dialog.setMinHeight(350);
        dialog.setScene(scene);
        dialog.showAndWait();
    }

    /** Two-column form grid with equal-width columns. */
    private GridPane twoColFormGrid() {
        GridPane g = new GridPane();
        g.setHgap(16);
        g.setVgap(12);
        g.setMaxWidth(Double.MAX_VALUE);
        ColumnConstraints a = new ColumnConstraints();
        // Each column takes 50 percent of the grid's width, so both columns stay equal however
        // wide their fields' contents are.
        a.setPercentWidth(50);
        a.setHgrow(Priority.ALWAYS);
        ColumnConstraints b = new ColumnConstraints();
        b.setPercentWidth(50);
        b.setHgrow(Priority.ALWAYS);
        g.getColumnConstraints().addAll(a, b);
        return g;
    }

    /** Section block: heading + section body grid. */
    private VBox formSection(String title, GridPane body) {
        Label heading = new Label(title);
        heading.getStyleClass().add("form-section-title");
        heading.setMaxWidth(Double.MAX_VALUE);
        body.setMaxWidth(Double.MAX_VALUE);
        VBox box = new VBox(10, heading, body);
        box.getStyleClass().add("form-section");
        box.setMaxWidth(Double.MAX_VALUE);
        return box;
    }

    // ------------------------------------------------------------------
    //  Helpers
    // ------------------------------------------------------------------

    private StyledTextField stf(Customer c, Function<Customer, String> getter) {
        // Text is set only for a non-null, non-empty value; a null customer or a null or empty
        // field gives a freshly constructed text field.
        String val = c != null ? getter.apply(c) : null;
        StyledTextField tf = new StyledTextField();
        if (val != null && !val.isEmpty()) tf.setText(val);
        return tf;
    }
}
