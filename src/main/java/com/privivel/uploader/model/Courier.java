/*
 * Holds a courier record read from JSON, with _id mapped to id and unknown keys skipped, and gives
 * it a display name.
 */
package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Courier {

    @JsonProperty("_id")
    private String id;
    private String name;
    private String company_name;
    private String url;
    private String brand_id;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getCompany_name() { return company_name; }
    public void setCompany_name(String company_name) { this.company_name = company_name; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getBrand_id() { return brand_id; }
    public void setBrand_id(String brand_id) { this.brand_id = brand_id; }

    public String getDisplayName() {
        // company_name wins when it is not blank; otherwise name is used, and a null name gives
        // the empty string, so the result is never null. Example: a company_name of only spaces
        // and a name of Post give Post.
        if (company_name != null && !company_name.isBlank()) {
            return company_name;
        }
        return name != null ? name : "";
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
