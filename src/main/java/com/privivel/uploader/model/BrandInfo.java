/*
 * Read-only holder for a brand's id, name, display name and unique code, filled from the keys _id,
 * brandname, display_name and unique_code, with unknown keys skipped.
 */
package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Basic brand info.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BrandInfo {

    @JsonProperty("_id")
    private String id;

    @JsonProperty("brandname")
    private String brandName;

    @JsonProperty("display_name")
    private String displayName;

    @JsonProperty("unique_code")
    private String uniqueCode;

    public String getId() { return id; }
    public String getBrandName() { return brandName; }
    /**
     * Falls back to brandName when display_name is absent, so both null gives null.
     */
    public String getDisplayName() { return displayName != null ? displayName : brandName; }
    public String getUniqueCode() { return uniqueCode; }
}
