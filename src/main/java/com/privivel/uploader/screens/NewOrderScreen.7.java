package com.privivel.uploader.screens;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.privivel.uploader.api.OrderApi;
import com.privivel.uploader.components.SearchableComboBox;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.Address;
import com.privivel.uploader.model.CartItem;
import com.privivel.uploader.model.Country;
import com.privivel.uploader.model.CreateOrderRequest;
import com.privivel.uploader.model.Customer;
import com.privivel.uploader.model.FixedField;
import com.privivel.uploader.model.State;
import com.privivel.uploader.model.Submaster;
import com.privivel.uploader.model.UploadJob;
import com.privivel.uploader.upload.UploadQueueManager;
import com.privivel.uploader.util.NaturalOrderComparator;

import java.io.File;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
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
 * New Order screen.
 */
public class NewOrderScreen extends BorderPane {

    /**
     * Pattern with seven fractional-second digits and an ISO offset, so a formatted value ends
     * like "T14:05:09.1230000+05:30". Both order_date and delivery_date in folder mode use it.
     */
    private static final Logger log = LoggerFactory.getLogger(NewOrderScreen.class);
    private static final DateTimeFormatter DATE_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSXXX");

    private final AppState state = AppState.getInstance();

    private ToggleGroup deliveryToggleGroup;
    private RadioButton radDelivery1, radDelivery2, radDelivery3, radDelivery4;
    private ComboBox<Address> deliveryMyAddressCombo;
    private ComboBox<Address> deliveryOfficeCombo;
    private ComboBox<Address> deliveryCustAddressCombo;

    private TextField otherNameField, otherAddressField, otherZipField;
    private ComboBox<Country> otherCountryCombo;
    private SearchableComboBox<State> otherStateCombo;

    private ToggleGroup billingToggleGroup;
    private RadioButton radBilling1, radBilling4;
    private ComboBox<Address> billingMyAddressCombo;
    private ComboBox<Address> billingCustAddressCombo;

    private final List<CartItem> cart = new ArrayList<>();

    private TextField folderPathField;
    private SearchableComboBox<Customer> folderCustomerCombo;
    private ComboBox<Address> folderDeliveryCombo;

    private StyledButton placeOrderBtn;
    private StyledButton submitFolderBtn;
    // Per-cart-item file state, keyed by cart item ID.
    private final Map<String, ObservableList<File>> fileTabItems = new HashMap<>();
    /**
     * Files the user has ticked, per cart item ID. submitDetailOrder keeps only files in both this
     * set and fileTabItems, in fileTabItems order.
     */
    private final Map<String, Set<File>> fileTabChecked = new HashMap<>();
    /**
     * Paper choice per file, per cart item ID. It is checked only for image files of products
     * offering more than one paper.
     */
    private final Map<String, Map<File, FixedField>> fileTabPapers = new HashMap<>();

    /** Dependency metadata stamped onto CartDynamicField via applyDepMeta */
    private static final class DepContext {
        String  dependentId;
        String  dependentParentId;
        Integer seq;
    }

    /**
     * Walks the form tree depth-first and appends one CartDynamicField per filled "sub_" control,
     * plus the chain from each "multiflow_" pane. Children are visited before the container's own
     * ID is checked, so a VBox or HBox with a matching ID is also read itself.
     */
    private void collectDynamicFieldsFrom(Node node,
                                           List<CartItem.CartDynamicField> fields,
                                           int seq, DepContext ctx) {
        if (node instanceof VBox vbox) {
            for (Node child : vbox.getChildren()) {
                // seq++ hands each child the current value, then increments. Siblings get
                // positions seq, seq+1, …, used only when the Submaster has no sequence_number.
                // Each nested level starts from the value its parent passed.
                collectDynamicFieldsFrom(child, fields, seq++, ctx);
            }
        } else if (node instanceof HBox hbox) {
            for (Node child : hbox.getChildren()) {
                collectDynamicFieldsFrom(child, fields, seq++, ctx);
            }
        }

        String id = node.getId();
        if (id == null) return;

        // This check must come before the "sub_" checks. A multi-level pane is read as one chain,
        // not as separate controls.
        if (node instanceof FlowPane flowPane && id.startsWith("multiflow_")) {
            collectMultiLevelCombos(flowPane, fields, seq, ctx);
            return;
        }

        // Radio or checkbox group. Every selected button adds its own field, so a checkbox group
        // can add several entries under the same name.
        if (node instanceof FlowPane subFlow && id.startsWith("sub_")) {
            Submaster sub = subFlow.getUserData() instanceof Submaster s ? s : null;
            for (Node child : subFlow.getChildren()) {
                if (child instanceof RadioButton rb && rb.isSelected()
                        && rb.getUserData() instanceof Submaster.SubMasterDetail detail) {
                    CartItem.CartDynamicField f = new CartItem.CartDynamicField();
                    // Without Submaster user data, the name falls back to the ID minus its "sub_"
                    // prefix (four characters).
                    f.setName(sub != null ? sub.getSubmastername() : id.substring(4));
                    f.setValue(detail.getValue());
                    f.setType("radio");
                    f.setSequence_number(sub != null && sub.getSequence_number() != null
                            ? sub.getSequence_number() : seq);
                    f.setParent_id(detail.getParent_id());
                    f.setConnectedId(detail.getConnectedId());
                    applyDepMeta(f, ctx, detail);
                    fields.add(f);
                } else if (child instanceof CheckBox cb && cb.isSelected()
                        && cb.getUserData() instanceof Submaster.SubMasterDetail checkDetail) {
                    CartItem.CartDynamicField f = new CartItem.CartDynamicField();
                    f.setName(sub != null ? sub.getSubmastername() : id.substring(4));
                    f.setValue(checkDetail.getValue());
                    f.setType("checkbox");
                    f.setSequence_number(sub != null && sub.getSequence_number() != null
                            ? sub.getSequence_number() : seq);
                    f.setParent_id(checkDetail.getParent_id());
                    f.setConnectedId(checkDetail.getConnectedId());
                    applyDepMeta(f, ctx, checkDetail);
                    fields.add(f);
                }
            }
            return;
        }

        // Anything not already handled is read only if it carries the "sub_" prefix.
        if (!id.startsWith("sub_")) return;

        if (node instanceof SearchableComboBox<?> scb) {
            Object val = scb.getValue();
            if (val instanceof Submaster.SubMasterDetail detail) {
                Submaster sub = scb.getUserData() instanceof Submaster s ? s : null;
                // The "Select <name>" entry is the unselected placeholder and adds no field.
                if (sub != null && detail.getValue() != null
                        && detail.getValue().equals("Select " + sub.getSubmastername())) return;
                CartItem.CartDynamicField f = new CartItem.CartDynamicField();
                f.setName(sub != null ? sub.getSubmastername() : id.substring(4));
                f.setValue(detail.getValue());
                f.setType("combo");
                f.setSequence_number(sub != null && sub.getSequence_number() != null
                        ? sub.getSequence_number() : seq);
                f.setParent_id(detail.getParent_id());
                f.setConnectedId(detail.getConnectedId());
                applyDepMeta(f, ctx, detail);
                fields.add(f);
            }
        } else if (node instanceof ComboBox<?> cb) {
            Object val = cb.getValue();
            if (val instanceof Submaster.SubMasterDetail detail) {
                Submaster sub = cb.getUserData() instanceof Submaster s ? s : null;
                if (sub != null && detail.getValue() != null
                        && detail.getValue().equals("Select " + sub.getSubmastername())) return;
                CartItem.CartDynamicField f = new CartItem.CartDynamicField();
                f.setName(sub != null ? sub.getSubmastername() : id.substring(4));
                f.setValue(detail.getValue());
                f.setType("combo");
                f.setSequence_number(sub != null && sub.getSequence_number() != null
                        ? sub.getSequence_number() : seq);
                f.setParent_id(detail.getParent_id());
                f.setConnectedId(detail.getConnectedId());
                applyDepMeta(f, ctx, detail);
                fields.add(f);
            }
        } else if (node instanceof TextField tf) {
            // Blank or whitespace-only text adds nothing. The stored value is trimmed.
            if (!tf.getText().trim().isEmpty()) {
                Submaster sub = tf.getUserData() instanceof Submaster s ? s : null;
                CartItem.CartDynamicField f = new CartItem.CartDynamicField();
                f.setName(sub != null ? sub.getSubmastername() : id.substring(4));
                f.setValue(tf.getText().trim());
                f.setType("text");
                f.setSequence_number(sub != null && sub.getSequence_number() != null
                        ? sub.getSequence_number() : seq);
                if (sub != null) f.setConnectedId(sub.getConnectedId());
                applyDepMeta(f, ctx, null);
                fields.add(f);
            }
        } else if (node instanceof Spinner<?> sp) {
            Submaster sub = sp.getUserData() instanceof Submaster s ? s : null;
            CartItem.CartDynamicField f = new CartItem.CartDynamicField();
            f.setName(sub != null ? sub.getSubmastername() : id.substring(4));
            f.setValue(String.valueOf(sp.getValue()));
            f.setType("number");
            f.setSequence_number(sub != null && sub.getSequence_number() != null
                    ? sub.getSequence_number() : seq);
            if (sub != null) f.setConnectedId(sub.getConnectedId());
            applyDepMeta(f, ctx, null);
            fields.add(f);
        }
    }

    /**
     * Reads each VBox cell's combo in order. The first level that has a real selection is typed
     * "multicombo". Every later one is "childmulticombo" and carries its Submaster's parent_id.
     * Cells that are empty or on the placeholder are skipped and do not count as first.
     */
    private void collectMultiLevelCombos(FlowPane multiFlow,
                                          List<CartItem.CartDynamicField> fields,
                                          int seq, DepContext ctx) {
        List<String> selection = new ArrayList<>();
        boolean isFirst = true;

        for (Node cell : multiFlow.getChildren()) {
            if (!(cell instanceof VBox cellBox)) continue;
            ComboBox<Submaster.SubMasterDetail> cb = findComboInCell(cellBox);
            if (cb == null || cb.getValue() == null) continue;

            Submaster.SubMasterDetail selected = cb.getValue();
            Submaster sub = (Submaster) cb.getUserData();
            if (sub == null) continue;
            String selVal = selected.getValue();
            // Placeholder test here is looser than in collectDynamicFieldsFrom. Any value starting
            // with "Select " and containing the level name is treated as unselected.
            if (selVal != null && selVal.startsWith("Select ") && selVal.contains(sub.getSubmastername()))
                continue;

            CartItem.CartDynamicField f = new CartItem.CartDynamicField();
            f.setName(sub.getSubmastername());
            f.setValue(selVal);
            f.setConnectedId(sub.getConnectedId());
            f.setSequence_number(sub.getSequence_number());

            if (isFirst) {
                f.setType("multicombo");
                isFirst = false;
            } else {
                f.setType("childmulticombo");
                f.setParent_id(sub.getParent_id());
            }

            applyDepMeta(f, ctx, selected);
            fields.add(f);
        }
    }

    // ── Step navigation ───────────────────────────────────────

    private void goToStep2() {
        // Validate multi-level combo chain before allowing step 2
        String mlError = validateMultiLevelCombos();
        // The multi-level chain is validated before the cart is touched, so a broken chain never
        // adds an item.
        if (mlError != null) { showAlert(mlError); return; }

        // Only an empty cart is filled from the form. The item stays in the cart even if address
        // validation below fails, so a retry does not rebuild it.
        if (cart.isEmpty()) {
            // Build cart item from current form
            CartItem item = buildCartItemFromForm();
            if (item == null) return;
            cart.add(item);
            refreshCartList();
        }
        if (!validateAddresses()) return;
        showStep2();
    }

    private boolean validateAddresses() {
        // Every delivery mode needs its own input. Mode 3 requires name, address, country, state
        // and zip, with text fields checked after trimming.
        Toggle deliverySel = deliveryToggleGroup.getSelectedToggle();
        if (deliverySel == null) {
            showAlert(I18n.t("newOrder.selectDelivery")); return false;
        }
        if (deliverySel == radDelivery1 && deliveryMyAddressCombo.getValue() == null) {
            showAlert(I18n.t("newOrder.selectMyDelivery")); return false;
        }
        if (deliverySel == radDelivery2 && deliveryOfficeCombo.getValue() == null) {
            showAlert(I18n.t("newOrder.selectOffice")); return false;
        }
        if (deliverySel == radDelivery3) {
            if (otherNameField.getText().trim().isEmpty() || otherAddressField.getText().trim().isEmpty()
                    || otherCountryCombo.getValue() == null || otherStateCombo.getValue() == null
                    || otherZipField.getText().trim().isEmpty()) {
                showAlert(I18n.t("newOrder.fillOtherAddr")); return false;
            }
        }
        if (deliverySel == radDelivery4 && deliveryCustAddressCombo.getValue() == null) {
            showAlert(I18n.t("newOrder.selectCustDelivery")); return false;
        }
        // Only billing modes 1 and 4 need a combo value. Any other selected billing toggle passes
        // as is.
        Toggle billingSel = billingToggleGroup.getSelectedToggle();
        if (billingSel == null) {
            showAlert(I18n.t("newOrder.selectBilling")); return false;
        }
        if (billingSel == radBilling1 && billingMyAddressCombo.getValue() == null) {
            showAlert(I18n.t("newOrder.selectMyBilling")); return false;
        }
        if (billingSel == radBilling4 && billingCustAddressCombo.getValue() == null) {
            showAlert(I18n.t("newOrder.selectCustBilling")); return false;
        }
        return true;
    }

    private void submitDetailOrder() {
        // Image loading is stopped before the checked-file sets are read, so the lists are not
        // changed mid-collection.
        cancelImageLoading();
        // Collect checked files per cart item
        for (CartItem item : cart) {
            ObservableList<File> allFiles = fileTabItems.get(item.getCartItemID());
            Set<File> checked = fileTabChecked.get(item.getCartItemID());
            // An item's files are replaced only when both its file list and checked set exist.
            // Otherwise its existing files are kept, and its multiplepaperarray is not reset.
            if (allFiles != null && checked != null) {
                List<File> selectedFiles = allFiles.stream()
                        .filter(checked::contains)
                        .collect(Collectors.toList());
                item.getFiles().clear();
                item.getFiles().addAll(selectedFiles);
                item.setMultiplepaperarray(new java.util.ArrayList<>());
            }
        }

        // Validate files
        for (CartItem item : cart) {
            // Every cart item must have at least one file. The first item without one stops
            // submission.
            if (item.getFiles().isEmpty()) {
                showAlert(I18n.t("newOrder.selectFiles", item.getProduct_name()));
                return;
            }
        }

        // Validate paper selection for products with paperlist
        for (CartItem item : cart) {
            // A paperlist of one entry needs no choice, so only lists of two or more are checked.
            // Non-image files never need a paper.
            boolean hasPaperOptions = item.getPaperlist() != null && item.getPaperlist().size() > 1;
            if (hasPaperOptions) {
                Map<File, FixedField> papers = fileTabPapers.get(item.getCartItemID());
                for (File f : item.getFiles()) {
                    if (!isImageFile(f)) continue;
                    if (papers == null || papers.get(f) == null) {
                        showAlert(I18n.t("newOrder.selectPaper", item.getProduct_name()));
                        return;
                    }
                }
            }
        }

        // buildOrderRequest runs before the per-item delivery dates are cleared below.
        CreateOrderRequest req = buildOrderRequest();
        if (req == null) return;

        // Clear per-item delivery date
        for (CartItem item : cart) {
            // Only the per-item date is cleared here. Each item's filePath becomes the folder of
            // its first file.
            item.setDelivery_date(null);
            // Stamp local folder path from the first file
            if (!item.getFiles().isEmpty())
                item.setFilePath(item.getFiles().get(0).getParent());
        }

        // Set folder path from first file's parent
        if (!cart.isEmpty() && !cart.get(0).getFiles().isEmpty()) {
            // The request's folder path comes from the first item's first file only. Items in
            // other folders do not change it.
            req.setCustomer_folder_path(cart.get(0).getFiles().get(0).getParent());
        }
        // The request gets a copy of the cart list, so later changes to the list do not alter it.
        req.setCartArr(new java.util.ArrayList<>(cart));

        // Log the exact payload before it is POSTed.
        try {
            String payload = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(req);
            log.info("createOrder request payload (POST {}):\n===== CREATE ORDER PAYLOAD BEGIN =====\n{}\n===== CREATE ORDER PAYLOAD END =====",
                    AppConfig.endpoint("productOrder/create"), payload);
        } catch (Exception e) {
            log.warn("Could not serialize request for logging: {}", e.getMessage());
        }

        // The button stays disabled until the request completes, which blocks double submission.
        // Both the success and failure paths restore its text.
        placeOrderBtn.setDisable(true);
        String originalText = placeOrderBtn.getText();
        placeOrderBtn.setText(I18n.t("newOrder.placingOrder"));
        OrderApi.createOrder(req)
            .thenAccept(resp -> Platform.runLater(() -> {
                placeOrderBtn.setDisable(false);
                placeOrderBtn.setText(originalText);
                // An upload is queued only when the server returns items and at least one file was
                // matched. The success dialog is shown either way, told whether anything was
                // queued.
                if (resp.isSuccess() && resp.getItems() != null) {
                    saveAddressUsage();
                    UploadJob uploadJob = buildUploadJob(resp.getItems(), cart);
                    boolean hasUpload = uploadJob != null && !uploadJob.getFiles().isEmpty();
                    if (hasUpload) UploadQueueManager.getInstance().enqueueOrder(uploadJob);
                    showOrderSuccessDialog(resp.getItems().getOrder_number(), hasUpload);
                } else {
                    showAlert(resp.getMessage() != null ? resp.getMessage()
                            : I18n.t("newOrder.orderFailed"));
                }
            }))
            .exceptionally(ex -> {
                // Async failures usually arrive wrapped, so the cause's message is preferred when
                // one exists.
                String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                Platform.runLater(() -> {
                    placeOrderBtn.setDisable(false);
                    placeOrderBtn.setText(originalText);
                    showAlert("Error: " + msg);
                });
                // Returning null completes the chain normally once the error has been shown.
                return null;
            });
    }

    // ── Folder mode order submission ──────────────────────────

    private void submitFolderOrder() {
        String folder = folderPathField.getText().trim();
        if (folder.isBlank()) { showAlert(I18n.t("newOrder.selectFolder")); return; }

        File dir = new File(folder);
        if (!dir.isDirectory()) { showAlert(I18n.t("newOrder.folderNotExist")); return; }

        // Only visible regular files that pass isAllowedFile are taken. Subfolders are not
        // searched. listFiles returns null on an I/O error, which is reported as an empty folder.
        File[] folderFiles = dir.listFiles(f -> f.isFile() && !f.isHidden() && isAllowedFile(f));
        if (folderFiles == null || folderFiles.length == 0) {
            showAlert(I18n.t("newOrder.folderEmpty"));
            return;
        }
        // Natural order, so "img2" sorts before "img10".
        Arrays.sort(folderFiles, NaturalOrderComparator.BY_FILE_NAME);

        Customer customer = folderCustomerCombo.getValue();
        // Dealers must pick a customer. For other users a missing customer falls back to the
        // photographer ID as customer_name.
        if (state.isDealer() && customer == null) {
            showAlert(I18n.t("newOrder.selectCustomer"));
            return;
        }

        // Single placeholder cart item (product_id = -1) for folder mode
        CartItem item = new CartItem();
        item.setProduct_id("-1");
        item.setCategory_id("-1");
        item.setQuantity(1);
        item.setTitle(I18n.t("newOrder.folderUpload"));
        item.setFolderUploadMode(true);
        item.setStatus(1);

        CreateOrderRequest req = new CreateOrderRequest();
        req.setBrand_id(state.getBrandId());
        req.setDealer_id(state.getDealerId());
        req.setOrder_placed_by(state.getUserId());
        req.setCustomer_name(customer != null ? customer.getId() : state.getPhotographerId());
        req.setCustomer_folder_path(folder);
        req.setOrder_date(OffsetDateTime.now().format(DATE_FMT));
        // The delivery date is always set one day after now.
        req.setDelivery_date(OffsetDateTime.now().plusDays(1).format(DATE_FMT));
        req.setPayment("cash");
        req.setStatus(1);

        Address deliveryAddr = folderDeliveryCombo.getValue();
        // The delivery address is optional here. Without one, delivery_myaddress_id is left unset.
        if (deliveryAddr != null) req.setDelivery_myaddress_id(deliveryAddr.getId());

        // List.of gives an immutable one-item list.
        req.setCartArr(java.util.List.of(item));

        try {
            String payload = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(req);
            log.info("createFolderModeOrder request payload:\n{}", payload);
        } catch (Exception e) {
            log.warn("Could not serialize request for logging: {}", e.getMessage());
        }

        submitFolderBtn.setDisable(true);
        String originalText = submitFolderBtn.getText();
        submitFolderBtn.setText(I18n.t("newOrder.placingOrder"));
        OrderApi.createFolderModeOrder(req)
            .thenAccept(resp -> Platform.runLater(() -> {
                submitFolderBtn.setDisable(false);
                submitFolderBtn.setText(originalText);
                if (resp.isSuccess() && resp.getItems() != null) {
                    // The upload job is built from the folder path, not from the placeholder cart
                    // item.
                    UploadJob uploadJob = buildFolderUploadJob(resp.getItems(), folder);
                    boolean hasUpload = uploadJob != null && !uploadJob.getFiles().isEmpty();
                    if (hasUpload) UploadQueueManager.getInstance().enqueueOrder(uploadJob);
                    showOrderSuccessDialog(resp.getItems().getOrder_number(), hasUpload);
                } else {
                    showAlert(resp.getMessage() != null ? resp.getMessage()
                            : I18n.t("newOrder.orderFailed"));
                }
            }))
            .exceptionally(ex -> {
                String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                Platform.runLater(() -> {
                    submitFolderBtn.setDisable(false);
                    submitFolderBtn.setText(originalText);
                    showAlert("Error: " + msg);
                });
                return null;
            });
    }
}
