/*
 * Writes a list of orders to a UTF-8 CSV file that starts with a byte order mark, then a header
 * row, then one row per order. Each order's fields are escaped by csvRow and escapeCsv, and its
 * two date fields are converted by utcToLocal.
 */
package com.privivel.uploader.utils;

import com.privivel.uploader.model.Order;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports orders to a CSV file with a BOM header for Excel compatibility.
 */
public class CsvExporter {

    private static final Logger log = LoggerFactory.getLogger(CsvExporter.class);
    /**
     * Uses a 12-hour clock with AM/PM, and the month abbreviation follows the JVM default locale.
     */
    private static final DateTimeFormatter LOCAL_FMT = DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a");

    /**
     * The order of these headers must match the argument order of the csvRow call in the export
     * loop, or columns shift under the wrong heading.
     */
    private static final String[] HEADERS = {
        "Order #", "Customer", "Studio", "Product", "Qty", "Title",
        "Reference #", "Status", "Order Date", "Delivery Date",
        "Tracking #", "Payment", "Note"
    };

    public static int exportOrders(List<Order> orders, File outputFile) throws IOException {
        try (OutputStream os = new FileOutputStream(outputFile);
             BufferedWriter writer = new BufferedWriter(
                     new OutputStreamWriter(os, StandardCharsets.UTF_8))) {

            // UTF-8 BOM for Excel
            os.write(0xEF);
            // The BOM bytes go straight to the raw stream while the buffered writer still holds
            // nothing, so they land before the header text.
            os.write(0xBB);
            os.write(0xBF);

            // Header row
            writer.write(String.join(",", HEADERS));
            writer.newLine();

            for (Order o : orders) {
                // Studio becomes an empty cell when the order has no customer object.
                writer.write(csvRow(
                    o.getOrder_number(),
                    o.getCustomerName(),
                    o.getCustomer_name() != null ? o.getCustomer_name().getStudio_name() : "",
                    o.getProductName(),
                    o.getQuantity(),
                    o.getTitle(),
                    o.getReference_number(),
                    o.getStatusLabel(),
                    utcToLocal(o.getOrder_date()),
                    utcToLocal(o.getDelivery_date()),
                    o.getTracking_number(),
                    o.getPayment(),
                    o.getNote()
                ));
                writer.newLine();
            }

            log.info("Exported {} orders to {}", orders.size(), outputFile.getAbsolutePath());
            // The returned count is the list size, so an empty list produces a header-only file
            // and returns 0.
            return orders.size();
        }
    }

    /**
     * Joins escaped values with commas, and a null value becomes an empty cell.
     */
    private static String csvRow(String... values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(escapeCsv(values[i]));
        }
        return sb.toString();
    }

    private static String escapeCsv(String value) {
        if (value == null || value.isEmpty()) return "";
        // Quotes a value only when needed, doubling inner quotes, so He said "hi" becomes "He said
        // ""hi""".
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    private static String utcToLocal(String utc) {
        if (utc == null || utc.isBlank()) return "";
        try {
            // ISO_DATE_TIME needs an offset or zone. With a UTC+05:30 system zone, 14:30 at Z
            // prints as 08:00 PM, and unparseable text is returned unchanged.
            ZonedDateTime zdt = ZonedDateTime.parse(utc.trim(), DateTimeFormatter.ISO_DATE_TIME);
            return zdt.withZoneSameInstant(ZoneId.systemDefault()).format(LOCAL_FMT);
        } catch (DateTimeParseException e) {
            return utc;
        }
    }
}
