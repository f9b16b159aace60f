/*
 * Models one cart line of an order as it is written to and read from JSON, with unknown keys
 * skipped and null fields left out of output. Product options are kept as id and display-text
 * pairs, and per-order dynamic fields form a tree: each CartDynamicField may hold a CartChildArray
 * with up to nine level values and a list of CartChildDetail entries. A second group of fields is
 * marked @JsonIgnore and lives only in memory: the paper list, the local files to upload and a
 * folder-upload flag. Each new instance gets a random UUID as cartItemID, which a cartItemID key
 * in incoming JSON replaces.
 */
package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CartItem {

    // ---- Serialized fields ----
    private String cartItemID;                          // random UUID for tracking
    private String category_id;
    private String product_id;
    private String product_name;
    private String title;
    /**
     * quantity, urgent and status are primitives, so NON_NULL never drops them: an item left unset
     * still sends quantity 0, urgent false and status 0.
     */
    private int quantity;
    private String note;
    private boolean urgent;
    private int status;
    private String reference_number;
    private String payment;
    private String customer_name;
    /**
     * Dates are held as plain strings and no format is checked here.
     */
    private String order_date;
    private String delivery_date;

    // Product config IDs & display values
    private String cover_id;
    /**
     * Every option id except paper_id has a matching _display field below; paper_id has no display
     * counterpart.
     */
    private String size_id;
    private String pad_id;
    private String bag_id;
    private String lamination_id;
    private String paper_id;

    /**
     * Display fields are plain strings stored beside the ids, and nothing in this class keeps them
     * in step with those ids.
     */
    private String cover_display;
    private String size_display;
    private String pad_display;
    private String bag_display;
    private String lamination_display;

    /**
     * Left null unless set, in which case the key is omitted from output rather than sent as an
     * empty list.
     */
    private List<CartDynamicField> orderdynamicfield;
    private List<String> multiplepaperarray;

    private String FilePath;

    // ---- Desktop-only non-serialized fields ----

    @JsonIgnore
    private List<FixedField> paperlist;

    /**
     * Starts as an empty list so callers can add files straight away; setFiles can replace it,
     * including with null.
     */
    @JsonIgnore
    private List<File> files = new ArrayList<>();       // local files to upload

    /**
     * Defaults to false, and since JSON ignores it any other value comes only from code.
     */
    @JsonIgnore
    private boolean folderUploadMode;

    /**
     * Deserialization runs this constructor and then the setters, so a JSON cartItemID overwrites
     * the random UUID while a missing one keeps it.
     */
    public CartItem() {
        this.cartItemID = UUID.randomUUID().toString();
    }

    // ======== Inner class for dynamic fields ========

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class CartDynamicField {
        /**
         * One dynamic field of the order: name, value and type, plus optional links through
         * parent_id, connectedId and the dependent ids, a display value, a child array and two
         * boolean markers.
         */
        private String name;
        private String value;
        private String type;
        /**
         * Boxed types here and in invoiceable and is_design let an unset value stay null and be
         * omitted, unlike the primitive ints of CartChildDetail.
         */
        private Integer sequence_number;
        private String parent_id;
        /**
         * connectedId alone is camelCase, so its JSON key is connectedId while the other keys are
         * snake_case or all lower case.
         */
        private String connectedId;
        private String displayvalue;
        private CartChildArray childarray;
        private String dependent_id;
        private String dependent_parent_id;
        private Boolean invoiceable;
        private Boolean is_design;

        /**
         * Needed for deserialization, since declaring the four-argument constructor removes the
         * implicit no-argument one.
         */
        public CartDynamicField() {}

        /**
         * The int sequence number is boxed into sequence_number; every field not passed stays null
         * and is left out of output.
         */
        public CartDynamicField(String name, String value, String type, int seqNum) {
            this.name = name;
            this.value = value;
            this.type = type;
            this.sequence_number = seqNum;
        }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }

        public String getType() { return type; }
        public void setType(String type) { this.type = type; }

        public Integer getSequence_number() { return sequence_number; }
        public void setSequence_number(Integer sequence_number) { this.sequence_number = sequence_number; }

        public String getParent_id() { return parent_id; }
        public void setParent_id(String parent_id) { this.parent_id = parent_id; }

        public String getConnectedId() { return connectedId; }
        public void setConnectedId(String connectedId) { this.connectedId = connectedId; }

        public String getDisplayvalue() { return displayvalue; }
        public void setDisplayvalue(String displayvalue) { this.displayvalue = displayvalue; }

        public CartChildArray getChildarray() { return childarray; }
        public void setChildarray(CartChildArray childarray) { this.childarray = childarray; }

        public String getDependent_id() { return dependent_id; }
        public void setDependent_id(String dependent_id) { this.dependent_id = dependent_id; }

        public String getDependent_parent_id() { return dependent_parent_id; }
        public void setDependent_parent_id(String dependent_parent_id) { this.dependent_parent_id = dependent_parent_id; }

        public Boolean getInvoiceable() { return invoiceable; }
        public void setInvoiceable(Boolean invoiceable) { this.invoiceable = invoiceable; }

        public Boolean getIs_design() { return is_design; }
        public void setIs_design(Boolean is_design) { this.is_design = is_design; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class CartChildArray {
        /**
         * Nested under a dynamic field, it carries a name, a type, up to nine level strings and a
         * list of details, each omitted from output when null.
         */
        private String name;
        private String type;
        /**
         * The nine levels are separate fields, so code that fills them by position can use
         * setLevel instead of calling each setter.
         */
        private String level1;
        private String level2;
        private String level3;
        private String level4;
        private String level5;
        private String level6;
        private String level7;
        private String level8;
        private String level9;
        private List<CartChildDetail> details;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public String getType() { return type; }
        public void setType(String type) { this.type = type; }

        public String getLevel1() { return level1; }
        public void setLevel1(String level1) { this.level1 = level1; }

        public String getLevel2() { return level2; }
        public void setLevel2(String level2) { this.level2 = level2; }

        public String getLevel3() { return level3; }
        public void setLevel3(String level3) { this.level3 = level3; }

        public String getLevel4() { return level4; }
        public void setLevel4(String level4) { this.level4 = level4; }

        public String getLevel5() { return level5; }
        public void setLevel5(String level5) { this.level5 = level5; }

        public String getLevel6() { return level6; }
        public void setLevel6(String level6) { this.level6 = level6; }

        public String getLevel7() { return level7; }
        public void setLevel7(String level7) { this.level7 = level7; }

        public String getLevel8() { return level8; }
        public void setLevel8(String level8) { this.level8 = level8; }

        public String getLevel9() { return level9; }
        public void setLevel9(String level9) { this.level9 = level9; }

        public List<CartChildDetail> getDetails() { return details; }
        public void setDetails(List<CartChildDetail> details) { this.details = details; }

        /** Set the value at a specific level (0-based index) */
        public void setLevel(int index, String value) {
            // Index 0 maps to level1 and 8 to level9, so setLevel(3, v) sets level4; with no
            // default case, any index outside 0 to 8 does nothing, and a null value clears that
            // level so it is omitted.
            switch (index) {
                case 0 -> this.level1 = value;
                case 1 -> this.level2 = value;
                case 2 -> this.level3 = value;
                case 3 -> this.level4 = value;
                case 4 -> this.level5 = value;
                case 5 -> this.level6 = value;
                case 6 -> this.level7 = value;
                case 7 -> this.level8 = value;
                case 8 -> this.level9 = value;
            }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class CartChildDetail {
        /**
         * One detail entry of a child array: a name and an id with an expected time and a status.
         */
        private String name;
        private String id;
        /**
         * Primitive ints, so both are always written, as 0 when never set.
         */
        private int expected_time;
        private int status;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }

        public int getExpected_time() { return expected_time; }
        public void setExpected_time(int expected_time) { this.expected_time = expected_time; }

        public int getStatus() { return status; }
        public void setStatus(int status) { this.status = status; }
    }

    // ---- Getters / Setters ----

    public String getCartItemID() { return cartItemID; }
    public void setCartItemID(String cartItemID) { this.cartItemID = cartItemID; }

    public String getCategory_id() { return category_id; }
    public void setCategory_id(String category_id) { this.category_id = category_id; }

    public String getProduct_id() { return product_id; }
    public void setProduct_id(String product_id) { this.product_id = product_id; }

    public String getProduct_name() { return product_name; }
    public void setProduct_name(String product_name) { this.product_name = product_name; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public int getQuantity() { return quantity; }
    public void setQuantity(int quantity) { this.quantity = quantity; }

    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }

    public boolean isUrgent() { return urgent; }
    public void setUrgent(boolean urgent) { this.urgent = urgent; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public String getReference_number() { return reference_number; }
    public void setReference_number(String reference_number) { this.reference_number = reference_number; }

    public String getPayment() { return payment; }
    public void setPayment(String payment) { this.payment = payment; }

    public String getCustomer_name() { return customer_name; }
    public void setCustomer_name(String customer_name) { this.customer_name = customer_name; }

    public String getOrder_date() { return order_date; }
    public void setOrder_date(String order_date) { this.order_date = order_date; }

    public String getDelivery_date() { return delivery_date; }
    public void setDelivery_date(String delivery_date) { this.delivery_date = delivery_date; }

    public String getCover_id() { return cover_id; }
    public void setCover_id(String cover_id) { this.cover_id = cover_id; }

    public String getSize_id() { return size_id; }
    public void setSize_id(String size_id) { this.size_id = size_id; }

    public String getPad_id() { return pad_id; }
    public void setPad_id(String pad_id) { this.pad_id = pad_id; }

    public String getBag_id() { return bag_id; }
    public void setBag_id(String bag_id) { this.bag_id = bag_id; }

    public String getLamination_id() { return lamination_id; }
    public void setLamination_id(String lamination_id) { this.lamination_id = lamination_id; }

    public String getPaper_id() { return paper_id; }
    public void setPaper_id(String paper_id) { this.paper_id = paper_id; }

    public String getCover_display() { return cover_display; }
    public void setCover_display(String cover_display) { this.cover_display = cover_display; }

    public String getSize_display() { return size_display; }
    public void setSize_display(String size_display) { this.size_display = size_display; }

    public String getPad_display() { return pad_display; }
    public void setPad_display(String pad_display) { this.pad_display = pad_display; }

    public String getBag_display() { return bag_display; }
    public void setBag_display(String bag_display) { this.bag_display = bag_display; }

    public String getLamination_display() { return lamination_display; }
    public void setLamination_display(String lamination_display) { this.lamination_display = lamination_display; }

    public List<CartDynamicField> getOrderdynamicfield() { return orderdynamicfield; }
    public void setOrderdynamicfield(List<CartDynamicField> orderdynamicfield) { this.orderdynamicfield = orderdynamicfield; }

    public List<String> getMultiplepaperarray() { return multiplepaperarray; }
    public void setMultiplepaperarray(List<String> multiplepaperarray) { this.multiplepaperarray = multiplepaperarray; }

    /**
     * Without this annotation the name would be derived from the getter as filePath; it keeps the
     * key exactly FilePath, matching the capitalised field.
     */
    @JsonProperty("FilePath")
    public String getFilePath() { return FilePath; }
    public void setFilePath(String FilePath) { this.FilePath = FilePath; }

    /**
     * paperlist, files and folderUploadMode are never written to or read from JSON, so after
     * deserialization they hold only what code sets.
     */
    public List<FixedField> getPaperlist() { return paperlist; }
    public void setPaperlist(List<FixedField> paperlist) { this.paperlist = paperlist; }

    /**
     * Returns the list itself, so adding to the result changes this item's files.
     */
    public List<File> getFiles() { return files; }
    public void setFiles(List<File> files) { this.files = files; }

    public boolean isFolderUploadMode() { return folderUploadMode; }
    public void setFolderUploadMode(boolean folderUploadMode) { this.folderUploadMode = folderUploadMode; }

    @Override
    public String toString() {
        // A null product_name shows as Item, so a fresh instance prints Item (qty: 0).
        String name = product_name != null ? product_name : "Item";
        return name + " (qty: " + quantity + ")";
    }
}
