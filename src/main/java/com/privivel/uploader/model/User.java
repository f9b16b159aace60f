package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The logged-in user, as auth/login returns it. userTypeCode 4 is a dealer, 6 a photographer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    @JsonProperty("_id")
    private String id;
    private int userTypeCode;
    private String firstname;
    private String lastname;
    private String email;
    private String dealer_id;
    private String photographer_id;
    private String brand_id;
    private boolean own_branding;
    private String dealer_logo;
    private List<Brand> brand;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public int getUserTypeCode() { return userTypeCode; }
    public void setUserTypeCode(int userTypeCode) { this.userTypeCode = userTypeCode; }

    public String getFirstname() { return firstname; }
    public void setFirstname(String firstname) { this.firstname = firstname; }

    public String getLastname() { return lastname; }
    public void setLastname(String lastname) { this.lastname = lastname; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getDealer_id() { return dealer_id; }
    public void setDealer_id(String dealer_id) { this.dealer_id = dealer_id; }

    public String getPhotographer_id() { return photographer_id; }
    public void setPhotographer_id(String photographer_id) { this.photographer_id = photographer_id; }

    public String getBrand_id() { return brand_id; }
    public void setBrand_id(String brand_id) { this.brand_id = brand_id; }

    public boolean isOwn_branding() { return own_branding; }
    public void setOwn_branding(boolean own_branding) { this.own_branding = own_branding; }

    public String getDealer_logo() { return dealer_logo; }
    public void setDealer_logo(String dealer_logo) { this.dealer_logo = dealer_logo; }

    public List<Brand> getBrand() { return brand; }
    public void setBrand(List<Brand> brand) { this.brand = brand; }
}
