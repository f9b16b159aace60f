package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * One row of ledger/customerWiseLedger. voucher_type is "Sales Invoice" (linked to one invoice,
 * or several through invoice_ids) or "Payment In".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LedgerEntry {

    private static final DateTimeFormatter DISPLAY_DATE = DateTimeFormatter.ofPattern("dd MMM yyyy");

    @JsonProperty("_id")
    private String id;
    @JsonProperty("voucher_type")
    private String voucherType;
    @JsonProperty("payment_date")
    private String paymentDate;
    @JsonProperty("invoice_id")
    private Invoice invoiceId;
    @JsonProperty("invoice_ids")
    private List<String> invoiceIds;
    private double credit;
    private double debit;
    @JsonProperty("current_balance")
    private double currentBalance;

    public String getId() { return id; }
    public String getVoucherType() { return voucherType; }
    public String getPaymentDate() { return paymentDate; }
    public Invoice getInvoiceId() { return invoiceId; }
    public List<String> getInvoiceIds() { return invoiceIds; }
    public double getCredit() { return credit; }
    public double getDebit() { return debit; }
    public double getCurrentBalance() { return currentBalance; }

    /** The voucher type as shown, empty when the server sends none. */
    @JsonIgnore
    public String getDisplayVoucherType() { return voucherType != null ? voucherType : ""; }

    /** payment_date as "05 Mar 2024"; a value that is not an ISO zoned date-time is shown as it is. */
    @JsonIgnore
    public String getDisplayPaymentDate() {
        if (paymentDate == null) return "";
        try {
            return ZonedDateTime.parse(paymentDate).format(DISPLAY_DATE);
        } catch (Exception e) {
            return paymentDate;
        }
    }

    /** The invoice a sales voucher belongs to. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Invoice {
        @JsonProperty("_id")
        private String id;
        @JsonProperty("order_number")
        private String orderNumber;

        public String getId() { return id; }
        public String getOrderNumber() { return orderNumber; }
    }
}
