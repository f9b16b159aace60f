/*
 * Exercises the upload screens against the FTP, S3 and REST servers reached through
 * UploadStandIns. Each test signs in, places an order and writes files under a temporary folder,
 * then either drives a screen or enqueues a job on the shared UploadQueueManager. The end of an
 * upload is seen from a saved receipt or a label, and results are checked on the server side:
 * bytes in the S3 folder, the order's images, pending jobs and receipts. Modal dialogs are opened
 * with Ui.openWindow so showAndWait does not block the test thread.
 */
package com.privivel.uploader.screens;

import static com.privivel.uploader.upload.UploadStandIns.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privivel.uploader.TestSupport;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.components.UploadDetailsDialog;
import com.privivel.uploader.components.UploadProgressBar;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.CreateOrderResponseItems;
import com.privivel.uploader.model.Order;
import com.privivel.uploader.model.UploadJob;
import com.privivel.uploader.model.UploadReceipt;
import com.privivel.uploader.upload.ReceiptStore;
import com.privivel.uploader.upload.UploadPersistence;
import com.privivel.uploader.upload.UploadQueueManager;
import com.privivel.uploader.upload.UploadStandIns;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The upload screens (B9–B11, E5, G6) against the FTP, S3 and REST stand-ins. */
class UploadScreensTest {

    /**
     * JUnit gives each test a fresh folder for the generated upload files and deletes it
     * afterwards.
     */
    @TempDir
    Path dir;

    /**
     * The queue is a process-wide singleton, so jobs from every test pass through the same
     * instance.
     */
    private final UploadQueueManager queue = UploadQueueManager.getInstance();

    @Test
    void b9_rowUploadButtonSendsFilesToAnExistingOrder() throws Exception {
        UploadStandIns.signIn(UploadStandIns.DEALER, UploadStandIns.NORTHWIND);
        CreateOrderResponseItems order = UploadStandIns.placeOrder();
        List<File> files = UploadStandIns.files(dir, 2, 50_000);
        Parent dashboard = Ui.show(DashboardScreen::new);
        // The dashboard loads orders asynchronously, so the row is polled for rather than looked
        // up once.
        Ui.await("the order's row", () -> row(dashboard, order.getOrder_number()) != null);

        // The row's upload button opens a modal dialog, hence openWindow.
        Stage dialog = Ui.openWindow(() -> Ui.labeled(row(dashboard, order.getOrder_number()), StyledButton.class,
                I18n.t("orders.uploadBtn")).fire());
        TestSupport.onFx(() -> {
            // Files are added straight to the dialog's file list, skipping any file chooser.
            Ui.first(dialog.getScene().getRoot(), ListView.class, l -> true).getItems().addAll(files);
            Ui.labeled(dialog.getScene().getRoot(), StyledButton.class, I18n.t("common.upload")).fire();
            return null;
        });
        // The expected message is the localized success text for 2 files.
        String done = I18n.t("upload.success", 2);
        Ui.await("the upload", () -> !Ui.all(dialog.getScene().getRoot(), Label.class).stream()
                .filter(l -> done.equals(l.getText())).toList().isEmpty());
        Path key = UploadStandIns.s3().root().resolve("lab-uploads/" + UploadStandIns.NORTHWIND + "/" + order.getOrder_number());
        // Each file must arrive byte for byte in the S3 root under lab-uploads, then the brand,
        // then the order number.
        for (File f : files) assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(key.resolve(f.getName())));
        TestSupport.onFx(() -> { dialog.close(); return null; });
    }

    /** The orders table's row of the order, or null. */
    private static TableRow<?> row(Parent dashboard, String orderNumber) {
        // Returns null until the table has a row for the order, which the wait above relies on;
        // TableView creates rows only for items it displays, so an order out of view is not found.
        return Ui.all(dashboard, TableRow.class).stream()
                .filter(r -> r.getItem() instanceof Order o && orderNumber.equals(o.getOrder_number()))
                .findFirst().orElse(null);
    }

    @Test
    void b10_progressShowsInTheBottomBarAndTheDetailsWindow() throws Exception {
        UploadStandIns.signIn(UploadStandIns.FOLDER_USER, UploadStandIns.BLUEBIRD);
        UploadJob job = UploadStandIns.job(UploadStandIns.placeOrder(), UploadStandIns.files(dir, 3, 100_000));
        // The bar may hide again once the upload ends, so a listener records whether it was ever
        // shown.
        AtomicBoolean shown = new AtomicBoolean();
        // The bar and its listener are set up on the FX thread before the job is enqueued, so no
        // visibility change is missed.
        UploadProgressBar bar = TestSupport.onFx(() -> {
            UploadProgressBar b = new UploadProgressBar();
            b.visibleProperty().addListener((o, was, is) -> { if (is) shown.set(true); });
            return b;
        });

        queue.enqueueOrder(job);
        // A saved receipt marks the job as done; the bar must then show 100%.
        await(() -> ReceiptStore.load(job.getBrandId(), job.getOrderNumber()) != null);
        Ui.await("100 %", () -> Ui.all(bar, Label.class).stream().anyMatch(l -> "100%".equals(l.getText())));
        assertTrue(shown.get());

        Stage details = Ui.openWindow(UploadDetailsDialog::show);
        assertEquals(I18n.t("uploadDetails.title"), details.getTitle());
        List<String> texts = TestSupport.onFx(() -> Ui.all(details.getScene().getRoot(), Label.class).stream()
                .map(Label::getText).toList());
        assertTrue(texts.contains("#" + job.getOrderNumber()));
        // The details window must list the order number with a leading "#" and the three file
        // names.
        assertTrue(texts.containsAll(List.of("IMG_1.jpg", "IMG_2.jpg", "IMG_3.jpg")));
        TestSupport.onFx(() -> { details.close(); return null; });
    }

    @Test
    void b11_crossOnTheBottomBarCancelsTheRunningUpload() throws Exception {
        UploadStandIns.signIn(UploadStandIns.DEALER, UploadStandIns.NORTHWIND);
        CreateOrderResponseItems order = UploadStandIns.placeOrder();
        // Forty files of 100 000 bytes keep the upload running long enough for the cancel to land
        // mid-transfer.
        UploadJob job = UploadStandIns.job(order, UploadStandIns.files(dir, 40, 100_000));
        TestSupport.onFx(() -> {
            Button cross = Ui.labeled(new UploadProgressBar(), Button.class, "✕");
            // The cross fires as soon as the queue's status text names this order, that is, once
            // its upload is running.
            queue.currentStatusProperty().addListener((o, was, is) -> {
                if (is != null && is.contains("Order #" + job.getOrderNumber())) cross.fire();
            });
            return null;
        });

        queue.enqueueOrder(job);
        await(() -> job.getStatus() == UploadJob.Status.CANCELLED);
        // One more second lets work already in flight settle before checking that nothing was
        // kept.
        Thread.sleep(1000);
        // After a cancel nothing may remain: no images on the order, no pending job saved for the
        // brand and no receipt.
        assertTrue(UploadStandIns.order(order.getId()).path("order_image").isEmpty());
        assertTrue(UploadPersistence.loadAllPendingJobsForBrand(job.getBrandId()).stream()
                .noneMatch(j -> j.getOrderNumber().equals(job.getOrderNumber())));
        assertFalse(ReceiptStore.exists(job.getBrandId(), job.getOrderNumber()));
    }

    @Test
    void e5_receiptsScreenListsTheFinishedUpload() throws Exception {
        UploadStandIns.signIn(UploadStandIns.FOLDER_USER, UploadStandIns.BLUEBIRD);
        UploadJob job = UploadStandIns.job(UploadStandIns.placeOrder(), UploadStandIns.files(dir, 1, 1000));
        // The FX toolkit is started here because no screen has been shown before the job is
        // enqueued.
        TestSupport.startFx();
        queue.enqueueOrder(job);
        await(() -> ReceiptStore.load(job.getBrandId(), job.getOrderNumber()) != null);

        Ui.show(ReceiptsScreen::new);
        // The receipts table must hold a row for the finished order.
        Ui.await("the receipt", () -> Ui.first(Ui.root(), TableView.class, t -> true).getItems().stream()
                .anyMatch(r -> job.getOrderNumber().equals(((UploadReceipt) r).getOrderNumber())));
    }

    @Test
    void g6_speedTestMeasuresApiAndBucketAndCleansUp() throws Exception {
        UploadStandIns.signIn(UploadStandIns.DEALER, UploadStandIns.NORTHWIND);
        Ui.show(SpeedTestScreen::new);
        TestSupport.onFx(() -> { Ui.labeled(Ui.root(), StyledButton.class, I18n.t("speedTest.startTest")).fire(); return null; });
        // This condition cannot throw checked exceptions, so the FX call's exception is rethrown
        // unchecked; the test ends once an enabled Run again button appears.
        await(() -> {
            try {
                return TestSupport.onFx(() -> !Ui.all(Ui.root(), StyledButton.class).stream()
                        .filter(b -> I18n.t("speedTest.runAgain").equals(b.getText()) && !b.isDisabled()).toList().isEmpty());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        List<String> values = TestSupport.onFx(() -> Ui.all(Ui.root(), Label.class).stream().map(Label::getText).toList());
        // At least one latency label such as "42 ms" must be shown.
        assertTrue(values.stream().anyMatch(t -> t.matches("\\d+ ms")), values.toString());
        // Exactly two throughput labels must show a value, and a value starting "0.0" does not
        // count.
        assertEquals(2, values.stream().filter(t -> t.matches("[\\d.,]+ Mbps") && !t.startsWith("0.0")).count(), values.toString());
        Path temp = UploadStandIns.s3().root().resolve("lab-uploads/_speedtest");
        try (var left = Files.list(temp)) {
            // The speed test's temporary folder in the bucket must be empty afterwards.
            assertEquals(0, left.count());
        }
    }
}
