package com.privivel.uploader.screens;
import com.privivel.uploader.components.SearchableComboBox;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.model.Address;
import com.privivel.uploader.model.CartItem;
import com.privivel.uploader.model.City;
import com.privivel.uploader.model.Country;
import com.privivel.uploader.model.CreateOrderRequest;
import com.privivel.uploader.model.CreateOrderResponseItems;
import com.privivel.uploader.model.Customer;
import com.privivel.uploader.model.FixedField;
import com.privivel.uploader.model.Order;
import com.privivel.uploader.model.State;
import com.privivel.uploader.model.Submaster;
import com.privivel.uploader.model.UploadFileEntry;
import com.privivel.uploader.model.UploadJob;
import com.privivel.uploader.storage.SessionStorage;
import com.privivel.uploader.upload.FtpUploaderService;
import com.privivel.uploader.util.NaturalOrderComparator;

import java.io.File;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * New order form.
 *
 * Sections:
 *     1. Order info  : customer, title, qty, note, dynamic submaster fields
 *     2. Fixed fields: size, cover, pad, bag, lamination
 *     3. Delivery address (4 options)
 *     4. Billing address (2 options)
 */
public class NewOrderScreen extends BorderPane {

    private static final Logger log = LoggerFactory.getLogger(NewOrderScreen.class);
    /**
     * ISO-style timestamp with seven fractional-second digits and the zone offset, e.g.
     * "...T14:03:09.1234567+05:30".
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern(
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSXXX");

    private final AppState state = AppState.getInstance();

    // ── Order meta ────────────────────────────────────────────────────────────
    private SearchableComboBox<Customer> customerCombo;
    private TextField   titleField;
    private Spinner<Integer> quantitySpinner;
    private TextArea    noteArea;

    // ── Dynamic submaster fields ──────────────────────────────────────────────
    private VBox dynamicFieldsBox;

    // ── Fixed field combos ────────────────────────────────────────────────────
    private SearchableComboBox<FixedField> sizeCombo;
    private SearchableComboBox<FixedField> coverCombo;
    private SearchableComboBox<FixedField> padCombo;
    private SearchableComboBox<FixedField> bagCombo;
    private SearchableComboBox<FixedField> laminationCombo;

    // ── Delivery address ──────────────────────────────────────────────────────
    private ToggleGroup deliveryToggleGroup;
    private RadioButton radDelivery1, radDelivery2, radDelivery3, radDelivery4;

    private ComboBox<Address> deliveryMyAddressCombo;
    private ComboBox<Address> deliveryOfficeCombo;
    private ComboBox<Address> deliveryCustAddressCombo;
    private TextField otherNameField, otherAddressField, otherZipField, otherPhoneField;
    private ComboBox<Country>  otherCountryCombo;
    private SearchableComboBox<State>   otherStateCombo;
    private SearchableComboBox<City>    otherCityCombo;

    // ── Billing address ───────────────────────────────────────────────────────
    private ToggleGroup billingToggleGroup;
    private RadioButton radBilling1, radBilling4;
    private ComboBox<Address> billingMyAddressCombo;
    private ComboBox<Address> billingCustAddressCombo;


    // ── Caches ────────────────────────────────────────────────────────────────
    private List<Customer> customersCache;
    private List<Submaster> allSubmasters;

    // ── Cart ──────────────────────────────────────────────────────────────────
    // Paper chosen per file, keyed by cart item ID
    private final Map<String, Map<File, FixedField>> fileTabPapers = new HashMap<>();

    // ── Reorder ───────────────────────────────────────────────────────────────
    private Order reorderSource;

    private UploadJob buildUploadJob(CreateOrderResponseItems resp, List<CartItem> cartItems) {
        UploadJob job = new UploadJob();
        job.setOrderId(resp.getId());
        job.setOrderNumber(resp.getOrder_number());
        job.setBrandId(state.getBrandId());
        // This job date uses day-month-year, e.g. 05-03-... for the 5th of March. It differs from
        // DATE_FMT, which the order request uses.
        job.setOrderDate(LocalDate.now()
                .format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
        job.setCreatedAt(System.currentTimeMillis());
        // FTP is used whenever a default FTP detail exists, so the choice is made per job at build
        // time.
        boolean useFtp = FtpUploaderService.getDefaultFtpDetail() != null;
        job.setUseFtp(useFtp);
        // With FTP active, the base URL is empty. Otherwise it is the bucket URL, or empty when
        // that is null.
        job.setBaseUrl(useFtp ? "" : (state.getBucketUrl() != null ? state.getBucketUrl() : ""));
        job.setBucketName(state.getBucketName());
        job.setBucketUrl(state.getBucketUrl());
        job.setUserId(state.getUserId());

        // The customer folder is taken from the parent directory of the first file of the first
        // cart item. It stays unset when that item has no files.
        if (!cartItems.isEmpty() && cartItems.get(0).getFiles() != null && !cartItems.get(0).getFiles().isEmpty())
            job.setCustomerFolderPath(cartItems.get(0).getFiles().get(0).getParent());

        List<UploadFileEntry> entries = new ArrayList<>();
        for (CartItem item : cartItems) {
            List<File> files = item.getFiles();
            // Cart items with a null file list contribute no entries. They are skipped rather than
            // treated as an error.
            if (files == null) continue;
            Map<File, FixedField> papers = fileTabPapers.get(item.getCartItemID());
            for (File f : files) {
                // Files with no paper chosen, or items with no paper map at all, get an empty
                // paper name.
                FixedField paper = papers != null ? papers.get(f) : null;
                String paperName = paper != null ? paper.getName() : "";
                entries.add(new UploadFileEntry(f.getAbsolutePath(), f.getName(), paperName));
            }
        }
        job.setFiles(entries);
        // The total comes from the entries actually added, so skipped files are not counted.
        job.setTotalFiles(entries.size());
        job.setCompletedFiles(0);
        job.setStatus(UploadJob.Status.QUEUED);
        return job;
    }

    private UploadJob buildFolderUploadJob(CreateOrderResponseItems resp, String folderPath) {
        UploadJob job = new UploadJob();
        job.setOrderId(resp.getId());
        job.setOrderNumber(resp.getOrder_number());
        job.setBrandId(state.getBrandId());
        job.setOrderDate(LocalDate.now()
                .format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
        job.setCreatedAt(System.currentTimeMillis());
        boolean useFtp = FtpUploaderService.getDefaultFtpDetail() != null;
        job.setUseFtp(useFtp);
        job.setBaseUrl(useFtp ? "" : (state.getBucketUrl() != null ? state.getBucketUrl() : ""));
        job.setBucketName(state.getBucketName());
        job.setBucketUrl(state.getBucketUrl());
        job.setUserId(state.getUserId());
        job.setCustomerFolderPath(folderPath);

        List<UploadFileEntry> entries = new ArrayList<>();
        File dir = new File(folderPath);
        // listFiles returns null when the path is not a directory or cannot be read. The job then
        // has zero files.
        File[] files = dir.listFiles(f -> f.isFile() && !f.isHidden() && isAllowedFile(f));
        if (files != null) {
            // Natural order puts "2.jpg" before "10.jpg", unlike plain string sorting.
            Arrays.sort(files, NaturalOrderComparator.BY_FILE_NAME);
            for (File f : files) {
                // Folder uploads carry no per-file paper, so the paper name is always empty.
                entries.add(new UploadFileEntry(f.getAbsolutePath(), f.getName(), ""));
            }
        }
        job.setFiles(entries);
        job.setTotalFiles(entries.size());
        job.setCompletedFiles(0);
        job.setStatus(UploadJob.Status.QUEUED);
        return job;
    }

    // ── Order request builder ─────────────────────────────────────────────────

    private CreateOrderRequest buildOrderRequest() {
        CreateOrderRequest req = new CreateOrderRequest();
        req.setBrand_id(state.getBrandId());
        req.setDealer_id(state.getDealerId());
        req.setOrder_placed_by(state.getUserId());
        req.setPayment("cash");
        req.setStatus(1);
        req.setOrder_date(OffsetDateTime.now().format(DATE_FMT));
        req.setUrgent(false);

        // Customer
        Customer cust = customerCombo.getValue();
        // Dealers send the selected customer's ID. Photographers send their own photographer ID.
        // Any other role leaves the customer unset.
        if (state.isDealer() && cust != null) {
            req.setCustomer_name(cust.getId());
        } else if (state.isPhotographer()) {
            req.setCustomer_name(state.getPhotographerId());
        }

        // Delivery date
        req.setDelivery_date(getMaxDeliveryDate());

        // Delivery address
        Toggle dt = deliveryToggleGroup.getSelectedToggle();
        // A null selection matches none of the branches, so no delivery address field is set.
        if (dt == radDelivery1) {
            Address a = deliveryMyAddressCombo.getValue();
            // "My address" maps to different request fields depending on role: the dealer's own
            // address id, or the customer delivery address id otherwise.
            if (state.isDealer()) {
                req.setDelivery_myaddress_id(a != null ? a.getId() : null);
            } else {
                req.setCustomer_delivery_address_id(a != null ? a.getId() : null);
            }
        } else if (dt == radDelivery2) {
            Address a = deliveryOfficeCombo.getValue();
            req.setBrand_address_id(a != null ? a.getId() : null);
        } else if (dt == radDelivery3) {
            // Free-text fields are trimmed. The country, state and city IDs stay null when nothing
            // is selected.
            req.setOther_address_name(otherNameField.getText().trim());
            req.setOther_address_address(otherAddressField.getText().trim());
            Country country = otherCountryCombo.getValue();
            State st = otherStateCombo.getValue();
            City city = otherCityCombo.getValue();
            req.setOther_address_country_id(country != null ? country.getId() : null);
            req.setOther_address_state_id(st != null ? st.getId() : null);
            req.setOther_address_city_id(city != null ? city.getId() : null);
            req.setOther_address_zipcode(otherZipField.getText().trim());
            req.setOther_address_phone_no(otherPhoneField.getText().trim());
        } else if (dt == radDelivery4) {
            Address a = deliveryCustAddressCombo.getValue();
            req.setCustomer_delivery_address_id(a != null ? a.getId() : null);
        }

        // Billing address
        Toggle bt = billingToggleGroup.getSelectedToggle();
        if (bt == radBilling1) {
            Address a = billingMyAddressCombo.getValue();
            // For dealers, billing "my address" is sent as shipping_address_id, not as
            // customer_address_id.
            if (state.isDealer()) {
                req.setShipping_address_id(a != null ? a.getId() : null);
            } else {
                req.setCustomer_address_id(a != null ? a.getId() : null);
            }
        } else if (bt == radBilling4) {
            Address a = billingCustAddressCombo.getValue();
            req.setCustomer_address_id(a != null ? a.getId() : null);
        }

        return req;
    }

    private void saveAddressUsage() {
        Toggle dt = deliveryToggleGroup.getSelectedToggle();
        // Defaults to option 1 with a null id when no delivery toggle is selected.
        int option = 1;
        String id = null;
        if (dt == radDelivery1) {
            option = 1;
            id = deliveryMyAddressCombo.getValue() != null ? deliveryMyAddressCombo.getValue().getId() : null;
        } else if (dt == radDelivery2) {
            option = 2;
            id = deliveryOfficeCombo.getValue() != null ? deliveryOfficeCombo.getValue().getId() : null;
        } else if (dt == radDelivery3) {
            // Option 3 (other address) stores no id, since the address is typed in, not picked.
            option = 3;
        } else if (dt == radDelivery4) {
            option = 4;
            id = deliveryCustAddressCombo.getValue() != null ? deliveryCustAddressCombo.getValue().getId() : null;
        }
        // Stored per user and brand, so one user's choice in one brand does not carry over to
        // another.
        SessionStorage.saveLastAddress(option, id, state.getUserId(), state.getBrandId());
    }

    // ── Layout helpers ────────────────────────────────────────────────────────

    private VBox labeled(String label, Node control) {
        Label lbl = new Label(label);
        lbl.getStyleClass().add("text-label");
        VBox box = new VBox(3, lbl, control);
        return box;
    }

    // ── Reorder prefill ───────────────────────────────────────────────────────

    /**
     * Populate the form from {@link #reorderSource} so the new order mirrors the
     * previous one.
     */
    private void applyReorderFields() {
        if (reorderSource == null) return;
        Order src = reorderSource;
        // Cleared before any field is set, so listeners fired by the setters below cannot start
        // the prefill a second time.
        reorderSource = null; // apply only once

        // Order meta
        if (src.getTitle() != null) titleField.setText(src.getTitle());
        try {
            // A null or non-numeric saved quantity leaves the spinner at its current value.
            int qty = Integer.parseInt(src.getQuantity());
            quantitySpinner.getValueFactory().setValue(qty);
        } catch (NumberFormatException ignored) {}
        if (src.getNote() != null) noteArea.setText(src.getNote());

        // Customer (dealers only)
        if (state.isDealer() && src.getCustomer_name() != null && customersCache != null) {
            String custId = src.getCustomer_name().getId();
            for (Customer c : customersCache) {
                if (c.getId().equals(custId)) {
                    customerCombo.setValue(c);
                    onCustomerSelected();
                    break;
                }
            }
        }

        // Fixed fields
        selectFixedFieldById(sizeCombo,       src.getSize_id());
        selectFixedFieldById(coverCombo,      src.getCover_id());
        selectFixedFieldById(padCombo,        src.getPad_id());
        selectFixedFieldById(bagCombo,        src.getBag_id());
        selectFixedFieldById(laminationCombo, src.getLamination_id());

        // Dynamic submaster fields — match by name and dependent ID.
        // Applying a value may add nested fields, so re-scan (up to 10 passes)
        // until the number of children stops changing.
        List<Order.OrderDynamicField> dynFields = src.getOrderdynamicfield();
        if (dynFields != null) {
            int prevCount = -1;
            // Up to 10 passes, because choosing a value in one dynamic field can add nested fields
            // that need their own values on the next pass. The loop stops early once a pass leaves
            // the child count unchanged, so settled forms don't cycle needlessly.
            for (int pass = 0; pass < 10; pass++) {
                int before = dynamicFieldsBox.getChildren().size();
                // prevCount starts at -1 so the first pass always runs, even when the box has no
                // children yet.
                if (before == prevCount) break;
                prevCount = before;
                // Iterate over a copy, because applying a value can add or remove children of
                // dynamicFieldsBox while this loop runs.
                for (Node fieldNode : new ArrayList<>(dynamicFieldsBox.getChildren())) {
                    String depId = (String) fieldNode.getProperties().get("dependent_id");
                    applyDynamicFieldValues(fieldNode, dynFields, depId);
                }
                // No new children appeared, so nothing is left to prefill and further passes would
                // repeat the same work.
                if (dynamicFieldsBox.getChildren().size() == before) break;
            }
        }
        log.info("Reorder prefill applied for order #{}", src.getOrder_number());
    }

    /** Select the FixedField matching {@code fieldId} in the given combo. */
    private void selectFixedFieldById(SearchableComboBox<FixedField> combo,
            String fieldId) {
        // Blank or null IDs leave the combo's current selection untouched. An ID not found in the
        // items does the same.
        if (fieldId == null || fieldId.isBlank()) return;
        List<FixedField> items = combo.getItems();
        if (items == null) return;
        for (FixedField ff : items) {
            if (fieldId.equals(ff.getId())) {
                combo.setValue(ff);
                return;
            }
        }
    }

    /** Recursively set values on dynamic field nodes to match saved order data. */
    private void applyDynamicFieldValues(Node node,
            List<Order.OrderDynamicField> dynFields, String depId) {
        // Containers (VBox / HBox) — recurse into children
        if (node instanceof VBox vb) {
            // Children are visited before the container itself is checked. Containers usually have
            // no "sub_" id and fall through to the null-id return.
            for (Node child : vb.getChildren())
                applyDynamicFieldValues(child, dynFields, depId);
        } else if (node instanceof HBox hb) {
            for (Node child : hb.getChildren())
                applyDynamicFieldValues(child, dynFields, depId);
        }

        String id = node.getId();
        if (id == null) return;

        // multicombo / childmulticombo — restore the full level path
        if (id.startsWith("multiflow_") && node instanceof FlowPane fp) {
            applyMultiLevelComboValues(fp, dynFields);
            return;
        }

        // Submaster name of the control, if attached as user data
        Submaster sub = (node.getUserData() instanceof Submaster s) ? s : null;
        String subName = sub != null ? sub.getSubmastername() : null;

        // SearchableComboBox
        if (id.startsWith("sub_") && node instanceof SearchableComboBox<?> scb) {
            // substring(4) drops the "sub_" prefix. For example, "sub_42" is looked up as "42".
            Order.OrderDynamicField df = matchSavedField(dynFields, id.substring(4), subName, depId);
            if (df != null) {
                @SuppressWarnings("unchecked")
                SearchableComboBox<Submaster.SubMasterDetail> typedScb =
                        (SearchableComboBox<Submaster.SubMasterDetail>) scb;
                for (var detail : typedScb.getItems()) {
                    // A saved value may hold either the detail's ID or its display value, so both
                    // are accepted.
                    if (detail.getId().equals(df.getValue())
                            || detail.getValue().equals(df.getValue())) {
                        typedScb.setValue(detail);
                        break;
                    }
                }
            }
        }

        // ComboBox
        if (id.startsWith("sub_") && node instanceof ComboBox<?> cb) {
            Order.OrderDynamicField df = matchSavedField(dynFields, id.substring(4), subName, depId);
            if (df != null) {
                @SuppressWarnings("unchecked")
                ComboBox<Submaster.SubMasterDetail> typedCb = (ComboBox<Submaster.SubMasterDetail>) cb;
                for (var detail : typedCb.getItems()) {
                    if (detail.getId().equals(df.getValue())
                            || detail.getValue().equals(df.getValue())) {
                        typedCb.setValue(detail);
                        break;
                    }
                }
            }
        }

        // Radio / Checkbox inside FlowPane
        if (id.startsWith("sub_") && node instanceof FlowPane fp) {
            // Every matching saved entry is applied. For checkboxes this can tick several boxes.
            // Boxes are only ever set here, never cleared.
            for (Order.OrderDynamicField df : dynFields) {
                if (!savedFieldMatches(df, id.substring(4), subName, depId)) continue;
                for (Node n : fp.getChildren()) {
                    if (n instanceof RadioButton rb &&
                            rb.getUserData() instanceof Submaster.SubMasterDetail d) {
                        if (d.getId().equals(df.getValue()) || d.getValue().equals(df.getValue()))
                            rb.setSelected(true);
                    } else if (n instanceof CheckBox cbx &&
                            cbx.getUserData() instanceof Submaster.SubMasterDetail d) {
                        if (d.getId().equals(df.getValue()) || d.getValue().equals(df.getValue()))
                            cbx.setSelected(true);
                    }
                }
            }
        }

        // TextField (short text)
        if (id.startsWith("sub_") && node instanceof TextField tf) {
            Order.OrderDynamicField df = matchSavedField(dynFields, id.substring(4), subName, depId);
            // Text is set only when a saved value exists. Otherwise any existing text stays.
            if (df != null && df.getValue() != null) tf.setText(df.getValue());
        }

        // Spinner (number)
        if (id.startsWith("sub_") && node instanceof Spinner<?> sp) {
            Order.OrderDynamicField df = matchSavedField(dynFields, id.substring(4), subName, depId);
            if (df != null && df.getValue() != null) {
                try {
                    @SuppressWarnings("unchecked")
                    SpinnerValueFactory<Integer> vf =
                            (SpinnerValueFactory<Integer>) sp.getValueFactory();
                    // A non-numeric saved value is ignored, and the spinner keeps its value.
                    vf.setValue(Integer.parseInt(df.getValue()));
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    private Order.OrderDynamicField matchSavedField(List<Order.OrderDynamicField> dynFields,
            String subId, String subName, String depId) {
        for (Order.OrderDynamicField df : dynFields) {
            if (savedFieldMatches(df, subId, subName, depId)) return df;
        }
        return null;
    }

    private boolean savedFieldMatches(Order.OrderDynamicField df,
            String subId, String subName, String depId) {
        // A saved field matches either by the submaster's display name (from user data) or by the
        // raw id taken from the node id.
        boolean nameMatches = (subName != null && subName.equals(df.getName()))
                || subId.equals(df.getName());
        if (!nameMatches) return false;
        // The dependent ID is compared only when both sides have one. If either is missing, a name
        // match alone is enough.
        if (depId != null && df.getDependent_id() != null)
            return depId.equals(df.getDependent_id());
        return true;
    }

    /**
     * Restore a multilevel combo value from a saved order.
     * <p>
     * If the saved order has multicombo / childmulticombo fields, their values are
     * applied in order to the cascade (index 0 = root combo, 1 = first child, etc.).
     * <p>
     * Otherwise the saved fields are matched by name against the {@code allSubmasters}
     * tree, ordered root-first, and the cascade is walked in that order.
     */
    private void applyMultiLevelComboValues(FlowPane multiFlow, List<Order.OrderDynamicField> dynFields) {
        List<String> valuesToApply = new ArrayList<>();

        // Saved multicombo/childmulticombo values are applied in list order, which is taken as
        // root first.
        List<Order.OrderDynamicField> multiFields = dynFields.stream()
                .filter(df -> "multicombo".equals(df.getType()) || "childmulticombo".equals(df.getType()))
                .collect(Collectors.toList());

        if (!multiFields.isEmpty()) {
            // Primary: use saved multilevel values directly
            for (Order.OrderDynamicField df : multiFields) {
                if (df.getValue() != null) valuesToApply.add(df.getValue());
            }
        } else if (allSubmasters != null) {
            // Fallback: match by name against the submaster tree, walk in root-first order
            Map<String, String> nameToValue = new LinkedHashMap<>();
            for (Order.OrderDynamicField df : dynFields)
                if (df.getName() != null && df.getValue() != null)
                    nameToValue.put(df.getName(), df.getValue());

            ComboBox<?> rootCb = findFirstComboInFlow(multiFlow);
            // The root combo carries its Submaster as user data. Without that, the fallback
            // collects nothing and no values are applied.
            if (rootCb != null && rootCb.getUserData() instanceof Submaster rootSub)
                collectMultiLevelValuesFromTree(rootSub, nameToValue, valuesToApply);
        }

        log.info("Multilevel prefill: {} values to apply: [{}]",
                valuesToApply.size(), String.join(" -> ", valuesToApply));
        // The cascade is applied one level at a time starting at index 0, the root combo.
        if (!valuesToApply.isEmpty())
            applyNextMultiLevelValue(multiFlow, valuesToApply, 0);
    }

    /**
     * Recursively walk the {@code allSubmasters} tree (parent → child) to collect
     * values in root-first order.
     */
    private void collectMultiLevelValuesFromTree(
            Submaster sub, Map<String, String> nameToValue, List<String> result) {
        String value = nameToValue.get(sub.getSubmastername());
        // The cascade is filled only down to the first level the saved order has no value for.
        // Deeper levels are never reached.
        if (value == null) return;   // saved order has no value for this level → stop
        result.add(value);
        if (allSubmasters == null) return;
        String currentSubId = sub.getId();
        // The next level is the submaster whose name equals the value chosen at this level and
        // whose parent is this submaster. Only the first such child is followed.
        for (Submaster child : allSubmasters) {
            if (value.equals(child.getSubmastername()) &&
                    currentSubId != null && currentSubId.equals(child.getParent_id())) {
                collectMultiLevelValuesFromTree(child, nameToValue, result);
                return;
            }
        }
    }

}
