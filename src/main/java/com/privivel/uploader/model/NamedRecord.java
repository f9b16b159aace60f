package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A lookup record known by its name: a country, state or city. */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class NamedRecord {

    @JsonProperty("_id")
    private String id;
    private String name;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /** Plain combo boxes show the entry through toString. */
    @Override
    public String toString() {
        return name != null ? name : "";
    }
}
