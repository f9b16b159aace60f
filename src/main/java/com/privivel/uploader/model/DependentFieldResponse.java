package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Reply of the v3 dependentfields/productfieldsForItems call: the product's dependent bundles.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DependentFieldResponse {

    private int status;
    private String message;
    private List<DependentBundle> items;

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public List<DependentBundle> getItems() { return items; }
    public void setItems(List<DependentBundle> items) { this.items = items; }
}
