/*
 * Builds the sign-in screen as a two-panel card: a brand panel on the left and a form panel on the
 * right. The constructor builds the widgets, starts the entrance animation, then restores the
 * current saved session and schedules an automatic login. handleLogin validates the inputs, puts
 * the chosen API URL into AppConfig and calls AuthApi.login asynchronously. Back on the FX thread,
 * it either fills AppState and SessionStorage and opens AppShell, or shows an error. The
 * saved-session shortcuts fill the same fields and reuse handleLogin. The loading flag stops a
 * second request from starting while one is pending.
 */
package com.privivel.uploader.screens;

import com.privivel.uploader.api.ApiClient;
import com.privivel.uploader.api.AuthApi;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.StyledTextField;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.config.AppConfig.VendorEntry;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.config.I18nService;
import com.privivel.uploader.model.Brand;
import com.privivel.uploader.model.LoginResponseItems;
import com.privivel.uploader.model.SavedSession;
import com.privivel.uploader.model.User;
import com.privivel.uploader.navigation.ScreenNavigator;
import com.privivel.uploader.storage.SessionStorage;

import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login screen.
 *
 * <p>Split layout with brand panel on left, form panel on right.
 *
 * <ul>
 *   <li>Vendor/server selector (hidden unless multi-vendor mode)</li>
 *   <li>Username + password form with remember-me</li>
 *   <li>Forgot-password dialog</li>
 *   <li>"Login with [user]" session shortcuts (max 3 visible, scroll for more)</li>
 *   <li>Sign-up button → SignupScreen</li>
 *   <li>Entrance animation (fade + slide)</li>
 * </ul>
 */
public class LoginView extends StackPane {

    private static final Logger log = LoggerFactory.getLogger(LoginView.class);

    /**
     * These are maximum sizes only. The card may shrink below them, and the enclosing StackPane
     * centres it.
     */
    private static final double CARD_WIDTH  = 960;
    private static final double CARD_HEIGHT = 660;

    /**
     * The widget fields are assigned while buildRoot runs and stay null before that.
     * loadSavedSession, handleLogin and the helpers all read them, so none of these may run
     * earlier.
     */
    private StyledTextField    emailField;
    private PasswordField      passwordField;
    private ComboBox<VendorEntry> serverCombo;
    private CheckBox           rememberMe;
    private Label              errorLabel;
    private StyledButton       loginBtn;
    private VBox               sessionsContainer;

    /**
     * True from the moment a request is sent until its reply is handled on the FX thread.
     * handleLogin returns at once while it is set, so the button, the Enter key and a
     * saved-session shortcut cannot overlap requests.
     */
    private boolean loading = false;

    /**
     * The order matters. buildRoot creates every field that loadSavedSession touches, and the
     * auto-login it schedules runs only after this constructor has returned.
     */
    public LoginView() {
        buildRoot();
        animateEntrance();
        loadSavedSession();
    }

    // ── Root layout ───────────────────────────────────────────────────────────

    private void buildRoot() {
        getStyleClass().add("login-root");

        // Split card container
        HBox splitLayout = new HBox();
        splitLayout.setMaxWidth(CARD_WIDTH);
        splitLayout.setMaxHeight(CARD_HEIGHT);
        splitLayout.setAlignment(Pos.CENTER);
        splitLayout.getStyleClass().add("login-card");
        splitLayout.setSpacing(0);

        // Left panel — branding
        VBox leftPanel = buildLeftPanel();
        // Right panel — form
        VBox rightPanel = buildRightPanel();

        // Both panels grow equally. Their minimum widths of 360 and 400 add up to 760, which fits
        // inside the 960 maximum card width.
        HBox.setHgrow(leftPanel, Priority.ALWAYS);
        HBox.setHgrow(rightPanel, Priority.ALWAYS);

        splitLayout.getChildren().addAll(leftPanel, rightPanel);
        getChildren().add(splitLayout);
        StackPane.setAlignment(splitLayout, Pos.CENTER);
    }

    // ── Left panel (branding) ──────────────────────────────────────────────────

    private VBox buildLeftPanel() {
        VBox panel = new VBox(16);
        panel.setAlignment(Pos.CENTER_LEFT);
        panel.setPadding(new Insets(48));
        panel.setMinWidth(360);
        // The radius 12 0 0 12 rounds only the left corners. The right panel uses 0 12 12 0, so
        // together the two panels read as one rounded card.
        panel.setStyle(
            "-fx-background-color: " + AppConfig.BRAND_PRIMARY_COLOR + ";" +
            "-fx-background-radius: 12 0 0 12;"
        );

        // Logo glyph
        Label icon = new Label("⬡");
        icon.setStyle("-fx-font-size: 44px; -fx-text-fill: " + AppConfig.BRAND_ACCENT_COLOR + ";");

        // App name
        Label appName = new Label(AppConfig.BRAND_SHORT_NAME);
        appName.setStyle("-fx-font-size: 28px; -fx-font-weight: bold; -fx-text-fill: #ffffff;");

        Label tagline = new Label("Uploader");
        tagline.setStyle("-fx-font-size: 28px; -fx-font-weight: bold; -fx-text-fill: " + AppConfig.BRAND_ACCENT_COLOR + ";");

        // A fixed 24 px gap between the product name and the feature list.
        Region spacer = new Region(); spacer.setPrefHeight(24);

        // Feature bullets
        VBox features = new VBox(14,
            featureBullet("⚡", I18n.t("login.feature.fastUploads")),
            featureBullet("🔒", I18n.t("login.feature.secure")),
            featureBullet("📊", I18n.t("login.feature.tracking")),
            featureBullet("🔄", I18n.t("login.feature.autoRetry")));

        // This spacer takes all leftover height, which pins the version label to the bottom of the
        // panel.
        Region bottomSpacer = new Region();
        VBox.setVgrow(bottomSpacer, Priority.ALWAYS);

        Label version = new Label("v" + AppConfig.APP_VERSION + "  •  © 2026 " + AppConfig.BRAND_COPYRIGHT);
        version.setStyle("-fx-font-size: 11px; -fx-text-fill: " + AppConfig.BRAND_ACCENT_COLOR + ";");

        panel.getChildren().addAll(icon, appName, tagline, spacer, features, bottomSpacer, version);
        return panel;
    }

    /**
     * Returns one row made of an emoji label and a text label in the accent colour, used for the
     * feature list.
     */
    private HBox featureBullet(String emoji, String text) {
        Label e = new Label(emoji); e.setStyle("-fx-font-size: 16px;");
        Label t = new Label(text);  t.setStyle("-fx-font-size: 14px; -fx-text-fill: " + AppConfig.BRAND_ACCENT_COLOR + ";");
        HBox row = new HBox(12, e, t);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    // ── Right panel (form) ────────────────────────────────────────────────────

    private VBox buildRightPanel() {
        VBox panel = new VBox(0);
        panel.setAlignment(Pos.CENTER);
        panel.setPadding(new Insets(48, 52, 48, 52));
        panel.setMinWidth(400);
        panel.setStyle(
            "-fx-background-color: #ffffff;" +
            "-fx-background-radius: 0 12 12 0;"
        );

        // Language selector — top right of right panel
        ComboBox<I18nService.LocaleEntry> langCombo = new ComboBox<>();
        // The combo lists every supported locale and starts on the one currently in use.
        langCombo.getItems().addAll(I18nService.SUPPORTED_LOCALES);
        langCombo.setValue(I18nService.getInstance().getCurrentLocaleEntry());
        langCombo.getStyleClass().add("styled-combo");
        langCombo.setPrefWidth(120);
        langCombo.setOnAction(e -> {
            I18nService.LocaleEntry selected = langCombo.getValue();
            if (selected != null) {
                // setLocale reports whether the locale actually changed, so picking the current
                // language again does nothing. On a change, a fresh LoginView replaces this one,
                // because every label takes its text from I18n.t only once, at build time.
                boolean changed = I18nService.getInstance().setLocale(selected.locale());
                if (changed) {
                    // Rebuild login view in new language
                    ScreenNavigator.getInstance().navigateTo(LoginView::new,
                        AppConfig.BRAND_DISPLAY_NAME + " — Login", 1100, 700);
                }
            }
        });
        HBox langBar = new HBox(langCombo);
        langBar.setAlignment(Pos.CENTER_RIGHT);

        // Spacer to center form vertically
        Region topSpacer = new Region();
        Region botSpacer = new Region();
        // The top and bottom spacers split the spare height equally, which centres the header,
        // form, footer and sessions block between the language bar and the bottom edge.
        VBox.setVgrow(topSpacer, Priority.ALWAYS);
        VBox.setVgrow(botSpacer, Priority.ALWAYS);

        // Sessions section
        sessionsContainer = new VBox(0);
        // The container must exist before it is filled. It stays in the panel as the same node, so
        // a later refresh after a deletion only swaps its children.
        refreshSavedSessionsSection();

        panel.getChildren().addAll(
                langBar,
                topSpacer,
                buildFormHeader(),
                buildForm(),
                buildFormFooter(),
                sessionsContainer,
                botSpacer);

        return panel;
    }

    // ── Form header ────────────────────────────────────────────────────────────

    private VBox buildFormHeader() {
        Label title = new Label(I18n.t("login.title"));
        title.getStyleClass().add("login-title");

        Label subtitle = new Label(I18n.t("login.subtitle"));
        subtitle.getStyleClass().add("login-subtitle");

        VBox header = new VBox(6, title, subtitle);
        header.setAlignment(Pos.CENTER_LEFT);
        // Leaves 24 px between the heading and the first form field.
        VBox.setMargin(header, new Insets(0, 0, 24, 0));
        return header;
    }

    // ── Form ──────────────────────────────────────────────────────────────────

    private VBox buildForm() {
        // — Server selector —
        Label serverLabel = new Label(I18n.t("login.server"));
        serverLabel.getStyleClass().add("text-label");

        serverCombo = new ComboBox<>();
        serverCombo.setMaxWidth(Double.MAX_VALUE);
        serverCombo.setEditable(false);
        serverCombo.getStyleClass().add("styled-combo");
        serverCombo.setPromptText(I18n.t("login.server.prompt"));
        // Shows each vendor by its name and an empty string when nothing is selected. fromString
        // is never needed because the combo is not editable.
        serverCombo.setConverter(new StringConverter<>() {
            @Override public String toString(VendorEntry v) { return v == null ? "" : v.name(); }
            @Override public VendorEntry fromString(String s) { return null; }
        });
        // A listener, not onAction: the combo fires no action before it has a skin, as while this view is built.
        serverCombo.valueProperty().addListener((obs, old, v) -> {
            // Any selection, including the initial one made by loadVendorList, writes that
            // vendor's API URL into AppConfig straight away, before any login attempt.
            if (v != null) AppConfig.setApiBaseUrl(v.apiurl());
        });
        // This must run after the listener is attached so that the default selection also updates
        // AppConfig.
        loadVendorList();

        // Hide server selector if not multi-vendor mode
        if (!AppConfig.isMultiVendorMode()) {
            serverLabel.setVisible(false); serverLabel.setManaged(false);
            serverCombo.setVisible(false); serverCombo.setManaged(false);
        }

        // — Email / Username —
        Label emailLabel = new Label(I18n.t("login.username"));
        emailLabel.getStyleClass().add("text-label");

        emailField = new StyledTextField(I18n.t("login.username.prompt"));
        emailField.setMaxWidth(Double.MAX_VALUE);

        // — Password —
        Label passwordLabel = new Label(I18n.t("login.password"));
        passwordLabel.getStyleClass().add("text-label");

        passwordField = new PasswordField();
        passwordField.setPromptText("••••••••");
        passwordField.getStyleClass().add("password-field-styled");
        passwordField.setMaxWidth(Double.MAX_VALUE);

        // — Remember me + Forgot —
        rememberMe = new CheckBox(I18n.t("login.rememberMe"));
        rememberMe.getStyleClass().add("text-small");

        StyledButton forgotBtn = StyledButton.link(I18n.t("login.forgotPassword"));
        forgotBtn.setOnAction(e -> handleForgotPassword());

        // This spacer pushes the forgot-password link to the right edge of the row.
        Region sp = new Region();
        HBox.setHgrow(sp, Priority.ALWAYS);
        HBox rememberRow = new HBox(rememberMe, sp, forgotBtn);
        rememberRow.setAlignment(Pos.CENTER_LEFT);
        VBox.setMargin(rememberRow, new Insets(2, 0, 0, 0));

        // — Error label —
        errorLabel = new Label();
        errorLabel.getStyleClass().addAll("alert", "alert-error");
        errorLabel.setMaxWidth(Double.MAX_VALUE);
        errorLabel.setWrapText(true);
        // The label starts out both invisible and unmanaged, so it takes no layout space until
        // showError reveals it.
        errorLabel.setVisible(false); errorLabel.setManaged(false);
        VBox.setMargin(errorLabel, new Insets(4, 0, 4, 0));

        // — Sign in button —
        loginBtn = StyledButton.primary(I18n.t("login.signIn"));
        loginBtn.setMaxWidth(Double.MAX_VALUE);
        loginBtn.getStyleClass().add("btn-full");
        VBox.setMargin(loginBtn, new Insets(18, 0, 0, 0));
        loginBtn.setOnAction(e -> handleLogin());

        // Enter key triggers login
        passwordField.setOnAction(e -> handleLogin());

        // The form lays out its children in this order with 10 px between them. Hidden server
        // controls leave no gap because they are unmanaged.
        return new VBox(10,
                serverLabel, serverCombo,
                emailLabel, emailField,
                passwordLabel, passwordField,
                rememberRow,
                errorLabel,
                loginBtn);
    }

    // ── Footer divider + sign-up ──────────────────────────────────────────────

    private VBox buildFormFooter() {
        // Two 1 px lines that grow to fill the row on either side of the "or" label.
        Region leftLine  = new Region(); leftLine.setStyle("-fx-background-color: #e2e8f0; -fx-pref-height: 1px;"); HBox.setHgrow(leftLine, Priority.ALWAYS);
        Label  orLabel   = new Label(I18n.t("common.or")); orLabel.getStyleClass().add("divider-label");
        Region rightLine = new Region(); rightLine.setStyle("-fx-background-color: #e2e8f0; -fx-pref-height: 1px;"); HBox.setHgrow(rightLine, Priority.ALWAYS);
        HBox divider     = new HBox(leftLine, orLabel, rightLine); divider.setAlignment(Pos.CENTER);
        VBox.setMargin(divider, new Insets(20, 0, 12, 0));

        StyledButton signupBtn = StyledButton.secondary(I18n.t("login.createAccount"));
        signupBtn.setMaxWidth(Double.MAX_VALUE); signupBtn.getStyleClass().add("btn-full");
        // Opens SignupScreen at 900 by 700, replacing this view.
        signupBtn.setOnAction(e -> ScreenNavigator.getInstance().navigateTo(SignupScreen::new, AppConfig.BRAND_DISPLAY_NAME + " — Sign Up", 900, 700));

        return new VBox(0, divider, signupBtn);
    }

    // ── Saved sessions section ────────────────────────────────────────────────

    private void refreshSavedSessionsSection() {
        // The container is cleared first so that repeated calls, such as after a deletion, do not
        // stack duplicate rows.
        sessionsContainer.getChildren().clear();
        List<SavedSession> sessions = SessionStorage.loadAllUserSessions();
        // With no stored sessions the container stays empty, so neither the header nor any rows
        // appear.
        if (sessions.isEmpty()) return;

        Label header = new Label(I18n.t("login.loginWith"));
        header.getStyleClass().add("divider-label");
        VBox.setMargin(header, new Insets(20, 0, 8, 0));

        VBox rows = new VBox(6);
        for (SavedSession s : sessions) {
            // The button text is built from the names. For example, first name "Ana" with no last
            // name gives "Ana", and "Ana" with "Lee" gives "Ana Lee". A null or blank first name
            // falls back to the email.
            String name = s.getFirstName() != null && !s.getFirstName().isBlank()
                    ? s.getFirstName() + (s.getLastName() != null ? " " + s.getLastName() : "")
                    : s.getEmail();

            StyledButton userBtn = StyledButton.secondary(name);
            userBtn.setMaxWidth(Double.MAX_VALUE); HBox.setHgrow(userBtn, Priority.ALWAYS);
            // Each lambda captures its own session, so every button logs in or deletes only its
            // own entry.
            userBtn.setOnAction(e -> loginWithSession(s));

            StyledButton deleteBtn = StyledButton.link("×");
            deleteBtn.setStyle("-fx-text-fill: #94a3b8; -fx-font-size: 16px;");
            deleteBtn.setOnAction(e -> deleteSessionEntry(s));

            HBox row = new HBox(6, userBtn, deleteBtn);
            row.setAlignment(Pos.CENTER_LEFT);
            rows.getChildren().add(row);
        }

        // Rows are wrapped in a scroll pane only when there are more than three. For example, four
        // sessions go into a pane capped at 130 px high with a vertical bar as needed, while three
        // or fewer are added directly.
        if (sessions.size() > 3) {
            javafx.scene.control.ScrollPane scrollPane = new javafx.scene.control.ScrollPane(rows);
            scrollPane.setFitToWidth(true);
            scrollPane.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
            scrollPane.setVbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.AS_NEEDED);
            scrollPane.setMaxHeight(130); scrollPane.setPrefHeight(130);
            scrollPane.setStyle("-fx-background: transparent; -fx-background-color: transparent; -fx-border-color: transparent;");
            sessionsContainer.getChildren().addAll(header, scrollPane);
        } else {
            sessionsContainer.getChildren().addAll(header, rows);
        }
    }

    /**
     * Fills the form from a stored session and submits it. When the session carries an API URL,
     * that URL is put into AppConfig and the vendor with an equal URL is selected, if one exists.
     * Email and password are overwritten only when they are non-null. The remember-me box is left
     * as it is.
     */
    private void loginWithSession(SavedSession session) {
        if (session.getApiUrl() != null) {
            AppConfig.setApiBaseUrl(session.getApiUrl());
            serverCombo.getItems().stream()
                    .filter(v -> v.apiurl().equals(session.getApiUrl()))
                    .findFirst().ifPresent(serverCombo::setValue);
        }
        if (session.getEmail()    != null) emailField.setText(session.getEmail());
        if (session.getPassword() != null) passwordField.setText(session.getPassword());
        handleLogin();
    }

    private void deleteSessionEntry(SavedSession session) {
        // The entry is removed by user id. If the same user is also the current session, that
        // session is cleared too, so the next start does not log in automatically. The list is
        // then rebuilt.
        SessionStorage.deleteUserSession(session.getUserId());
        SavedSession current = SessionStorage.loadCurrentSession();
        if (current != null && session.getUserId().equals(current.getUserId()))
            SessionStorage.clearCurrentSession();
        refreshSavedSessionsSection();
    }

    // ── Login logic ────────────────────────────────────────────────────────────

    private void handleLogin() {
        if (loading) return;

        // The email is trimmed but the password is not, so leading and trailing spaces count as
        // part of the password.
        String email    = emailField.getText().trim();
        String password = passwordField.getText();
        VendorEntry vendor = serverCombo.getValue();
        // The selected vendor's URL takes priority. With no vendor selected, the URL already held
        // in AppConfig is used.
        String apiUrl   = vendor != null ? vendor.apiurl() : AppConfig.getApiBaseUrl();

        // Validate
        if (apiUrl.isBlank()) {
            showError(I18n.t("login.error.noServer"));
            if (serverCombo.isVisible()) shakeNode(serverCombo);
            return;
        }
        if (email.isBlank()) {
            showError(I18n.t("login.error.noUsername"));
            // The error mark on the username field stays until hideError clears it at the start of
            // the next valid attempt.
            emailField.setError(true);
            shakeNode(emailField);
            return;
        }
        if (password.isEmpty()) {
            showError(I18n.t("login.error.noPassword"));
            shakeNode(passwordField);
            return;
        }

        // AppConfig is set to the validated URL before the request, so it matches the URL that is
        // later saved with the session.
        AppConfig.setApiBaseUrl(apiUrl);
        hideError();
        // Disables the button and inputs and sets the loading flag. Every path below clears it
        // again first.
        setLoading(true);

        // Async API call
        AuthApi.login(email, password).thenAccept(response -> Platform.runLater(() -> {
            setLoading(false);

            // A null response counts as a connection failure. Nothing is stored, and the form
            // becomes usable again.
            if (response == null) {
                showError(I18n.t("login.error.connection"));
                return;
            }

            if (response.isSuccess() && response.getItems() != null) {
                LoginResponseItems items = response.getItems();
                User user = items.getUser();

                // Validate user type
                if (user.getUserTypeCode() != 4 && user.getUserTypeCode() != 6) {
                    showError(I18n.t("login.error.accountType"));
                    return;
                }

                // Store in AppState
                AppState state = AppState.getInstance();
                state.setToken(items.getAccessToken());
                // Clears ApiClient's session-expired flag once the new token is in AppState.
                ApiClient.resetSessionExpiredFlag();
                state.setUserId(user.getId());
                state.setUserTypeCode(user.getUserTypeCode());
                state.setDealerId(user.getDealer_id());
                state.setPhotographerId(user.getPhotographer_id());
                state.setFirstName(user.getFirstname());
                state.setLastName(user.getLastname());
                state.setEmail(user.getEmail());
                state.setUser(user);

                // Dealer-specific
                if (user.getUserTypeCode() == 4) {
                    state.setOwnBranding(user.isOwn_branding());
                    state.setDealerLogo(user.getDealer_logo());
                }

                // Brands
                List<Brand> brands = user.getBrand();
                state.setBrands(brands);
                Brand activeBrand = null;
                if (brands != null && !brands.isEmpty()) {
                    // The active brand is the one whose id equals the user's brand_id, otherwise
                    // the first brand. For example, brands with ids 7 and 9 and brand_id 9 give 9,
                    // while brand_id 3 gives 7. A null or empty list applies no brand and saves a
                    // null brandId.
                    activeBrand = brands.stream()
                            .filter(b -> b.getId().equals(user.getBrand_id()))
                            .findFirst().orElse(brands.get(0));
                    state.applyBrand(activeBrand);
                }

                // Save session
                if (rememberMe.isSelected()) {
                    SavedSession session = new SavedSession();
                    session.setUserId(user.getId());
                    session.setEmail(email);
                    session.setPassword(password);
                    session.setFirstName(user.getFirstname());
                    session.setLastName(user.getLastname());
                    session.setApiUrl(apiUrl);
                    session.setBrandId(activeBrand != null ? activeBrand.getId() : null);
                    SessionStorage.saveCurrentSession(session);
                    SessionStorage.saveUserSession(session);
                } else {
                    SessionStorage.clearCurrentSession();
                }

                log.info("Login successful: {}", user.getEmail());

                // Navigate to main shell
                ScreenNavigator.getInstance().navigateTo(AppShell::new,
                        AppConfig.BRAND_DISPLAY_NAME, 1280, 800);
                ScreenNavigator.getInstance().getPrimaryStage().setMaximized(true);

            } else {
                // The server's own message is preferred, and the generic credentials text is used
                // only when the server sends none.
                showError(response.getMessage() != null ? response.getMessage()
                        : I18n.t("login.error.credentials"));
                shakeNode(passwordField);
            }
        })).exceptionally(ex -> {
            Platform.runLater(() -> {
                setLoading(false);
                log.error("Login error: {}", ex.getMessage());
                String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                showError(I18n.t("login.error.connectionError", msg));
            });
            return null;
        });
    }

    private void handleForgotPassword() {
        String prefill = emailField.getText().trim();
        // Opens the dialog owned by this view's window, prefilled with the trimmed username. This
        // needs the view to be in a scene, which holds whenever its link can be clicked.
        ForgotPasswordDialog.show(getScene().getWindow(), prefill);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void loadVendorList() {
        // Selects the vendor whose URL equals the URL currently in AppConfig, otherwise the first
        // vendor. With an empty list nothing is selected, and handleLogin falls back to AppConfig.
        List<VendorEntry> vendors = AppConfig.getVendors();
        serverCombo.getItems().setAll(vendors);
        String lastUrl = AppConfig.getApiBaseUrl();
        vendors.stream().filter(v -> v.apiurl().equals(lastUrl))
                .findFirst().ifPresentOrElse(serverCombo::setValue,
                        () -> { if (!vendors.isEmpty()) serverCombo.setValue(vendors.get(0)); });
    }

    /**
     * Restores the current saved session into the form and ticks remember-me, so a successful
     * auto-login saves it again. Without a current session the form stays empty.
     */
    private void loadSavedSession() {
        SavedSession session = SessionStorage.loadCurrentSession();
        if (session == null) return;

        if (session.getApiUrl() != null) {
            AppConfig.setApiBaseUrl(session.getApiUrl());
            serverCombo.getItems().stream()
                    .filter(v -> v.apiurl().equals(session.getApiUrl()))
                    .findFirst().ifPresent(serverCombo::setValue);
        }
        if (session.getEmail()    != null) emailField.setText(session.getEmail());
        if (session.getPassword() != null) passwordField.setText(session.getPassword());
        rememberMe.setSelected(true);

        // Auto-login
        Platform.runLater(this::handleLogin);
    }

    /**
     * Swaps the button text and disables the button, username, password and server combo. The
     * remember-me box and the forgot-password link stay enabled.
     */
    private void setLoading(boolean isLoading) {
        loading = isLoading;
        loginBtn.setText(isLoading ? I18n.t("login.signingIn") : I18n.t("login.signIn"));
        loginBtn.setDisable(isLoading);
        emailField.setDisable(isLoading);
        passwordField.setDisable(isLoading);
        serverCombo.setDisable(isLoading);
    }

    private void showError(String msg) {
        // Removes the success and info variants and re-adds alert-error if it is missing, so the
        // label always uses the error style. Each call restarts the 200 ms fade from fully
        // transparent.
        errorLabel.getStyleClass().removeAll("alert-success", "alert-info");
        if (!errorLabel.getStyleClass().contains("alert-error"))
            errorLabel.getStyleClass().add("alert-error");
        errorLabel.setText(msg);
        errorLabel.setVisible(true); errorLabel.setManaged(true);
        FadeTransition ft = new FadeTransition(Duration.millis(200), errorLabel);
        ft.setFromValue(0); ft.setToValue(1); ft.play();
    }

    private void hideError() {
        errorLabel.setVisible(false); errorLabel.setManaged(false);
        // Hiding the error also clears the username field's error mark that the empty-username
        // check set.
        emailField.setError(false);
    }

    // ── Animations ────────────────────────────────────────────────────────────

    private void shakeNode(javafx.scene.Node node) {
        // Each leg moves the node 8 px and lasts 60 ms. Six auto-reversing cycles make three
        // out-and-back moves over 360 ms. The finish handler puts translateX back to 0 in any
        // case.
        TranslateTransition shake = new TranslateTransition(Duration.millis(60), node);
        shake.setByX(8); shake.setCycleCount(6); shake.setAutoReverse(true);
        shake.setOnFinished(e -> node.setTranslateX(0));
        shake.play();
    }

    private void animateEntrance() {
        // The clip follows the view's size, so content sliding up from 20 px below is not drawn
        // outside the view's bounds.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(widthProperty());
        clip.heightProperty().bind(heightProperty());
        setClip(clip);

        // The fade and the slide run at the same time for 400 ms, taking the view from transparent
        // and 20 px low to fully visible in place.
        FadeTransition fade = new FadeTransition(Duration.millis(400), this);
        fade.setFromValue(0); fade.setToValue(1);

        TranslateTransition slide = new TranslateTransition(Duration.millis(400), this);
        slide.setFromY(20); slide.setToY(0);

        fade.play(); slide.play();
    }
}
