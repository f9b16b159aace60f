/*
 * Mirrors a server record and its nested detail items for Jackson to read: a Submaster holds a
 * list of SubMasterDetail, and each detail may hold DependentItem links and loose settings maps.
 * Each class skips keys it does not declare, so extra server fields do not break parsing. Only _id
 * and default are renamed; every other field binds under its own name, which is why names such as
 * sequence_number keep the server's spelling.
 */
package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * DTO for a single sub-master entry as returned by the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Submaster {

    @JsonProperty("_id")
    private String id;

    private String submastername;
    private String type;
    /**
     * Integer rather than int, so a missing sequence_number stays null instead of turning into 0.
     */
    private Integer sequence_number;
    private String parent_id;
    private String connectedId;

    // May be absent in the response, in which case it stays null.
    private List<SubMasterDetail> details;

    // Getters / Setters
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getSubmastername() { return submastername; }
    public void setSubmastername(String submastername) { this.submastername = submastername; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public Integer getSequence_number() { return sequence_number; }
    public void setSequence_number(Integer sequence_number) { this.sequence_number = sequence_number; }

    public String getParent_id() { return parent_id; }
    public void setParent_id(String parent_id) { this.parent_id = parent_id; }

    public String getConnectedId() { return connectedId; }
    public void setConnectedId(String connectedId) { this.connectedId = connectedId; }

    /**
     * Returns the stored list itself, so changes to it alter this object, and callers must check
     * for null before iterating.
     */
    public List<SubMasterDetail> getDetails() { return details; }
    public void setDetails(List<SubMasterDetail> details) { this.details = details; }

    /**
     * The outer class's ignoreUnknown does not reach nested types, so this class needs its own
     * annotation to skip unknown keys.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SubMasterDetail {

        @JsonProperty("_id")
        private String id;

        private String value;

        private String item_image;
        private Integer expected_time;
        private String parent_id;
        private String connectedId;
        /**
         * A primitive int, so a missing status reads as 0 and cannot be told apart from an
         * explicit 0.
         */
        private int status;

        // Entries look like:
        // { "product_id": "...", "dependent_fields_id": "..." }
        private List<DependentItem> dependent_items;

        // Sent as "default" on the wire
        @JsonProperty("default")
        private String defaultValue;

        // Whether this item contributes to invoicing — nullable
        private Boolean invoiceable;

        // Setting bundles for this item; isDesign() reads their "is_design" key.
        private List<Map<String, Object>> settings;

        // Getters / Setters
        public String getId() { return id; }
        public void setId(String id) { this.id = id; }

        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }

        public String getItem_image() { return item_image; }
        public void setItem_image(String item_image) { this.item_image = item_image; }

        public Integer getExpected_time() { return expected_time; }
        public void setExpected_time(Integer expected_time) { this.expected_time = expected_time; }

        public String getParent_id() { return parent_id; }
        public void setParent_id(String parent_id) { this.parent_id = parent_id; }

        public String getConnectedId() { return connectedId; }
        public void setConnectedId(String connectedId) { this.connectedId = connectedId; }

        public int getStatus() { return status; }
        public void setStatus(int status) { this.status = status; }

        public List<DependentItem> getDependent_items() { return dependent_items; }
        public void setDependent_items(List<DependentItem> dependent_items) { this.dependent_items = dependent_items; }

        public String getDefaultValue() { return defaultValue; }
        public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }

        /**
         * Returns the Boolean as stored, so a caller that unboxes it must handle null when the
         * server sent no invoiceable key.
         */
        public Boolean getInvoiceable() { return invoiceable; }
        public void setInvoiceable(Boolean invoiceable) { this.invoiceable = invoiceable; }

        public List<Map<String, Object>> getSettings() { return settings; }
        public void setSettings(List<Map<String, Object>> settings) { this.settings = settings; }

        /**
         * True if any settings bundle has is_design set to true
         * (either as a boolean or as the string "true").
         */
        public boolean isDesign() {
            // A missing settings list means there is no design flag, so the method answers false
            // instead of failing.
            if (settings == null) return false;
            for (Map<String, Object> s : settings) {
                Object v = s.get("is_design");
                // Worked cases: Boolean true or the string "true" match; Boolean false, a missing
                // key (which String.valueOf turns into "null"), and "TRUE" do not, since the
                // string test is case-sensitive.
                if (Boolean.TRUE.equals(v) || "true".equals(String.valueOf(v))) return true;
            }
            return false;
        }

        /**
         * Printing a detail shows its value text, and a null value becomes an empty string rather
         * than "null".
         */
        @Override
        public String toString() { return value != null ? value : ""; }
    }

    // Raw dependency entry of a detail item.
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DependentItem {
        private String product_id;
        private String dependent_fields_id;

        public String getProduct_id() { return product_id; }
        public void setProduct_id(String product_id) { this.product_id = product_id; }

        public String getDependent_fields_id() { return dependent_fields_id; }
        public void setDependent_fields_id(String dependent_fields_id) { this.dependent_fields_id = dependent_fields_id; }
    }
}
