/*
 * Covers pending approvals, notifications, the ledger screen and the PDF downloads, signing in as
 * the photographer or the dealer as each test needs. Screen tests act through search and decide
 * and find rows with OrderFlows helpers. notifications and the PDF checks call MiscApi directly
 * and wait up to 30 seconds per call. pdfText turns downloaded bytes into plain text with PDFBox
 * so that assertions can look for expected strings.
 */
package com.privivel.uploader.screens;

import static com.privivel.uploader.screens.OrderFlows.fx;
import static com.privivel.uploader.screens.OrderFlows.row;
import static com.privivel.uploader.screens.OrderFlows.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privivel.uploader.TestSupport;
import com.privivel.uploader.api.MiscApi;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.LedgerEntry;
import com.privivel.uploader.model.Notification;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/** Pending approvals, notifications and the ledger (F9–F15) against the REST stand-in. */
class ManagementScreensTest {

    /**
     * field is an index into the first ComboBox, and a negative value leaves that combo alone on
     * screens where the search has no field choice. The text goes into the TextField whose prompt
     * is the bundle text for the given key.
     */
    private static void search(Parent root, String prompt, int field, String text) throws Exception {
        fx(() -> {
            if (field >= 0) Ui.first(root, ComboBox.class, c -> true).getSelectionModel().select(field);
            Ui.first(root, TextField.class, t -> I18n.t(prompt).equals(t.getPromptText())).setText(text);
            Ui.labeled(root, StyledButton.class, I18n.t("common.search")).fire();
        });
    }

    @Test
    void f9_dealerListsAndSearchesPendingApprovals() throws Exception {
        TestSupport.login("dealer", "dealer123");
        Parent screen = Ui.show(PendingApprovalsScreen::new);
        Ui.await("order 10005 waiting", () -> row(screen, "10005") != null);
        // With index 2 chosen and "prints" typed, order 10005 drops out of the list; index 1 with
        // a name fragment then brings it back.
        search(screen, "pending.searchPrompt", 2, "prints");
        Ui.await("only prints orders", () -> row(screen, "10005") == null);
        search(screen, "pending.searchPrompt", 1, "priya");
        Ui.await("Priya's order", () -> row(screen, "10005") != null);
    }

    @Test
    void f10_dealerApprovesOneOrderAndRejectsAnother() throws Exception {
        TestSupport.login("photo", "photo123");
        // Two fresh orders are placed as the photographer, so the dealer decides only orders this
        // test created.
        String yes = OrderFlows.placeOrder("F10 approve").getOrder_number();
        String no = OrderFlows.placeOrder("F10 reject").getOrder_number();
        TestSupport.login("dealer", "dealer123");
        Parent screen = Ui.show(PendingApprovalsScreen::new);
        Ui.await("both waiting", () -> row(screen, yes) != null && row(screen, no) != null);
        decide(screen, yes, "pending.approve", "fine");
        decide(screen, no, "pending.reject", "Photos too dark");
        // Decided orders leave the pending list.
        Ui.await("both decided", () -> row(screen, yes) == null && row(screen, no) == null);

        // Signs back in as the photographer to read both statuses and the rejection notification,
        // which must name the order number and carry the remarks.
        TestSupport.login("photo", "photo123");
        assertEquals("Approved", OrderFlows.order(yes).getStatusLabel());
        assertEquals("Rejected", OrderFlows.order(no).getStatusLabel());
        assertTrue(notifications("Order rejected").stream().anyMatch(n -> n.getMessage().contains("#" + no)
                && n.getMessage().contains("Photos too dark")));
    }

    private static void decide(Parent screen, String orderNumber, String action, String remarks) throws Exception {
        // The row's button opens a dialog whose confirming button has the same label. The remarks
        // go into the dialog's first TextArea.
        Stage dialog = Ui.openWindow(() -> Ui.labeled(row(screen, orderNumber), StyledButton.class, I18n.t(action)).fire());
        fx(() -> {
            Ui.first(dialog.getScene().getRoot(), TextArea.class, t -> true).setText(remarks);
            Ui.labeled(dialog.getScene().getRoot(), StyledButton.class, I18n.t(action)).fire();
        });
        // The test waits for the dialog to close before the next decision opens another one.
        Ui.await("the dialog closed", () -> !dialog.isShowing());
    }

    /**
     * Looks up notifications with the given title for the signed-in user under the brand constant
     * in OrderFlows, through MiscApi.
     */
    private static List<Notification> notifications(String title) throws Exception {
        var f = new com.privivel.uploader.model.Filter();
        f.setBrand_id(OrderFlows.NORTHWIND);
        f.setUser_id(AppState.getInstance().getUserId());
        f.setTitle(title);
        return MiscApi.getNotifications(f, 1, 50).get(30, TimeUnit.SECONDS).getItems();
    }

    @Test
    void f11_notificationsListAndSearchByTitle() throws Exception {
        TestSupport.login("photo", "photo123");
        Parent screen = Ui.show(NotificationsScreen::new);
        TableView<?> table = Ui.first(screen, TableView.class, t -> true);
        // At least three notifications must load before the search. The search then keeps only
        // one, whose message names order 10001.
        Ui.await("the photographer's notifications", () -> table.getItems().size() >= 3);
        search(screen, "notifications.searchPrompt", -1, "completed");
        Ui.await("only the completed one", () -> table.getItems().size() == 1
                && ((Notification) table.getItems().get(0)).getMessage().contains("#10001"));
    }

    @Test
    void f12_ledgerForADateRangeWithTotals() throws Exception {
        TestSupport.login("photo", "photo123");
        Parent screen = Ui.show(ManageLedgerScreen::new);
        TableView<?> table = Ui.first(screen, TableView.class, t -> true);
        // The last 15 days: a payment, an invoice and an unbilled order.
        Ui.await("three rows", () -> table.getItems().size() == 3);
        // Totals appear after their label with thousands separators and two decimals, for example
        // a credit total of "5,000.00".
        Ui.await("totals", () -> shows(screen, I18n.t("ledger.totalCredit") + " 5,000.00")
                && shows(screen, I18n.t("ledger.totalDebit") + " 530.00"));
        fx(() -> {
            // Moving the first date picker 25 days back widens the range, so the invoice from 20
            // days ago adds a fourth row.
            Ui.all(screen, DatePicker.class).get(0).setValue(LocalDate.now().minusDays(25));
            // The search button's label has a prefix before the bundle text, so the lookup has to
            // use the full label.
            Ui.labeled(screen, StyledButton.class, "\uD83D\uDD0D " + I18n.t("common.search")).fire();
        });
        // The first row must then show a current balance of 8700.0 for the widened range.
        Ui.await("the invoice of 20 days ago too", () -> table.getItems().size() == 4
                && ((LedgerEntry) table.getItems().get(0)).getCurrentBalance() == 8700.0);
    }

    @Test
    void f13_balanceBadgesFromTheHeldEntries() throws Exception {
        TestSupport.login("photo", "photo123");
        Parent screen = Ui.show(ManageLedgerScreen::new);
        // The total badge is the current balance plus the unbilled amount: 3,880.00 + 350.00 =
        // 4,230.00, shown with "Dr".
        Ui.await("balances", () -> shows(screen, I18n.t("ledger.currentBalance") + " 3,880.00 Dr")
                && shows(screen, I18n.t("ledger.unbilled") + " 350.00")
                && shows(screen, I18n.t("ledger.total") + " 4,230.00 Dr"));
    }

    @Test
    void f14_ledgerPdfHoldsTheRowsAndRefusesAnotherUsersLedger() throws Exception {
        TestSupport.login("photo", "photo123");
        String me = AppState.getInstance().getUserId();
        // The range runs from the start of the day 30 days ago to the start of tomorrow, in UTC,
        // passed as ISO-8601 instant strings.
        String begin = LocalDate.now().minusDays(30).atStartOfDay().toInstant(ZoneOffset.UTC).toString();
        String end = LocalDate.now().plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toString();
        String text = pdfText(MiscApi.downloadLedger(me, OrderFlows.NORTHWIND, begin, end).get(30, TimeUnit.SECONDS));
        assertTrue(text.contains("Customer ledger") && text.contains("Payment In") && text.contains("3,880.00"), text);
        // A request for another user's ledger yields an empty byte array, not a failed future.
        assertEquals(0, MiscApi.downloadLedger("64b000000000000000000001", OrderFlows.NORTHWIND, begin, end)
                .get(30, TimeUnit.SECONDS).length);
    }

    @Test
    void f14_ledgerPdfWithATokenTheServerNoLongerAcceptsEndsTheSession() throws Exception {
        TestSupport.login("photo", "photo123");
        String me = AppState.getInstance().getUserId();
        // The server forgets every issued token, so the download is refused. The future must fail,
        // and the client must clear its stored token.
        TestSupport.rest().forgetTokens();
        var download = MiscApi.downloadLedger(me, OrderFlows.NORTHWIND);
        assertThrows(ExecutionException.class, () -> download.get(30, TimeUnit.SECONDS));
        assertNull(AppState.getInstance().getToken());
    }

    @Test
    void f15_voucherPdfsInvoiceGroupedInvoiceAndReceipt() throws Exception {
        TestSupport.login("dealer", "dealer123");
        String me = AppState.getInstance().getUserId();
        List<LedgerEntry> rows = MiscApi.getLedger(me, OrderFlows.NORTHWIND).get(30, TimeUnit.SECONDS).getItems();
        // Picks one entry with a single invoice, one with a list of invoice ids and one payment.
        // orElseThrow fails the test if any of the three is missing.
        LedgerEntry single = rows.stream().filter(e -> e.getInvoiceId() != null && e.getInvoiceId().getId() != null).findFirst().orElseThrow();
        LedgerEntry group = rows.stream().filter(e -> e.getInvoiceIds() != null && !e.getInvoiceIds().isEmpty()).findFirst().orElseThrow();
        LedgerEntry payment = rows.stream().filter(e -> "Payment In".equals(e.getVoucherType())).findFirst().orElseThrow();

        assertTrue(pdfText(MiscApi.downloadInvoice(single.getInvoiceId().getId(), me, OrderFlows.NORTHWIND)
                .get(30, TimeUnit.SECONDS)).contains("INV-0101"));
        String grouped = pdfText(MiscApi.downloadGroupInvoice(group.getInvoiceIds(), me, OrderFlows.NORTHWIND).get(30, TimeUnit.SECONDS));
        assertTrue(grouped.contains("INV-0102") && grouped.contains("INV-0103"), grouped);
        assertTrue(pdfText(MiscApi.downloadPaymentReceipt(payment.getId(), OrderFlows.NORTHWIND).get(30, TimeUnit.SECONDS))
                .contains("Amount received: 500.00"));
    }

    private static String pdfText(byte[] pdf) throws Exception {
        // An empty array fails here with "a PDF" before PDFBox tries to parse it.
        assertTrue(pdf.length > 0, "a PDF");
        // try-with-resources closes the loaded document after its text is extracted.
        try (var doc = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }
}
