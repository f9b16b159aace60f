package com.privivel.uploader.screens;
import com.privivel.uploader.components.SearchableComboBox;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.CartItem;
import com.privivel.uploader.model.Customer;
import com.privivel.uploader.model.DependentBundle;
import com.privivel.uploader.model.FixedField;
import com.privivel.uploader.model.Product;
import com.privivel.uploader.model.ProductCategory;
import com.privivel.uploader.model.ProductFieldResponse;
import com.privivel.uploader.model.Submaster;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewOrderScreen extends BorderPane {

    private static final Logger log = LoggerFactory.getLogger(NewOrderScreen.class);
    private static final DateTimeFormatter DATE_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSXXX");

    private final AppState state = AppState.getInstance();

    // Stage 1 — Product selection
    private SearchableComboBox<ProductCategory> categoryCombo;
    private SearchableComboBox<Product> productCombo;
    private SearchableComboBox<Customer> customerCombo;
    private TextField titleField;
    private Spinner<Integer> quantitySpinner;
    private TextArea noteArea;
    // Stage 3 — Dynamic field containers
    private VBox dynamicFieldsBox;

    // Stage 4 — Fixed fields
    private SearchableComboBox<FixedField> sizeCombo;
    private SearchableComboBox<FixedField> coverCombo;
    private SearchableComboBox<FixedField> padCombo;
    private SearchableComboBox<FixedField> bagCombo;
    private SearchableComboBox<FixedField> laminationCombo;

    private ProductFieldResponse.ProductFieldResponseItems currentProductFields;

    // Cart
    private final List<CartItem> cart = new ArrayList<>();
    private ListView<CartItem> cartListView;
    private VBox cartSection;

    private List<Submaster> allSubmasters;
    private List<DependentBundle> dependentFieldArr = new ArrayList<>();

    // ---- Dependent field inserter ----
    private void injectDependentsFor(Submaster parentSub, Submaster.SubMasterDetail option, Node anchorNode) {
        DependentBundle bundle = resolveBundle(option);
        if (bundle == null || bundle.getDependentItemDetails() == null) {
            return;
        }
        // Identity of the node that owns the trigger combo; dependents inserted
        // under this owner are not touched by sibling trigger handlers.
        String ownerId = anchorNode != null
                ? (String) anchorNode.getProperties().get("field_instance_id") : null;

        // Clear only stale dependents still linked to this same trigger.
        removeDependentsForOwner(ownerId, option.getId(), new HashSet<>());

        // The insert index is computed after the stale dependents are removed, so it cannot point
        // past nodes that no longer exist. It starts right after the trigger node.
        int insertIndex = computeInsertIndex(anchorNode, ownerId, option.getId());
        int parentSeq = parentSub.getSequence_number() != null ? parentSub.getSequence_number().intValue() : 0;
        // Sequence numbers count upward from the parent's, so with parent 7 the first three
        // non-parent dependents get 8, 9 and 10. Skipped "parent" entries do not use up a number,
        // but fields that fail to build still do.
        int seq = parentSeq;
        for (Submaster injected : bundle.getDependentItemDetails()) {
            String t = injected.getType() != null ? injected.getType().toLowerCase() : "text";
            // Entries of type "parent" are not turned into fields.
            if ("parent".equals(t)) {
                continue;
            }
            // Dependents take sequence numbers just after their parent.
            seq++;
            Node depNode = buildSubmasterField(injected, allSubmasters);
            if (depNode == null) continue;
            depNode.getProperties().put("dependent_id", option.getId());
            if (ownerId != null) {
                depNode.getProperties().put("dependent_owner", ownerId);
            }
            // The option's own parent_id.
            depNode.getProperties().put("dependent_parent_id", option.getParent_id());
            // This dependent's own sequence number.
            depNode.getProperties().put("dep_seq", seq);
            // Stamp the owning dependent bundle's connectedId.
            if (bundle.getConnectedId() != null) {
                depNode.getProperties().put("dep_connectedId", bundle.getConnectedId());
            }
            decorateDependentNode(depNode, parentSub, option);
            // The index is advanced after each insert so the dependents keep their bundle order,
            // for example trigger at 2 puts three dependents at 3, 4 and 5. An index out of range
            // falls back to appending.
            if (insertIndex >= 0 && insertIndex <= dynamicFieldsBox.getChildren().size()) {
                dynamicFieldsBox.getChildren().add(insertIndex++, depNode);
            } else {
                dynamicFieldsBox.getChildren().add(depNode);
            }
            // Injected submasters are added to allSubmasters so later lookups, such as the
            // multi-level completeness check, can see them; the contains test avoids duplicates on
            // re-selection.
            if (allSubmasters != null && !allSubmasters.contains(injected)) {
                allSubmasters.add(injected);
            }
        }
    }

    // ---- Visual distinction for injected dependent fields ----
    /**
     * Marks an injected dependent field with a left accent line, a "↳ {parentName}:"
     * prefix and a tooltip explaining it was shown because the parent selected the
     * matching option.
     */
    private void decorateDependentNode(Node depNode, Submaster parentSub,
                                       Submaster.SubMasterDetail option) {
        depNode.getStyleClass().add("dependent-field");

        // Left accent border and padding in the primary color.
        if (depNode instanceof Region r) {
            r.setPadding(new Insets(3, 0, 3, 12));
            r.setStyle("-fx-border-color: -color-primary; -fx-border-width: 0 0 0 2; "
                    + "-fx-border-insets: 0 0 0 2;");
        }

        // Prefix the label with the parent's name: "↳ Language: Hindi".
        Label lbl = findDescendant(depNode, Label.class);
        // The prefix and tooltip apply only when the first Label found carries the compact-label
        // class; other layouts keep their label unchanged. With no parent the prefix reads "↳ : ".
        if (lbl != null && lbl.getStyleClass().contains("compact-label")) {
            String parentName = parentSub != null ? parentSub.getSubmastername() : "";
            lbl.setText("\u21b3 " + parentName + ": " + lbl.getText());
            lbl.setStyle("-fx-text-fill: -color-primary;");
            if (option != null && option.getValue() != null) {
                Tooltip.install(depNode,
                        new Tooltip("Shown because " + parentName + " = \"" + option.getValue() + "\""));
            }
        }
    }

    /**
     * Removes the dependent fields that the given option owns (tagged
     * with dependent_id == option.getId()) from the dynamic fields box.
     */
    private void removeDependentsFor(Node anchorNode, Submaster.SubMasterDetail option) {
        String ownerId = anchorNode != null
                ? (String) anchorNode.getProperties().get("field_instance_id") : null;
        removeDependentsForOwner(ownerId, option.getId(), new HashSet<>());
    }

    /**
     * Removes the dependents owned by a specific (trigger-node, option) pair.
     * A removed dependent whose own option is still selected has its dependents
     * removed recursively. {@code visited} guards the recursion.
     */
    private void removeDependentsForOwner(String ownerId, String optionId,
                                          Set<String> visited) {
        // The visited key joins owner and option, so one option under two different trigger nodes
        // is tracked separately; a null owner yields "null|id". A repeated pair stops the
        // recursion, which keeps a cyclic dependency chain from looping forever.
        if (optionId == null || !visited.add(ownerId + "|" + optionId)) {
            return;
        }
        // Collect first (don't mutate while iterating + recursing).
        List<Node> toRemove = new ArrayList<>();
        for (Node n : dynamicFieldsBox.getChildren()) {
            if (optionId.equals(n.getProperties().get("dependent_id"))
                    && Objects.equals(ownerId, n.getProperties().get("dependent_owner"))) {
                toRemove.add(n);
            }
        }
        // Cascading happens before the node is removed so its own dependents are located while its
        // selection can still be read. Each removed field's submaster is also dropped from
        // allSubmasters, undoing the registration done on injection.
        for (Node n : toRemove) {
            Submaster.SubMasterDetail sel = currentSelectionOf(n);
            if (sel != null) { // child is still selected → cascade deeper
                String childOwner = (String) n.getProperties().get("field_instance_id");
                removeDependentsForOwner(childOwner, sel.getId(), visited);
            }
            dynamicFieldsBox.getChildren().remove(n);
            Object subId = n.getProperties().get("field_sub_id");
            if (subId != null && allSubmasters != null) {
                allSubmasters.removeIf(s -> subId.equals(s.getId()));
            }
        }
    }

    private Node topLevelNodeOf(Node control) {
        Node n = control;
        // Walks up until the direct child of dynamicFieldsBox is found; returns null when the
        // control is not inside that box.
        while (n != null && n.getParent() != dynamicFieldsBox) {
            n = n.getParent();
        }
        return n;
    }

    private DependentBundle resolveBundle(Submaster.SubMasterDetail option) {
        if (option == null || option.getDependent_items() == null) {
            return null;
        }
        Product product = productCombo.getValue();
        if (product == null) {
            return null;
        }
        // Only the first dependent item for the current product is used; without a selected
        // product no dependents are injected at all.
        Submaster.DependentItem di = option.getDependent_items().stream()
                .filter(x -> product.getId().equals(x.getProduct_id()))
                .findFirst().orElse(null);
        if (di == null || di.getDependent_fields_id() == null) {
            return null;
        }
        DependentBundle bundle = dependentFieldArr.stream()
                .filter(b -> di.getDependent_fields_id().equals(b.getId()))
                .findFirst().orElse(null);
        // Warn when the referenced bundle is missing instead of silently injecting nothing.
        if (bundle == null) {
            log.warn("Dependent bundle {} referenced by option {} not found in v3 response "
                    + "(possible v1/v3 catalogue id mismatch)",
                    di.getDependent_fields_id(), option.getId());
        }
        return bundle;
    }

    /**
     * Where to insert a new dependent: directly after the trigger node, advancing
     * past any existing sibling dependents this same option already owns (so a
     * re-select appends in order). Returns the list size (append) when the trigger
     * node can't be located.
     */
    private int computeInsertIndex(Node anchorNode, String ownerId, String optionId) {
        ObservableList<Node> children = dynamicFieldsBox.getChildren();
        int triggerIdx = anchorNode != null ? children.indexOf(anchorNode) : -1;
        if (triggerIdx < 0) {
            return children.size();
        }
        int idx = triggerIdx + 1;
        while (idx < children.size()
                && optionId.equals(children.get(idx).getProperties().get("dependent_id"))
                && Objects.equals(ownerId, children.get(idx).getProperties().get("dependent_owner"))) {
            idx++;
        }
        return idx;
    }

    /**
     * Reads the currently-selected option of a (possibly dependent) top-level
     * field node, regardless of whether it renders as a combo box or a radio
     * group. Used to decide whether a dependency is still active.
     */
    private Submaster.SubMasterDetail currentSelectionOf(Node fieldNode) {
        // The combo-box form is checked first; a radio group is found only through a FlowPane
        // whose id starts with "sub_", and its selected button must carry the option as user data.
        SearchableComboBox<?> scb = findDescendant(fieldNode, SearchableComboBox.class);
        if (scb != null && scb.getValue() instanceof Submaster.SubMasterDetail d) {
            return d;
        }
        FlowPane radioFlow = findRadioFlow(fieldNode);
        if (radioFlow != null) {
            for (Node c : radioFlow.getChildren()) {
                if (c instanceof RadioButton rb && rb.isSelected()
                        && rb.getUserData() instanceof Submaster.SubMasterDetail d) {
                    return d;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T extends Node> T findDescendant(Node node, Class<T> type) {
        // Depth-first search that also tests the node itself, returning the first match in child
        // order.
        if (type.isInstance(node)) {
            return (T) node;
        }
        if (node instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) {
                T found = findDescendant(c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private FlowPane findRadioFlow(Node node) {
        if (node instanceof FlowPane fp && fp.getId() != null && fp.getId().startsWith("sub_")) {
            return fp;
        }
        if (node instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) {
                FlowPane found = findRadioFlow(c);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // CART MANAGEMENT
    private void addToCart() {
        CartItem item = buildCartItemFromForm();
        if (item == null) return;

        cart.add(item);
        refreshCartList();
        resetProductForm();
    }

    private void refreshCartList() {
        // A fresh observable copy is set each time, so the view reflects the cart only as of this
        // call. The cart section is hidden and excluded from layout when empty.
        cartListView.setItems(FXCollections.observableArrayList(cart));
        boolean hasItems = !cart.isEmpty();
        cartSection.setVisible(hasItems);
        cartSection.setManaged(hasItems);
    }

    private void resetProductForm() {
        productCombo.setValue(null);
        titleField.clear();
        quantitySpinner.getValueFactory().setValue(1);
        dynamicFieldsBox.getChildren().clear();
        // The dependent bundles are cleared along with the fields, so a new product starts with no
        // bundles and resolveBundle logs a warning until they are loaded again.
        dependentFieldArr = new ArrayList<>();
        hideFixedFields();
        noteArea.clear();
        // After clearing, the note is reset to the brand default when one exists, so the next item
        // starts from the same text.
        if (state.getBrand() != null && state.getBrand().getDefaultNote() != null) {
            noteArea.setText(state.getBrand().getDefaultNote());
        }
    }

    // BUILD CART ITEM FROM FORM
    private CartItem buildCartItemFromForm() {
        ProductCategory cat = categoryCombo.getValue();
        Product product = productCombo.getValue();
        if (cat == null || product == null) {
            showAlert(I18n.t("newOrder.selectCategory"));
            return null;
        }

        CartItem item = new CartItem();
        item.setCategory_id(cat.getId());
        item.setProduct_id(product.getId());
        item.setProduct_name(product.getProduct_name());

        // Truncate title to 255 chars
        String title = titleField.getText().trim();
        // A title of 300 characters keeps its first 255; the note below is cut the same way at
        // 500. Both are trimmed first, so surrounding spaces do not count.
        if (title.length() > 255) title = title.substring(0, 255);
        item.setTitle(title);

        item.setQuantity(quantitySpinner.getValue());

        // Truncate note to 500 chars
        String note = noteArea.getText().trim();
        if (note.length() > 500) note = note.substring(0, 500);
        item.setNote(note);

        item.setUrgent(false);
        item.setStatus(1);
        item.setOrder_date(OffsetDateTime.now().format(DATE_FMT));
        item.setDelivery_date(calculateDeliveryDate());

        // Fixed fields — IDs and display names
        if (sizeCombo.getValue() != null) {
            item.setSize_id(sizeCombo.getValue().getId());
            item.setSize_display(sizeCombo.getValue().getName());
        }
        if (coverCombo.getValue() != null) {
            item.setCover_id(coverCombo.getValue().getId());
            item.setCover_display(coverCombo.getValue().getName());
        }
        if (padCombo.getValue() != null) {
            item.setPad_id(padCombo.getValue().getId());
            item.setPad_display(padCombo.getValue().getName());
        }
        if (bagCombo.getValue() != null) {
            item.setBag_id(bagCombo.getValue().getId());
            item.setBag_display(bagCombo.getValue().getName());
        }
        if (laminationCombo.getValue() != null) {
            item.setLamination_id(laminationCombo.getValue().getId());
            item.setLamination_display(laminationCombo.getValue().getName());
        }

        // Paper list from product fields response
        if (currentProductFields != null && currentProductFields.getPaper_id() != null) {
            item.setPaperlist(currentProductFields.getPaper_id());
        }

        // Validate multi-level combo completeness before collecting
        String mlError = validateMultiLevelCombos();
        if (mlError != null) {
            showAlert(mlError);
            return null;
        }

        // Dynamic fields
        item.setOrderdynamicfield(collectDynamicFields());

        // Customer
        Customer cust = customerCombo.getValue();
        // A dealer without a chosen customer leaves the customer name unset; for a photographer
        // the photographer id is used instead of any chosen customer.
        if (state.isDealer() && cust != null) {
            item.setCustomer_name(cust.getId());
        } else if (state.isPhotographer()) {
            item.setCustomer_name(state.getPhotographerId());
        }

        return item;
    }

    // ---- Validation ----

    @SuppressWarnings("unchecked")
    private String validateMultiLevelCombos() {
        for (Node node : dynamicFieldsBox.getChildren()) {
            if (!(node instanceof FlowPane multiFlow)) continue;
            String flowId = multiFlow.getId();
            if (flowId == null || !flowId.startsWith("multiflow_")) continue;

            List<VBox> cells = multiFlow.getChildren().stream()
                    .filter(n -> n instanceof VBox && n.getId() != null && n.getId().startsWith("mlcell_"))
                    .map(n -> (VBox) n)
                    .collect(Collectors.toList());

            // Only flows whose root level has a value are checked; an untouched multi-level field
            // passes. The last cell must have a value, and that value must not name a submaster
            // under the same parent that still has options.
            if (cells.isEmpty()) continue;

            ComboBox<Submaster.SubMasterDetail> rootCb = findComboInCell(cells.get(0));
            if (rootCb == null || rootCb.getValue() == null) continue;

            ComboBox<Submaster.SubMasterDetail> lastCb = findComboInCell(cells.get(cells.size() - 1));
            if (lastCb == null) continue;

            Submaster.SubMasterDetail lastSelected = lastCb.getValue();
            if (lastSelected == null) {
                Submaster lastSub = (Submaster) lastCb.getUserData();
                String name = lastSub != null ? lastSub.getSubmastername() : "option";
                return I18n.t("newOrder.selectDynamic", name);
            }
            if (allSubmasters != null) {
                String selVal = lastSelected.getValue();
                Submaster lastSub = lastCb.getUserData() instanceof Submaster s ? s : null;
                String curId = lastSub != null ? lastSub.getId() : null;

                // A further level exists when a submaster is named after the selected value, has
                // the last level's submaster as parent and has at least one detail.
                boolean hasMoreChildren = allSubmasters.stream().anyMatch(s ->
                        selVal != null && selVal.equals(s.getSubmastername()) &&
                        curId != null && curId.equals(s.getParent_id()) &&
                        s.getDetails() != null && !s.getDetails().isEmpty());

                if (hasMoreChildren) {
                    return I18n.t("newOrder.completeLevels", lastSelected.getValue());
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private ComboBox<Submaster.SubMasterDetail> findComboInCell(VBox cell) {
        for (Node child : cell.getChildren()) {
            // Only a ComboBox directly in the cell or one level down inside an HBox is found;
            // deeper nesting returns null and the flow is skipped.
            if (child instanceof ComboBox) {
                return (ComboBox<Submaster.SubMasterDetail>) child;
            }
            if (child instanceof HBox hbox) {
                for (Node hc : hbox.getChildren()) {
                    if (hc instanceof ComboBox) {
                        return (ComboBox<Submaster.SubMasterDetail>) hc;
                    }
                }
            }
        }
        return null;
    }

    // ---- Delivery date ----

    private String calculateDeliveryDate() {
        // Product base days plus the MAX expected_time of the selected fixed
        // fields — size, cover, pad, bag and lamination. At least one day.
        int productDays = 0;
        if (currentProductFields != null) {
            productDays = currentProductFields.getExpected_delivery();
        }
        List<Integer> expectedTimes = new ArrayList<>();
        if (sizeCombo.getValue() != null && sizeCombo.getValue().getExpected_time() != null)
            expectedTimes.add(sizeCombo.getValue().getExpected_time());
        if (coverCombo.getValue() != null && coverCombo.getValue().getExpected_time() != null)
            expectedTimes.add(coverCombo.getValue().getExpected_time());
        if (padCombo.getValue() != null && padCombo.getValue().getExpected_time() != null)
            expectedTimes.add(padCombo.getValue().getExpected_time());
        if (bagCombo.getValue() != null && bagCombo.getValue().getExpected_time() != null)
            expectedTimes.add(bagCombo.getValue().getExpected_time());
        if (laminationCombo.getValue() != null && laminationCombo.getValue().getExpected_time() != null)
            expectedTimes.add(laminationCombo.getValue().getExpected_time());
        int maxFieldDays = expectedTimes.isEmpty() ? 0
                : expectedTimes.stream().max(Integer::compareTo).orElse(0);

        int totalDays = productDays + maxFieldDays;
        if (totalDays <= 0) totalDays = 1;
        return OffsetDateTime.now().plusDays(totalDays).format(DATE_FMT);
    }

    private String getMaxDeliveryDate() {
        OffsetDateTime maxDate = null;
        for (CartItem item : cart) {
            if (item.getDelivery_date() != null) {
                try {
                    // Dates that fail to parse are logged and skipped; if none parse, or the cart
                    // is empty, tomorrow is used.
                    OffsetDateTime d = OffsetDateTime.parse(item.getDelivery_date(), DATE_FMT);
                    if (maxDate == null || d.isAfter(maxDate)) {
                        maxDate = d;
                    }
                } catch (Exception e) {
                    log.warn("Could not parse delivery date: {}", item.getDelivery_date());
                }
            }
        }
        if (maxDate == null) {
            maxDate = OffsetDateTime.now().plusDays(1);
        }
        return maxDate.format(DATE_FMT);
    }

    // COLLECT DYNAMIC FIELD VALUES
    /** Collects every dynamic field value across the form. */
    private List<CartItem.CartDynamicField> collectDynamicFields() {
        List<CartItem.CartDynamicField> fields = new ArrayList<>();
        // seq is the top-level node position, so all fields collected from one node share it;
        // dependent nodes may override it with dep_seq.
        int seq = 0;
        for (Node fieldNode : dynamicFieldsBox.getChildren()) {
            DepContext ctx = depContextOf(fieldNode);
            collectDynamicFieldsFrom(fieldNode, fields, seq++, ctx);
        }

        // Deduplication happens after collection, so when two nodes produce the same key the
        // earlier one in form order is kept.
        return dedupeDynamicFields(fields);
    }

    /**
     * Identifies the dependency (if any) a top-level field node belongs to, so all
     * collected fields from that node can be tagged as children of one parent.
     */
    private DepContext depContextOf(Node fieldNode) {
        Object depId = fieldNode.getProperties().get("dependent_id");
        if (depId == null) {
            return null;
        }
        DepContext ctx = new DepContext();
        ctx.dependentId = (String) depId;
        ctx.dependentParentId = (String) fieldNode.getProperties().get("dependent_parent_id");
        Object depSeq = fieldNode.getProperties().get("dep_seq");
        if (depSeq instanceof Integer i) {
            ctx.seq = i;
        }
        return ctx;
    }

    /**
     * Stamps dependency metadata (dependent_id, dependent_parent_id and, when
     * known, the sequence number) onto a collected field. Normal (non-dependent)
     * fields carry no dependency tags.
     **/
    private void applyDepMeta(CartItem.CartDynamicField f, DepContext ctx, Submaster.SubMasterDetail detail) {
        if (ctx != null) {
            f.setDependent_id(ctx.dependentId);
            f.setDependent_parent_id(ctx.dependentParentId);
            // A dependent whose dep_seq was missing or not an Integer keeps whatever sequence
            // number collection gave it.
            if (ctx.seq != null) {
                f.setSequence_number(ctx.seq);
            }
        }
        // detail-level flags: invoiceable (when set) and is_design (only when true).
        if (detail != null) {
            if (detail.getInvoiceable() != null) {
                f.setInvoiceable(detail.getInvoiceable());
            }
            // is_design is only ever set to true here, never cleared, so a field already marked
            // stays marked.
            if (detail.isDesign()) {
                f.setIs_design(true);
            }
        }
    }

    /**
     * Drops duplicate rows, keeping the first. childmulticombo rows are keyed by
     * value, name, parent_id and connectedId; all other rows by type, value and name.
     */
    private List<CartItem.CartDynamicField> dedupeDynamicFields(List<CartItem.CartDynamicField> fields) {
        List<CartItem.CartDynamicField> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (CartItem.CartDynamicField f : fields) {
            String key;
            if ("childmulticombo".equals(f.getType())) {
                key = "childmulticombo|" + f.getValue() + "|" + f.getName() + "|"
                        + f.getParent_id() + "|" + f.getConnectedId();
            } else {
                // For other types, rows with equal type, value and name collapse to one even if
                // they came from different parents.
                key = f.getType() + "|" + f.getValue() + "|" + f.getName();
            }
            if (seen.add(key)) {
                out.add(f);
            }
        }
        return out;
    }

    /** Parent-context for the dynamic fields injected from one selected option. */
    private static final class DepContext {
        String dependentId;
        String dependentParentId;
        Integer seq;
    }
}
