package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A dealer's customer (a photographer account). Read from the customers list and sent to
 * customer/create and customer/update.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer {

    @JsonProperty("_id")
    private String id;
    private String photographername;
    private String studio_name;
    private String contact_person_phone;
    private String email;
    private String photographer_user_name;
    private String gst_number;
    private String pan_number;
    private String aadhar_number;
    private String courier_id;
    /** "yes", "no" or "". */
    private String display_courier;
    private String address;
    private String zip_code;
    private String brand_id;
    private String dealer_id;
    private Integer status;
    private String password;
    private String country_id;
    private String state_id;
    private String city_id;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getPhotographername() { return photographername; }
    public void setPhotographername(String photographername) { this.photographername = photographername; }

    public String getStudio_name() { return studio_name; }
    public void setStudio_name(String studio_name) { this.studio_name = studio_name; }

    public String getContact_person_phone() { return contact_person_phone; }
    public void setContact_person_phone(String contact_person_phone) { this.contact_person_phone = contact_person_phone; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getPhotographer_user_name() { return photographer_user_name; }
    public void setPhotographer_user_name(String photographer_user_name) { this.photographer_user_name = photographer_user_name; }

    public String getGst_number() { return gst_number; }
    public void setGst_number(String gst_number) { this.gst_number = gst_number; }

    public String getPan_number() { return pan_number; }
    public void setPan_number(String pan_number) { this.pan_number = pan_number; }

    public String getAadhar_number() { return aadhar_number; }
    public void setAadhar_number(String aadhar_number) { this.aadhar_number = aadhar_number; }

    public String getCourier_id() { return courier_id; }
    public void setCourier_id(String courier_id) { this.courier_id = courier_id; }

    public String getDisplay_courier() { return display_courier; }
    public void setDisplay_courier(String display_courier) { this.display_courier = display_courier; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getZip_code() { return zip_code; }
    public void setZip_code(String zip_code) { this.zip_code = zip_code; }

    public String getBrand_id() { return brand_id; }
    public void setBrand_id(String brand_id) { this.brand_id = brand_id; }

    public String getDealer_id() { return dealer_id; }
    public void setDealer_id(String dealer_id) { this.dealer_id = dealer_id; }

    public Integer getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public String getCountry_id() { return country_id; }
    public void setCountry_id(String country_id) { this.country_id = country_id; }

    public String getState_id() { return state_id; }
    public void setState_id(String state_id) { this.state_id = state_id; }

    public String getCity_id() { return city_id; }
    public void setCity_id(String city_id) { this.city_id = city_id; }
}
