package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One bundle of dependent fields from the v3 productfieldsForItems call. Its id is what a
 * submaster option's dependent_items[].dependent_fields_id points at.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DependentBundle {

    @JsonProperty("_id")
    private String id;
    private String connectedId;
    private List<Submaster> dependentItemDetails;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getConnectedId() { return connectedId; }
    public void setConnectedId(String connectedId) { this.connectedId = connectedId; }

    public List<Submaster> getDependentItemDetails() { return dependentItemDetails; }
    public void setDependentItemDetails(List<Submaster> dependentItemDetails) { this.dependentItemDetails = dependentItemDetails; }
}
