/*
 * Drives a two-step account signup view: a brand code is first checked through AuthApi, and only
 * on success does the main form appear, with brandId stored for every later call. After that, the
 * country, state and city combos fill in a cascade, each selection clearing the levels below it
 * and loading the next from MiscApi. The state and city combos are editable and filter against
 * cached full lists. Submitting runs local validation, builds a SignupRequest whose fields depend
 * on the Dealer/Photographer toggle, and posts it to the matching endpoint. All API callbacks are
 * moved back onto the JavaFX thread with Platform.runLater before touching controls.
 */
package com.privivel.uploader.screens;

import com.privivel.uploader.api.AuthApi;
import com.privivel.uploader.api.MiscApi;
import com.privivel.uploader.components.FormField;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.StyledTextArea;
import com.privivel.uploader.components.StyledTextField;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.ApiResponse;
import com.privivel.uploader.model.BrandInfo;
import com.privivel.uploader.model.City;
import com.privivel.uploader.model.Country;
import com.privivel.uploader.model.SignupRequest;
import com.privivel.uploader.model.State;
import com.privivel.uploader.navigation.ScreenNavigator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds every control as a field so the brand check, validation, request building and cascade
 * loaders can read and reset them after construction.
 */
public class SignupScreen extends StackPane {

    private static final Logger log = LoggerFactory.getLogger(SignupScreen.class);

    // Brand step
    private StyledTextField brandCodeField;
    private Label brandStatusLabel;
    /**
     * Set only when a brand code check succeeds; buildRequest and all three loaders pass it to the
     * API, so it stays null until the main form is shown.
     */
    private String brandId;

    // Account type
    private ToggleButton dealerBtn;
    /**
     * Grouped with dealerBtn in one ToggleGroup whose listener keeps exactly one of the two
     * selected.
     */
    private ToggleButton photographerBtn;

    // Form fields
    private StyledTextField nameField;
    /**
     * Wraps businessNameField; the account type listener shows or hides this wrapper rather than
     * the bare text field, so the label and error go with it.
     */
    private FormField businessNameFormField;
    private StyledTextField businessNameField;
    private StyledTextField mobileField;
    private StyledTextField emailField;
    private StyledTextField usernameField;
    private PasswordField passwordField;
    private PasswordField confirmPasswordField;
    private StyledTextArea addressField;
    private ComboBox<Country> countryCombo;
    private ComboBox<State> stateCombo;
    private ComboBox<City> cityCombo;
    private StyledTextField zipField;

    // Cached full lists for search filtering
    private List<State> allStates = new ArrayList<>();
    /**
     * Full lists behind the searchable combos, whose items get replaced by filtered subsets; the
     * loaders assign fresh copies here, and the suppliers given to makeSearchable read the field
     * on each call, so they always see the latest list.
     */
    private List<City> allCities = new ArrayList<>();

    // Containers
    private VBox mainForm;
    private Label errorLabel;
    private StyledButton submitBtn;
    /**
     * Guards handleSubmit against a second request while one is in flight; only setLoading changes
     * it.
     */
    private boolean loading;

    // -------------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------------

    public SignupScreen() {
        buildRoot();
    }

    /**
     * Lays out a centered card with a fixed-width branding panel and a growing form panel, then
     * clips the card to rounded corners.
     */
    private void buildRoot() {
        getStyleClass().add("login-root");

        HBox card = new HBox();
        card.setMaxWidth(1060);
        card.getStyleClass().add("login-card");
        card.setSpacing(0);

        VBox left = buildLeftPanel();
        VBox right = buildRightPanel();

        HBox.setHgrow(left, Priority.NEVER);
        HBox.setHgrow(right, Priority.ALWAYS);
        card.getChildren().addAll(left, right);

        getChildren().add(card);
        StackPane.setAlignment(card, Pos.CENTER);

        // The clip's size is bound to the card, so the 24-pixel rounded corners follow the card as
        // it resizes and the children's square corners are cut off.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(card.widthProperty());
        clip.heightProperty().bind(card.heightProperty());
        clip.setArcWidth(24);
        clip.setArcHeight(24);
        card.setClip(clip);
    }

    // -------------------------------------------------------------------------
    // Left panel — branding
    // -------------------------------------------------------------------------

    private VBox buildLeftPanel() {
        // Min and max width are both 300, and the right panel has Hgrow ALWAYS, so all extra width
        // goes to the form side.
        VBox panel = new VBox(16);
        panel.setAlignment(Pos.CENTER_LEFT);
        panel.setPadding(new Insets(48));
        panel.setMinWidth(300);
        panel.setMaxWidth(300);
        panel.setStyle(
            "-fx-background-color: " + AppConfig.BRAND_PRIMARY_COLOR + ";" +
            "-fx-background-radius: 12 0 0 12;"
        );

        Label icon = new Label("⬡");
        icon.setStyle("-fx-font-size: 40px; -fx-text-fill: " + AppConfig.BRAND_ACCENT_COLOR + ";");

        Label appName = new Label(AppConfig.BRAND_SHORT_NAME);
        appName.setStyle("-fx-font-size: 26px; -fx-font-weight: bold; -fx-text-fill: #ffffff;");

        Label tagline = new Label("Uploader");
        tagline.setStyle("-fx-font-size: 26px; -fx-font-weight: bold; -fx-text-fill: " + AppConfig.BRAND_ACCENT_COLOR + ";");

        Region spacer = new Region();
        spacer.setPrefHeight(16);

        VBox bullets = new VBox(12,
            bullet("📦", I18n.t("signup.feature.register")),
            bullet("🏢", I18n.t("signup.feature.brand")),
            bullet("🔒", I18n.t("signup.feature.secure")),
            bullet("✅", I18n.t("signup.feature.start"))
        );

        // This growing spacer pushes the version label to the bottom of the panel.
        Region grow = new Region();
        VBox.setVgrow(grow, Priority.ALWAYS);

        Label version = new Label("v1.0  •  © 2026 Example Corp");
        version.setStyle("-fx-font-size: 11px; -fx-text-fill: #93c5fd;");

        panel.getChildren().addAll(icon, appName, tagline, spacer, bullets, grow, version);
        return panel;
    }

    /**
     * Builds one feature row: an emoji label and a wrapping text label, left-aligned with 10
     * pixels between them.
     */
    private HBox bullet(String emoji, String text) {
        Label e = new Label(emoji);
        e.setStyle("-fx-font-size: 14px;");
        Label t = new Label(text);
        t.setStyle("-fx-font-size: 13px; -fx-text-fill: #bfdbfe;");
        t.setWrapText(true);
        HBox row = new HBox(10, e, t);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    // -------------------------------------------------------------------------
    // Right panel — form
    // -------------------------------------------------------------------------

    private VBox buildRightPanel() {
        VBox panel = new VBox();
        panel.setStyle(
            "-fx-background-color: #ffffff;" +
            "-fx-background-radius: 0 12 12 0;"
        );
        panel.setMinWidth(520);

        // The form can be taller than the window, so it scrolls vertically; fit-to-width plus a
        // NEVER horizontal bar keeps the fields stretching to the panel width instead of scrolling
        // sideways.
        ScrollPane scroll = new ScrollPane(buildFormContent());
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.setStyle("-fx-background: transparent; -fx-background-color: transparent; -fx-border-color: transparent;");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        panel.getChildren().add(scroll);
        return panel;
    }

    /**
     * Stacks the back link, header, brand section and the main form; the main form starts out
     * hidden.
     */
    private VBox buildFormContent() {
        VBox content = new VBox(0);
        content.setPadding(new Insets(20, 40, 24, 40));

        // Back to login
        StyledButton backBtn = StyledButton.link(I18n.t("signup.backToLogin"));
        // Leaves this screen for a new LoginView; any form input is dropped with it.
        backBtn.setOnAction(e ->
            ScreenNavigator.getInstance().navigateTo(
                LoginView::new, AppConfig.BRAND_DISPLAY_NAME, 1100, 700
            )
        );
        // The negative left margin shifts the link button left so its text lines up with the other
        // content, which starts after the 40-pixel padding.
        VBox.setMargin(backBtn, new Insets(0, 0, 8, -8));

        // Header
        Label title = new Label(I18n.t("signup.title"));
        title.getStyleClass().add("login-title");
        Label subtitle = new Label(I18n.t("signup.subtitle"));
        subtitle.getStyleClass().add("login-subtitle");
        VBox header = new VBox(4, title, subtitle);
        VBox.setMargin(header, new Insets(0, 0, 12, 0));

        // Step 1 — Brand verification
        VBox brandSection = buildBrandSection();
        VBox.setMargin(brandSection, new Insets(0, 0, 6, 0));

        // Step 2 — Full form (hidden until brand verified)
        mainForm = buildMainForm();
        // Both invisible and unmanaged, so the hidden form takes no layout space;
        // validateBrandCode turns both back on together.
        mainForm.setVisible(false);
        mainForm.setManaged(false);

        content.getChildren().addAll(backBtn, header, brandSection, mainForm);
        return content;
    }

    // -------------------------------------------------------------------------
    // Brand code section
    // -------------------------------------------------------------------------

    private VBox buildBrandSection() {
        Label label = new Label(I18n.t("signup.brandCode"));
        label.getStyleClass().add("text-label");

        brandCodeField = new StyledTextField(I18n.t("signup.brandCodePrompt"));
        brandCodeField.setMaxWidth(Double.MAX_VALUE);

        StyledButton validateBtn = StyledButton.secondary(I18n.t("signup.continue"));
        // Clicking the button and pressing Enter in the field both run the same check.
        validateBtn.setOnAction(e -> validateBrandCode(validateBtn));
        brandCodeField.setOnAction(e -> validateBrandCode(validateBtn));

        HBox row = new HBox(8, brandCodeField, validateBtn);
        row.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(brandCodeField, Priority.ALWAYS);

        brandStatusLabel = new Label();
        brandStatusLabel.setWrapText(true);
        brandStatusLabel.setMaxWidth(Double.MAX_VALUE);
        brandStatusLabel.setVisible(false);
        brandStatusLabel.setManaged(false);
        VBox.setMargin(brandStatusLabel, new Insets(4, 0, 0, 0));

        return new VBox(6, label, row, brandStatusLabel);
    }

    /**
     * Checks the trimmed code locally for blank, then asks AuthApi asynchronously; success stores
     * brandId, locks the brand step, shows the form and starts the country load, while failure
     * marks the field and shows the server message.
     */
    private void validateBrandCode(StyledButton validateBtn) {
        String code = brandCodeField.getText().trim();
        if (code.isBlank()) {
            showBrandStatus(I18n.t("signup.enterBrandCode"), false);
            return;
        }
        // Clears any error style from an earlier failed attempt before the new request; the
        // failure path adds it back if this attempt fails as well.
        brandCodeField.getStyleClass().remove("text-field-error");
        // The button stays disabled with a "checking" caption until a response or an exception
        // arrives, which stops duplicate requests.
        validateBtn.setDisable(true);
        validateBtn.setText(I18n.t("signup.checking"));

        AuthApi.checkBrandCode(code).thenAccept(resp ->
            Platform.runLater(() -> {
                // Runs on the FX thread via runLater because the future may complete on another
                // thread, and JavaFX controls must only be changed on the FX thread.
                validateBtn.setDisable(false);
                validateBtn.setText(I18n.t("signup.continue"));
                if (resp != null && resp.isSuccess() && resp.getItems() != null) {
                    BrandInfo brand = resp.getItems();
                    brandId = brand.getId();
                    showBrandStatus(I18n.t("signup.registeringWith", brand.getDisplayName()), true);
                    // Locking both the field and the button on success means the brand cannot be
                    // changed later, so brandId stays fixed for the rest of the signup.
                    brandCodeField.setDisable(true);
                    validateBtn.setDisable(true);
                    mainForm.setVisible(true);
                    mainForm.setManaged(true);
                    // Loaded only here, after brandId is set, because the country request is
                    // scoped to the brand.
                    loadCountries();
                } else {
                    // Prefers the server's message; falls back to a generic invalid-brand text
                    // when the response or its message is null.
                    String msg = resp != null && resp.getMessage() != null ? resp.getMessage() : I18n.t("signup.invalidBrand");
                    showBrandStatus(msg, false);
                    brandCodeField.getStyleClass().add("text-field-error");
                }
            })
        ).exceptionally(ex -> {
            // A failed future (for example a network error) reaches this branch instead of
            // thenAccept, so the button is restored here as well.
            Platform.runLater(() -> {
                validateBtn.setDisable(false);
                validateBtn.setText(I18n.t("signup.continue"));
                showBrandStatus(I18n.t("signup.connectionError"), false);
            });
            return null;
        });
    }

    /**
     * Shows the brand status line in green for success or red for failure, and makes it take
     * layout space on first use.
     */
    private void showBrandStatus(String msg, boolean success) {
        brandStatusLabel.setText(msg);
        brandStatusLabel.setStyle(success
            ? "-fx-text-fill: #15803d; -fx-font-size: 12px;"
            : "-fx-text-fill: #b91c1c; -fx-font-size: 12px;"
        );
        brandStatusLabel.setVisible(true);
        brandStatusLabel.setManaged(true);
    }

    // -------------------------------------------------------------------------
    // Main signup form
    // -------------------------------------------------------------------------

    private VBox buildMainForm() {
        // Builds every signup control, wires the location cascade and the submit button, and
        // arranges them in rows, mostly two columns, in a fixed order.
        VBox form = new VBox(10);
        VBox.setMargin(form, new Insets(10, 0, 0, 0));

        // Divider
        Region line = new Region();
        line.setStyle("-fx-background-color: #e2e8f0; -fx-pref-height: 1px;");
        VBox.setMargin(line, new Insets(0, 0, 4, 0));

        // --- Business name (shown only for Dealer) ---
        businessNameField = compact(new StyledTextField(I18n.t("signup.businessName") + "..."));
        businessNameFormField = FormField.of(I18n.t("signup.businessName"), businessNameField).required();
        // Visible from the start because the Dealer toggle is selected by default; the toggle
        // listener hides it for Photographer.
        businessNameFormField.setVisible(true);
        businessNameFormField.setManaged(true);

        // --- Account type toggle (full width, above the 2-col row) ---
        Label typeLabel = new Label(I18n.t("signup.accountType"));
        typeLabel.getStyleClass().add("text-label");
        HBox typeRow = buildAccountTypeToggle();

        // --- Row 1: Your Name | Business Name ---
        nameField = compact(new StyledTextField(I18n.t("signup.fullName") + "..."));
        FormField nameFF = FormField.of(I18n.t("signup.fullName"), nameField).required();

        // --- Row 2: Mobile Number | Email Address ---
        mobileField = compact(new StyledTextField(I18n.t("signup.mobile") + "..."));
        FormField mobileFF = FormField.of(I18n.t("signup.mobile"), mobileField).required();

        emailField = compact(new StyledTextField(I18n.t("signup.email") + "..."));
        FormField emailFF = FormField.of(I18n.t("signup.email"), emailField).required();

        // --- Row 3: Username (full width) ---
        usernameField = compact(new StyledTextField(I18n.t("signup.username") + "..."));
        // Block spaces — username must be a single word
        usernameField.textProperty().addListener((obs, oldVal, newVal) -> {
            // Removing spaces calls setText, which fires this listener again with text that has no
            // spaces, so it stops after one extra pass; pasting "john doe" leaves "johndoe".
            if (newVal.contains(" ")) {
                usernameField.setText(newVal.replace(" ", ""));
            }
        });
        FormField usernameFF = FormField.of(I18n.t("signup.username"), usernameField)
                .required()
                .hint(I18n.t("signup.usernameHint"));

        // --- Row 4: Password | Confirm Password ---
        passwordField = new PasswordField();
        passwordField.setPromptText(I18n.t("signup.passwordPrompt"));
        passwordField.setMaxWidth(Double.MAX_VALUE);
        passwordField.setPrefHeight(30);
        passwordField.getStyleClass().add("password-field-styled");
        FormField passwordFF = FormField.of(I18n.t("signup.password"), passwordField).required();

        // --- Row 5: Address (full width) ---
        // --- Row 6: Country | Zip Code ---
        // --- Row 7: State | City ---

        addressField = new StyledTextArea(I18n.t("signup.addressLabel") + "...", 2);
        addressField.setMaxWidth(Double.MAX_VALUE);
        FormField addressFF = FormField.of(I18n.t("signup.addressLabel"), addressField).required();

        // The country list is short enough to stay non-editable, so it gets a display-only
        // converter instead of search.
        countryCombo = buildCombo(I18n.t("signup.selectCountry"));
        countryCombo.setConverter(namedConverter(Country::getName));
        FormField countryFF = FormField.of(I18n.t("signup.country"), countryCombo).required();

        stateCombo = buildCombo(I18n.t("signup.selectState"));
        // The supplier is a lambda over the field rather than the list itself, because loadStates
        // swaps in a new ArrayList.
        makeSearchable(stateCombo, State::getName, () -> allStates);
        // State and city are not marked required, and validate checks only the country.
        FormField stateFF = FormField.of(I18n.t("signup.state"), stateCombo);

        cityCombo = buildCombo(I18n.t("signup.selectCity"));
        makeSearchable(cityCombo, City::getName, () -> allCities);
        FormField cityFF = FormField.of(I18n.t("signup.city"), cityCombo);

        zipField = compact(new StyledTextField(I18n.t("signup.zipCode") + "..."));
        FormField zipFF = FormField.of(I18n.t("signup.zipCode"), zipField).required();

        // Wire cascade
        // The caches are cleared before the editors: clearing an editor refills its combo from
        // the cache, which must not bring back the old country's states or cities.
        countryCombo.setOnAction(e -> {
            // Any country change resets both lower levels, even when the new value is null, and
            // loads states only for a real selection.
            allStates.clear();
            stateCombo.getItems().clear();
            stateCombo.getEditor().clear();
            allCities.clear();
            cityCombo.getItems().clear();
            cityCombo.getEditor().clear();
            Country selected = countryCombo.getValue();
            if (selected != null) loadStates(selected.getId());
        });
        // A state change resets only the city level, then loads cities for the chosen state.
        stateCombo.setOnAction(e -> {
            allCities.clear();
            cityCombo.getItems().clear();
            cityCombo.getEditor().clear();
            State selected = stateCombo.getValue();
            if (selected != null) loadCities(selected.getId());
        });

        // Confirm password (shown in same row as password)
        confirmPasswordField = new PasswordField();
        confirmPasswordField.setPromptText(I18n.t("signup.confirmPrompt"));
        confirmPasswordField.setMaxWidth(Double.MAX_VALUE);
        confirmPasswordField.setPrefHeight(30);
        confirmPasswordField.getStyleClass().add("password-field-styled");
        FormField confirmFF = FormField.of(I18n.t("signup.confirmPassword"), confirmPasswordField).required();

        // Error label + submit
        errorLabel = new Label();
        // Starts hidden and unmanaged; showError reveals it and clearErrors hides it again.
        errorLabel.getStyleClass().addAll("alert", "alert-error");
        errorLabel.setMaxWidth(Double.MAX_VALUE);
        errorLabel.setWrapText(true);
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);

        submitBtn = StyledButton.primary(I18n.t("signup.createAccount"));
        submitBtn.setMaxWidth(Double.MAX_VALUE);
        submitBtn.getStyleClass().add("btn-full");
        VBox.setMargin(submitBtn, new Insets(4, 0, 0, 0));
        // All submission logic is in handleSubmit; the button itself is disabled while loading via
        // setLoading.
        submitBtn.setOnAction(e -> handleSubmit());

        // Assemble 2-column rows
        form.getChildren().addAll(
            line,
            typeLabel, typeRow,
            fieldRow(nameFF,     businessNameFormField),
            fieldRow(mobileFF,   emailFF),
            usernameFF,
            fieldRow(passwordFF, confirmFF),
            addressFF,
            fieldRow(countryFF,  zipFF),
            fieldRow(stateFF,    cityFF),
            errorLabel,
            submitBtn
        );
        // The business-name wrapper sits in the name row, so hiding it leaves the name field alone
        // in that row to grow into the space.
        return form;
    }

    /** Places two form fields side by side, both growing horizontally. */
    private HBox fieldRow(Node left, Node right) {
        // Places the two nodes 12 pixels apart, sharing the row width.
        HBox row = new HBox(12, left, right);
        HBox.setHgrow(left, Priority.ALWAYS);
        HBox.setHgrow(right, Priority.ALWAYS);
        return row;
    }

    /**
     * Gives text fields a shared 30-pixel height and lets them stretch to fill their row; returns
     * the same instance so it can wrap a constructor call.
     */
    private StyledTextField compact(StyledTextField tf) {
        tf.setMaxWidth(Double.MAX_VALUE);
        tf.setPrefHeight(30);
        return tf;
    }

    /**
     * Creates the two-button segmented toggle with Dealer selected, and ties the business-name
     * field's visibility to which button is chosen.
     */
    private HBox buildAccountTypeToggle() {
        ToggleGroup group = new ToggleGroup();
        dealerBtn      = styledToggle(I18n.t("signup.dealer"),       true,  group, true);
        photographerBtn = styledToggle(I18n.t("signup.photographer"), false, group, false);

        group.selectedToggleProperty().addListener((obs, oldT, newT) -> {
            // Clicking an already-selected ToggleButton deselects it and leaves the group empty;
            // selecting the old toggle again keeps one type always chosen, so
            // dealerBtn.isSelected() reliably means Dealer.
            if (newT == null) { group.selectToggle(oldT); return; }
            boolean isDealer = newT == dealerBtn;
            businessNameFormField.setVisible(isDealer);
            businessNameFormField.setManaged(isDealer);
        });

        HBox row = new HBox(0, dealerBtn, photographerBtn);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * The left flag only picks which corners are rounded ("6 0 0 6" for the left button, "0 6 6 0"
     * for the right) so the pair looks like one joined control.
     */
    private ToggleButton styledToggle(String text, boolean left, ToggleGroup group, boolean selected) {
        ToggleButton btn = new ToggleButton(text);
        btn.setToggleGroup(group);
        btn.setSelected(selected);
        btn.setPrefWidth(140);
        String radius = left ? "6 0 0 6" : "0 6 6 0";
        // Inline styles replace the whole style string, so each state writes the full set of
        // properties: blue fill for selected, white with a grey border for unselected.
        Runnable refresh = () -> {
            if (btn.isSelected()) {
                btn.setStyle("-fx-background-color: #3b82f6; -fx-text-fill: #ffffff;" +
                             "-fx-background-radius: " + radius +
                             "; -fx-border-color: #3b82f6;" +
                             "-fx-border-radius: " + radius +
                             "; -fx-font-size: 13px; -fx-cursor: default;");
            } else {
                btn.setStyle("-fx-background-color: #ffffff; -fx-text-fill: #374151;" +
                             "-fx-background-radius: " + radius +
                             "; -fx-border-color: #d1d5db;" +
                             "-fx-border-radius: " + radius +
                             "; -fx-font-size: 13px;");
            }
        };
        // Restyles on every selection change, including the automatic deselection when the other
        // button in the group is picked.
        btn.selectedProperty().addListener((obs, o, n) -> refresh.run());
        // Applies the initial style, since setSelected ran before the listener was attached and
        // did not trigger it.
        refresh.run();
        return btn;
    }

    // -------------------------------------------------------------------------
    // Submit
    // -------------------------------------------------------------------------

    private void handleSubmit() {
        // Does nothing while a request is pending or if any local check fails, so no request is
        // sent.
        if (loading) return;
        if (!validate()) return;

        setLoading(true);
        SignupRequest req = buildRequest();
        // Read once here, so the endpoint and the request fields built above both use the same
        // account type.
        boolean isDealer = dealerBtn.isSelected();

        CompletableFuture<ApiResponse<Object>> future = isDealer
            ? AuthApi.signupDealer(req)
            : AuthApi.signupPhotographer(req);

        future.thenAccept(resp ->
            Platform.runLater(() -> {
                // Cleared before checking the outcome, so the button is usable again after a
                // failure.
                setLoading(false);
                if (resp != null && resp.isSuccess()) {
                    log.info("Signup successful");
                    // On success the view is replaced by the login screen, with no separate
                    // confirmation shown here.
                    ScreenNavigator.getInstance().navigateTo(
                        LoginView::new, AppConfig.BRAND_DISPLAY_NAME, 1100, 700
                    );
                } else {
                    // Uses the server's message when one is present, otherwise a generic
                    // registration-failed text.
                    String msg = resp != null && resp.getMessage() != null
                        ? resp.getMessage()
                        : I18n.t("signup.registrationFailed");
                    showError(msg);
                }
            })
        ).exceptionally(ex -> {
            Platform.runLater(() -> {
                setLoading(false);
                showError(I18n.t("signup.connectionError"));
            });
            return null;
        });
    }

    // -------------------------------------------------------------------------
    // Validation
    // -------------------------------------------------------------------------

    private boolean validate() {
        // Every check runs instead of stopping at the first failure, so all invalid fields show
        // errors at once; ok is false if any check failed.
        boolean ok = true;
        clearErrors();
        boolean isDealer = dealerBtn.isSelected();

        if (nameField.getText().isBlank()) {
            getFormField(nameField).setError(I18n.t("signup.nameRequired")); ok = false;
        }
        // Business name is checked only for dealers, which matches when its field is visible.
        if (isDealer && businessNameField.getText().isBlank()) {
            businessNameFormField.setError(I18n.t("signup.businessRequired")); ok = false;
        }
        if (mobileField.getText().isBlank()) {
            getFormField(mobileField).setError(I18n.t("signup.mobileRequired")); ok = false;
        }
        String email = emailField.getText().trim();
        if (email.isBlank()) {
            getFormField(emailField).setError(I18n.t("signup.emailRequired")); ok = false;
        } else if (!email.contains("@") || !email.contains(".")) {
            getFormField(emailField).setError(I18n.t("signup.emailInvalid")); ok = false;
        }
        if (usernameField.getText().isBlank()) {
            getFormField(usernameField).setError(I18n.t("signup.usernameRequired")); ok = false;
        }
        String pwd = passwordField.getText();
        if (pwd.isEmpty()) {
            getFormField(passwordField).setError(I18n.t("signup.passwordRequired")); ok = false;
        } else if (pwd.length() < 6) {
            getFormField(passwordField).setError(I18n.t("signup.passwordMinLength")); ok = false;
        }
        // Compared even when the password is empty; two empty fields are equal, so only the
        // required error appears on the first field.
        if (!pwd.equals(confirmPasswordField.getText())) {
            getFormField(confirmPasswordField).setError(I18n.t("signup.passwordMismatch")); ok = false;
        }
        if (addressField.getText().isBlank()) {
            getFormField(addressField).setError(I18n.t("signup.addressRequired")); ok = false;
        }
        // The country must be picked from the list; state and city may be left empty.
        if (countryCombo.getValue() == null) {
            getFormField(countryCombo).setError(I18n.t("signup.countryRequired")); ok = false;
        }
        if (zipField.getText().isBlank()) {
            getFormField(zipField).setError(I18n.t("signup.zipRequired")); ok = false;
        }

        // Adds a summary message below the form on top of the per-field errors.
        if (!ok) showError(I18n.t("signup.fixErrors"));
        return ok;
    }

    /**
     * Copies the form into a SignupRequest; the shared fields are always set, and the name,
     * username, address and zip go into dealer-specific or photographer-specific setters.
     */
    private SignupRequest buildRequest() {
        SignupRequest req = new SignupRequest();
        req.setBrandId(brandId);
        req.setEmail(emailField.getText().trim());
        req.setPassword(passwordField.getText());
        req.setContactPersonPhone(mobileField.getText().trim());

        // Location ids are set only for values that were actually selected; for state and city,
        // text that matched no item leaves the id unset.
        Country country = countryCombo.getValue();
        if (country != null) req.setCountryId(country.getId());

        State state = stateCombo.getValue();
        if (state != null) req.setStateId(state.getId());

        City city = cityCombo.getValue();
        if (city != null) {
            req.setCityId(city.getId());
        } else if (cityCombo.isEditable() && cityCombo.getEditor().getText() != null
                && !cityCombo.getEditor().getText().isBlank()) {
            // Free-text city — no cityId required
        }

        // For dealers the full name is sent twice, as dealer name and as contact person.
        if (dealerBtn.isSelected()) {
            req.setDealerName(nameField.getText().trim());
            req.setBusinessName(businessNameField.getText().trim());
            req.setDealerUserName(usernameField.getText().trim());
            req.setDealerAddress(addressField.getText().trim());
            req.setDealerZipCode(zipField.getText().trim());
            req.setContactPerson(nameField.getText().trim());
        } else {
            req.setPhotographerName(nameField.getText().trim());
            req.setPhotographerUserName(usernameField.getText().trim());
            req.setAddress(addressField.getText().trim());
            req.setZipCode(zipField.getText().trim());
        }

        return req;
    }

    // -------------------------------------------------------------------------
    // Cascading data loading
    // -------------------------------------------------------------------------

    private void loadCountries() {
        // Shows a loading prompt and disables the combo while the brand-scoped country list is
        // fetched.
        countryCombo.setPromptText(I18n.t("common.loading"));
        countryCombo.setDisable(true);
        MiscApi.getCountries(brandId).thenAccept(resp ->
            Platform.runLater(() -> {
                countryCombo.setDisable(false);
                List<Country> items = resp.getItems();
                if (items != null && !items.isEmpty()) {
                    countryCombo.getItems().setAll(items);
                    countryCombo.setPromptText(I18n.t("signup.selectCountry"));
                } else {
                    // The prompt includes brandId so an empty list can be traced to the brand it
                    // was requested for.
                    countryCombo.setPromptText(I18n.t("signup.noCountries") + " (brandId=" + brandId + ")");
                    log.warn("loadCountries: empty response — status={}, msg={}", resp.getStatus(), resp.getMessage());
                }
            })
        ).exceptionally(ex -> {
            Platform.runLater(() -> {
                countryCombo.setDisable(false);
                countryCombo.setPromptText(I18n.t("signup.failedToLoad"));
                log.error("loadCountries error: {}", ex.getMessage(), ex);
            });
            return null;
        });
    }

    /**
     * Fetches states for the country and brand, and on success replaces the allStates cache as
     * well as the combo items; an empty result clears the cache so search finds nothing.
     */
    private void loadStates(String countryId) {
        stateCombo.setPromptText(I18n.t("common.loading"));
        stateCombo.setDisable(true);
        MiscApi.getStates(countryId, brandId).thenAccept(resp ->
            Platform.runLater(() -> {
                stateCombo.setDisable(false);
                List<State> items = resp.getItems();
                if (items != null && !items.isEmpty()) {
                    // Copied into a new list so later filtering, which replaces the combo items,
                    // never changes the cached full list.
                    allStates = new ArrayList<>(items);
                    stateCombo.getItems().setAll(items);
                    stateCombo.setPromptText(I18n.t("signup.searchState"));
                } else {
                    allStates.clear();
                    stateCombo.setPromptText(I18n.t("signup.noStates"));
                }
            })
        ).exceptionally(ex -> {
            Platform.runLater(() -> {
                stateCombo.setDisable(false);
                stateCombo.setPromptText(I18n.t("signup.failedToLoad"));
            });
            return null;
        });
    }

    /**
     * Same pattern as loadStates, one level down: fills allCities and the city combo, and clears
     * the cache when the list is empty.
     */
    private void loadCities(String stateId) {
        cityCombo.setPromptText(I18n.t("common.loading"));
        cityCombo.setDisable(true);
        MiscApi.getCities(stateId, brandId).thenAccept(resp ->
            Platform.runLater(() -> {
                cityCombo.setDisable(false);
                List<City> items = resp.getItems();
                if (items != null && !items.isEmpty()) {
                    allCities = new ArrayList<>(items);
                    cityCombo.getItems().setAll(items);
                    cityCombo.setPromptText(I18n.t("signup.searchCity"));
                } else {
                    allCities.clear();
                    cityCombo.setPromptText(I18n.t("signup.noCities"));
                }
            })
        ).exceptionally(ex -> {
            Platform.runLater(() -> {
                cityCombo.setDisable(false);
                cityCombo.setPromptText(I18n.t("signup.failedToLoad"));
            });
            return null;
        });
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /** Styled combo; non-editable unless made searchable. */
    private <T> ComboBox<T> buildCombo(String prompt) {
        // Generic so the same styling serves the Country, State and City combos; the item type is
        // inferred from the assigned field.
        ComboBox<T> combo = new ComboBox<>();
        combo.setPromptText(prompt);
        combo.setMaxWidth(Double.MAX_VALUE);
        combo.setPrefHeight(30);
        combo.getStyleClass().add("styled-combo");
        return combo;
    }

    /**
     * Makes a ComboBox searchable:
     *  - On focus: shows the full list.
     *  - On typing: filters the list to items whose name contains the typed text.
     *  - On selection: sets the value and shows only that item's name in the field.
     */
    private <T> void makeSearchable(ComboBox<T> combo, Function<T, String> nameGetter, Supplier<List<T>> allItems) {
        // Editable mode is what gives the combo a text editor; the converter and both listeners
        // below are attached to that editor.
        combo.setEditable(true);

        // Converter: T → display text (and fromString: display text → T)
        combo.setConverter(new StringConverter<T>() {
            @Override public String toString(T item)   { return item == null ? "" : nameGetter.apply(item); }
            @Override public T fromString(String s)    {
                // Maps typed text back to an item by trimmed, case-insensitive name match against
                // the full cached list; " texas " finds "Texas", and blank or unmatched text gives
                // null.
                if (s == null || s.isBlank()) return null;
                String trimmed = s.trim();
                return allItems.get().stream()
                        .filter(item -> nameGetter.apply(item).equalsIgnoreCase(trimmed))
                        .findFirst()
                        .orElse(null);
            }
        });

        // On focus gained: restore full list, select all text so user can type to replace
        combo.getEditor().focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (isFocused) {
                // Focusing restores the full list, which may have been narrowed by earlier typing.
                combo.getItems().setAll(allItems.get());
                // Select all so typing immediately replaces the existing value
                Platform.runLater(combo.getEditor()::selectAll);
            }
        });

        // On typing: filter, but skip if the text is identical to the current selection
        combo.getEditor().textProperty().addListener((obs, oldVal, newVal) -> {
            // If the typed text exactly matches the already-selected item, don't re-filter
            T current = combo.getValue();
            // Selecting an item writes its name into the editor, which fires this listener;
            // returning on an exact, case-sensitive match keeps the list from shrinking to that
            // one item.
            if (current != null && nameGetter.apply(current).equals(newVal)) return;

            // Filtering is a case-insensitive substring test; typing "an" keeps both "Kansas" and
            // "Indiana", while blank text restores the full list.
            String filter = newVal == null ? "" : newVal.trim().toLowerCase();
            List<T> all = allItems.get();
            List<T> filtered = filter.isEmpty()
                    ? all
                    : all.stream()
                         .filter(item -> nameGetter.apply(item).toLowerCase().contains(filter))
                         .toList();
            combo.getItems().setAll(filtered);
            // Opens the popup so the filtered matches are visible while typing, and only when
            // there is at least one match.
            if (!filtered.isEmpty() && !combo.isShowing()) combo.show();
        });
    }

    /** Converter for non-editable (display-only) combos. */
    private <T> StringConverter<T> namedConverter(Function<T, String> nameGetter) {
        // fromString always returns null, which fits only combos that are never editable, where no
        // text is typed in to convert.
        return new StringConverter<T>() {
            @Override public String toString(T item)  { return item == null ? "" : nameGetter.apply(item); }
            @Override public T fromString(String s)   { return null; }
        };
    }

    /**
     * Walks up the parent chain from a control to the nearest FormField wrapper, returning null
     * when none is found.
     */
    private FormField getFormField(Node control) {
        Parent p = control.getParent();
        while (p != null) {
            if (p instanceof FormField ff) return ff;
            p = p.getParent();
        }
        return null;
    }

    /**
     * Clears every field's error and hides the summary label, so validate starts each run from a
     * clean state.
     */
    private void clearErrors() {
        // Walk the mainForm tree to clear all FormFields
        mainForm.getChildren().forEach(this::clearFieldErrors);
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);
    }

    /**
     * Stops descending at a FormField, so any FormFields nested inside one would not be reached;
     * other Parents, such as the fieldRow HBoxes, are searched recursively.
     */
    private void clearFieldErrors(Node n) {
        if (n instanceof FormField ff) {
            ff.clearError();
        } else if (n instanceof Parent p) {
            p.getChildrenUnmodifiable().forEach(this::clearFieldErrors);
        }
    }

    /**
     * Unhides the summary label and lets it take layout space.
     */
    private void showError(String msg) {
        errorLabel.setText(msg);
        errorLabel.setVisible(true);
        errorLabel.setManaged(true);
    }

    /**
     * Keeps the loading flag, the button caption and the disabled state in step, so the button is
     * greyed out exactly while a submission is pending.
     */
    private void setLoading(boolean on) {
        loading = on;
        submitBtn.setText(on ? I18n.t("signup.creatingAccount") : I18n.t("signup.createAccount"));
        submitBtn.setDisable(on);
    }
}
