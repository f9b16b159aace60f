package com.privivel.uploader.screens;
import com.privivel.uploader.components.SearchableComboBox;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.ThemeManager;
import com.privivel.uploader.components.Toast;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.CartItem;
import com.privivel.uploader.model.FixedField;
import com.privivel.uploader.model.Order;
import com.privivel.uploader.model.OrderTemplate;
import com.privivel.uploader.model.Product;
import com.privivel.uploader.model.ProductCategory;
import com.privivel.uploader.model.Submaster;
import com.privivel.uploader.navigation.ScreenNavigator;
import com.privivel.uploader.storage.TemplateStorage;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewOrderScreen extends BorderPane {
    private static final Logger log = LoggerFactory.getLogger(NewOrderScreen.class);

    private final AppState state = AppState.getInstance();

    private SearchableComboBox<ProductCategory> categoryCombo;
    private SearchableComboBox<Product> productCombo;
    private Spinner<Integer> quantitySpinner;
    private TextArea noteArea;

    private SearchableComboBox<FixedField> sizeCombo;
    private SearchableComboBox<FixedField> coverCombo;
    private SearchableComboBox<FixedField> padCombo;
    private SearchableComboBox<FixedField> bagCombo;
    private SearchableComboBox<FixedField> laminationCombo;

    private Order reorderSource;

    /** Apply multilevel dynamic field values one level at a time, deferring each next level for cascading combos. */
    private void applyNextMultiLevelValue(FlowPane multiFlow, java.util.List<String> values, int index) {
        // Recursion stops once every value has been applied, so an empty list does nothing and
        // never touches the combos.
        if (index >= values.size()) return;

        String targetValue = values.get(index);
        ComboBox<Submaster.SubMasterDetail> targetCombo = null;

        // Walk the FlowPane from END to START to find the last combo.
        for (int i = multiFlow.getChildren().size() - 1; i >= 0; i--) {
            Node cell = multiFlow.getChildren().get(i);
            if (cell instanceof VBox cellBox) {
                for (Node child : cellBox.getChildren()) {
                    if (child instanceof ComboBox) {
                        // Unchecked cast: any ComboBox found in a cell is assumed to hold
                        // Submaster.SubMasterDetail items, so a combo of another type placed in
                        // the flow would surface as a ClassCastException later.
                        targetCombo = (ComboBox<Submaster.SubMasterDetail>) child;
                        break;
                    }
                }
                if (targetCombo != null) break;
            }
        }

        // No combo in the flow stops the whole chain; later values are not tried.
        if (targetCombo == null) {
            log.warn("Multilevel prefill [{}]: no combo found in FlowPane for value '{}'", index, targetValue);
            return;
        }

        // Match by value (name) first, then by ID as fallback.
        Submaster.SubMasterDetail matched = null;
        // The combo's user data is read only for log text; a missing Submaster logs as "?" and
        // does not block matching.
        Submaster comboSub = (Submaster) targetCombo.getUserData();
        String comboName = comboSub != null ? comboSub.getSubmastername() : "?";

        // Matching by display value comes first, so an item whose value equals another item's ID
        // wins over the ID match.
        for (Submaster.SubMasterDetail item : targetCombo.getItems()) {
            if (targetValue.equals(item.getValue())) {
                matched = item;
                log.info("Multilevel prefill [{}]: '{}' = '{}' (matched by value)", index, comboName, targetValue);
                break;
            }
        }

        // Fallback: try matching by ID
        if (matched == null) {
            // The ID is tried only when no display value matched, so prefill data may hold either
            // names or IDs.
            for (Submaster.SubMasterDetail item : targetCombo.getItems()) {
                if (targetValue.equals(item.getId())) {
                    matched = item;
                    log.info("Multilevel prefill [{}]: '{}' = '{}' (matched by ID)", index, comboName, item.getValue());
                    break;
                }
            }
        }

        if (matched != null) {
            targetCombo.setValue(matched);
            // The change handler runs by hand because setValue alone is not relied on to build the
            // next level; that handler is what makes the next combo appear.
            onMultiLevelComboChanged(targetCombo, multiFlow);
        } else {
            log.warn("Multilevel prefill [{}]: no match for '{}' in combo '{}' (items: {})",
                    index, targetValue, comboName,
                    targetCombo.getItems().stream().map(Submaster.SubMasterDetail::getValue).collect(Collectors.joining(", ")));
        }

        // Chain next level on a later pulse for cascading combos
        if (matched != null && index + 1 < values.size()) {
            // The next level is deferred to a later pulse so the combo that
            // onMultiLevelComboChanged adds has been put in the flow before it is searched.
            // Example: values ["A","B"] sets level 0 now and level 1 on the next runLater.
            Platform.runLater(() -> applyNextMultiLevelValue(multiFlow, values, index + 1));
        }
    }

    /**
     * Unlike the prefill search, this returns the first combo in flow order, the top level, or
     * null when no cell holds a combo.
     */
    private ComboBox<Submaster.SubMasterDetail> findFirstComboInFlow(FlowPane multiFlow) {
        for (Node cell : multiFlow.getChildren()) {
            if (cell instanceof VBox cellBox) {
                for (Node child : cellBox.getChildren()) {
                    if (child instanceof ComboBox<?> cb) {
                        return (ComboBox<Submaster.SubMasterDetail>) cb;
                    }
                }
            }
        }
        return null;
    }

    // ========================================================================
    // Template functionality
    // ========================================================================

    private void saveCurrentAsTemplate() {
        ProductCategory cat = categoryCombo.getValue();
        Product prod = productCombo.getValue();

        // A template needs both a category and a product; without them there is nothing to reload,
        // so the dialog never opens.
        if (cat == null || prod == null) {
            showAlert(I18n.t("newOrder.selectCategory"));
            return;
        }

        // Frameless dialog for template name
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        // A transparent stage with a transparent scene fill lets the card's rounded corners and
        // drop shadow show without a window frame.
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setTitle("Save Template");
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

        // Title
        Label dialogTitle = new Label("Save as Template");
        dialogTitle.getStyleClass().add("text-heading");

        // Description
        Label desc = new Label("Save your current product configuration as a reusable template. " +
                "Next time you create an order, load this template to auto-fill all product options instantly.");
        desc.setWrapText(true);
        desc.getStyleClass().add("text-muted");
        desc.setStyle("-fx-font-size: 12px; -fx-line-spacing: 2;");
        desc.setMaxWidth(380);

        // What's saved — info box
        VBox infoBox = new VBox(4);
        infoBox.setStyle("-fx-background-color: #f8fafc; -fx-border-color: #e2e8f0; " +
                "-fx-border-radius: 8; -fx-background-radius: 8; -fx-padding: 12;");
        Label infoTitle = new Label("What will be saved:");
        infoTitle.setStyle("-fx-font-size: 12px; -fx-font-weight: 600; -fx-text-fill: #475569;");

        // The summary lists only the fixed fields that have a value, matching the optional ID and
        // display pairs stored below.
        StringBuilder savedParts = new StringBuilder();
        savedParts.append("Category: ").append(cat.toString()).append("\n");
        savedParts.append("Product: ").append(prod.toString());
        if (sizeCombo.getValue() != null) savedParts.append("\nSize: ").append(sizeCombo.getValue().getName());
        if (coverCombo.getValue() != null) savedParts.append("\nCover: ").append(coverCombo.getValue().getName());
        if (padCombo.getValue() != null) savedParts.append("\nPad: ").append(padCombo.getValue().getName());
        if (bagCombo.getValue() != null) savedParts.append("\nBag: ").append(bagCombo.getValue().getName());
        if (laminationCombo.getValue() != null) savedParts.append("\nLamination: ").append(laminationCombo.getValue().getName());

        Label partsLabel = new Label(savedParts.toString());
        partsLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #64748b;");
        Label notSaved = new Label("Customer, files, and addresses are NOT saved in templates.");
        notSaved.setStyle("-fx-font-size: 11px; -fx-text-fill: #94a3b8; -fx-font-style: italic;");
        infoBox.getChildren().addAll(infoTitle, partsLabel, notSaved);

        // Name input
        Label nameLabel = new Label("Template Name");
        nameLabel.getStyleClass().add("text-label");
        nameLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: 600;");
        TextField nameField = new TextField();
        nameField.setPromptText("e.g., 12x36 Matte Album, Wedding Package...");
        nameField.getStyleClass().add("text-field-styled");
        nameField.setMaxWidth(Double.MAX_VALUE);
        Label nameErrorLabel = new Label();
        nameErrorLabel.setStyle("-fx-text-fill: #ef4444; -fx-font-size: 11px;");
        nameErrorLabel.setVisible(false);
        nameErrorLabel.setManaged(false);
        VBox namebox = new VBox(6, nameLabel, nameField, nameErrorLabel);

        // Buttons
        StyledButton saveBtn = StyledButton.primary("Save Template");
        saveBtn.setMaxWidth(Double.MAX_VALUE);
        saveBtn.setOnAction(e -> {
            String name = nameField.getText().trim();
            // A blank or whitespace-only name keeps the dialog open and shows the inline error
            // instead of saving.
            if (name.isEmpty()) {
                nameErrorLabel.setText("Please enter a template name.");
                nameErrorLabel.setVisible(true);
                nameErrorLabel.setManaged(true);
                return;
            }

            // Only product options, quantity and note go into the template, as the dialog text
            // says; customer, files and addresses are left out.
            OrderTemplate template = new OrderTemplate();
            template.setName(name);
            template.setBrandId(state.getBrandId());
            // The creation time is stored in epoch milliseconds.
            template.setCreatedAt(System.currentTimeMillis());
            template.setCategoryId(cat.getId());
            template.setCategoryName(cat.toString());
            template.setProductId(prod.getId());
            template.setProductName(prod.toString());
            template.setQuantity(quantitySpinner.getValue());
            template.setNote(noteArea.getText());

            if (sizeCombo.getValue() != null) {
                template.setSizeId(sizeCombo.getValue().getId());
                template.setSizeDisplay(sizeCombo.getValue().getName());
            }
            if (coverCombo.getValue() != null) {
                template.setCoverId(coverCombo.getValue().getId());
                template.setCoverDisplay(coverCombo.getValue().getName());
            }
            if (padCombo.getValue() != null) {
                template.setPadId(padCombo.getValue().getId());
                template.setPadDisplay(padCombo.getValue().getName());
            }
            if (bagCombo.getValue() != null) {
                template.setBagId(bagCombo.getValue().getId());
                template.setBagDisplay(bagCombo.getValue().getName());
            }
            if (laminationCombo.getValue() != null) {
                template.setLaminationId(laminationCombo.getValue().getId());
                template.setLaminationDisplay(laminationCombo.getValue().getName());
            }

            // Collect dynamic fields
            template.setDynamicFields(collectDynamicFields());

            // Storage is keyed per brand, the same brand ID used when loading and deleting
            // templates.
            TemplateStorage.saveTemplate(template);
            dialog.close();
            // The toast needs a window; when this screen is detached from a scene, saving still
            // happens with no message.
            if (getScene() != null && getScene().getWindow() != null) {
                Toast.success(getScene().getWindow(), "Template '" + name + "' saved!");
            }
        });

        StyledButton cancelBtn = StyledButton.ghost("Cancel");
        cancelBtn.setOnAction(e -> dialog.close());

        HBox buttonRow = new HBox(10, cancelBtn, saveBtn);
        buttonRow.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(saveBtn, Priority.ALWAYS);

        // Enter key on name field
        nameField.setOnAction(e -> saveBtn.fire());

        // Card styling
        VBox root = new VBox(16, dialogTitle, desc, infoBox, namebox, buttonRow);
        root.setPadding(new Insets(28));
        root.getStyleClass().add("card");
        root.setMinWidth(440);
        root.setMaxWidth(440);
        root.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 20, 0, 0, 4);");

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        // The owner is set before showAndWait so the modal dialog sits over the primary stage;
        // showAndWait blocks until the dialog is closed.
        dialog.initOwner(ScreenNavigator.getInstance().getPrimaryStage());
        // Focus is asked for on a later pulse, once the dialog is showing, so typing can start at
        // once.
        Platform.runLater(nameField::requestFocus);
        dialog.showAndWait();
    }

    private void showTemplateMenu(Node anchor) {
        List<OrderTemplate> templates = TemplateStorage.loadTemplates(state.getBrandId());
        // With no templates a hint toast is shown instead of an empty menu.
        if (templates.isEmpty()) {
            if (getScene() != null && getScene().getWindow() != null) {
                Toast.info(getScene().getWindow(), "No saved templates yet. Fill product options and click 'Save as Template'.");
            }
            return;
        }

        ContextMenu menu = new ContextMenu();
        menu.setStyle("-fx-background-radius: 10; -fx-padding: 6;");

        for (OrderTemplate t : templates) {
            String label = t.getName();
            if (t.getProductName() != null) label += "  •  " + t.getProductName();
            if (t.getSizeDisplay() != null) label += "  •  " + t.getSizeDisplay();

            MenuItem item = new MenuItem(label);
            // Each item captures its own template, so picking one loads exactly that entry.
            item.setOnAction(e -> loadTemplate(t));
            menu.getItems().add(item);
        }

        menu.getItems().add(new SeparatorMenuItem());
        MenuItem manageItem = new MenuItem("Manage Templates...");
        manageItem.setOnAction(e -> showManageTemplatesDialog());
        menu.getItems().add(manageItem);

        menu.show(anchor, Side.BOTTOM, 0, 4);
    }

    private void loadTemplate(OrderTemplate template) {
        // Build a reorderSource from the template's saved options
        reorderSource = new Order();
        reorderSource.setCategory_id(template.getCategoryId());

        Order.ProductRef prodRef = new Order.ProductRef();
        prodRef.setId(template.getProductId());
        prodRef.setProduct_name(template.getProductName());
        reorderSource.setProduct_id(prodRef);
        // Quantity is stored as a String on Order, so the template's number is converted.
        reorderSource.setQuantity(String.valueOf(template.getQuantity()));
        reorderSource.setNote(template.getNote());
        reorderSource.setSize_id(template.getSizeId());
        reorderSource.setCover_id(template.getCoverId());
        reorderSource.setPad_id(template.getPadId());
        reorderSource.setBag_id(template.getBagId());
        reorderSource.setLamination_id(template.getLaminationId());

        // Copy dynamic fields into reorderSource
        List<Order.OrderDynamicField> dynFields = new ArrayList<>();
        // A template with no dynamic fields still gets an empty list rather than null.
        if (template.getDynamicFields() != null) {
            for (CartItem.CartDynamicField cdf : template.getDynamicFields()) {
                Order.OrderDynamicField odf = new Order.OrderDynamicField();
                odf.setName(cdf.getName());
                odf.setValue(cdf.getValue());
                odf.setType(cdf.getType());
                odf.setSequence_number(cdf.getSequence_number());
                dynFields.add(odf);
            }
        }
        reorderSource.setOrderdynamicfield(dynFields);

        // Select the template's category and load its products
        List<ProductCategory> cats = categoryCombo.getItems();
        if (cats != null) {
            for (ProductCategory c : cats) {
                // Category IDs are compared with equals; a template whose category is missing from
                // the combo selects nothing and loads no products, and the toast still shows.
                if (c.getId().equals(template.getCategoryId())) {
                    categoryCombo.setValue(c);
                    // loadProducts runs right after the category is set; the rest of the prefill
                    // is expected to follow from there, which is why the toast says "Loading" and
                    // not "Loaded".
                    loadProducts();
                    break;
                }
            }
        }

        if (getScene() != null && getScene().getWindow() != null) {
            Toast.info(getScene().getWindow(), "Loading template '" + template.getName() + "'...");
        }
    }

    private void showManageTemplatesDialog() {
        List<OrderTemplate> templates = TemplateStorage.loadTemplates(state.getBrandId());
        if (templates.isEmpty()) {
            if (getScene() != null && getScene().getWindow() != null) {
                Toast.info(getScene().getWindow(), "No templates to manage.");
            }
            return;
        }

        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setResizable(false);
        ScreenNavigator.applyIcon(dialog);

        Label dialogTitle = new Label("Manage Templates");
        dialogTitle.getStyleClass().add("text-heading");
        dialogTitle.setStyle("-fx-font-size: 16px;");

        Label desc = new Label("Remove templates you no longer need");
        desc.getStyleClass().add("text-muted");
        desc.setStyle("-fx-font-size: 12px;");

        VBox templateList = new VBox(6);

        // Make a mutable copy so we can update the list after deletions
        ObservableList<OrderTemplate> items = FXCollections.observableArrayList(templates);

        Runnable rebuildList = () -> {
            templateList.getChildren().clear();
            for (OrderTemplate t : items) {
                Label templateName = new Label(t.getName());
                templateName.setStyle("-fx-font-weight: 600; -fx-font-size: 13px;");

                String detail = t.getCategoryName() != null ? t.getCategoryName() : "";
                if (t.getProductName() != null) detail += " / " + t.getProductName();
                if (t.getSizeDisplay() != null) detail += "  •  " + t.getSizeDisplay();

                Label detailLabel = new Label(detail);
                detailLabel.getStyleClass().add("text-muted");
                detailLabel.setStyle("-fx-font-size: 11px;");

                VBox infoBox = new VBox(2, templateName, detailLabel);
                HBox.setHgrow(infoBox, Priority.ALWAYS);

                StyledButton deleteBtn = StyledButton.destructive("Delete");
                deleteBtn.getStyleClass().add("btn-sm");
                deleteBtn.setOnAction(e -> {
                    // Deletion is keyed by brand ID and name, so two templates with the same name
                    // in one brand cannot be told apart here.
                    TemplateStorage.deleteTemplate(t.getBrandId(), t.getName());
                    items.remove(t);
                    // After a delete the rows are rebuilt through buildManageTemplateRow, not this
                    // lambda, because a lambda cannot call itself while it is being defined.
                    templateList.getChildren().clear();
                    // When the last template is removed, a placeholder label replaces the list and
                    // the dialog stays open.
                    if (items.isEmpty()) {
                        Label emptyLabel = new Label("No templates remaining");
                        emptyLabel.getStyleClass().add("text-muted");
                        emptyLabel.setStyle("-fx-padding: 20 0;");
                        templateList.getChildren().add(emptyLabel);
                    } else {
                        // Rebuild rows for remaining items
                        for (OrderTemplate remaining : items) {
                            templateList.getChildren().add(
                                    buildManageTemplateRow(remaining, items, templateList));
                        }
                    }
                    if (getScene() != null && getScene().getWindow() != null) {
                        Toast.success(getScene().getWindow(), "Template '" + t.getName() + "' deleted");
                    }
                });

                HBox row = new HBox(12, infoBox, deleteBtn);
                row.setAlignment(Pos.CENTER_LEFT);
                row.setPadding(new Insets(10, 14, 10, 14));
                row.setStyle("-fx-background-color: #f8fafc; -fx-background-radius: 8;");
                templateList.getChildren().add(row);
            }
        };

        // The first build fills the list before the scroll pane is sized from the number of items.
        rebuildList.run();

        ScrollPane scrollPane = new ScrollPane(templateList);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        scrollPane.setMaxHeight(320);
        // Each row is sized at about 62px plus 10px slack, capped at 320. Example: 3 templates
        // gives 3*62+10 = 196, and 6 templates gives 382, capped to 320 with scrolling. The height
        // is set once and does not shrink after deletions.
        scrollPane.setPrefHeight(Math.min(items.size() * 62 + 10, 320));

        // Bottom buttons
        StyledButton closeBtn = StyledButton.secondary("Close");
        closeBtn.setOnAction(e -> dialog.close());

        HBox buttonRow = new HBox(closeBtn);
        buttonRow.setAlignment(Pos.CENTER_RIGHT);
        buttonRow.setPadding(new Insets(8, 0, 0, 0));

        VBox root = new VBox(12, dialogTitle, desc, scrollPane, buttonRow);
        root.setPadding(new Insets(24));
        root.getStyleClass().add("card");
        root.setMinWidth(420);
        root.setMaxWidth(420);
        root.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 24, 0, 0, 6);");

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        ThemeManager.applyTheme(scene);
        dialog.setScene(scene);
        dialog.initOwner(ScreenNavigator.getInstance().getPrimaryStage());
        dialog.showAndWait();
    }

}
