/*
 * Jackson-bound category record, shaped like Product. The _id key maps to id, snake_case fields
 * such as category_code match their JSON keys via the getter and setter names, and unknown keys
 * are ignored.
 */
package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductCategory {

  @JsonProperty("_id")
  private String id;

  private String name;

  private String category_code;

  private String brand_id;

  private int status;

  public ProductCategory() {
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getCategory_code() {
    return category_code;
  }

  public void setCategory_code(String category_code) {
    this.category_code = category_code;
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
    // Returns the name, or an empty string when it is null, so the category never renders as the
    // text null.
    return name != null ? name : "";
  }
}
