/*
 * Holds one order as read from JSON, with Jackson binding each field through its getter and setter
 * pair and mapping the "_id" key to id. Related customer, product and status records arrive as
 * nested ref objects, and images and extra fields arrive as lists of nested types. Every class
 * here ignores unknown keys, so extra JSON properties don't fail parsing. The convenience methods
 * at the end, and the display methods on OrderDynamicField, turn these raw values into labels and
 * guard against missing nested data. Objects are mutable and hold no derived state, so setters may
 * be called in any order.
 */
package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * ignoreUnknown set here covers only Order itself, so each nested class carries its own copy of
 * the annotation; the setting is not inherited by nested types.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Order {

    // ── Nested types ──────────────────────────────────────────────────────────

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CustomerRef {
        /**
         * Maps the JSON key "_id" onto id. Without it, Jackson would look for a key named "id" and
         * leave this field null; the same mapping is repeated on each nested type.
         */
        @JsonProperty("_id")
        private String id;
        /**
         * Bound under the key "photographername" through its getter and setter, and also the text
         * that toString returns.
         */
        private String photographername;

        /**
         * Jackson derives the property name "studio_name" from getStudio_name and setStudio_name,
         * so the underscore in the member names is what matches the underscore JSON key.
         */
        private String studio_name;

        public String getId() { return id; }
        public String getPhotographername() { return photographername; }

        public String getStudio_name() { return studio_name; }

        public void setId(String v) { this.id = v; }
        public void setPhotographername(String v) { this.photographername = v; }

        public void setStudio_name(String v) { this.studio_name = v; }

        /**
         * Returns an empty string instead of null when no name is set, so showing or concatenating
         * a ref never yields the text "null"; ProductRef and StatusRef follow the same rule.
         */
        @Override
        public String toString() { return photographername != null ? photographername : ""; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ProductRef {
        @JsonProperty("_id")
        private String id;
        private String product_name;
        private String category_id;

        public String getId() { return id; }
        public String getProduct_name() { return product_name; }
        public String getCategory_id() { return category_id; }

        public void setId(String v) { this.id = v; }
        public void setProduct_name(String v) { this.product_name = v; }
        public void setCategory_id(String v) { this.category_id = v; }

        @Override
        public String toString() { return product_name != null ? product_name : ""; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StatusRef {
        @JsonProperty("_id")
        private String id;
        private String status_name;
        /**
         * Primitive, so a missing key leaves it false rather than null.
         */
        private boolean display_customer;

        public String getId() { return id; }
        public String getStatus_name() { return status_name; }
        public boolean isDisplay_customer() { return display_customer; }

        public void setId(String v) { this.id = v; }
        public void setStatus_name(String v) { this.status_name = v; }
        public void setDisplay_customer(boolean v) { this.display_customer = v; }

        @Override
        public String toString() { return status_name != null ? status_name : ""; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OrderImage {
        @JsonProperty("_id")
        private String id;
        private String imagename;
        private String paper_name;
        private String thumbnail;

        public String getId() { return id; }
        public String getImagename() { return imagename; }
        public String getPaper_name() { return paper_name; }
        public String getThumbnail() { return thumbnail; }

        public void setId(String v) { this.id = v; }
        public void setImagename(String v) { this.imagename = v; }
        public void setPaper_name(String v) { this.paper_name = v; }
        public void setThumbnail(String v) { this.thumbnail = v; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OrderDynamicField {
        private String name;
        private String value;
        private String type;
        /**
         * Primitive int, so an absent key gives 0.
         */
        private int sequence_number;
        /** Human-readable label for the value; preferred over {@code value} for display. */
        private String displayvalue;
        /** Resolved submaster name; preferred over {@code name} for display. */
        private String submastername;
        /**
         * These ids are stored as received; no method in this class resolves or reads them beyond
         * their getters.
         */
        private String parent_id;
        private String connectedId;
        private String dependent_id;
        private String dependent_parent_id;

        public String getName() { return name; }
        public String getValue() { return value; }
        public String getType() { return type; }
        public int getSequence_number() { return sequence_number; }
        public String getDisplayvalue() { return displayvalue; }
        public String getSubmastername() { return submastername; }

        public void setName(String v) { this.name = v; }
        public void setValue(String v) { this.value = v; }
        public void setType(String v) { this.type = v; }
        public void setSequence_number(int v) { this.sequence_number = v; }
        public void setDisplayvalue(String v) { this.displayvalue = v; }
        public void setSubmastername(String v) { this.submastername = v; }
        public String getParent_id() { return parent_id; }
        public void setParent_id(String v) { this.parent_id = v; }
        public String getConnectedId() { return connectedId; }
        public void setConnectedId(String v) { this.connectedId = v; }
        public String getDependent_id() { return dependent_id; }
        public void setDependent_id(String v) { this.dependent_id = v; }
        public String getDependent_parent_id() { return dependent_parent_id; }
        public void setDependent_parent_id(String v) { this.dependent_parent_id = v; }

        /** Label for the field name: {@code submastername} if set, otherwise {@code name}. */
        public String getDisplayName() {
            // A blank submastername such as "  " is skipped just like a null one. After that, name
            // is returned as it stands, whether or not it looks like an id, and even when it is
            // null or blank.
            if (submastername != null && !submastername.isBlank()) return submastername;
            if (name != null && !name.isBlank() && !looksLikeId(name)) return name;
            return name; // last resort — show as-is
        }

        /** Label for the field value: {@code displayvalue} if set, otherwise {@code value}. */
        public String getDisplayValue() {
            // The value follows the same order: a non-blank displayvalue wins, and otherwise value
            // is returned as is, which may be null, blank or id-shaped.
            if (displayvalue != null && !displayvalue.isBlank()) return displayvalue;
            if (value != null && !value.isBlank() && !looksLikeId(value)) return value;
            return value; // last resort — show as-is
        }

        // 24 lowercase hex characters, the shape of an ObjectId
        private static boolean looksLikeId(String s) {
            // Null and any length other than 24 return false before the regex runs. A 24-character
            // string with an uppercase letter also fails, because the pattern accepts only
            // lowercase hex.
            return s != null && s.length() == 24 && s.matches("[0-9a-f]{24}");
        }
    }

    // ── Order fields ──────────────────────────────────────────────────────────

    @JsonProperty("_id")
    private String id;
    /**
     * Kept as the text the JSON supplies.
     */
    private String order_number;
    private String category_id;
    /**
     * Quantity, weight and both dates are plain strings, so no number or date parsing happens in
     * this class.
     */
    private String quantity;
    private String delivery_date;
    private String order_date;
    /**
     * Numeric status code, used by getStatusLabel only when currentstatus_id carries no name. A
     * missing key leaves 0, which then reads as "Pending".
     */
    private int    status;
    /**
     * Missing boolean keys default to false.
     */
    private boolean start_download;
    private boolean complete_download;
    private boolean is_completed;
    private String title;
    private String reference_number;
    private String note;
    private boolean urgent;
    private String payment;
    private String customer_folder_path;
    private String size_id;
    private String cover_id;
    private String pad_id;
    private String bag_id;
    private String lamination_id;
    private String tracking_number;
    private String courier_dispatch;
    private String courier_id;
    private String weight;

    /**
     * Holds a CustomerRef object, so the JSON "customer_name" key must be an object;
     * getCustomerName extracts the string.
     */
    private CustomerRef         customer_name;
    private ProductRef          product_id;
    private StatusRef           currentstatus_id;
    /**
     * Null when the key is absent. The getters return this same list rather than a copy, so a
     * caller's edits change the order.
     */
    private List<OrderImage>        order_image;
    private List<OrderDynamicField> orderdynamicfield;

    // ── Getters / setters ─────────────────────────────────────────────────────

    public String getId() { return id; }
    public void setId(String v) { this.id = v; }

    public String getOrder_number() { return order_number; }
    public void setOrder_number(String v) { this.order_number = v; }

    public String getCategory_id() { return category_id; }
    public void setCategory_id(String v) { this.category_id = v; }

    public String getQuantity() { return quantity; }
    public void setQuantity(String v) { this.quantity = v; }

    public String getDelivery_date() { return delivery_date; }
    public void setDelivery_date(String v) { this.delivery_date = v; }

    public String getOrder_date() { return order_date; }
    public void setOrder_date(String v) { this.order_date = v; }

    public int getStatus() { return status; }
    public void setStatus(int v) { this.status = v; }

    public boolean isStart_download() { return start_download; }
    public void setStart_download(boolean v) { this.start_download = v; }

    public boolean isComplete_download() { return complete_download; }
    public void setComplete_download(boolean v) { this.complete_download = v; }

    public boolean isIs_completed() { return is_completed; }
    public void setIs_completed(boolean v) { this.is_completed = v; }

    public String getTitle() { return title; }
    public void setTitle(String v) { this.title = v; }

    public String getReference_number() { return reference_number; }
    public void setReference_number(String v) { this.reference_number = v; }

    public String getNote() { return note; }
    public void setNote(String v) { this.note = v; }

    public boolean isUrgent() { return urgent; }
    public void setUrgent(boolean v) { this.urgent = v; }

    public String getPayment() { return payment; }
    public void setPayment(String v) { this.payment = v; }

    public String getTracking_number() { return tracking_number; }
    public void setTracking_number(String v) { this.tracking_number = v; }

    public String getCourier_dispatch() { return courier_dispatch; }
    public void setCourier_dispatch(String v) { this.courier_dispatch = v; }

    public String getCourier_id() { return courier_id; }
    public void setCourier_id(String v) { this.courier_id = v; }

    public String getWeight() { return weight; }
    public void setWeight(String v) { this.weight = v; }

    public String getSize_id() { return size_id; }
    public void setSize_id(String v) { this.size_id = v; }

    public String getCover_id() { return cover_id; }
    public void setCover_id(String v) { this.cover_id = v; }

    public String getPad_id() { return pad_id; }
    public void setPad_id(String v) { this.pad_id = v; }

    public String getBag_id() { return bag_id; }
    public void setBag_id(String v) { this.bag_id = v; }

    public String getLamination_id() { return lamination_id; }
    public void setLamination_id(String v) { this.lamination_id = v; }

    public String getCustomer_folder_path() { return customer_folder_path; }
    public void setCustomer_folder_path(String v) { this.customer_folder_path = v; }

    public CustomerRef getCustomer_name() { return customer_name; }
    public void setCustomer_name(CustomerRef v) { this.customer_name = v; }

    public ProductRef getProduct_id() { return product_id; }
    public void setProduct_id(ProductRef v) { this.product_id = v; }

    public StatusRef getCurrentstatus_id() { return currentstatus_id; }
    public void setCurrentstatus_id(StatusRef v) { this.currentstatus_id = v; }

    public List<OrderImage> getOrder_image() { return order_image; }
    public void setOrder_image(List<OrderImage> v) { this.order_image = v; }

    public List<OrderDynamicField> getOrderdynamicfield() { return orderdynamicfield; }
    public void setOrderdynamicfield(List<OrderDynamicField> v) { this.orderdynamicfield = v; }

    // ── Convenience ───────────────────────────────────────────────────────────

    public String getCustomerName() {
        // Returns "" only when there is no customer ref. If the ref exists but has no
        // photographername, this returns null, unlike CustomerRef.toString.
        return customer_name != null ? customer_name.getPhotographername() : "";
    }

    public String getProductName() {
        // Same rule as getCustomerName: "" only when product_id is null, otherwise the name, which
        // may be null.
        return product_id != null ? product_id.getProduct_name() : "";
    }

    /** Returns the status name from currentstatus_id, or falls back to the status int. */
    public String getStatusLabel() {
        // Any non-null status_name wins, even an empty one; only a missing ref or a null name
        // falls through. For example, a null ref with status 2 gives "Completed".
        if (currentstatus_id != null && currentstatus_id.getStatus_name() != null) {
            return currentstatus_id.getStatus_name();
        }
        // The fallback labels are fixed English strings, and any code outside 0 to 3 (for example
        // 7) gives "Unknown".
        return switch (status) {
            case 0 -> "Pending";
            case 1 -> "In Progress";
            case 2 -> "Completed";
            case 3 -> "Cancelled";
            default -> "Unknown";
        };
    }
}
