/*
 * Jackson-bound product record. The JSON _id key maps to id, the snake_case fields match their
 * JSON keys through the matching getter and setter names, and unknown keys are ignored.
 */
package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Product {

  @JsonProperty("_id")
  private String id;

  private String product_name;

  private String category_id;

  private String brand_id;

  /**
   * An int, so it reads as 0 when the key is absent.
   */
  private int status;

  // getters & setters

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getProduct_name() {
    return product_name;
  }

  public void setProduct_name(String product_name) {
    this.product_name = product_name;
  }

  public String getCategory_id() {
    return category_id;
  }

  public void setCategory_id(String category_id) {
    this.category_id = category_id;
  }

  public String getBrand_id() {
    return brand_id;
  }

  public void setBrand_id(String brand_id) {
    this.brand_id = brand_id;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  @Override
  public String toString() {
    // Falls back to an empty string so a product with no name never renders as the text null.
    return product_name != null ? product_name : "";
  }
}
