package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of address_used.json: how often a user of a brand picked a delivery option and
 * address, so New Order can pre-select the most used one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LastAddressUsed {

    private int option;
    private String selectedAddressId;
    private String userUniqueId;
    private String brandId;
    private int usedCounter = 1;

    public LastAddressUsed() {}

    public LastAddressUsed(int option, String selectedAddressId, String userUniqueId, String brandId) {
        this.option = option;
        this.selectedAddressId = selectedAddressId;
        this.userUniqueId = userUniqueId;
        this.brandId = brandId;
    }

    public int getOption() { return option; }
    public void setOption(int option) { this.option = option; }

    public String getSelectedAddressId() { return selectedAddressId; }
    public void setSelectedAddressId(String selectedAddressId) { this.selectedAddressId = selectedAddressId; }

    public String getUserUniqueId() { return userUniqueId; }
    public void setUserUniqueId(String userUniqueId) { this.userUniqueId = userUniqueId; }

    public String getBrandId() { return brandId; }
    public void setBrandId(String brandId) { this.brandId = brandId; }

    public int getUsedCounter() { return usedCounter; }
    public void setUsedCounter(int usedCounter) { this.usedCounter = usedCounter; }
}
