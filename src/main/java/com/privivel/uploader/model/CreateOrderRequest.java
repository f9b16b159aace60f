/*
 * Carries the body of an order-creation request: customer and order details, brand and dealer ids,
 * who placed the order, the list of CartItem lines and a delivery address. Null fields are left
 * out when it is written as JSON, so callers set only the address fields that apply. The class
 * only stores values and checks none of them.
 */
package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreateOrderRequest {

    private String customer_folder_path;
    private String reference_number;
    private String customer_name;
    /**
     * Order and delivery dates are plain strings, sent in whatever form the caller sets.
     */
    private String order_date;
    private String delivery_date;
    /**
     * urgent and status are primitives, so both are always written, with urgent false unless set.
     */
    private boolean urgent;
    private String payment;
    private String brand_id;
    private String dealer_id;
    private String order_placed_by;
    /**
     * Starts at 1, so a request sends status 1 unless a caller changes it.
     */
    private int status = 1;
    /**
     * Defaults to desktop; setting it to null drops the key from the output instead of sending
     * null.
     */
    private String order_placed_from = "desktop";

    private List<CartItem> cartArr;

    // Delivery address fields
    private String delivery_myaddress_id;
    /**
     * Five id fields can point at a stored address; any left null are omitted, and the class
     * enforces no choice between them.
     */
    private String brand_address_id;
    private String customer_delivery_address_id;
    private String shipping_address_id;
    private String customer_address_id;
    /**
     * The other_address_ fields describe an address inline with the same parts as Address, except
     * that its zip code goes out as other_address_zipcode rather than zip_code.
     */
    private String other_address_name;
    private String other_address_address;
    private String other_address_country_id;
    private String other_address_state_id;
    private String other_address_city_id;
    private String other_address_zipcode;
    private String other_address_phone_no;

    public String getCustomer_folder_path() { return customer_folder_path; }
    public void setCustomer_folder_path(String customer_folder_path) { this.customer_folder_path = customer_folder_path; }

    public String getReference_number() { return reference_number; }
    public void setReference_number(String reference_number) { this.reference_number = reference_number; }

    public String getCustomer_name() { return customer_name; }
    public void setCustomer_name(String customer_name) { this.customer_name = customer_name; }

    public String getOrder_date() { return order_date; }
    public void setOrder_date(String order_date) { this.order_date = order_date; }

    public String getDelivery_date() { return delivery_date; }
    public void setDelivery_date(String delivery_date) { this.delivery_date = delivery_date; }

    public boolean isUrgent() { return urgent; }
    public void setUrgent(boolean urgent) { this.urgent = urgent; }

    public String getPayment() { return payment; }
    public void setPayment(String payment) { this.payment = payment; }

    public String getBrand_id() { return brand_id; }
    public void setBrand_id(String brand_id) { this.brand_id = brand_id; }

    public String getDealer_id() { return dealer_id; }
    public void setDealer_id(String dealer_id) { this.dealer_id = dealer_id; }

    public String getOrder_placed_by() { return order_placed_by; }
    public void setOrder_placed_by(String order_placed_by) { this.order_placed_by = order_placed_by; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public String getOrder_placed_from() { return order_placed_from; }
    public void setOrder_placed_from(String order_placed_from) { this.order_placed_from = order_placed_from; }

    public List<CartItem> getCartArr() { return cartArr; }
    public void setCartArr(List<CartItem> cartArr) { this.cartArr = cartArr; }

    public String getDelivery_myaddress_id() { return delivery_myaddress_id; }
    /**
     * Setters in this block take short parameter names, but the JSON key still follows the getter
     * and setter name, for example delivery_myaddress_id.
     */
    public void setDelivery_myaddress_id(String id) { this.delivery_myaddress_id = id; }

    public String getBrand_address_id() { return brand_address_id; }
    public void setBrand_address_id(String id) { this.brand_address_id = id; }

    public String getCustomer_delivery_address_id() { return customer_delivery_address_id; }
    public void setCustomer_delivery_address_id(String id) { this.customer_delivery_address_id = id; }

    public String getShipping_address_id() { return shipping_address_id; }
    public void setShipping_address_id(String id) { this.shipping_address_id = id; }

    public String getCustomer_address_id() { return customer_address_id; }
    public void setCustomer_address_id(String id) { this.customer_address_id = id; }

    public String getOther_address_name() { return other_address_name; }
    public void setOther_address_name(String name) { this.other_address_name = name; }

    public String getOther_address_address() { return other_address_address; }
    public void setOther_address_address(String addr) { this.other_address_address = addr; }

    public String getOther_address_country_id() { return other_address_country_id; }
    public void setOther_address_country_id(String id) { this.other_address_country_id = id; }

    public String getOther_address_state_id() { return other_address_state_id; }
    public void setOther_address_state_id(String id) { this.other_address_state_id = id; }

    public String getOther_address_city_id() { return other_address_city_id; }
    public void setOther_address_city_id(String id) { this.other_address_city_id = id; }

    public String getOther_address_zipcode() { return other_address_zipcode; }
    public void setOther_address_zipcode(String zip) { this.other_address_zipcode = zip; }

    public String getOther_address_phone_no() { return other_address_phone_no; }
    public void setOther_address_phone_no(String phone) { this.other_address_phone_no = phone; }
}
