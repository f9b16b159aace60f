/*
 * Holds a reusable set of order choices as a plain bean that Jackson reads and writes through its
 * getters and setters. These cover product and category, quantity, note, an id with display text
 * for each option, and a list of dynamic field values. Unknown JSON keys are skipped on read, and
 * null fields are left out on write. The primitive createdAt and quantity are always written, as 0
 * when unset. toString builds a short label from the template name and product name.
 */
package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A saved order template holding pre-filled order fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OrderTemplate {

    private String name;
    private String brandId;
    private long createdAt;

    // Product fields
    private String categoryId;
    /**
     * Each name sits beside its id; toString reads productName, not productId, so a template with
     * only the id set still prints as ?.
     */
    private String categoryName;
    private String productId;
    private String productName;

    // Order options
    private int quantity;
    private String note;
    /**
     * Each option is kept as an id plus a separate display string; the two are set independently,
     * so nothing here keeps them in step when one changes.
     */
    private String sizeId;
    private String sizeDisplay;
    private String coverId;
    private String coverDisplay;
    private String padId;
    private String padDisplay;
    private String bagId;
    private String bagDisplay;
    private String laminationId;
    private String laminationDisplay;

    // Dynamic fields
    private List<CartItem.CartDynamicField> dynamicFields;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getBrandId() { return brandId; }
    public void setBrandId(String brandId) { this.brandId = brandId; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public String getCategoryId() { return categoryId; }
    public void setCategoryId(String categoryId) { this.categoryId = categoryId; }

    public String getCategoryName() { return categoryName; }
    public void setCategoryName(String categoryName) { this.categoryName = categoryName; }

    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }

    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }

    public int getQuantity() { return quantity; }
    public void setQuantity(int quantity) { this.quantity = quantity; }

    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }

    public String getSizeId() { return sizeId; }
    public void setSizeId(String sizeId) { this.sizeId = sizeId; }

    public String getSizeDisplay() { return sizeDisplay; }
    public void setSizeDisplay(String sizeDisplay) { this.sizeDisplay = sizeDisplay; }

    public String getCoverId() { return coverId; }
    public void setCoverId(String coverId) { this.coverId = coverId; }

    public String getCoverDisplay() { return coverDisplay; }
    public void setCoverDisplay(String coverDisplay) { this.coverDisplay = coverDisplay; }

    public String getPadId() { return padId; }
    public void setPadId(String padId) { this.padId = padId; }

    public String getPadDisplay() { return padDisplay; }
    public void setPadDisplay(String padDisplay) { this.padDisplay = padDisplay; }

    public String getBagId() { return bagId; }
    public void setBagId(String bagId) { this.bagId = bagId; }

    public String getBagDisplay() { return bagDisplay; }
    public void setBagDisplay(String bagDisplay) { this.bagDisplay = bagDisplay; }

    public String getLaminationId() { return laminationId; }
    public void setLaminationId(String laminationId) { this.laminationId = laminationId; }

    public String getLaminationDisplay() { return laminationDisplay; }
    public void setLaminationDisplay(String laminationDisplay) { this.laminationDisplay = laminationDisplay; }

    public List<CartItem.CartDynamicField> getDynamicFields() { return dynamicFields; }
    /**
     * Stores the caller's list reference as is, so later changes to that list are visible through
     * this template.
     */
    public void setDynamicFields(List<CartItem.CartDynamicField> dynamicFields) { this.dynamicFields = dynamicFields; }

    @Override
    public String toString() {
        // A missing product name prints as ?, so a template named Weekly with no product reads
        // Weekly (?); a null name prints as the word null.
        return name + " (" + (productName != null ? productName : "?") + ")";
    }
}
