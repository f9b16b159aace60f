/*
 * Holds the fields of a signup form as a Jackson-mapped bean, filled through setters and written
 * out under the keys named in each @JsonProperty. Only non-null fields reach the JSON, so the
 * fields that are set show which user type the request is for. Nothing in the class stops both the
 * dealer group and the photographer group from being filled at once.
 */
package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request body for the dealer/photographer signup endpoint.
 *
 * Most fields are common to every user type. The dealer- and
 * photographer-specific fields are only filled for the matching user type;
 * null fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SignupRequest {

    // Common fields
    @JsonProperty("contact_person_phone") private String contactPersonPhone;
    @JsonProperty("email")                private String email;
    @JsonProperty("password")             private String password;
    /**
     * Country, brand, state and city references are kept as strings, so they go out as JSON
     * strings even when they hold only digits.
     */
    @JsonProperty("country_id")           private String countryId;
    @JsonProperty("brand_id")             private String brandId;
    /**
     * A primitive int can never be null, so NON_NULL never drops this key: every request carries
     * status, and it is 1 unless setStatus changes it.
     */
    @JsonProperty("status")               private int    status = 1;
    @JsonProperty("state_id")             private String stateId;
    @JsonProperty("city_id")              private String cityId;

    // Dealer-specific
    @JsonProperty("dealername")           private String dealerName;
    @JsonProperty("businessname")         private String businessName;
    @JsonProperty("dealer_user_name")     private String dealerUserName;
    /**
     * Dealer address and zip keys have a dealer_ prefix, but the photographer ones are plain
     * address and zip_code, so each key must be copied exactly rather than derived from a shared
     * pattern.
     */
    @JsonProperty("dealer_address")       private String dealerAddress;
    @JsonProperty("dealer_zipcode")       private String dealerZipCode;

    // Photographer-specific
    @JsonProperty("contact_person")       private String contactPerson;
    @JsonProperty("photographername")     private String photographerName;
    @JsonProperty("photographer_user_name") private String photographerUserName;
    @JsonProperty("address")              private String address;
    @JsonProperty("zip_code")             private String zipCode;

    /**
     * The no-argument constructor lets Jackson build an instance when reading this type; every
     * field then starts null except status.
     */
    public SignupRequest() {}

    // ── Getters / setters ─────────────────────────────────────────────────────

    public String getContactPersonPhone() { return contactPersonPhone; }
    public void   setContactPersonPhone(String v) { this.contactPersonPhone = v; }

    public String getEmail() { return email; }
    public void   setEmail(String v) { this.email = v; }

    public String getPassword() { return password; }
    public void   setPassword(String v) { this.password = v; }

    public String getCountryId() { return countryId; }
    public void   setCountryId(String v) { this.countryId = v; }

    public String getBrandId() { return brandId; }
    public void   setBrandId(String v) { this.brandId = v; }

    /**
     * A value of 0 here can only come from setStatus or from reading JSON, because the field
     * starts at 1.
     */
    public int  getStatus() { return status; }
    public void setStatus(int v) { this.status = v; }

    public String getStateId() { return stateId; }
    public void   setStateId(String v) { this.stateId = v; }

    public String getCityId() { return cityId; }
    public void   setCityId(String v) { this.cityId = v; }

    public String getDealerName() { return dealerName; }
    public void   setDealerName(String v) { this.dealerName = v; }

    public String getBusinessName() { return businessName; }
    public void   setBusinessName(String v) { this.businessName = v; }

    public String getDealerUserName() { return dealerUserName; }
    public void   setDealerUserName(String v) { this.dealerUserName = v; }

    public String getDealerAddress() { return dealerAddress; }
    public void   setDealerAddress(String v) { this.dealerAddress = v; }

    public String getDealerZipCode() { return dealerZipCode; }
    public void   setDealerZipCode(String v) { this.dealerZipCode = v; }

    public String getContactPerson() { return contactPerson; }
    public void   setContactPerson(String v) { this.contactPerson = v; }

    public String getPhotographerName() { return photographerName; }
    public void   setPhotographerName(String v) { this.photographerName = v; }

    public String getPhotographerUserName() { return photographerUserName; }
    public void   setPhotographerUserName(String v) { this.photographerUserName = v; }

    public String getAddress() { return address; }
    public void   setAddress(String v) { this.address = v; }

    public String getZipCode() { return zipCode; }
    public void   setZipCode(String v) { this.zipCode = v; }
}
