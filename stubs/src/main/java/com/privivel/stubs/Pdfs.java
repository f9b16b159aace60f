package com.privivel.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Stand-in for the lab's REST API: the PDFs it sends (customer ledger, invoices, payment
 * receipts), laid out with Apache PDFBox from the records the ledger routes hand over.
 */
final class Pdfs {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    private static final float LEFT = 50, RIGHT = 545, TOP = 790, BOTTOM = 60;

    private final PDDocument doc = new PDDocument();
    private final PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private final PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    private PDPageContentStream page;
    private float y;

    private Pdfs() {}

    static byte[] ledger(String brand, String customer, String begin, String end,
                         List<ObjectNode> rows, double opening, double closing) throws IOException {
        Pdfs pdf = new Pdfs();
        pdf.newPage();
        pdf.heading(brand, "Customer ledger");
        pdf.line(pdf.font, 10, "Customer: " + customer);
        pdf.line(pdf.font, 10, "Period: " + (begin != null ? day(begin) : "start") + " to " + (end != null ? day(end) : "today"));
        pdf.y -= 8;
        float[] cols = {LEFT, 125, 215, 330, 410, 490};
        String[] head = {"Date", "Order #", "Voucher", "Debit", "Credit", "Balance"};
        pdf.row(pdf.bold, cols, head);
        pdf.row(pdf.font, cols, new String[]{"", "", "Opening balance", "", "", money(opening)});
        for (ObjectNode r : rows) {
            pdf.row(pdf.font, cols, new String[]{day(r.path("payment_date").asText()),
                    r.path("invoice_id").path("order_number").asText(""), r.path("voucher_type").asText(),
                    money(r.path("debit").asDouble()), money(r.path("credit").asDouble()),
                    money(r.path("current_balance").asDouble())});
        }
        pdf.row(pdf.bold, cols, new String[]{"", "", "Closing balance", "", "", money(closing)});
        return pdf.bytes();
    }

    static byte[] invoices(String brand, String customer, List<ObjectNode> invoices) throws IOException {
        Pdfs pdf = new Pdfs();
        for (ObjectNode inv : invoices) {
            pdf.newPage();
            pdf.heading(brand, "Tax invoice " + inv.path("invoice_number").asText());
            pdf.line(pdf.font, 10, "Billed to: " + customer);
            pdf.line(pdf.font, 10, "Invoice date: " + day(inv.path("invoice_date").asText()));
            pdf.line(pdf.font, 10, "Order #: " + inv.path("order_number").asText());
            pdf.y -= 8;
            float[] cols = {LEFT, 360, 430, 490};
            pdf.row(pdf.bold, cols, new String[]{"Description", "Qty", "Rate", "Amount"});
            for (JsonNode l : inv.path("lines")) {
                double qty = l.path("quantity").asDouble(), rate = l.path("rate").asDouble();
                pdf.row(pdf.font, cols, new String[]{l.path("description").asText(),
                        String.valueOf((long) qty), money(rate), money(qty * rate)});
            }
            pdf.row(pdf.bold, cols, new String[]{"Total", "", "", money(LedgerRoutes.total(inv))});
        }
        return pdf.bytes();
    }

    static byte[] receipt(String brand, String customer, ObjectNode entry) throws IOException {
        Pdfs pdf = new Pdfs();
        pdf.newPage();
        pdf.heading(brand, "Payment receipt");
        pdf.line(pdf.font, 10, "Received from: " + customer);
        pdf.line(pdf.font, 10, "Date: " + day(entry.path("payment_date").asText()));
        pdf.line(pdf.font, 10, "Mode: " + entry.path("payment_mode").asText("-"));
        pdf.line(pdf.font, 10, "Reference: " + entry.path("reference").asText("-"));
        pdf.y -= 8;
        pdf.line(pdf.bold, 12, "Amount received: " + money(entry.path("credit").asDouble()));
        return pdf.bytes();
    }

    // ── Layout ───────────────────────────────────────────────────────────────

    private void newPage() throws IOException {
        if (page != null) page.close();
        PDPage p = new PDPage(PDRectangle.A4);
        doc.addPage(p);
        page = new PDPageContentStream(doc, p);
        y = TOP;
    }

    private void heading(String brand, String title) throws IOException {
        line(bold, 16, brand);
        line(bold, 13, title);
        y -= 6;
    }

    private void line(PDType1Font f, float size, String text) throws IOException {
        if (y < BOTTOM) newPage();
        show(f, size, LEFT, text);
        y -= size + 6;
    }

    /** One table row: text columns left-aligned, the amounts after them right-aligned. */
    private void row(PDType1Font f, float[] cols, String[] cells) throws IOException {
        if (y < BOTTOM) newPage();
        int textCols = cols.length - 3;
        for (int i = 0; i < cells.length; i++) {
            String text = clean(f, cells[i]);
            float right = i + 1 < cols.length ? cols[i + 1] - 8 : RIGHT;
            float x = i < textCols ? cols[i] : right - f.getStringWidth(text) / 1000 * 9;
            show(f, 9, x, text);
        }
        y -= 15;
    }

    private void show(PDType1Font f, float size, float x, String text) throws IOException {
        page.beginText();
        page.setFont(f, size);
        page.newLineAtOffset(x, y);
        page.showText(clean(f, text));
        page.endText();
    }

    /** The text with what the standard font can't write replaced by '?'. */
    private static String clean(PDType1Font f, String text) {
        StringBuilder sb = new StringBuilder();
        for (char ch : (text == null ? "" : text).toCharArray()) {
            try { f.encode(String.valueOf(ch)); sb.append(ch); }
            catch (Exception e) { sb.append('?'); }
        }
        return sb.toString();
    }

    private byte[] bytes() throws IOException {
        page.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        doc.close();
        return out.toByteArray();
    }

    private static String money(double v) {
        return String.format(Locale.ENGLISH, "%,.2f", v);
    }

    private static String day(String iso) {
        try { return OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(DAY); }
        catch (Exception e) { return iso; }
    }
}
