package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Flat list filter sent as PagedRequest.filter or {filter: ...}. Unset keys are left out, so the
 * server applies only the ones a screen sets.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Filter {

    private String brand_id;
    private String dealer_id;
    private String customer_id;
    private String user_id;
    private String order_placed_by;
    private Integer status;
    private String order_number;
    private String customer_name;
    private String product_name;
    private String reference_number;
    private String title;
    private String name;
    private String address;
    private String contact_person_phone;
    private String photographername;
    private String studio_name;
    private String email;

    public String getBrand_id() { return brand_id; }
    public void setBrand_id(String brand_id) { this.brand_id = brand_id; }

    public String getDealer_id() { return dealer_id; }
    public void setDealer_id(String dealer_id) { this.dealer_id = dealer_id; }

    public String getCustomer_id() { return customer_id; }
    public void setCustomer_id(String customer_id) { this.customer_id = customer_id; }

    public String getUser_id() { return user_id; }
    public void setUser_id(String user_id) { this.user_id = user_id; }

    public String getOrder_placed_by() { return order_placed_by; }
    public void setOrder_placed_by(String order_placed_by) { this.order_placed_by = order_placed_by; }

    public Integer getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public String getOrder_number() { return order_number; }
    public void setOrder_number(String order_number) { this.order_number = order_number; }

    public String getCustomer_name() { return customer_name; }
    public void setCustomer_name(String customer_name) { this.customer_name = customer_name; }

    public String getProduct_name() { return product_name; }
    public void setProduct_name(String product_name) { this.product_name = product_name; }

    public String getReference_number() { return reference_number; }
    public void setReference_number(String reference_number) { this.reference_number = reference_number; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getContact_person_phone() { return contact_person_phone; }
    public void setContact_person_phone(String contact_person_phone) { this.contact_person_phone = contact_person_phone; }

    public String getPhotographername() { return photographername; }
    public void setPhotographername(String photographername) { this.photographername = photographername; }

    public String getStudio_name() { return studio_name; }
    public void setStudio_name(String studio_name) { this.studio_name = studio_name; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
}
