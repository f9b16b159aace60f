/*
 * Reply wrapper for a single product's details, read by Jackson with unknown keys ignored at both
 * levels. Unlike PagedResponse, items is one nested ProductFieldResponseItems object rather than a
 * list. That nested object carries the product's own fields plus one list of FixedField entries
 * per option kind (paper, size, bag, cover, pad, lamination). It also holds a submaster list and
 * the category as a FixedField. Success is judged from status alone.
 */
package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductFieldResponse {

  /**
   * A single object, not a list; it is null when the reply has no items key.
   */
  private ProductFieldResponseItems items;

  private int totalCount;

  private int status;

  /**
   * Kept apart from status; isSuccess does not read it, so a reply with status 1 counts as success
   * whatever status_code holds.
   */
  private int status_code;

  private String message;

  public ProductFieldResponse() {
  }

  // =========================
  // Getters & Setters
  // =========================

  public ProductFieldResponseItems getItems() {
    return items;
  }

  public void setItems(ProductFieldResponseItems items) {
    this.items = items;
  }

  public int getTotalCount() {
    return totalCount;
  }

  public void setTotalCount(int totalCount) {
    this.totalCount = totalCount;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public int getStatus_code() {
    return status_code;
  }

  public void setStatus_code(int status_code) {
    this.status_code = status_code;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public boolean isSuccess() {
    // Only status equal to 1 is success; a missing status leaves 0 and so reads as failure.
    return status == 1;
  }

  // =========================
  // ProductFieldResponseItems
  // =========================
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ProductFieldResponseItems {

    /**
     * The nested class is static, so Jackson can build it without an enclosing
     * ProductFieldResponse; here too _id maps to id.
     */
    @JsonProperty("_id")
    private String id;

    private String product_name;

    private String product_code;

    private String product_description;

    /**
     * A primitive int, so an absent key leaves 0 rather than null; the same holds for
     * sequence_number.
     */
    private int expected_delivery;

    private String brand_id;

    private int sequence_number;

    /**
     * Each option kind arrives as a list of FixedField entries. Any list missing from the JSON
     * stays null, not empty, so callers must check before iterating.
     */
    private List<FixedField> paper_id;

    private List<FixedField> size_id;

    private List<FixedField> bag_id;

    private List<FixedField> cover_id;

    private List<FixedField> pad_id;

    private List<FixedField> lamination_id;

    private List<Submaster> submaster;

    /**
     * Here category_id is a FixedField object, whereas Product holds category_id as a plain
     * string, so this reply carries an object under that key.
     */
    private FixedField category_id;

    public ProductFieldResponseItems() {
    }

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

    public String getProduct_code() {
      return product_code;
    }

    public void setProduct_code(String product_code) {
      this.product_code = product_code;
    }

    public String getProduct_description() {
      return product_description;
    }

    public void setProduct_description(String product_description) {
      this.product_description = product_description;
    }

    public int getExpected_delivery() {
      return expected_delivery;
    }

    public void setExpected_delivery(int expected_delivery) {
      this.expected_delivery = expected_delivery;
    }

    public String getBrand_id() {
      return brand_id;
    }

    public void setBrand_id(String brand_id) {
      this.brand_id = brand_id;
    }

    public int getSequence_number() {
      return sequence_number;
    }

    public void setSequence_number(int sequence_number) {
      this.sequence_number = sequence_number;
    }

    public List<FixedField> getPaper_id() {
      return paper_id;
    }

    public void setPaper_id(List<FixedField> paper_id) {
      this.paper_id = paper_id;
    }

    public List<FixedField> getSize_id() {
      return size_id;
    }

    public void setSize_id(List<FixedField> size_id) {
      this.size_id = size_id;
    }

    public List<FixedField> getBag_id() {
      return bag_id;
    }

    public void setBag_id(List<FixedField> bag_id) {
      this.bag_id = bag_id;
    }

    public List<FixedField> getCover_id() {
      return cover_id;
    }

    public void setCover_id(List<FixedField> cover_id) {
      this.cover_id = cover_id;
    }

    public List<FixedField> getPad_id() {
      return pad_id;
    }

    public void setPad_id(List<FixedField> pad_id) {
      this.pad_id = pad_id;
    }

    public List<FixedField> getLamination_id() {
      return lamination_id;
    }

    public void setLamination_id(List<FixedField> lamination_id) {
      this.lamination_id = lamination_id;
    }

    public List<Submaster> getSubmaster() {
      return submaster;
    }

    public void setSubmaster(List<Submaster> submaster) {
      this.submaster = submaster;
    }

    public FixedField getCategory_id() {
      return category_id;
    }

    public void setCategory_id(FixedField category_id) {
      this.category_id = category_id;
    }
  }
}
