package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The created order, as productOrder/create and createFolderModeOrder return it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateOrderResponseItems {

    @JsonProperty("_id")
    private String id;
    private String order_number;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getOrder_number() { return order_number; }
    public void setOrder_number(String order_number) { this.order_number = order_number; }
}
