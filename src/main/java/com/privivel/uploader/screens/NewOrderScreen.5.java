package com.privivel.uploader.screens;

import com.privivel.uploader.api.ProductApi;
import com.privivel.uploader.components.ImagePickerDialog;
import com.privivel.uploader.components.SearchableComboBox;
import com.privivel.uploader.components.Toast;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.CartItem;
import com.privivel.uploader.model.DependentBundle;
import com.privivel.uploader.model.DependentFieldResponse;
import com.privivel.uploader.model.FixedField;
import com.privivel.uploader.model.Order;
import com.privivel.uploader.model.Product;
import com.privivel.uploader.model.ProductFieldResponse;
import com.privivel.uploader.model.Submaster;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewOrderScreen extends BorderPane {

    private static final Logger log = LoggerFactory.getLogger(NewOrderScreen.class);

    private final AppState state = AppState.getInstance();

    // Product selection
    private SearchableComboBox<Product> productCombo;

    // Dynamic fields box (submaster fields only - fixed fields go in fixedFieldsRow)
    private VBox dynamicFieldsBox;
    private Label dynamicPlaceholder;

    //Fixed product fields - always in controlled order
    private SearchableComboBox<FixedField> sizeCombo;
    private SearchableComboBox<FixedField> coverCombo;

    //Cart
    private final List<CartItem> cart = new ArrayList<>();

    // All submasters with parent-child structure for multi-level combos
    private List<Submaster> allSubmasters;

    // Dependent fields from getdependentfields API
    private List<DependentBundle> dependentFieldArr = new ArrayList<>();

    // Counter used to give every rendered field a unique instance id.
    private int fieldInstanceCounter = 0;

    private SearchableComboBox<FixedField> padCombo;
    private SearchableComboBox<FixedField> bagCombo;
    private SearchableComboBox<FixedField> laminationCombo;
    private HBox fixedFieldsRow;
    private ProductFieldResponse.ProductFieldResponseItems currentProductFields;
    private Order reorderSource;

    /**
     * Rebuilds the fixed and dynamic fields for the selected product. Any earlier fields are
     * cleared synchronously, and the new ones are rendered once both API calls have finished.
     */
    private void loadProductFields() {
        Product product = productCombo.getValue();
        // With no product selected, the screen returns to its empty state: no fields, no
        // dependents, and the placeholder is shown.
        if (product == null) {
            dynamicFieldsBox.getChildren().clear();
            hideFixedFields();
            currentProductFields = null;
            dependentFieldArr = new ArrayList<>();
            if (dynamicPlaceholder != null) { dynamicPlaceholder.setVisible(true); dynamicPlaceholder.setManaged(true); }
            return;
        }
        if (dynamicPlaceholder != null) { dynamicPlaceholder.setVisible(false); dynamicPlaceholder.setManaged(false); }

        // Preserve previously selected Size + Cover on the last cart item before clearing
        if (!cart.isEmpty()) {
            CartItem last = cart.get(cart.size() - 1);
            if (sizeCombo.getValue() != null)  { last.setSize_id(sizeCombo.getValue().getId());   last.setSize_display(sizeCombo.getValue().getName()); }
            if (coverCombo.getValue() != null) { last.setCover_id(coverCombo.getValue().getId());  last.setCover_display(coverCombo.getValue().getName()); }
        }

        dynamicFieldsBox.getChildren().clear();
        hideFixedFields();
        sizeCombo.setLoading(true, I18n.t("newOrder.loadingFields"));
        coverCombo.setLoading(true, I18n.t("newOrder.loadingFields"));
        // Stale dependent bundles from the previous product are dropped at once, so no trigger can
        // use them while the new load is pending.
        dependentFieldArr = new ArrayList<>();

        // Load fields together with dependent fields (dependent fields are optional)
        ProductApi.getProductFields(product.getId(), state.getBrandId())
            .thenCombine(
                ProductApi.getDependentFields(product.getId(), state.getBrandId())
                    .exceptionally(ex -> {
                        log.warn("Failed to load dependent fields (continuing without them): {}", ex.getMessage());
                        DependentFieldResponse empty = new DependentFieldResponse();
                        return empty;
                    }),
                (resp, depResp) -> new Object[]{resp, depResp}
            )
            .thenAccept(pair -> {
                ProductFieldResponse resp = (ProductFieldResponse) pair[0];
                DependentFieldResponse depResp = (DependentFieldResponse) pair[1];
                // Apply results on the FX thread; the futures complete on whatever thread the API
                // uses, and touching controls from there is not allowed.
                Platform.runLater(() -> {
                    sizeCombo.setLoading(false);
                    coverCombo.setLoading(false);
                    padCombo.setLoading(false);
                    bagCombo.setLoading(false);
                    laminationCombo.setLoading(false);

                    // A null response or null items leaves the fixed row hidden and the dynamic
                    // box empty, as cleared above, and no error is shown.
                    if (resp != null && resp.getItems() != null) {
                        dependentFieldArr = (depResp != null && depResp.getItems() != null)
                            ? depResp.getItems() : new ArrayList<>();
                        currentProductFields = resp.getItems();
                        renderFixedFields(currentProductFields);
                        renderDynamicFields(currentProductFields);
                        // Reorder values are applied only after both the fixed and dynamic fields
                        // exist, because applyReorderFields needs controls to fill.
                        if (reorderSource != null) applyReorderFields();
                    }
                });
            })
            .exceptionally(ex -> {
                log.warn("Failed to load product fields: {}", ex.getMessage());
                Platform.runLater(() -> {
                    sizeCombo.setLoading(false);
                    coverCombo.setLoading(false);
                    padCombo.setLoading(false);
                    bagCombo.setLoading(false);
                    laminationCombo.setLoading(false);
                    // The screen may already be detached from its window by the time the error
                    // arrives; the toast is then skipped.
                    if (getScene() != null && getScene().getWindow() != null)
                        Toast.error(getScene().getWindow(), I18n.t("newOrder.failedLoadFields"));
                });
                // The value is unused; returning null only ends the chain.
                return null;
            });
    }

    private void hideFixedFields() {
        fixedFieldsRow.setVisible(false);
        fixedFieldsRow.setManaged(false);
        sizeCombo.clear();
        coverCombo.clear();
        padCombo.clear();
        bagCombo.clear();
        laminationCombo.clear();
    }

    /**
     * The fixed row becomes visible if at least one of the five fixed lists is non-empty. The
     * bitwise |= is used so that every combo is populated or hidden, with no short-circuit.
     */
    private void renderFixedFields(ProductFieldResponse.ProductFieldResponseItems fields) {
        boolean hasAny = false;

        // Populate in fixed order - API order is ignored
        hasAny |= populateFixedCombo(sizeCombo,       fields.getSize_id());
        hasAny |= populateFixedCombo(coverCombo,      fields.getCover_id());
        hasAny |= populateFixedCombo(padCombo,        fields.getPad_id());
        hasAny |= populateFixedCombo(bagCombo,        fields.getBag_id());
        hasAny |= populateFixedCombo(laminationCombo, fields.getLamination_id());
        fixedFieldsRow.setVisible(hasAny);
        fixedFieldsRow.setManaged(hasAny);
    }

    /**
     * Loads items into a combo and auto-selects the first item.
     * Each combo is enclosed in a VBox (container only, no label). Hide the
     * container when the field has no items.
     */
    private boolean populateFixedCombo(SearchableComboBox<FixedField> combo, List<FixedField> items) {
        // A null list and an empty list are treated the same. A combo with items always starts
        // with the first item selected, so a fixed field is never left unset while shown.
        if (items != null && !items.isEmpty()) {
            combo.setItems(items);
            combo.setValue(items.get(0));
            ((VBox) combo.getParent()).setVisible(true);
            ((VBox) combo.getParent()).setManaged(true);
            return true;
        } else {
            combo.clear();
            ((VBox) combo.getParent()).setVisible(false);
            ((VBox) combo.getParent()).setManaged(false);
            return false;
        }
    }

    private void renderDynamicFields(ProductFieldResponse.ProductFieldResponseItems fields) {
        dynamicFieldsBox.getChildren().clear();
        // Instance ids restart at 1 with each render, so they are unique only within the current
        // set of fields.
        fieldInstanceCounter = 0;

        if (fields.getSubmaster() == null) return;

        // Store ALL submasters with parent-child structure for multi-level combos
        allSubmasters = fields.getSubmaster();

        // Just render first-level submasters (those without parent_id)
        // Multi-level combos will auto-expand on selection via onMultiLevelComboChanged
        List<Submaster> sorted = allSubmasters.stream()
            .filter(s -> s.getParent_id() == null || s.getParent_id().isEmpty())
            .sorted(Comparator.comparingInt(s -> s.getSequence_number() != null ? s.getSequence_number().intValue() : 0))
            .collect(Collectors.toList());

        for (Submaster sub : sorted) {
            Node fieldNode = buildSubmasterField(sub, allSubmasters);
            if (fieldNode != null) {
                dynamicFieldsBox.getChildren().add(fieldNode);
            }
        }
    }

    /**
     * Wrapper that builds a field via {@link #buildSubmasterFieldInner} and
     * assigns a unique instance id to the returned node. The id is stored as a
     * node property.
     */
    private Node buildSubmasterField(Submaster sub, List<Submaster> allSubmasters) {
        Node node = buildSubmasterFieldInner(sub, allSubmasters);
        if (node != null) {
            // The submaster id is stored alongside, so a rendered node can be traced back to the
            // submaster it came from.
            node.getProperties().put("field_sub_id", sub.getId());
            // Pre-increment, so the first field gets id "1". The multi-level logic reads this
            // property from the flow pane as the owner id of its dependents.
            node.getProperties().put("field_instance_id", String.valueOf(++fieldInstanceCounter));
        }
        return node;
    }

    private Node buildSubmasterFieldInner(Submaster sub, List<Submaster> allSubmasters) {
        // A missing type falls back to a plain text field, and so does any type not listed below.
        // Matching is case-insensitive.
        String type = sub.getType() != null ? sub.getType().toLowerCase() : "text";
        String label = sub.getSubmastername() != null ? sub.getSubmastername() : "";

        Pane pane;
        switch (type) {
            case "combo":
            case "dropdown":
            case "combobox":
                SearchableComboBox<Submaster.SubMasterDetail> cb = new SearchableComboBox<>(label + "...");
                cb.setLabelExtractor(d -> d.getValue() != null ? d.getValue() : "");
                if (sub.getDetails() != null) {
                    cb.setItems(sub.getDetails());
                }
                cb.setImageExtractor(Submaster.SubMasterDetail::getItem_image);
                cb.setId("sub_" + sub.getId());
                cb.setUserData(sub);

                // Small inline thumbnail shown next to the combo matching the
                // currently selected item. Updated whenever the selection changes.
                HBox comboWithImage = new HBox(8);
                comboWithImage.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
                javafx.scene.layout.HBox.setHgrow(cb, javafx.scene.layout.Priority.ALWAYS);
                comboWithImage.getChildren().add(cb);

                // Any existing thumbnail is removed first, so at most one image sits beside the
                // combo.
                cb.setOnAction(() -> {
                    comboWithImage.getChildren().removeIf(n -> n instanceof ImageView);
                    Submaster.SubMasterDetail sel = cb.getValue();
                    if (sel != null && sel.getItem_image() != null && !sel.getItem_image().isBlank()) {
                        ImageView thumb = buildItemThumbnail(sel.getItem_image());
                        if (thumb != null) comboWithImage.getChildren().add(thumb);
                    }
                });
                // Dependent-field trigger on selection change.
                cb.valueProperty().addListener((o, oldVal, newVal) ->
                    onDependentTriggerChanged(sub, oldVal, newVal, cb));
                pane = compactLabeled(label, comboWithImage);
                break;

            case "radio":
                ToggleGroup tg = new ToggleGroup();
                javafx.scene.layout.VBox radioBox = new javafx.scene.layout.VBox(4);
                javafx.scene.layout.FlowPane radioFlow = new javafx.scene.layout.FlowPane(8, 4);
                radioFlow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
                // Holder for the single image shown for the currently selected radio option
                HBox imageHolder = new HBox();
                imageHolder.setId("radioimg_" + sub.getId());
                if (sub.getDetails() != null) {
                    for (Submaster.SubMasterDetail d : sub.getDetails()) {
                        RadioButton rb = new RadioButton(d.getValue());
                        rb.setToggleGroup(tg);
                        rb.setStyle("-fx-font-size: 11px;");
                        rb.setUserData(d);
                        // Allow toggle-off: clicking an already-selected radio deselects it
                        rb.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                            if (rb.isSelected()) {
                                tg.selectToggle(null);
                                e.consume();
                            }
                        });
                        radioFlow.getChildren().add(rb);
                    }
                }
                // Update image when the selected radio option changes
                tg.selectedToggleProperty().addListener((obs, oldT, newT) -> {
                    imageHolder.getChildren().clear();
                    // Both toggles carry their SubMasterDetail as user data, set when each button
                    // is created above.
                    Submaster.SubMasterDetail oldSel = oldT != null ? (Submaster.SubMasterDetail) ((RadioButton) oldT).getUserData() : null;
                    Submaster.SubMasterDetail newSel = newT != null ? (Submaster.SubMasterDetail) ((RadioButton) newT).getUserData() : null;
                    if (newSel != null && newSel.getItem_image() != null && !newSel.getItem_image().isBlank()) {
                        ImageView thumb = buildItemThumbnail(newSel.getItem_image());
                        if (thumb != null) imageHolder.getChildren().add(thumb);
                    }
                    onDependentTriggerChanged(sub, oldSel, newSel, radioFlow);
                });
                radioFlow.setId("sub_" + sub.getId());
                radioFlow.setUserData(sub);
                radioBox.getChildren().addAll(radioFlow, imageHolder);
                pane = compactLabeled(label, radioBox);
                break;

            case "checkbox":
                javafx.scene.layout.VBox cbBox = new javafx.scene.layout.VBox(4);
                javafx.scene.layout.FlowPane cbFlow = new javafx.scene.layout.FlowPane(8, 4);
                cbFlow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
                // Holder for the images of currently checked options (one per option, card layout)
                javafx.scene.layout.FlowPane cbImageHolder = new javafx.scene.layout.FlowPane(6, 4);
                cbImageHolder.setId("cbimg_" + sub.getId());
                if (sub.getDetails() != null) {
                    for (Submaster.SubMasterDetail d : sub.getDetails()) {
                        CheckBox cb2 = new CheckBox(d.getValue());
                        cb2.setStyle("-fx-font-size: 11px;");
                        cb2.setUserData(d);
                        cb2.selectedProperty().addListener((obs, oldV, newV) -> {
                            // Keep an image for EVERY checked option at once (no
                            // jumping); remove the image only for the unchecked one.
                            String imgId = "cbimg_" + d.getId();
                            if (newV && d.getItem_image() != null && !d.getItem_image().isBlank()) {
                                ImageView thumb = buildItemThumbnail(d.getItem_image());
                                if (thumb != null) {
                                    thumb.setId(imgId);
                                    cbImageHolder.getChildren().add(thumb);
                                }
                            } else {
                                cbImageHolder.getChildren().removeIf(n -> imgId.equals(n.getId()));
                            }
                            // Per-option dependent-fields trigger: inject when checked, remove when unchecked.
                            Node ownerNode = topLevelNodeOf(cb2);
                            // Each checkbox option injects and removes its own dependents
                            // independently; several options can have dependents active at once.
                            if (newV) {
                                injectDependentsFor(sub, d, ownerNode);
                            } else {
                                removeDependentsFor(ownerNode, d);
                            }
                        });
                        cbFlow.getChildren().add(cb2);
                    }
                }
                cbFlow.setId("sub_" + sub.getId());
                cbFlow.setUserData(sub);
                cbBox.getChildren().addAll(cbFlow, cbImageHolder);
                pane = compactLabeled(label, cbBox);
                break;
            case "number":
                // The range is 0 to 99999, starting at 0. Because the spinner is editable, typed
                // text is committed through its value factory.
                Spinner<Integer> sp = new Spinner<>(0, 99999, 0);
                sp.setEditable(true);
                sp.getStyleClass().add("compact-spinner");
                sp.setMaxWidth(Double.MAX_VALUE);
                sp.setId("sub_" + sub.getId());
                sp.setUserData(sub);
                pane = compactLabeled(label, sp);
                break;

            case "multilevelcombo":
                javafx.scene.layout.FlowPane multiFlow = new javafx.scene.layout.FlowPane(12, 6);
                multiFlow.setAlignment(javafx.geometry.Pos.TOP_LEFT);
                multiFlow.setId("multiflow_" + sub.getId());
                // Only the root level is added now; deeper levels are added as selections are
                // made. A root with no details adds nothing, so the flow pane stays empty.
                addMultiLevelCombo(sub, multiFlow, null);
                pane = multiFlow;
                break;

            default:
                TextField tf = new TextField();
                tf.setPromptText(label + "...");
                tf.getStyleClass().add("compact-field");
                tf.setId("sub_" + sub.getId());
                tf.setUserData(sub);
                pane = compactLabeled(label, tf);
                break;
        }

        return pane;
    }

    /**
     * Add multi-level combo to existing flow pane
     * Adds only current level; auto-adds next level when parent is selected
     */
    private void addMultiLevelCombo(Submaster sub, javafx.scene.layout.FlowPane multiFlow, String parentComboId) {
        if (sub.getDetails() == null || sub.getDetails().isEmpty()) return;

        ComboBox<Submaster.SubMasterDetail> cb = new ComboBox<>();
        cb.getStyleClass().add("compact-combo");
        cb.setPrefWidth(160);
        cb.setMinWidth(140);
        cb.setMaxWidth(180);

        // Child ids extend the parent's id, for example "mlcmb_A_B_C". The prefix match in
        // onMultiLevelComboChanged relies on this chain to find every descendant.
        String comboId = parentComboId != null ? parentComboId + "_" + sub.getId() : "mlcmb_" + sub.getId();
        cb.setId(comboId);
        cb.setUserData(sub);

        List<Submaster.SubMasterDetail> items = new ArrayList<>(sub.getDetails());
        cb.setItems(javafx.collections.FXCollections.observableArrayList(items));
        cb.setPromptText("Select " + sub.getSubmastername());

        // Container carries the selected option's image next to the combo.
        HBox comboRow = new HBox(6);
        comboRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        comboRow.getChildren().add(cb);

        // Shared updater: refresh the adjacent image thumbnail to the current selection.
        Runnable applySelection = () -> {
            comboRow.getChildren().removeIf(n -> n instanceof ImageView);
            Submaster.SubMasterDetail sel = cb.getValue();
            if (sel != null && sel.getItem_image() != null && !sel.getItem_image().isBlank()) {
                ImageView thumb = buildItemThumbnail(sel.getItem_image());
                if (thumb != null) comboRow.getChildren().add(thumb);
            }
            onMultiLevelComboChanged(cb, multiFlow);
        };
        // Fires only on a user action. Selections from the picker call applySelection directly
        // after setValue.
        cb.setOnAction(e -> applySelection.run());

        // Only when the level actually has item images, replace the dropdown with a
        // dialog where every option shows its image. If no item references an
        // image, keep the plain combo dropdown (no dialog at all).
        if (hasAnyItemImage(items)) {
            Runnable openPicker = () -> {
                Submaster.SubMasterDetail picked = ImagePickerDialog.show(
                        getScene() != null ? getScene().getWindow() : null,
                        "Select " + sub.getSubmastername(), items,
                        d -> d.getValue() != null ? d.getValue() : "",
                        Submaster.SubMasterDetail::getItem_image,
                        cb.getValue());
                // A cancelled picker (null) leaves the selection and any dependent fields
                // unchanged.
                if (picked != null) {
                    cb.setValue(picked);
                    applySelection.run();
                }
            };

            // Swallow the combo's own dropdown, if any.
            cb.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                openPicker.run();
                e.consume();
            });
            cb.showingProperty().addListener((o, was, isShowing) -> {
                if (isShowing) {
                    cb.hide();
                    // The picker is deferred so it opens after the popup has finished its show
                    // cycle, rather than in the middle of it.
                    Platform.runLater(openPicker);
                }
            });
        }

        Label lbl = new Label(sub.getSubmastername());
        lbl.getStyleClass().add("compact-label");

        // Clear (×) link label next to the field label
        Label clearLink = new Label("×");
        clearLink.setStyle("-fx-font-size: 13px; -fx-text-fill: #e74c3c; -fx-cursor: hand; -fx-padding: 0 0 0 3; -fx-font-weight: normal;");
        clearLink.setOnMouseEntered(ev -> clearLink.setStyle("-fx-font-size: 13px; -fx-text-fill: #c0392b; -fx-cursor: hand; -fx-padding: 0 0 0 3; -fx-font-weight: normal;"));
        clearLink.setOnMouseExited(ev -> clearLink.setStyle("-fx-font-size: 13px; -fx-text-fill: #e74c3c; -fx-cursor: hand; -fx-padding: 0 0 0 3; -fx-font-weight: normal;"));
        clearLink.setOnMouseClicked(e -> {
            // Clearing also removes the dependents of the cleared option and removes all deeper
            // levels, through onMultiLevelComboChanged.
            cb.getSelectionModel().clearSelection();
            cb.setValue(null);
            cb.setPromptText("Select " + sub.getSubmastername());
            // Remove any adjacent option image.
            comboRow.getChildren().removeIf(n -> n instanceof ImageView);
            onMultiLevelComboChanged(cb, multiFlow);
        });

        javafx.scene.layout.HBox labelRow = new javafx.scene.layout.HBox(2, lbl, clearLink);
        labelRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

        // Wrap label + combo row in a VBox cell tagged with "mlcell_<comboId>"
        // so onMultiLevelComboChanged can find and remove descendants.
        VBox cell = new VBox(2, labelRow, comboRow);
        // The cell id is "mlcell_" plus the combo id; descendant lookup depends on this prefix.
        cell.setId("mlcell_" + comboId);
        multiFlow.getChildren().add(cell);
    }

    /**
     * Handle multi-level combo selection - auto-adds next level
     */
    private void onMultiLevelComboChanged(ComboBox<Submaster.SubMasterDetail> cb, javafx.scene.layout.FlowPane multiFlow) {
        String comboId = cb.getId();
        Submaster sub = cb.getUserData() instanceof Submaster ? (Submaster) cb.getUserData() : null;
        // This is the instance id that buildSubmasterField puts on the flow pane, which is the
        // node returned for a multilevelcombo field.
        String ownerId = (String) multiFlow.getProperties().get("field_instance_id");

        // Untrigger the previously selected option, if it had dependent fields.
        Object prev = cb.getProperties().get("ml_last");
        Submaster.SubMasterDetail oldSel = prev instanceof Submaster.SubMasterDetail ? (Submaster.SubMasterDetail) prev : null;
        Submaster.SubMasterDetail selected = cb.getValue();
        // The last value is stored on the combo itself because setOnAction gives no old value.
        // Re-selecting the same detail object is not treated as a change.
        cb.getProperties().put("ml_last", selected);

        if (oldSel != null && oldSel != selected) {
            removeDependentsForOwner(ownerId, oldSel.getId(), new java.util.HashSet<>());
        }
        List<javafx.scene.Node> descendantCells = new ArrayList<>();
        for (javafx.scene.Node node : multiFlow.getChildren()) {
            String cellId = node.getId();
            if (cellId == null || !cellId.startsWith("mlcell_")) {
                continue;
            }

            String childComboId = cellId.substring("mlcell_".length());
            // The trailing "_" in the prefix keeps an id like "mlcmb_1" from matching
            // "mlcmb_10_...". Every deeper level matches, not only the direct child.
            if (childComboId.startsWith(comboId + "_")) {
                descendantCells.add(node);
            }
        }
        // Before removing descendants, untrigger any of their currently
        // selected options so their dependent fields are released.
        for (javafx.scene.Node cell : descendantCells) {
            if (cell instanceof VBox) {
                VBox cellBox = (VBox) cell;
                ComboBox<Submaster.SubMasterDetail> childCombo = findComboInCell(cellBox);
                if (childCombo != null && childCombo.getValue() != null) {
                    removeDependentsForOwner(ownerId, childCombo.getValue().getId(), new java.util.HashSet<>());
                }
            }
        }
        multiFlow.getChildren().removeAll(descendantCells);

        Submaster.SubMasterDetail sel = selected;
        if (sel == null) return;

        // Per-option dependent-fields trigger: inject for this selection.
        if (sub != null) injectDependentsFor(sub, sel, multiFlow);

        // Check if any submaster has this selection as parent_id
        if (allSubmasters != null && sub != null) {
            String selectedValue = sel.getValue();
            String currentSubId = sub.getId();

            // Find child by comparing selected value to submaster name and checking parent_id
            Submaster childSub = allSubmasters.stream()
                .filter(s -> selectedValue != null && selectedValue.equals(s.getSubmastername())
                          && currentSubId != null && currentSubId.equals(s.getParent_id()))
                .findFirst()
                .orElse(null);

            if (childSub != null) {
                addMultiLevelCombo(childSub, multiFlow, comboId);
            }
        }
    }

    // ---------------------------------------------------------------
    // Dependent fields
    // ---------------------------------------------------------------

    /**
     * Common handler for a single-select dependent trigger (combo / radio).
     * The owner node is "untriggered" with its previous value and "triggered"
     * with its new one.
     */
    private void onDependentTriggerChanged(Submaster parentSub, Submaster.SubMasterDetail oldVal,
                                           Submaster.SubMasterDetail newVal, Node triggerControl) {
        // Dependents are anchored to the top-level field node, not to the inner control, so
        // injection and removal find the same owner.
        Node anchorNode = topLevelNodeOf(triggerControl);
        if (oldVal != null) {
            removeDependentsFor(anchorNode, oldVal);
        }
        if (newVal != null) {
            injectDependentsFor(parentSub, newVal, anchorNode);
        }
    }

}
