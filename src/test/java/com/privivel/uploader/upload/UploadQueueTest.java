/*
 * Runs whole uploads through the shared UploadQueueManager singleton. Each test signs in with
 * UploadStandIns.signIn, which resets the queue and clears AppState first, so no test depends on
 * what an earlier one left. Each test then places an order over the REST API, writes random files
 * into the JUnit temp folder and builds the UploadJob that New Order would build. The test then
 * enqueues, cancels or resumes the job, and polls ReceiptStore until a receipt for the brand and
 * order number appears. Finally it checks the receipt's outcome, the bytes that reached the FTP or
 * S3 folder, and the server's order record.
 */
package com.privivel.uploader.upload;

import static com.privivel.uploader.upload.UploadStandIns.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.privivel.uploader.TestSupport;
import com.privivel.uploader.api.OrderApi;
import com.privivel.uploader.components.StyledButton;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.I18n;
import com.privivel.uploader.model.CreateOrderResponseItems;
import com.privivel.uploader.model.UploadFileEntry;
import com.privivel.uploader.model.UploadJob;
import com.privivel.uploader.model.UploadReceipt;
import com.privivel.uploader.navigation.ScreenNavigator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The upload queue (E1–E4) against the FTP, S3 and REST stand-ins. */
class UploadQueueTest {

    /**
     * JUnit gives each test a fresh folder, so the IMG_1.jpg, IMG_2.jpg … names that
     * UploadStandIns.files writes never clash between tests.
     */
    @TempDir
    Path dir;

    /**
     * getInstance hands back the one queue every test shares; only signIn's reset clears what an
     * earlier test queued.
     */
    private final UploadQueueManager queue = UploadQueueManager.getInstance();

    /** Uploads the job's files and waits until the queue has left a receipt for it. */
    private UploadReceipt upload(UploadJob job) throws Exception {
        // JavaFX is started before every enqueue here, as in each other test that enqueues or
        // resumes a job.
        TestSupport.startFx();
        queue.enqueueOrder(job);
        // await polls every 100 ms and throws AssertionError after 60 s, so an upload that never
        // leaves a receipt fails the test instead of hanging it.
        await(() -> ReceiptStore.load(job.getBrandId(), job.getOrderNumber()) != null);
        return ReceiptStore.load(job.getBrandId(), job.getOrderNumber());
    }

    /**
     * Each local file must equal, byte for byte, the file of the same name under
     * root/remoteDir(job). That folder is northwind/brand/date/order for FTP jobs and
     * brand/date/order for bucket jobs.
     */
    private static void assertArrived(Path root, UploadJob job, List<File> files) throws Exception {
        for (File f : files) {
            assertArrayEquals(Files.readAllBytes(f.toPath()),
                    Files.readAllBytes(root.resolve(UploadStandIns.remoteDir(job)).resolve(f.getName())));
        }
    }

    @Test
    void e1_defaultFtpReceivesTheFilesAndTheOrderRecordsThem() throws Exception {
        UploadStandIns.signIn(UploadStandIns.DEALER, UploadStandIns.NORTHWIND);
        CreateOrderResponseItems order = UploadStandIns.placeOrder();
        List<File> files = UploadStandIns.files(dir, 3, 200_000);
        UploadJob job = UploadStandIns.job(order, files);
        // useFtp is true only when the signed-in brand has a default FTP detail, so this proves
        // the run below takes the FTP path and not the bucket.
        assertTrue(job.isUseFtp());

        assertEquals("COMPLETE", upload(job).getOutcome());
        assertArrived(UploadStandIns.ftp().root(), job, files);
        ObjectNode rec = UploadStandIns.order(order.getId());
        // Three files of 200 000 bytes each, so the order must list exactly three images.
        assertEquals(3, rec.path("order_image").size());
        assertEquals("64f000000000000000000001", rec.path("ftp_id").asText());
    }

    @Test
    void e1_orderCancelledThenQueuedAgainIsUploaded() throws Exception {
        UploadStandIns.signIn(UploadStandIns.DEALER, UploadStandIns.NORTHWIND);
        CreateOrderResponseItems order = UploadStandIns.placeOrder();
        List<File> files = UploadStandIns.files(dir, 1, 1000);
        TestSupport.startFx();
        queue.enqueueOrder(UploadStandIns.job(order, files));
        queue.cancelOrder(order.getOrder_number());
        // The cancelled run ends before the order is queued again.
        var processing = UploadQueueManager.class.getDeclaredField("processing");
        processing.setAccessible(true);
        var busy = (java.util.concurrent.atomic.AtomicBoolean) processing.get(queue);
        await(() -> !busy.get());

        // A fresh job for the same order and files must complete even though an earlier job for
        // that order was cancelled.
        assertEquals("COMPLETE", upload(UploadStandIns.job(order, files)).getOutcome());
        assertArrived(UploadStandIns.ftp().root(), UploadStandIns.job(order, files), files);
    }

    @Test
    void e2_brandWithoutFtpUploadsToTheBucket() throws Exception {
        UploadStandIns.signIn(UploadStandIns.FOLDER_USER, UploadStandIns.BLUEBIRD);
        CreateOrderResponseItems order = UploadStandIns.placeOrder();
        List<File> files = UploadStandIns.files(dir, 2, 300_000);
        UploadJob job = UploadStandIns.job(order, files);
        // BLUEBIRD has no FTP detail, so the job goes to the bucket.
        assertFalse(job.isUseFtp());

        assertEquals("COMPLETE", upload(job).getOutcome());
        // Bucket keys land under the lab-uploads folder of the S3 root, with no northwind/ prefix
        // in remoteDir.
        assertArrived(UploadStandIns.s3().root().resolve("lab-uploads"), job, files);
        ObjectNode rec = UploadStandIns.order(order.getId());
        assertEquals(2, rec.path("order_image").size());
        // The recorded bucket_url must be the URL that UploadStandIns wrote into every seeded
        // brand.
        assertEquals(UploadStandIns.s3().bucketUrl(), rec.path("bucket_url").asText());
    }

    @Test
    void e2_bucketUploadWorksAgainOnceABrokenBucketUrlIsPutBack() throws Exception {
        UploadStandIns.signIn(UploadStandIns.FOLDER_USER, UploadStandIns.BLUEBIRD);
        AppState state = AppState.getInstance();
        String bucketUrl = state.getBucketUrl();
        File file = UploadStandIns.files(dir, 1, 1000).get(0);
        // A first upload with the good URL shows that the bucket works before it is broken.
        S3UploaderService.uploadSync(file, "settings-test/a.jpg", null);
        // A trailing space makes the URL unusable, and uploadSync must throw a RuntimeException
        // for it.
        state.setBucketUrl(bucketUrl + " ");
        assertThrows(RuntimeException.class, () -> S3UploaderService.uploadSync(file, "settings-test/b.jpg", null));
        state.setBucketUrl(bucketUrl);

        // This passes only if uploadSync succeeds once the URL is restored, so the failed call
        // must leave nothing that blocks later uploads.
        S3UploaderService.uploadSync(file, "settings-test/c.jpg", null);
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(UploadStandIns.s3().root().resolve("lab-uploads/settings-test/c.jpg")));
    }

    @Test
    void e3_fileDeletedBeforeUploadAsksRetryProceedOrLater() throws Exception {
        UploadStandIns.signIn(UploadStandIns.FOLDER_USER, UploadStandIns.BLUEBIRD);
        CreateOrderResponseItems order = UploadStandIns.placeOrder();
        List<File> files = UploadStandIns.files(dir, 2, 1000);
        UploadJob job = UploadStandIns.job(order, files);
        // Deleting the second of two files makes the job's file list disagree with the disk before
        // the queue ever sees it.
        Files.delete(files.get(1).toPath());
        // A shown primary stage is registered with ScreenNavigator for the test's dialog. The
        // finally block closes it and sets it back to null, so later tests see no primary stage.
        Stage main = TestSupport.onFx(() -> {
            Stage s = new Stage();
            s.setScene(new javafx.scene.Scene(new StackPane(), 200, 100));
            ScreenNavigator.getInstance().setPrimaryStage(s);
            s.show();
            return s;
        });
        try {
            queue.enqueueOrder(job);
            String title = I18n.t("mismatch.title");
            // The dialog is found only by its localized title, so changing mismatch.title in I18n
            // still matches here.
            await(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && title.equals(s.getTitle())));
            List<String> buttons = TestSupport.onFx(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage s && title.equals(s.getTitle()))
                    .flatMap(w -> w.getScene().getRoot().lookupAll(".button").stream())
                    .map(n -> ((StyledButton) n).getText()).toList());
            // The list comparison fixes both the three choices and the order in which lookupAll
            // returns them.
            assertEquals(List.of(I18n.t("mismatch.later"), I18n.t("mismatch.proceed"), I18n.t("mismatch.retry")), buttons);
            TestSupport.onFx(() -> {
                Window w = Window.getWindows().stream()
                        .filter(x -> x instanceof Stage s && title.equals(s.getTitle())).findFirst().orElseThrow();
                for (Node n : w.getScene().getRoot().lookupAll(".button")) {
                    // Only the Proceed button is fired; Later and Retry are left untouched.
                    if (I18n.t("mismatch.proceed").equals(((StyledButton) n).getText())) ((StyledButton) n).fire();
                }
                return null;
            });
            await(() -> ReceiptStore.load(job.getBrandId(), job.getOrderNumber()) != null);
            assertEquals("PROCEEDED_WITH_MISSING", ReceiptStore.load(job.getBrandId(), job.getOrderNumber()).getOutcome());
            // The order records only the one file that still existed.
            assertEquals(1, UploadStandIns.order(order.getId()).path("order_image").size());
        } finally {
            TestSupport.onFx(() -> { main.close(); ScreenNavigator.getInstance().setPrimaryStage(null); return null; });
        }
    }

    @Test
    void e4_uploadLeftUnfinishedResumesAtTheNextLogin() throws Exception {
        UploadStandIns.signIn(UploadStandIns.DEALER, UploadStandIns.NORTHWIND);
        CreateOrderResponseItems order = UploadStandIns.placeOrder();
        List<File> files = UploadStandIns.files(dir, 2, 1000);
        UploadJob job = UploadStandIns.job(order, files);
        // As quitting mid-upload leaves it on disk: one file sent, one cut off.
        job.setStatus(UploadJob.Status.IN_PROGRESS);
        // File 0 is marked as sent and file 1 as cut off, and the job is saved the way the queue
        // persists it.
        job.getFiles().get(0).setStatus(UploadFileEntry.Status.COMPLETED);
        job.getFiles().get(1).setStatus(UploadFileEntry.Status.UPLOADING);
        UploadPersistence.saveJob(job);
        TestSupport.startFx();

        // resumeIncompleteUploads must pick up the saved job without any enqueue call.
        queue.resumeIncompleteUploads();
        await(() -> ReceiptStore.load(job.getBrandId(), job.getOrderNumber()) != null);
        assertEquals("COMPLETE", ReceiptStore.load(job.getBrandId(), job.getOrderNumber()).getOutcome());
        // Only file 1 is compared on the server, because file 0 was marked COMPLETED and never
        // sent in this test.
        assertArrived(UploadStandIns.ftp().root(), job, files.subList(1, 2));
        // Both images are recorded, so the resumed run also reports the entry that was already
        // COMPLETED.
        assertEquals(2, UploadStandIns.order(order.getId()).path("order_image").size());
        // Once the job completes, its saved copy must be gone, so a later login would not resume
        // it again.
        assertEquals(null, UploadPersistence.loadJob(job.getBrandId(), job.getOrderNumber()));
    }

    @Test
    void uploadOfAnOrderCancelledOnTheServerIsDropped() throws Exception {
        UploadStandIns.signIn(UploadStandIns.DEALER, UploadStandIns.NORTHWIND);
        CreateOrderResponseItems order = UploadStandIns.placeOrder();
        UploadJob job = UploadStandIns.job(order, UploadStandIns.files(dir, 1, 1000));
        // The order is cancelled on the server before the job is queued, and the call must succeed
        // within 15 s.
        assertTrue(OrderApi.cancelOrder(order.getId(), job.getUserId()).get(15, TimeUnit.SECONDS).isSuccess());
        TestSupport.startFx();

        queue.enqueueOrder(job);
        // The test waits on the status of this same job object, since no outcome in ReceiptStore
        // is checked for a dropped job.
        await(() -> job.getStatus() == UploadJob.Status.CANCELLED);
        assertEquals(null, UploadPersistence.loadJob(job.getBrandId(), job.getOrderNumber()));
        // A dropped job must create no remote folder on the FTP server.
        assertFalse(Files.exists(UploadStandIns.ftp().root().resolve(UploadStandIns.remoteDir(job))));
    }
}
