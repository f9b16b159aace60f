/*
 * Holds one address record read from JSON, where the key _id fills id, zip_code fills zipcode,
 * unknown keys are skipped and the other keys match the field names. Besides plain accessors it
 * offers toString, which joins the non-blank name, address, zip code and phone number into one
 * display line and leaves out any part that is null or blank.
 */
package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Address {

    @JsonProperty("_id")
    private String id;
    private String name;
    private String address;
    private String country_id;
    private String state_id;
    private String city_id;
    /**
     * Annotating the field renames the whole property, so both reading and writing use zip_code
     * rather than zipcode.
     */
    @JsonProperty("zip_code")
    private String zipcode;
    private String phone_no;
    private String brand_id;
    private String dealer_id;
    private String customer_id;
    private String user_id;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getCountry_id() { return country_id; }
    public void setCountry_id(String country_id) { this.country_id = country_id; }

    public String getState_id() { return state_id; }
    public void setState_id(String state_id) { this.state_id = state_id; }

    public String getCity_id() { return city_id; }
    public void setCity_id(String city_id) { this.city_id = city_id; }

    public String getZipcode() { return zipcode; }
    public void setZipcode(String zipcode) { this.zipcode = zipcode; }

    public String getPhone_no() { return phone_no; }
    public void setPhone_no(String phone_no) { this.phone_no = phone_no; }

    public String getBrand_id() { return brand_id; }
    public void setBrand_id(String brand_id) { this.brand_id = brand_id; }

    public String getDealer_id() { return dealer_id; }
    public void setDealer_id(String dealer_id) { this.dealer_id = dealer_id; }

    public String getCustomer_id() { return customer_id; }
    public void setCustomer_id(String customer_id) { this.customer_id = customer_id; }

    public String getUser_id() { return user_id; }
    public void setUser_id(String user_id) { this.user_id = user_id; }

    /**
     * Human-readable display: Name, Address - Zipcode | Phone
     */
    @Override
    public String toString() {
        // Each part picks its separator by its own kind and adds it only when the builder already
        // holds text, so the result never starts with a separator.
        StringBuilder sb = new StringBuilder();
        if (name != null && !name.isBlank()) {
            sb.append(name);
        }
        if (address != null && !address.isBlank()) {
            if (!sb.isEmpty()) {
                sb.append(", ");
            }
            sb.append(address);
        }
        // Example: name Shop, address blank, zip 12345 and phone 555 give Shop - 12345 | 555,
        // because the blank address is skipped and the zip still uses its own separator.
        if (zipcode != null && !zipcode.isBlank()) {
            if (!sb.isEmpty()) {
                sb.append(" - ");
            }
            sb.append(zipcode);
        }
        if (phone_no != null && !phone_no.isBlank()) {
            if (!sb.isEmpty()) {
                sb.append(" | ");
            }
            sb.append(phone_no);
        }
        // With every part null or blank the builder stays empty and the result is the empty
        // string, never null.
        return !sb.isEmpty() ? sb.toString() : "";
    }
}
