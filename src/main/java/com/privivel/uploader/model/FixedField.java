package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One option of a product's fixed fields (size, cover, pad, bag, lamination, paper).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FixedField {

    @JsonProperty("_id")
    private String id;
    private String name;
    /** Extra days this option adds to the delivery date; null when the server sends none. */
    private Integer expected_time;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Integer getExpected_time() { return expected_time; }
    public void setExpected_time(Integer expected_time) { this.expected_time = expected_time; }

    /** Combo boxes show the option through toString. */
    @Override
    public String toString() {
        return name != null ? name : "";
    }
}
