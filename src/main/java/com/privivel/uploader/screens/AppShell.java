/*
 * Hosts the signed-in part of the UI: a sidebar menu on the left, a StackPane whose first child is
 * the current screen, and an upload progress bar at the bottom. Each show method builds a fresh
 * screen and passes it, with its sidebar position, to showContent, which swaps it in and
 * highlights the matching menu item. The constructor computes those positions from the role flags
 * in AppState so they match the order in which buildSidebar adds items. A static instance field
 * lets other code reach the live shell; it is set on construction and cleared before a language
 * change, an account switch or a logout replaces the shell through ScreenNavigator. Modal dialogs
 * for shortcuts, language choice and account switching are built inline, and an account switch
 * logs in asynchronously, then rebuilds the shell on the FX thread.
 */
package com.privivel.uploader.screens;

import com.privivel.uploader.components.ConfirmDialog;
import com.privivel.uploader.components.SidebarMenu;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.components.Toast;
import com.privivel.uploader.components.UploadProgressBar;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.config.I18nService;
import com.privivel.uploader.model.Order;
import com.privivel.uploader.navigation.ScreenNavigator;
import com.privivel.uploader.storage.SessionStorage;
import com.privivel.uploader.update.UpdateService;
import com.privivel.uploader.upload.ReceiptStore;
import com.privivel.uploader.upload.UploadQueueManager;

import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main application shell — sidebar navigation (rail ↔ expanded) + content area.
 * Wraps all authenticated screens (Dashboard, NewOrder, Settings, etc.)
 */
public class AppShell extends BorderPane {

    private static final Logger log = LoggerFactory.getLogger(AppShell.class);

    /** Singleton reference — set in constructor, cleared on logout. */
    private static AppShell instance;

    /**
     * Read once per shell. Its dealer and hide-ledger flags decide which sidebar items exist, so a
     * change of user or of those flags needs a new AppShell, which is why the language and
     * account-switch paths construct one.
     */
    private final AppState state = AppState.getInstance();
    /**
     * Holds the current screen at child index 0. performSwitch can stack a loading overlay above
     * it at a higher index, which is why getCurrentContent reads index 0.
     */
    private final StackPane contentArea;
    private final SidebarMenu sidebar;

    // Sidebar menu indices — dynamic based on role
    private final int idxDashboard;
    /**
     * Each index must equal the position at which buildSidebar adds that item. A value of -1 marks
     * an item that is not added for this user; passed to showContent, it leaves the highlight
     * unchanged.
     */
    private final int idxNewOrder;
    private final int idxKioskOrder;
    private final int idxCustomers;   // dealers only, -1 otherwise
    private final int idxAddresses;
    private final int idxLedger;      // -1 if ledger hidden
    private final int idxNotifications;
    private final int idxPending;
    private final int idxReceipts;
    private final int idxSettings;    // also used for Change Password

    /**
     * Returns null before the first shell is built and between the moment a language change,
     * account switch or logout clears the field and the next constructor sets it again.
     */
    public static AppShell getInstance() {
        return instance;
    }

    public AppShell() {
        instance = this;
        getStyleClass().add("main-root");

        // Build sidebar indices
        int i = 0;
        // The counter gives each present item the next slot. For a dealer with the ledger shown
        // this yields dashboard 0, new order 1, kiosk 2, customers 3, addresses 4, ledger 5,
        // notifications 6, pending 7, receipts 8, settings 9. For a non-dealer with the ledger
        // hidden: addresses 3, notifications 4, pending 5, receipts 6, settings 7.
        idxDashboard = i++;
        idxNewOrder = i++;
        idxKioskOrder = i++;
        // Consumes a slot only when the customers item will really be added, mirroring the
        // isDealer check in buildSidebar. If one check changes and the other does not, every later
        // index points at the wrong menu item.
        idxCustomers = state.isDealer() ? i++ : -1;
        idxAddresses = i++;
        // Inverse of the dealer rule: a slot is taken only when the ledger is visible, matching
        // the !isHideLedger check in buildSidebar.
        idxLedger = state.isHideLedger() ? -1 : i++;
        idxNotifications = i++;
        idxPending = i++;
        idxReceipts = i++;
        // Logout and the collapse toggle come after Settings and get no index, because no show
        // method marks them active.
        idxSettings = i++;

        // Built after the indices are assigned because buildSidebar reads idxDashboard. Java's
        // final-field rules also require the index fields to be set before any method can observe
        // them.
        sidebar = buildSidebar();
        contentArea = new StackPane();
        contentArea.setAlignment(Pos.TOP_LEFT); // Always anchor content to top-left

        setLeft(sidebar);
        setCenter(contentArea);

        // Bottom: pill-shaped upload progress bar
        setBottom(new UploadProgressBar());

        // Register global keyboard shortcuts when scene is ready
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            // There is no scene while the constructor runs, so the key filter is attached once the
            // shell is placed into one. The method reference binds the shortcuts to this shell
            // instance.
            if (newScene != null) registerShortcuts(newScene);
        });

        // Show dashboard as default
        showDashboard();

        // Auto-resume incomplete uploads from previous session
        UploadQueueManager.getInstance().resumeIncompleteUploads();

        // Purge old receipts in background
        Thread pruner = new Thread(ReceiptStore::pruneOldReceipts, "Receipt-Pruner");
        // Daemon status keeps the pruning thread from holding the JVM open when the application
        // exits.
        pruner.setDaemon(true);
        pruner.start();

        // Check for updates
        UpdateService.checkOnStartup();
    }

    // ── Navigation ───────────────────────────────────────────────

    /** Replace the center content and update sidebar active state. */
    private void showContent(Parent screen, int menuIndex) {
        // setAll drops every existing child, including a loading overlay from performSwitch, so at
        // most one screen remains and the previous one is discarded together with its state.
        contentArea.getChildren().setAll(screen);
        // Reset alignment on new content so it doesn't center vertically
        StackPane.setAlignment(screen, Pos.TOP_LEFT);
        // A negative index, for example customers for a non-dealer, still shows the screen but
        // leaves the sidebar highlight where it was.
        if (menuIndex >= 0) sidebar.setActive(menuIndex);
    }

    public void showDashboard() {
        // Every call creates a new DashboardScreen, so filters or scroll positions from an earlier
        // visit are not kept. The same holds for every show method below.
        showContent(new DashboardScreen(), idxDashboard);
    }

    /**
     * Has no menu item or index of its own and simply reuses the dashboard path.
     */
    public void showOrders() {
        // Orders are shown on the Dashboard
        showDashboard();
    }

    public void showNewOrder() {
        showContent(new NewOrderScreen(), idxNewOrder);
    }

    /**
     * Opens the order form with reorderSource passed to the NewOrderScreen constructor, under the
     * same menu highlight as a blank new order.
     */
    public void showNewOrder(Order reorderSource) {
        showContent(new NewOrderScreen(reorderSource), idxNewOrder);
    }

    public void showKioskOrder() {
        showContent(new KioskOrderScreen(), idxKioskOrder);
    }

    /**
     * For a non-dealer, idxCustomers is -1, so the screen appears without any menu item
     * highlighted.
     */
    public void showCustomers() {
        showContent(new ManageCustomersScreen(), idxCustomers);
    }

    public void showAddresses() {
        showContent(new ManageAddressScreen(), idxAddresses);
    }

    public void showLedger() {
        // When the ledger is hidden, the call does nothing: no screen is built and the current
        // content stays.
        if (idxLedger >= 0) showContent(new ManageLedgerScreen(), idxLedger);
    }

    public void showNotifications() {
        showContent(new NotificationsScreen(), idxNotifications);
    }

    public void showPendingApprovals() {
        showContent(new PendingApprovalsScreen(), idxPending);
    }

    public void showReceipts() {
        showContent(new ReceiptsScreen(), idxReceipts);
    }

    /** Opens the Change Password screen with Settings marked active. */
    public void showChangePassword() {
        // There is no change-password item, so the Settings entry is highlighted instead.
        showContent(new ChangePasswordScreen(), idxSettings);
    }

    public void showSettings() {
        showContent(new SettingsScreen(), idxSettings);
    }

    public void showSpeedTest() {
        // Speed test accessed from Settings
        showContent(new SpeedTestScreen(), idxSettings);
    }

    // ── Sidebar ──────────────────────────────────────────────────

    private SidebarMenu buildSidebar() {
        // Header nodes are inserted at child position 0 so they come before anything the
        // SidebarMenu constructor already placed. Menu items are then appended in exactly the
        // order the idx fields assume.
        SidebarMenu menu = new SidebarMenu();

        // ── Header: logo + compact username ──
        ImageView logoView = buildLogoView();

        // Falls back to the configured short brand name when no brand has been applied to
        // AppState.
        Label brandLabel = new Label(state.getBrand() != null
                ? state.getBrand().getBrandname()
                : AppConfig.BRAND_SHORT_NAME);
        brandLabel.getStyleClass().add("text-heading");
        brandLabel.setPadding(new Insets(0, 0, 4, 14));

        Label userLabel = new Label(state.getFullName());
        userLabel.getStyleClass().add("text-muted");
        userLabel.setPadding(new Insets(0, 0, 0, 14));

        // Add "Switch Account" link if another account is saved
        List<com.privivel.uploader.model.SavedSession> savedSessions =
                SessionStorage.loadAllUserSessions();
        // Counts saved sessions that belong to a different user id. Example: two saved sessions,
        // one of them the current user, gives a count of 1 and shows the switch link; only the
        // current user's session gives 0 and hides it.
        boolean hasMultipleAccounts = savedSessions.stream()
                .filter(ss -> !ss.getUserId().equals(state.getUserId()))
                .count() >= 1;

        // With the switch link, the header nodes are wrapped in one VBox with an 8px bottom
        // margin; the spacing is 4 with a logo and 0 without. Without the link, the nodes go
        // straight into the menu and userLabel gets a 12px bottom padding instead.
        if (hasMultipleAccounts) {
            StyledButton switchBtn = StyledButton.link(I18n.t("sidebar.switchAccount"));
            switchBtn.setStyle("-fx-font-size: 11px; -fx-padding: 0 0 0 14;");
            switchBtn.setOnAction(e -> showSwitchAccountDialog());

            VBox headerBox;
            if (logoView != null) {
                headerBox = new VBox(4, logoView, brandLabel, userLabel, switchBtn);
            } else {
                headerBox = new VBox(0, brandLabel, userLabel, switchBtn);
            }
            VBox.setMargin(headerBox, new Insets(0, 0, 8, 0));
            menu.getChildren().add(0, headerBox);
            // Register all labels for theme changes
            menu.registerHeaderLabel(brandLabel);
            menu.registerHeaderLabel(userLabel);
            menu.registerHeaderLabel(switchBtn);
        } else {
            // No switch link — show userLabel normally
            userLabel.setPadding(new Insets(0, 0, 12, 14));
            if (logoView != null) {
                menu.getChildren().addAll(0, List.of(logoView, brandLabel, userLabel));
            } else {
                menu.getChildren().addAll(0, List.of(brandLabel, userLabel));
            }
            // Register for theme-based color updates
            menu.registerHeaderLabel(brandLabel);
            menu.registerHeaderLabel(userLabel);
        }

        // ── Operations ──
        menu.addItem("🏠", I18n.t("sidebar.dashboard"), "sidebar.dashboard", this::showDashboard)
            .addItem("➕", I18n.t("sidebar.newOrder"), "sidebar.newOrder", this::showNewOrder)
            .addItem("🖵", I18n.t("sidebar.kioskMode"), "sidebar.kioskMode", this::showKioskOrder);

        // ── Management ──
        if (state.isDealer()) {
            // Guarded by the same isDealer check that decided whether idxCustomers takes a slot.
            menu.addItem("👥", I18n.t("sidebar.customers"), "sidebar.customers", this::showCustomers);
        }
        // The only separator follows the addresses item, whether or not customers came before it.
        menu.addItem("📍", I18n.t("sidebar.addresses"), "sidebar.addresses", this::showAddresses)
            .addSeparator();

        // ── Financial ──
        if (!state.isHideLedger()) {
            // Guarded by the same hide-ledger flag that set idxLedger to -1.
            menu.addItem("💰", I18n.t("sidebar.ledger"), "sidebar.ledger", this::showLedger);
        }

        // ── Alerts ──
        menu.addItem("🔔", I18n.t("sidebar.notifications"), "sidebar.notifications", this::showNotifications)
            .addItem("⏳", I18n.t("sidebar.pendingApprovals"), "sidebar.pendingApprovals", this::showPendingApprovals)
            .addItem("🧾", I18n.t("sidebar.receipts"), "sidebar.receipts", this::showReceipts);

        // ── System + Logout (pushed to bottom) ──
        menu.addItem("⚙", I18n.t("sidebar.settings"), "sidebar.settings", this::showSettings)
            .addSpacer()
            .addItem("↩", I18n.t("sidebar.logout"), "sidebar.logout", this::logout)
            .addCollapseToggle();

        // Set initial active state
        menu.setActive(idxDashboard);
        return menu;
    }

    /**
     * Builds a logo ImageView for the sidebar from the display logo.
     * Returns null if no logo available.
     */
    private ImageView buildLogoView() {
        // May be null or blank, in which case no logo node is built and the header layouts below
        // use their no-logo variants.
        String displayLogo = state.getDisplayLogo();
        if (displayLogo == null || displayLogo.isBlank()) return null;

        try {
            // With background loading enabled, the constructor returns at once. Load failures then
            // show up on the image's error property, so the catch below only sees errors raised
            // during construction, such as an invalid URL.
            Image logoImage = new Image(displayLogo, true); // Background loading enabled
            ImageView logo = new ImageView(logoImage);
            // Height is fixed at 50 and the width follows the image's ratio: a 200x100 image is
            // drawn at 100x50.
            logo.setFitHeight(50);
            logo.setPreserveRatio(true);
            logo.setSmooth(true);
            logo.setCache(true);
            VBox.setMargin(logo, new Insets(4, 14, 4, 14));
            return logo;
        } catch (Exception e) {
            log.warn("Failed to load logo from {}: {}", displayLogo, e.getMessage());
            return null;
        }
    }

    /** Get the currently active content screen in the center area. */
    private Node getCurrentContent() {
        // Returns null when the area is empty, so the instanceof checks in handleGlobalKey simply
        // fail in that case.
        return contentArea.getChildren().isEmpty() ? null : contentArea.getChildren().get(0);
    }

    // ── Keyboard Shortcuts ───────────────────────────────────────

    /** Register global keyboard shortcuts on the scene. */
    private void registerShortcuts(Scene scene) {
        // A filter runs in the capture phase, before the focused control sees the key. Ctrl
        // shortcuts therefore work even while a text field has focus, and consuming the event
        // stops its delivery.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, this::handleGlobalKey);
    }

    /** Handle global keyboard events. */
    private void handleGlobalKey(KeyEvent e) {
        // Ctrl+N, Ctrl+K and Ctrl+D always navigate. Ctrl+F, Ctrl+R and Ctrl+E act only while the
        // dashboard is showing; otherwise the event is left unconsumed so the focused control
        // still receives it. Other Ctrl combinations, including Ctrl+F1, do nothing here.
        if (e.isControlDown()) {
            switch (e.getCode()) {
                case N -> { showNewOrder(); e.consume(); }
                case K -> { showKioskOrder(); e.consume(); }
                case D -> { showDashboard(); e.consume(); }
                case F -> {
                    if (getCurrentContent() instanceof DashboardScreen ds) {
                        ds.focusSearch();
                        e.consume();
                    }
                }
                case R -> {
                    if (getCurrentContent() instanceof DashboardScreen ds) {
                        ds.refresh();
                        e.consume();
                    }
                }
                case E -> {
                    if (getCurrentContent() instanceof DashboardScreen ds) {
                        ds.exportOrders();
                        e.consume();
                    }
                }
                default -> {}
            }
        } else if (e.getCode() == KeyCode.F1) {
            // Blocks in showAndWait until the dialog closes. The dialog has its own scene, so
            // while it has focus this filter does not see its keys.
            showShortcutsHelp();
            e.consume();
        }
    }

    /** Show keyboard shortcuts help dialog (theme-aware, matching app design). */
    public void showShortcutsHelp() {
        // A transparent stage combined with a transparent scene fill shows only the rounded card
        // and its drop shadow, with no window decorations.
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(javafx.stage.StageStyle.TRANSPARENT);
        dialog.setTitle(I18n.t("shortcuts.title"));
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

        // ── Title ──
        Label title = new Label(I18n.t("shortcuts.title"));
        title.getStyleClass().add("text-heading");
        title.setStyle("-fx-font-size: 18px;");

        Label desc = new Label(I18n.t("shortcuts.description"));
        desc.getStyleClass().add("text-muted");
        desc.setStyle("-fx-font-size: 12px;");

        // ── Shortcuts table ──
        String[][] shortcuts = {
            {"Ctrl + N", I18n.t("shortcuts.createNewOrder")},
            {"Ctrl + D", I18n.t("shortcuts.goToDashboard")},
            {"Ctrl + F", I18n.t("shortcuts.focusSearch")},
            {"Ctrl + R", I18n.t("shortcuts.refreshOrders")},
            {"Ctrl + E", I18n.t("shortcuts.exportCsv")},
            {"F1",       I18n.t("shortcuts.showHelp")},
            {"Escape",   I18n.t("shortcuts.closeDialogs")},
        };

        GridPane grid = new GridPane();
        grid.setHgap(24);
        grid.setVgap(2);
        grid.setPadding(new Insets(12, 0, 8, 0));

        // The shortcuts table only supplies display text, and the real bindings live in
        // handleGlobalKey, so a change to one needs the same change in the other. Each pair
        // becomes one row in grid column 0.
        for (int i = 0; i < shortcuts.length; i++) {
            // Shortcut key badge (keycap style)
            Label keyLabel = new Label(shortcuts[i][0]);
            // The colors are taken from ThemeManager's dark or light setting at the moment the
            // dialog is built.
            keyLabel.setStyle(
                "-fx-background-color: " + (ThemeManager.isDarkMode() ? "#334155" : "#f1f5f9") + "; "
                + "-fx-text-fill: " + (ThemeManager.isDarkMode() ? "#e2e8f0" : "#1e293b") + "; "
                + "-fx-font-weight: bold; "
                + "-fx-font-size: 12px; "
                + "-fx-font-family: 'Consolas', 'Courier New', monospace; "
                + "-fx-padding: 5 12; "
                + "-fx-background-radius: 6; "
                + "-fx-border-color: " + (ThemeManager.isDarkMode() ? "#475569" : "#e2e8f0") + "; "
                + "-fx-border-radius: 6; "
                + "-fx-border-width: 1; "
                + "-fx-min-width: 90; "
                + "-fx-alignment: center;"
            );

            // Action description
            Label actionLabel = new Label(shortcuts[i][1]);
            actionLabel.setStyle(
                "-fx-font-size: 13px; "
                + "-fx-text-fill: "
                + (ThemeManager.isDarkMode() ? "#cbd5e1" : "#475569") + ";"
            );

            // Alternate row background for scannability
            String rowBg = (i % 2 == 0)
                ? (ThemeManager.isDarkMode() ? "#1e293b" : "#f8fafc")
                : "transparent";
            keyLabel.setStyle(keyLabel.getStyle()
                + "-fx-background-color: " + (ThemeManager.isDarkMode() ? "#334155" : "#f1f5f9") + ";"
            );

            HBox row = new HBox(20, keyLabel, actionLabel);
            row.setAlignment(Pos.CENTER_LEFT);
            row.setPadding(new Insets(8, 14, 8, 14));
            // Rows with an even index (0, 2, 4, 6) get a tinted background and odd rows stay
            // transparent, giving alternating stripes.
            row.setStyle("-fx-background-color: " + rowBg + "; -fx-background-radius: 6;");

            grid.add(row, 0, i);
        }

        // ── Close button ──
        StyledButton closeBtn = StyledButton.secondary(I18n.t("common.close"));
        closeBtn.setOnAction(e -> dialog.close());

        HBox buttons = new HBox(closeBtn);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(12, 0, 0, 0));

        // ── Shell ──
        VBox root = new VBox(12, title, desc, grid, buttons);
        root.setPadding(new Insets(28));
        root.getStyleClass().add("card");
        root.setMinWidth(420);
        root.setMaxWidth(420);
        // Appends the shadow to whatever inline style the root already has, rather than replacing
        // it.
        root.setStyle(root.getStyle() + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 24, 0, 0, 6);");

        Scene scene = new Scene(root);
        scene.setFill(javafx.scene.paint.Color.TRANSPARENT);
        // F1 closes the dialog as well as Escape, so pressing F1 again acts as a toggle.
        scene.setOnKeyPressed(ev -> {
            if (ev.getCode() == KeyCode.ESCAPE || ev.getCode() == KeyCode.F1) dialog.close();
        });

        // The dialog's Scene is separate from the main window's and does not inherit its
        // stylesheets, so the theme has to be applied to it directly.
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        // The owner must be set before the stage is shown. It ties the modal dialog to the primary
        // stage.
        dialog.initOwner(ScreenNavigator.getInstance().getPrimaryStage());
        // Runs a nested event loop and returns only after the dialog closes.
        dialog.showAndWait();
    }

    // ── Language Selector ─────────────────────────────────────────

    /** Show language selection dialog. */
    public void showLanguageSelector() {
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(javafx.stage.StageStyle.TRANSPARENT);
        dialog.setTitle(I18n.t("language.title"));
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

        Label title = new Label(I18n.t("language.select"));
        title.getStyleClass().add("text-heading");

        VBox langList = new VBox(8);

        for (I18nService.LocaleEntry entry : I18nService.SUPPORTED_LOCALES) {
            // Marks the active locale by equality with I18nService's current locale. That flag
            // drives the bold name, the check mark and the thicker accented border.
            boolean isCurrent = entry.locale().equals(I18nService.getInstance().getCurrentLocale());

            Label nameLabel = new Label(entry.nativeName());
            nameLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: " + (isCurrent ? "bold" : "normal") + ";");

            Label engLabel = new Label(entry.englishName());
            engLabel.getStyleClass().add("text-muted");
            engLabel.setStyle("-fx-font-size: 12px;");

            VBox info = new VBox(2, nameLabel, engLabel);
            HBox.setHgrow(info, Priority.ALWAYS);

            // The current entry shows a check mark; other entries get an empty label so the row
            // layout stays the same.
            Label check = new Label(isCurrent ? "✓" : "");
            check.setStyle("-fx-font-size: 18px; -fx-text-fill: #22c55e; -fx-font-weight: bold;");

            HBox row = new HBox(12, info, check);
            row.setAlignment(Pos.CENTER_LEFT);
            row.setPadding(new Insets(12, 16, 12, 16));
            row.setStyle(
                "-fx-background-color: " + (ThemeManager.isDarkMode() ? "#1e293b" : "#f8fafc") + "; "
                + "-fx-background-radius: 8; "
                + "-fx-cursor: hand;"
                + "-fx-border-color: " + (isCurrent ? "#3b82f6" : (ThemeManager.isDarkMode() ? "#334155" : "#e2e8f0")) + "; "
                + "-fx-border-radius: 8; "
                + "-fx-border-width: " + (isCurrent ? "2" : "1") + ";"
            );

            row.setOnMouseClicked(e -> {
                // Clicking the current language, or a setLocale call that returns false, only
                // closes the dialog and changes nothing.
                if (!isCurrent && I18nService.getInstance().setLocale(entry.locale())) {
                    dialog.close();
                    // Rebuild the UI by navigating to a fresh AppShell
                    instance = null;
                    ScreenNavigator.getInstance().navigateTo(
                            AppShell::new, AppConfig.BRAND_DISPLAY_NAME, 1280, 800);
                    // navigateTo is given a 1280x800 size, and the stage is maximized straight
                    // after.
                    ScreenNavigator.getInstance().getPrimaryStage().setMaximized(true);
                } else {
                    dialog.close();
                }
            });

            langList.getChildren().add(row);
        }

        StyledButton cancelBtn = StyledButton.secondary(I18n.t("common.cancel"));
        cancelBtn.setOnAction(e -> dialog.close());

        HBox buttons = new HBox(cancelBtn);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(8, 0, 0, 0));

        VBox root = new VBox(12, title, langList, buttons);
        root.setPadding(new Insets(28));
        root.getStyleClass().add("card");
        root.setMinWidth(340);
        root.setMaxWidth(340);
        root.setStyle(root.getStyle() + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 24, 0, 0, 6);");

        Scene scene = new Scene(root);
        scene.setFill(javafx.scene.paint.Color.TRANSPARENT);
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) dialog.close();
        });

        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        dialog.initOwner(ScreenNavigator.getInstance().getPrimaryStage());
        dialog.showAndWait();
    }

    // ── Switch Account Dialog ────────────────────────────────────

    /** Show a theme-aware dialog listing available accounts to switch to. */
    private void showSwitchAccountDialog() {
        // Sessions are reloaded from storage here rather than reusing the list read in
        // buildSidebar, so the dialog reflects what is stored when it opens.
        List<com.privivel.uploader.model.SavedSession> sessions =
                SessionStorage.loadAllUserSessions();

        // Filter out current account
        List<com.privivel.uploader.model.SavedSession> others = sessions.stream()
                .filter(ss -> !ss.getUserId().equals(state.getUserId()))
                .toList();

        // When no other account remains, nothing is shown and the click has no effect.
        if (others.isEmpty()) return;

        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(javafx.stage.StageStyle.TRANSPARENT);
        dialog.setTitle(I18n.t("switchAccount.title"));
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

        Label title = new Label(I18n.t("switchAccount.title"));
        title.getStyleClass().add("text-heading");

        Label subtitle = new Label(I18n.t("switchAccount.subtitle"));
        subtitle.getStyleClass().add("text-muted");

        // ── Account list ──
        VBox accountList = new VBox(8);

        for (com.privivel.uploader.model.SavedSession s : others) {
            String displayName = s.getDisplayName();

            Label nameLabel = new Label(displayName);
            nameLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: 600;");

            // A session without an email gets an empty second line, keeping every row the same
            // height.
            Label emailLabel = new Label(s.getEmail() != null ? s.getEmail() : "");
            emailLabel.getStyleClass().add("text-muted");
            emailLabel.setStyle("-fx-font-size: 12px;");

            VBox info = new VBox(2, nameLabel, emailLabel);
            HBox.setHgrow(info, Priority.ALWAYS);

            Label avatar = new Label("👤");
            avatar.setStyle("-fx-font-size: 24px; -fx-padding: 0 8 0 0;");

            HBox row = new HBox(8, avatar, info);
            row.setAlignment(Pos.CENTER_LEFT);
            row.setPadding(new Insets(12, 16, 12, 16));
            row.setStyle(
                "-fx-background-color: " + (ThemeManager.isDarkMode() ? "#1e293b" : "#f8fafc") + "; "
                + "-fx-background-radius: 8; "
                + "-fx-cursor: hand;"
                + "-fx-border-color: " + (ThemeManager.isDarkMode() ? "#334155" : "#e2e8f0") + "; "
                + "-fx-border-radius: 8;"
            );

            // Hover effect
            row.setOnMouseEntered(e -> row.setStyle(row.getStyle().replace(
                    ThemeManager.isDarkMode() ? "#1e293b" : "#f8fafc",
                    ThemeManager.isDarkMode() ? "#334155" : "#eff6ff")));
            // Exit reverses the swap made on enter, by text replacement in the row's inline style.
            // Both colors are read from the theme at the time of each event.
            row.setOnMouseExited(e -> row.setStyle(row.getStyle().replace(
                    ThemeManager.isDarkMode() ? "#334155" : "#eff6ff",
                    ThemeManager.isDarkMode() ? "#1e293b" : "#f8fafc")));

            row.setOnMouseClicked(e -> {
                dialog.close();
                // After this dialog's event loop has ended: the upload warning opened inside it
                // would never paint, and the app would freeze.
                Platform.runLater(() -> switchToAccount(s));
            });

            accountList.getChildren().add(row);
        }

        // Cancel button
        StyledButton cancelBtn = StyledButton.secondary(I18n.t("common.cancel"));
        cancelBtn.setOnAction(e -> dialog.close());

        HBox buttons = new HBox(cancelBtn);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(8, 0, 0, 0));

        VBox root = new VBox(12, title, subtitle, accountList, buttons);
        root.setPadding(new Insets(28));
        root.getStyleClass().add("card");
        root.setMinWidth(380);
        root.setMaxWidth(380);
        root.setStyle(root.getStyle() + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 24, 0, 0, 6);");

        Scene scene = new Scene(root);
        scene.setFill(javafx.scene.paint.Color.TRANSPARENT);
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) dialog.close();
        });

        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        dialog.initOwner(ScreenNavigator.getInstance().getPrimaryStage());
        dialog.showAndWait();
    }

    // ── Account Switching ─────────────────────────────────────────

    /**
     * Switch to a different saved account seamlessly.
     * Authenticates silently (no redirect to LoginScreen) if credentials are available,
     * otherwise shows an error toast.
     */
    private void switchToAccount(com.privivel.uploader.model.SavedSession session) {
        // Without both a stored email and a stored password, no login is attempted. The error
        // toast appears only while the shell is still attached to a window.
        if (session.getEmail() == null || session.getPassword() == null) {
            if (getScene() != null && getScene().getWindow() != null) {
                Toast.error(getScene().getWindow(), I18n.t("switchAccount.incomplete"));
            }
            return;
        }

        // Warn if uploads are active — switching clears uploads
        if (UploadQueueManager.getInstance().hasActiveUploads()) {
            // The switch runs only from the confirm callback; cancelling leaves the uploads and
            // the current account untouched.
            ConfirmDialog.show(
                    I18n.t("switchAccount.title"),
                    I18n.t("switchAccount.uploadWarning"),
                    () -> performSwitch(session)
            );
            return;
        }

        // With no active uploads, the switch proceeds without asking.
        performSwitch(session);
    }

    /**
     * Perform the actual account switch — authenticate silently and refresh the shell.
     * No redirect to LoginScreen on success.
     */
    private void performSwitch(com.privivel.uploader.model.SavedSession session) {
        // Show loading indicator
        StackPane overlay = new StackPane();
        // The overlay sits above the current screen inside contentArea. On success it disappears
        // along with the replaced shell; on failure it is removed explicitly.
        overlay.setStyle("-fx-background-color: rgba(0,0,0,0.3);");
        javafx.scene.control.ProgressIndicator spinner = new javafx.scene.control.ProgressIndicator();
        spinner.setMaxSize(48, 48);
        Label switchingLabel = new Label(I18n.t("switchAccount.switching", session.getDisplayName()));
        switchingLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: white; -fx-font-weight: bold;");
        VBox loadingBox = new VBox(12, spinner, switchingLabel);
        loadingBox.setAlignment(Pos.CENTER);
        overlay.getChildren().add(loadingBox);
        contentArea.getChildren().add(overlay);

        // Configure API URL for the target account before calling login; a failed switch restores it
        String previousApiUrl = AppConfig.getApiBaseUrl();
        // A session without an API URL keeps the current base URL. The value saved in
        // previousApiUrl lets both failure paths restore it.
        if (session.getApiUrl() != null) {
            AppConfig.setApiBaseUrl(session.getApiUrl());
        }

        // Authenticate silently with stored credentials
        com.privivel.uploader.api.AuthApi.login(session.getEmail(), session.getPassword())
                .thenAccept(response -> Platform.runLater(() -> {
                    // Success needs a non-null response, a success flag and non-null items;
                    // anything else goes to the error branch. The thenAccept callback may run off
                    // the FX thread, so all UI and state work is moved onto it with runLater.
                    if (response != null && response.isSuccess() && response.getItems() != null) {
                        // ── Success: populate state and refresh shell ──
                        UploadQueueManager.getInstance().reset();
                        // The old account's upload queue and state are discarded before any field
                        // of the new user is written, so nothing from the previous account
                        // survives in AppState.
                        AppState.getInstance().clear();

                        var items = response.getItems();
                        com.privivel.uploader.model.User user = items.getUser();

                        // Populate AppState
                        AppState appState = AppState.getInstance();
                        appState.setToken(items.getAccessToken());
                        // Cleared only after the new token has been stored.
                        com.privivel.uploader.api.ApiClient.resetSessionExpiredFlag();
                        appState.setUserId(user.getId());
                        appState.setUserTypeCode(user.getUserTypeCode());
                        appState.setDealerId(user.getDealer_id());
                        appState.setPhotographerId(user.getPhotographer_id());
                        appState.setFirstName(user.getFirstname());
                        appState.setLastName(user.getLastname());
                        appState.setEmail(user.getEmail());
                        appState.setUser(user);

                        // The own-branding flag and dealer logo are copied only for user type code
                        // 4; for every other type they stay as AppState.clear left them.
                        if (user.getUserTypeCode() == 4) {
                            appState.setOwnBranding(user.isOwn_branding());
                            appState.setDealerLogo(user.getDealer_logo());
                        }

                        List<com.privivel.uploader.model.Brand> brands = user.getBrand();
                        appState.setBrands(brands);
                        // Applies the brand whose id matches the user's brand_id, or the first
                        // brand when none matches. Example: brands with ids 3 and 7 and a brand_id
                        // of 7 pick the second; a brand_id of 9 picks the first. When the list is
                        // null or empty, applyBrand is not called.
                        if (brands != null && !brands.isEmpty()) {
                            com.privivel.uploader.model.Brand activeBrand = brands.stream()
                                    .filter(b -> b.getId().equals(user.getBrand_id()))
                                    .findFirst()
                                    .orElse(brands.get(0));
                            appState.applyBrand(activeBrand);
                        }

                        // Save updated session
                        com.privivel.uploader.model.SavedSession current =
                                new com.privivel.uploader.model.SavedSession();
                        // Credentials and the API URL come from the stored session that was
                        // clicked, while the id, names and brand come from the fresh login. The
                        // record is saved both as the current session and in the per-user list.
                        current.setUserId(user.getId());
                        current.setEmail(session.getEmail());
                        current.setPassword(session.getPassword());
                        current.setFirstName(user.getFirstname());
                        current.setLastName(user.getLastname());
                        current.setApiUrl(session.getApiUrl());
                        current.setBrandId(appState.getBrandId());
                        SessionStorage.saveCurrentSession(current);
                        SessionStorage.saveUserSession(current);

                        log.info("Switched to account: {}", user.getEmail());

                        // Navigate to fresh AppShell
                        instance = null;
                        // The new shell's constructor reads the freshly filled AppState, so the
                        // sidebar indices and items follow the new user's role.
                        ScreenNavigator.getInstance().navigateTo(
                                AppShell::new, AppConfig.BRAND_DISPLAY_NAME, 1280, 800);
                        ScreenNavigator.getInstance().getPrimaryStage().setMaximized(true);
                    } else {
                        // Login failed — back to this account's server, remove loading, show error toast
                        AppConfig.setApiBaseUrl(previousApiUrl);
                        // Removing the overlay reveals the unchanged previous screen; nothing in
                        // AppState was altered on this path.
                        contentArea.getChildren().remove(overlay);
                        // The server's own message is preferred; otherwise a localized fallback
                        // naming the account is shown.
                        String msg = (response != null && response.getMessage() != null)
                                ? response.getMessage()
                                : I18n.t("switchAccount.failed", session.getDisplayName());
                        if (getScene() != null && getScene().getWindow() != null) {
                            Toast.error(getScene().getWindow(), msg);
                        }
                    }
                }))
                .exceptionally(ex -> {
                    // Catches failures of the login future itself. The thenAccept lambda only
                    // schedules the runLater task, so exceptions thrown inside that task do not
                    // reach this handler.
                    Platform.runLater(() -> {
                        AppConfig.setApiBaseUrl(previousApiUrl);
                        contentArea.getChildren().remove(overlay);
                        // Failures arriving here are usually a CompletionException wrapping the
                        // real error, so the cause's message is preferred when there is one.
                        String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                        if (getScene() != null && getScene().getWindow() != null) {
                            Toast.error(getScene().getWindow(),
                                    I18n.t("switchAccount.switchFailed", msg));
                        }
                    });
                    // Returning null completes the derived future normally; its value is not used.
                    return null;
                });
    }

    // ── Logout ───────────────────────────────────────────────────

    private void logout() {
        // The wording is chosen when Logout is clicked, so it warns if uploads are active at that
        // moment.
        String message = UploadQueueManager.getInstance().hasActiveUploads()
                ? I18n.t("logout.uploadWarning")
                : I18n.t("logout.confirm");

        // Nothing is cleared unless the user confirms. On confirm, uploads stop, then the stored
        // current session and AppState are cleared before the login view replaces the shell at
        // 1100x700.
        ConfirmDialog.show(I18n.t("logout.title"), message, () -> {
            // Clear upload queue
            UploadQueueManager.getInstance().reset();

            // Clear session
            SessionStorage.clearCurrentSession();
            AppState.getInstance().clear();

            // Clear singleton reference
            instance = null;

            // Navigate back to login
            ScreenNavigator.getInstance().navigateTo(
                    LoginView::new, AppConfig.BRAND_DISPLAY_NAME + " — Login", 1100, 700
            );
        });
    }
}
