package com.privivel.uploader.upload;

import com.privivel.uploader.api.OrderApi;
import com.privivel.uploader.components.Toast;
import com.privivel.uploader.components.UploadMismatchDialog;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.config.AppState;
import com.privivel.uploader.config.FtpModePreference;
import com.privivel.uploader.config.UploadThreadPreference;
import com.privivel.uploader.model.ApiResponse;
import com.privivel.uploader.model.FtpDetail;
import com.privivel.uploader.model.UploadFileEntry;
import com.privivel.uploader.model.UploadJob;
import com.privivel.uploader.navigation.ScreenNavigator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.stage.Stage;

import org.apache.commons.net.ftp.FTPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the queue of upload operations.
 * Only ONE background thread processes jobs sequentially.
 * Each queued order = 1 job = 1 background task.
 *
 * FLOW:
 * 1. enqueueOrder() → adds job to queue, starts processing
 * 2. Worker picks next queued job
 * 3. Verifies order exists (orderDetails API)
 * 4. Uploads all files in PARALLEL (thread count from UploadThreadPreference)
 * 5. After all files done → orderImageUpload API with doc list
 * 6. Marks job COMPLETED (removed from queue visually)
 *
 * FILE-LEVEL RESILIENCE:
 * - Each file upload is wrapped in a retry loop (up to 5 attempts for S3, 3 for FTP)
 * - On S3 timeout or transient error, only that file is retried — not the whole order
 * - Delay between retries on the same file
 * - Graceful cancellation checked between retries
 *
 * PERSISTENCE:
 * - Every job is persisted to disk before enqueueing
 * - resumeIncompleteUploads() loads incomplete jobs and re-enqueues them
 */
public class UploadQueueManager {

    private static final Logger log = LoggerFactory.getLogger(UploadQueueManager.class);

    private static UploadQueueManager instance;

    private final ConcurrentLinkedQueue<String> orderQueue = new ConcurrentLinkedQueue<>();
    private final Map<String, UploadJob> activeJobs = new ConcurrentHashMap<>();
    private final Set<String> cancelledOrders = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean processing = new AtomicBoolean(false);
    private volatile boolean shutdownRequested = false;
    private ExecutorService queueThread;

    /** Max retry attempts for S3 uploads (file-level) */
    private static final int S3_MAX_RETRIES = 5;

    /** Max retry attempts for FTP uploads (file-level) */
    private static final int FTP_MAX_RETRIES = 3;

    /** Delay between S3 retry attempts in milliseconds */
    private static final long S3_RETRY_DELAY_MS = 2000;

    /** Base delay for FTP retry (multiplied by attempt number) */
    private static final long FTP_RETRY_BASE_MS = 1500;

    // --- Observable State for UI (aggregate across all tracked orders) ---
    private final SimpleIntegerProperty totalFilesProperty = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty completedFilesProperty = new SimpleIntegerProperty(0);
    private final SimpleIntegerProperty errorCountProperty = new SimpleIntegerProperty(0);
    private final SimpleStringProperty currentStatusProperty = new SimpleStringProperty("");
    private final SimpleDoubleProperty overallProgressProperty = new SimpleDoubleProperty(0);
    private final SimpleBooleanProperty uploadInProgressProperty = new SimpleBooleanProperty(false);

    private UploadQueueManager() {}

    public static synchronized UploadQueueManager getInstance() {
        if (instance == null) {
            instance = new UploadQueueManager();
        }
        return instance;
    }

    // ===== PUBLIC API =====

    /**
     * Enqueue an order for upload. Persists to disk, adds to queue, starts processing.
     */
    public void enqueueOrder(UploadJob job) {
        log.info("Enqueuing upload for order #{} ({} files)", job.getOrderNumber(), job.getTotalFiles());

        // The job is saved before it is queued, so it can be resumed from disk even if the process
        // stops before the worker starts.
        UploadPersistence.saveJob(job);
        // Clear cancellation (if user cancelled before, enqueueing it again overrides it)
        cancelledOrders.remove(job.getOrderNumber());
        // The map is keyed by order number, so enqueueing the same order again replaces the
        // tracked job and adds a second queue entry.
        activeJobs.put(job.getOrderNumber(), job);
        orderQueue.add(job.getOrderNumber());
        updateAggregateProgress();
        startProcessing();
    }

    /**
     * Resume ALL incomplete uploads found on disk for the current brand.
     * Re-processes interrupted jobs.
     * Already-completed files within each job are skipped automatically.
     */
    public void resumeIncompleteUploads() {
        String brandId = AppState.getInstance().getBrandId();
        if (brandId == null || brandId.isBlank()) return;

        List<UploadJob> pending = UploadPersistence.loadAllPendingJobsForBrand(brandId);
        if (pending.isEmpty()) return;

        log.info("Resuming {} incomplete upload(s) for brand {}", pending.size(), brandId);

        for (UploadJob job : pending) {
            // Skip if already active in memory (prevents duplicate from double-tap resume)
            if (activeJobs.containsKey(job.getOrderNumber())) continue;

            // Recalculate completed files based on actual file statuses
            long done = job.getFiles().stream()
                    .filter(f -> f.getStatus() == UploadFileEntry.Status.COMPLETED).count();
            // The saved counter is overwritten from the file statuses, so it matches what is
            // actually COMPLETED.
            job.setCompletedFiles((int) done);

            int remaining = job.getTotalFiles() - (int) done;
            log.info("Resuming order #{} — {}/{} already uploaded, {} remaining",
                    job.getOrderNumber(), done, job.getTotalFiles(), remaining);

            activeJobs.put(job.getOrderNumber(), job);
            orderQueue.add(job.getOrderNumber());
        }

        updateAggregateProgress();
        startProcessing();
    }

    /**
     * Cancel upload for a specific order. Removes from queue, marks job cancelled,
     * and the active worker thread (if processing this job) will check between files
     * and stop gracefully, then move to the next order.
     */
    public void cancelOrder(String orderNumber) {
        log.info("Cancelling upload for order #{}", orderNumber);
        // The mark is checked by the worker between files and between attempts, and by
        // processQueue before it starts a job.
        cancelledOrders.add(orderNumber);

        UploadJob job = activeJobs.get(orderNumber);
        if (job != null) {
            // The status is set without locking the job, so a worker thread may still overwrite it
            // afterwards.
            job.setStatus(UploadJob.Status.CANCELLED);
            // Delete persisted job file — cancelled uploads should not auto-resume
            UploadPersistence.deleteJob(job.getBrandId(), orderNumber);
        }

        // Remove from queue (won't be picked up next time)
        orderQueue.remove(orderNumber);
        updateAggregateProgress();

        // Schedule cleanup of cancelled job after a delay
        scheduleJobCleanup(orderNumber, 10000);
    }

    /**
     * Whether any uploads are actively in progress.
     */
    public boolean hasActiveUploads() {
        return uploadInProgressProperty.get();
    }

    /**
     * Retry a specific order's failed file uploads.
     * If the job is still in memory, resets failed files and re-queues.
     * If the job was already removed from memory (terminal state), reloads from disk.
     */
    public void retryOrder(String orderNumber) {
        UploadJob job = activeJobs.get(orderNumber);

        // The job is reloaded from disk only for the current brand. A completed job whose file was
        // deleted cannot be retried.
        if (job == null) {
            // Job was already cleaned up from memory — load from disk
            String brandId = AppState.getInstance().getBrandId();
            job = UploadPersistence.loadJob(brandId, orderNumber);
            if (job == null) {
                log.warn("Cannot retry order #{} — no saved upload job found", orderNumber);
                return;
            }
            // Re-register in active jobs map
            activeJobs.put(orderNumber, job);
        }

        // Clear cancellation (if user cancelled before, retry overrides it)
        cancelledOrders.remove(orderNumber);

        // Create local reference for lock scope
        final UploadJob targetJob = job;

        // Reset failed files to PENDING
        synchronized (targetJob) {
            for (UploadFileEntry f : targetJob.getFiles()) {
                if (f.getStatus() == UploadFileEntry.Status.FAILED) {
                    f.setStatus(UploadFileEntry.Status.PENDING);
                    f.setRetryCount(0);
                    f.setErrorMessage(null);
                }
            }
            targetJob.setStatus(UploadJob.Status.QUEUED);
            // Persist reset state to disk
            UploadPersistence.saveJob(targetJob);
        }

        // Re-queue and start processing
        log.info("Re-queuing order #{} for retry", orderNumber);
        // An order already waiting in the queue is not added twice, so the same job does not run
        // again and repeat the document update and the completion notice.
        if (!orderQueue.contains(orderNumber)) orderQueue.add(orderNumber);
        updateAggregateProgress();
        startProcessing();
    }

    /**
     * Get per-order progress for a specific order.
     * Returns null if the order is not tracked.
     */
    public OrderProgress getOrderProgress(String orderNumber) {
        UploadJob job = activeJobs.get(orderNumber);
        if (job == null) return null;

        long completed = job.getFiles().stream()
                .filter(f -> f.getStatus() == UploadFileEntry.Status.COMPLETED).count();
        long failed = job.getFiles().stream()
                .filter(f -> f.getStatus() == UploadFileEntry.Status.FAILED).count();
        boolean inProgress = job.getStatus() == UploadJob.Status.IN_PROGRESS
                || job.getStatus() == UploadJob.Status.QUEUED;
        boolean isDone = job.getStatus() == UploadJob.Status.COMPLETED;
        boolean isCancelled = job.getStatus() == UploadJob.Status.CANCELLED;
        String errMsg = failed > 0 ? (failed + " file(s) failed") : null;

        return new OrderProgress(orderNumber, job.getTotalFiles(),
                (int) completed, (int) failed, inProgress, isDone, isCancelled, errMsg);
    }

    /**
     * Get all tracked order numbers (active + recently completed).
     */
    public Set<String> getTrackedOrderNumbers() {
        return Collections.unmodifiableSet(activeJobs.keySet());
    }

    /**
     * Immutable per-order progress snapshot for UI consumption.
     */
    public static class OrderProgress {
        public final String orderNumber;
        public final int totalFiles;
        public final int completedFiles;
        public final int failedFiles;
        public final boolean inProgress;
        public final boolean completed;
        public final boolean cancelled;
        public final String errorMessage;

        public OrderProgress(String orderNumber, int totalFiles, int completedFiles,
                             int failedFiles, boolean inProgress, boolean completed,
                             boolean cancelled, String errorMessage) {
            this.orderNumber = orderNumber;
            this.totalFiles = totalFiles;
            this.completedFiles = completedFiles;
            this.failedFiles = failedFiles;
            this.inProgress = inProgress;
            this.completed = completed;
            this.cancelled = cancelled;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Per-file state for the detailed progress modal. Captured atomically per
     * file so the modal can render the entire job state with per-row detail.
     *
     * `fileSize` is the total bytes — used for derived display like "1 / 2 mb".
     * `progress` is 0..1 (1.0 once completed).
     *
     * `speedBps` is the live transfer throughput in bytes/second. 0 when not
     * uploading, otherwise computed from `bytesUploaded / elapsed since
     * uploadStartMillis`.
     */
    public static final class FileSnapshot {
        public final String name;
        public final UploadFileEntry.Status status;
        public final int retryCount;
        public final String errorMessage;
        public final double progress; // 0..1
        public final long fileSize;
        public final long speedBps;   // 0 if unknown / not yet uploading
        FileSnapshot(String name, UploadFileEntry.Status status, int retryCount,
                     String errorMessage, double progress, long fileSize, long speedBps) {
            this.name = name;
            this.status = status;
            this.retryCount = retryCount;
            this.errorMessage = errorMessage;
            this.progress = progress;
            this.fileSize = fileSize;
            this.speedBps = speedBps;
        }
    }

    /**
     * Per-order detailed snapshot — used by the floating progress modal to
     * render rows. Computed on demand so the modal can refresh at its own
     * cadence without affecting the aggregate properties.
     */
    public static final class OrderSnapshot {
        public final String orderNumber;
        public final UploadJob.Status status;
        public final int totalFiles;
        public final int completedFiles;
        public final int failedFiles;
        public final List<FileSnapshot> files;
        OrderSnapshot(String orderNumber, UploadJob.Status status, int totalFiles,
                      int completedFiles, int failedFiles, List<FileSnapshot> files) {
            this.orderNumber = orderNumber;
            this.status = status;
            this.totalFiles = totalFiles;
            this.completedFiles = completedFiles;
            this.failedFiles = failedFiles;
            this.files = files;
        }
    }

    /**
     * Full detailed snapshot of all tracked orders — orders are returned in
     * priority order: in-progress first, then queued, then completed, failed, cancelled.
     */
    public List<OrderSnapshot> getDetailedSnapshot() {
        List<OrderSnapshot> result = new ArrayList<>();
        for (UploadJob job : activeJobs.values()) {
            // The lock is held while reading so a file row cannot change status halfway through
            // building the snapshot.
            synchronized (job) {
                List<FileSnapshot> files = new ArrayList<>(job.getFiles().size());
                int completed = 0;
                int failed = 0;
                for (UploadFileEntry f : job.getFiles()) {
                    double prog;
                    if (f.getStatus() == UploadFileEntry.Status.COMPLETED) {
                        prog = 1.0;
                        completed++;
                    } else if (f.getStatus() == UploadFileEntry.Status.FAILED) {
                        prog = f.getProgress();
                        failed++;
                    } else {
                        prog = f.getProgress();
                    }
                    long size = f.getFileSize();
                    // Pull a fresh size if it wasn't recorded yet but the file
                    // exists — keeps the modal accurate without requiring the
                    // upload pipeline to set it earlier.
                    if (size <= 0 && f.getLocalPath() != null) {
                        // The size comes from the local file only when none was recorded. A
                        // missing file gives 0.
                        try { size = new File(f.getLocalPath()).length(); } catch (Exception ignore) {}
                    }
                    // Live throughput — present only while uploading.
                    long speedBps = 0L;
                    if (f.getStatus() == UploadFileEntry.Status.UPLOADING) {
                        long start = f.getUploadStartMillis();
                        long bytes = f.getBytesUploaded();
                        long elapsedMs = System.currentTimeMillis() - start;
                        // Example: 4,000,000 bytes after 2,000 ms gives 2,000,000 bytes per
                        // second. Multiplying before dividing keeps precision for short elapsed
                        // times.
                        if (start > 0 && bytes > 0 && elapsedMs > 0) {
                            speedBps = (bytes * 1000L) / elapsedMs;
                        }
                    }
                    files.add(new FileSnapshot(f.getRemoteName(), f.getStatus(),
                            f.getRetryCount(), f.getErrorMessage(), prog, size, speedBps));
                }
                result.add(new OrderSnapshot(job.getOrderNumber(), job.getStatus(),
                        job.getTotalFiles(), completed, failed, files));
            }
        }
        // Sort by status priority so active jobs sit at the top of the modal.
        result.sort((a, b) -> rank(a.status) - rank(b.status));
        return result;
    }

    private static int rank(UploadJob.Status s) {
        return switch (s) {
            case IN_PROGRESS -> 0;
            case QUEUED -> 1;
            case COMPLETED -> 2;
            case FAILED -> 3;
            case CANCELLED -> 4;
        };
    }

    /**
     * Shutdown the queue thread.
     */
    public void shutdown() {
        log.info("Shutting down upload queue manager");
        shutdownRequested = true;
        if (queueThread != null) {
            // shutdownNow interrupts the worker, and each loop also checks shutdownRequested
            // before the next attempt.
            queueThread.shutdownNow();
            queueThread = null;
        }
        // processing is cleared here even if the old worker is still winding down, so a new start
        // can overlap it briefly.
        processing.set(false);
    }

    /**
     * Reset everything: stops processing, clears all tracked jobs and UI state.
     */
    public void reset() {
        shutdown();
        activeJobs.clear();
        orderQueue.clear();
        cancelledOrders.clear();
        // This is cleared again so a later enqueue starts normally, since startProcessing also
        // clears it.
        shutdownRequested = false;
        S3UploaderService.invalidateClient();

        Platform.runLater(() -> {
            totalFilesProperty.set(0);
            completedFilesProperty.set(0);
            errorCountProperty.set(0);
            currentStatusProperty.set("");
            overallProgressProperty.set(0);
            uploadInProgressProperty.set(false);
        });
    }

    // ===== OBSERVABLE PROPERTY ACCESSORS =====

    public ReadOnlyIntegerProperty totalFilesProperty() { return totalFilesProperty; }
    public ReadOnlyIntegerProperty completedFilesProperty() { return completedFilesProperty; }
    public ReadOnlyIntegerProperty errorCountProperty() { return errorCountProperty; }
    public ReadOnlyStringProperty currentStatusProperty() { return currentStatusProperty; }
    public ReadOnlyDoubleProperty overallProgressProperty() { return overallProgressProperty; }
    public ReadOnlyBooleanProperty uploadInProgressProperty() { return uploadInProgressProperty; }

    // ===== INTERNAL =====

    /**
     * Schedule removal of a completed/cancelled job from the active map after a delay.
     * This gives the UI time to observe the COMPLETED/CANCELLED status before cleanup.
     */
    private void scheduleJobCleanup(String orderNumber, long delayMs) {
        Thread cleaner = new Thread(() -> {
            // Interrupting the sleep only makes the removal happen early.
            try { Thread.sleep(delayMs); } catch (InterruptedException ignored) {}
            activeJobs.remove(orderNumber);
        }, "JobCleanup-" + orderNumber);
        cleaner.setDaemon(true);
        cleaner.start();
    }

    private void startProcessing() {
        // compareAndSet lets only one caller create the executor, so at most one processQueue loop
        // runs at a time. A new single-thread executor is created per run, and the previous one is
        // left to end once its only task returns.
        if (processing.compareAndSet(false, true)) {
            // Clears a shutdown left over from an earlier shutdown() call, or the new loop would
            // exit straight away.
            shutdownRequested = false;
            queueThread = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "UploadQueue-Processor");
                t.setDaemon(true);
                return t;
            });
            queueThread.submit(this::processQueue);
        }
    }

    /**
     * Main queue processing loop. Runs on a single background thread.
     * Processes one order at a time. Dequeue→process→cleanup→next.
     */
    private void processQueue() {
        try {
            while (!shutdownRequested) {
                // poll() returning null ends the loop and lets the finally block clear the
                // processing flag; a job enqueued after that point starts a fresh executor through
                // startProcessing(), and one enqueued before it is started by the finally block.
                String orderNumber = orderQueue.poll();
                if (orderNumber == null) break;

                // Cancelled orders can still sit in the queue if they were re-added after
                // cancelOrder ran. Removing the mark here means a later retryOrder or enqueue of
                // the same number is not skipped.
                if (cancelledOrders.contains(orderNumber)) {
                    cancelledOrders.remove(orderNumber);
                    continue;
                }

                // Try in-memory job first, then load from disk
                UploadJob job = activeJobs.get(orderNumber);
                if (job == null) {
                    String brandId = AppState.getInstance().getBrandId();
                    job = UploadPersistence.loadJob(brandId, orderNumber);
                    if (job == null) {
                        log.warn("Upload job not found for order #{}", orderNumber);
                        continue;
                    }
                    activeJobs.put(orderNumber, job);
                }

                processJob(job);
                // Refresh aggregate progress after each processed job.
                updateAggregateProgress();

                // Schedule cleanup so completed jobs disappear from activeJobs after a delay
                scheduleJobCleanup(orderNumber, 30000);
            }
        } catch (Exception e) {
            log.error("Upload queue processing error: {}", e.getMessage(), e);
        } finally {
            processing.set(false);
            // An order enqueued while the flag was still set found it taken and started nothing.
            if (!shutdownRequested && !orderQueue.isEmpty()) startProcessing();
            Platform.runLater(() -> {
                // Clear the active flag once the queue and activeJobs are both drained.
                if (orderQueue.isEmpty() && activeJobs.isEmpty()) {
                    uploadInProgressProperty.set(false);
                    currentStatusProperty.set("");
                }
            });
        }
    }

    /**
     * Process a single order's upload job.
     * 1. Verify order exists via orderDetails API
     * 2. Upload all files in PARALLEL via thread pool
     * 3. Call orderImageUpload API with all uploaded doc info
     *
     * Each file upload is independently retried (file-level resilience).
     * On cancel, active uploads are interrupted immediately via shutdownNow().
     */
    private void processJob(UploadJob job) {
        log.info("Processing upload for order #{} ({} files)", job.getOrderNumber(), job.getTotalFiles());

        // --- Step 1: Verify order still exists on server ---
        if (!verifyOrderExists(job)) {
            log.warn("Order #{} no longer exists on server — skipping upload", job.getOrderNumber());
            job.setStatus(UploadJob.Status.CANCELLED);
            UploadPersistence.deleteJob(job.getBrandId(), job.getOrderNumber());
            updateStatus("Order #" + job.getOrderNumber() + " was deleted — upload skipped");
            return;
        }

        job.setStatus(UploadJob.Status.IN_PROGRESS);
        UploadPersistence.saveJob(job);
        updateAggregateProgress();

        // Reset any files stuck in UPLOADING from a previous crash.
        // Files marked FAILED from a prior attempt are also re-included for retry.
        job.getFiles().stream()
                .filter(file -> file.getStatus() == UploadFileEntry.Status.UPLOADING)
                .forEach(file -> {
                    file.setStatus(UploadFileEntry.Status.PENDING);
                    file.setBytesUploaded(0);
                    file.setRetryCount(0);
                });

        // Collect files that need upload (pending or failed from prior attempts)
        List<UploadFileEntry> filesToUpload = job.getFiles().stream()
                .filter(file -> file.getStatus() == UploadFileEntry.Status.PENDING
                             || file.getStatus() == UploadFileEntry.Status.FAILED)
                .toList();

        // --- Step 2: FTP with connection-mode fallback, or S3 via thread pool ---
        if (job.isUseFtp()) {
            uploadViaFtp(job, filesToUpload);
        } else {
            uploadParallel(job, filesToUpload);
        }

        // If stopped mid-upload (shutdown or user cancel), do NOT call orderImageUpload.
        if (shutdownRequested || cancelledOrders.contains(job.getOrderNumber())) {
            return;
        }

        // Check results
        int completedCount = (int) job.getFiles().stream()
                .filter(file -> file.getStatus() == UploadFileEntry.Status.COMPLETED).count();
        int failedCount = (int) job.getFiles().stream()
                .filter(file -> file.getStatus() == UploadFileEntry.Status.FAILED).count();
        int totalCount = job.getTotalFiles();

        // ALL files failed — do NOT mark completed
        if (completedCount == 0) {
            job.setStatus(UploadJob.Status.FAILED);
            UploadPersistence.saveJob(job);
            saveReceipt(job, "FAILED", null);
            log.error("Order #{} — all {} file uploads failed", job.getOrderNumber(), totalCount);
            return;
        }

        // --- Partial upload → ask the user what to do ---
        if (completedCount < totalCount) {
            UploadMismatchDialog.Choice choice = UploadMismatchDialog.ask(
                    job.getOrderNumber(), completedCount, totalCount, failedCount);

            switch (choice) {
                // The files are reset and the order number is re-added to the queue, so the same
                // loop picks the job up again. The job status stays IN_PROGRESS until then.
                case RETRY -> {
                    synchronized (job) {
                        for (UploadFileEntry f : job.getFiles()) {
                            if (f.getStatus() == UploadFileEntry.Status.FAILED) {
                                f.setStatus(UploadFileEntry.Status.PENDING);
                                f.setRetryCount(0);
                                f.setErrorMessage(null);
                            }
                        }
                        UploadPersistence.saveJob(job);
                    }
                    saveReceipt(job, "PARTIAL", "RETRIED");
                    // The order is re-queued here, while processQueue still schedules the 30
                    // second cleanup for it after this return. If the retry runs longer than that,
                    // the job can be dropped from activeJobs and is then reloaded from disk when
                    // polled.
                    orderQueue.add(job.getOrderNumber());
                    updateStatus("Retrying failed files for order #" + job.getOrderNumber());
                    log.info("Order #{} — user chose to retry {} failed file(s)",
                            job.getOrderNumber(), failedCount);
                    return;
                }
                case KEEP_VISIBLE -> {
                    job.setStatus(UploadJob.Status.FAILED);
                    UploadPersistence.saveJob(job);
                    saveReceipt(job, "PARTIAL", null);
                    updateStatus("Order #" + job.getOrderNumber()
                            + " kept — " + failedCount + " file(s) still to send");
                    log.info("Order #{} — user deferred decision on {} missing file(s)",
                            job.getOrderNumber(), failedCount);
                    return;
                }
                case PROCEED -> {
                    log.info("Order #{} — user chose to proceed with {} of {} files",
                            job.getOrderNumber(), completedCount, totalCount);
                }
            }
        }

        // True only when the user chose PROCEED above. A full upload reaches this line with
        // completedCount equal to totalCount.
        boolean partialAccepted = completedCount < totalCount;

        // --- Step 3: Call orderImageUpload API (only with completed files) ---
        boolean apiSuccess = callOrderImageUpload(job);

        // The job file on disk is deleted only after the server accepts the document list. On
        // failure it is saved as FAILED so retryOrder can reload it.
        if (apiSuccess) {
            job.setStatus(UploadJob.Status.COMPLETED);
            saveReceipt(job, partialAccepted ? "PROCEEDED_WITH_MISSING" : "COMPLETE",
                    partialAccepted ? "PROCEEDED" : null);

            try {
                UploadPersistence.deleteJob(job.getBrandId(), job.getOrderNumber());
            } catch (Exception e) {
                log.warn("Failed to delete upload job file for order #{}: {}", job.getOrderNumber(), e.getMessage());
            }

            log.info("Order #{} upload completed ({} files, {} errors)",
                    job.getOrderNumber(), completedCount, failedCount);
            updateStatus("Order #" + job.getOrderNumber() + " uploaded successfully");

            // Show notification to user
            notifyUploadComplete(job.getOrderNumber(), completedCount, failedCount);
        } else {
            job.setStatus(UploadJob.Status.FAILED);
            job.getErrors().add("Failed to update document data after retries");
            UploadPersistence.saveJob(job);
            saveReceipt(job, "PARTIAL", null);

            log.error("Order #{} — orderImageUpload failed after retries", job.getOrderNumber());
        }
    }

    /** Persist a terminal-state receipt. Best-effort — never throws. */
    private void saveReceipt(UploadJob job, String outcome, String userDecision) {
        try {
            ReceiptStore.save(ReceiptStore.buildFrom(job, outcome, userDecision));
        } catch (Exception e) {
            log.warn("Could not write receipt for order #{}: {}", job.getOrderNumber(), e.getMessage());
        }
    }

    /**
     * Upload files in PARALLEL using a thread pool (for S3 uploads).
     * Thread count from UploadThreadPreference.
     * Each file is independently retried up to S3_MAX_RETRIES times.
     * On cancel (shutdownRequested), active uploads are interrupted immediately.
     */
    private void uploadParallel(UploadJob job, List<UploadFileEntry> files) {
        // Read fresh per job so a changed preference applies to the next upload.
        int parallelCount = UploadThreadPreference.getThreadCount();

        ExecutorService pool = Executors.newFixedThreadPool(parallelCount, r -> {
            Thread t = new Thread(r, "S3-Upload-" + job.getOrderNumber());
            t.setDaemon(true);
            return t;
        });

        boolean cancelled = false;
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (UploadFileEntry entry : files) {
                // Stops submitting new files once the job is cancelled. Files already submitted
                // check the flag again before each attempt.
                if (shutdownRequested || cancelledOrders.contains(job.getOrderNumber())) break;

                futures.add(pool.submit(() -> {
                    uploadSingleS3WithRetry(job, entry);
                }));
            }

            for (Future<?> f : futures) {
                try {
                    // An ExecutionException only occurs if uploadSingleS3WithRetry throws outside
                    // its own try block, for example when getLocalPath() is null.
                    f.get(); // Wait for all parallel uploads to finish
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    cancelled = true;
                    break;
                } catch (ExecutionException e) {
                    log.error("Parallel upload task error: {}", e.getMessage());
                    // Individual file failures are tracked in entry status, continue with others
                }
            }
        } finally {
            // shutdownNow interrupts in-flight uploads, and their sleep returns early. A normal
            // shutdown lets the already-finished pool threads exit.
            if (cancelled || shutdownRequested || cancelledOrders.contains(job.getOrderNumber())) {
                // Interrupt active uploads immediately on cancel
                pool.shutdownNow();
            } else {
                pool.shutdown();
            }
        }
    }

    /**
     * FTP upload with parallel connections and connection-mode fallback.
     *
     * <p>Each mode from FtpModePreference.fallbackOrder() is tried in turn until one
     * uploads at least one file; that mode is saved as the default. Within a mode,
     * the parallel connection count is halved when the server reports a connection
     * limit. Any file still not completed at the end is marked FAILED.
     */
    private void uploadViaFtp(UploadJob job, List<UploadFileEntry> files) {
        FtpDetail ftpDetail = FtpUploaderService.getDefaultFtpDetail();
        if (ftpDetail == null) {
            log.error("No FTP configuration available for order #{}", job.getOrderNumber());
            for (UploadFileEntry entry : files) {
                entry.setStatus(UploadFileEntry.Status.FAILED);
                entry.setErrorMessage("No FTP configuration available");
            }
            UploadPersistence.saveJob(job);
            updateAggregateProgress();
            return;
        }

        // This set is shared across every mode and round of this job, so each directory is ensured
        // once per job.
        Set<String> ensuredDirs = ConcurrentHashMap.newKeySet();

        // FTP mode fallback chain; the first mode that uploads anything is saved as the default.
        List<FtpModePreference.Mode> modes = FtpModePreference.fallbackOrder();
        boolean anyEverCompleted = false;

        // Modes are tried in the order fallbackOrder() gives. A cancel or shutdown stops the chain
        // before the next mode starts.
        for (int mi = 0; mi < modes.size()
                && !shutdownRequested && !cancelledOrders.contains(job.getOrderNumber()); mi++) {

            FtpModePreference.Mode mode = modes.get(mi);
            long completedBefore = countCompleted(files);

            FtpUploaderService.setModeOverride(mode);
            log.info("Order #{}: trying FTP mode {} ({} file(s) remaining)",
                    job.getOrderNumber(), mode, files.size() - completedBefore);

            runWithConcurrencyAdaptation(job, files, ftpDetail, ensuredDirs);

            long completedAfter = countCompleted(files);
            // Progress is measured within this mode only. For example, 2 completed before and 5
            // after counts as progress, even if other files failed.
            boolean progressed = completedAfter > completedBefore;
            // completedAfter counts only the files passed in, while getTotalFiles counts the whole
            // job. The allMatch check covers a retry run where some files were already done before
            // this call.
            boolean allDone = (completedAfter == job.getTotalFiles())
                    || files.stream().allMatch(f -> f.getStatus() == UploadFileEntry.Status.COMPLETED);

            // A mode that uploaded AT LEAST ONE file works on this network — save it
            // as the default so future jobs use it first.
            if (progressed) {
                anyEverCompleted = true;
                FtpModePreference.set(mode);
                log.info("Order #{}: FTP mode {} works — saved as default.", job.getOrderNumber(), mode);
            }

            if (allDone) break;                  // everything uploaded — done
            // Once a mode has sent anything, later failures are treated as per-file problems
            // rather than a mode problem, so no further mode is tried.
            if (progressed) break;               // this mode worked (files may still be failed for other reasons)
            if (mi >= modes.size() - 1) break;   // no more modes to try

            // This mode uploaded NOTHING — fall back to the next mode.
            log.warn("Order #{}: FTP mode {} uploaded nothing — falling back to next mode.",
                    job.getOrderNumber(), mode);
            updateStatus("Trying a different connection mode for your network…");
            // Failed files regain a full budget and start from zero bytes under the next mode.
            resetFailedForRetry(files);
        }

        // Always clear the override so the next job/order starts from the saved default.
        FtpUploaderService.setModeOverride(null);

        if (!anyEverCompleted) {
            log.error("Order #{}: no FTP mode succeeded.", job.getOrderNumber());
        }

        // Final safety net — any file still not COMPLETED gets marked FAILED so it never sticks on PENDING.
        boolean anyMissed = false;
        // Files left PENDING or UPLOADING after a cancel or after rounds end early are marked
        // FAILED here. Files never submitted in any round are marked FAILED too.
        for (UploadFileEntry entry : files) {
            if (entry.getStatus() != UploadFileEntry.Status.COMPLETED
                    && entry.getStatus() != UploadFileEntry.Status.FAILED) {
                entry.setStatus(UploadFileEntry.Status.FAILED);
                if (entry.getErrorMessage() == null) {
                    entry.setErrorMessage("FTP upload did not complete");
                }
                anyMissed = true;
            }
        }
        if (anyMissed) {
            UploadPersistence.saveJob(job);
            updateAggregateProgress();
        }
    }

    private static long countCompleted(List<UploadFileEntry> files) {
        return files.stream().filter(f -> f.getStatus() == UploadFileEntry.Status.COMPLETED).count();
    }

    /** Reset every not-completed file back to PENDING so the next mode retries them from scratch. */
    private static void resetFailedForRetry(List<UploadFileEntry> files) {
        for (UploadFileEntry f : files) {
            if (f.getStatus() != UploadFileEntry.Status.COMPLETED) {
                f.setStatus(UploadFileEntry.Status.PENDING);
                f.setRetryCount(0);
                f.setBytesUploaded(0);
                f.setErrorMessage(null);
            }
        }
    }

    /**
     * Drives the FTP upload, halving the parallel connection count when the
     * server pushes back with a connection-limit error. Each worker thread
     * uses its own FTPClient (no cross-thread sharing — commons-net FTPClient
     * is not safe for that).
     */
    private void runWithConcurrencyAdaptation(UploadJob job, List<UploadFileEntry> allFiles,
                                              FtpDetail ftpDetail, Set<String> ensuredDirs) {
        // The count is capped by the file count, and is at least 1 when the list is empty. For
        // example, a preference of 8 with 3 files gives 3.
        int concurrency = Math.min(UploadThreadPreference.getThreadCount(),
                Math.max(1, allFiles.size()));
        List<UploadFileEntry> remaining = new ArrayList<>(allFiles.stream()
                .filter(file -> file.getStatus() != UploadFileEntry.Status.COMPLETED).toList());

        while (!remaining.isEmpty()) {
            if (shutdownRequested || cancelledOrders.contains(job.getOrderNumber())) return;

            boolean hitConnLimit = runFtpRound(job, remaining, ftpDetail, concurrency, ensuredDirs);

            // Keep only files that did NOT succeed and have retries left for the next round.
            remaining = remaining.stream()
                    .filter(file -> file.getStatus() == UploadFileEntry.Status.PENDING
                                 || file.getStatus() == UploadFileEntry.Status.UPLOADING
                                 || file.getStatus() == UploadFileEntry.Status.FAILED)
                    .filter(file -> file.getRetryCount() < FTP_MAX_RETRIES)
                    .toList();

            if (remaining.isEmpty()) return;

            // Without a connection-limit signal, remaining files are not retried in another round.
            // They are left for the mode loop or the final FAILED sweep.
            if (!hitConnLimit || concurrency <= 1) {
                // Either parallel hasn't proven itself capped, or we're already
                // down to one connection — pulling back further won't help.
                return;
            }

            // Halve concurrency, update the status, then loop again to retry
            // the remaining files on fewer connections.
            int lowered = Math.max(1, concurrency / 2);
            log.warn("Order #{}: server rejected {} parallel FTP connections — retrying {} remaining file(s) with {}",
                    job.getOrderNumber(), concurrency, remaining.size(), lowered);
            updateStatus("Adjusting connection speed for your network…");
            concurrency = lowered;
            // Persist the new cap so the *next* order doesn't repeat the loss.
            UploadThreadPreference.setThreadCount(concurrency);
            // Reset retry budget for the next round — limit errors are not the
            // file's fault, they shouldn't consume its 3-attempt budget.
            for (UploadFileEntry f : remaining) {
                // Files deferred by the limit are already PENDING. Only real failures in this
                // round need their budget restored.
                if (f.getStatus() == UploadFileEntry.Status.FAILED) {
                    f.setStatus(UploadFileEntry.Status.PENDING);
                    f.setRetryCount(0);
                }
            }
        }
    }

    /**
     * Run a single FTP round with a fixed concurrency. Each worker thread opens
     * its own FTPClient in thread-local storage and reuses it for its files.
     * Returns true if any worker hit the connection limit during this round
     * so the caller can decide whether to halve concurrency.
     */
    private boolean runFtpRound(UploadJob job, List<UploadFileEntry> files,
                                FtpDetail ftpDetail, int concurrency,
                                Set<String> ensuredDirs) {
        // Record of open clients so the teardown step can disconnect them.
        Set<FTPClient> openClients = ConcurrentHashMap.newKeySet();
        // Each pool thread gets its own holder, so one connection serves every file that thread
        // runs in this round. The array lets uploadSingleFtpWithRetry swap in a reconnected
        // client.
        ThreadLocal<FTPClient[]> threadClient = ThreadLocal.withInitial(() -> new FTPClient[1]);
        AtomicBoolean connLimitHit = new AtomicBoolean(false);

        ExecutorService pool = Executors.newFixedThreadPool(concurrency, r -> {
            Thread t = new Thread(r, "FTP-Upload-" + job.getOrderNumber());
            t.setDaemon(true);
            return t;
        });
        log.info("FTP uploading order #{} — {} file(s) with {} parallel connection(s)",
                job.getOrderNumber(), files.size(), concurrency);

        boolean cancelled = false;
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (UploadFileEntry entry : files) {
                if (shutdownRequested || cancelledOrders.contains(job.getOrderNumber())) break;
                futures.add(pool.submit(() -> {
                    FTPClient[] holder = threadClient.get();
                    try {
                        if (holder[0] == null) {
                            // First file on this thread — connect once and reuse.
                            holder[0] = FtpUploaderService.createAndConnect(ftpDetail);
                            // The connection is added to openClients before any upload, so the
                            // teardown below closes it even if the upload throws.
                            openClients.add(holder[0]);
                        }
                        uploadSingleFtpWithRetry(job, entry, holder, ftpDetail, connLimitHit, ensuredDirs);
                        // Record the client again — a retry may have replaced it with a new connection.
                        openClients.add(holder[0]);
                    } catch (Exception ex) {
                        // Worker-level failure (e.g., connect failed); the entry is left
                        // for the next round. We just log here.
                        if (FtpUploaderService.isConnectionLimitError(ex)) {
                            connLimitHit.set(true);
                            log.warn("Order #{}: connection refused/limited while opening FTP connection — {}",
                                    job.getOrderNumber(), ex.getMessage());
                        } else {
                            log.error("FTP worker error for order #{}: {}",
                                    job.getOrderNumber(), ex.getMessage());
                        }
                    }
                }));
            }

            for (Future<?> f : futures) {
                try {
                    f.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    cancelled = true;
                    break;
                } catch (ExecutionException e) {
                    log.error("FTP upload task error for order #{}: {}",
                            job.getOrderNumber(), e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                }
            }
        } finally {
            // Close every client we collected, running each disconnect on the pool
            // threads and waiting up to 5 seconds per client.
            List<Future<?>> closes = new ArrayList<>();
            for (FTPClient c : openClients) {
                // A disconnect may run on a different thread than the one that used the client.
                // All upload tasks have finished by now unless the wait was interrupted.
                closes.add(pool.submit(() -> {
                    FtpUploaderService.disconnect(c);
                }));
            }
            for (Future<?> cf : closes) {
                try { cf.get(5, TimeUnit.SECONDS); } catch (Exception ignore) {}
            }

            if (cancelled || shutdownRequested || cancelledOrders.contains(job.getOrderNumber())) {
                pool.shutdownNow();
            } else {
                pool.shutdown();
            }
        }

        return connLimitHit.get();
    }

    /**
     * Upload a single file to S3 with retry.
     * Retries up to S3_MAX_RETRIES times with a fixed delay between attempts.
     * Checks order cancellation between retries for graceful stop.
     */
    private void uploadSingleS3WithRetry(UploadJob job, UploadFileEntry entry) {
        File localFile = new File(entry.getLocalPath());

        if (!localFile.exists()) {
            markFileNotFound(job, entry);
            return;
        }

        entry.setStatus(UploadFileEntry.Status.UPLOADING);
        entry.setFileSize(localFile.length());
        String remotePath = buildRemotePath(job, entry.getRemoteName());
        // The progress callback writes bytesUploaded, which getDetailedSnapshot reads to compute
        // speed.
        Consumer<Long> progress = sent -> entry.setBytesUploaded(sent);

        for (int attempt = 1; attempt <= S3_MAX_RETRIES; attempt++) {
            // A cancel between attempts leaves the file UPLOADING. processJob returns early for
            // cancelled jobs, and a later run resets UPLOADING files to PENDING.
            if (shutdownRequested || cancelledOrders.contains(job.getOrderNumber())) return;

            try {
                // retryCount holds the current attempt number, from 1 to 5, not the number of
                // failures.
                entry.setRetryCount(attempt);
                entry.setBytesUploaded(0);
                // Resetting the start time and bytes on every attempt keeps the speed based on the
                // current attempt only.
                entry.setUploadStartMillis(System.currentTimeMillis());

                updateStatus("Uploading " + entry.getRemoteName() + " (Order #" + job.getOrderNumber() + ")");
                String result = S3UploaderService.uploadSync(localFile, remotePath, progress);

                // Success — mark completed and return
                entry.setBytesUploaded(entry.getFileSize());
                markFileCompleted(job, entry, result);
                return;

            } catch (Exception e) {
                String msg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                log.warn("S3 upload attempt {}/{} failed for {} — {}",
                        attempt, S3_MAX_RETRIES, entry.getRemoteName(), msg);
                entry.setErrorMessage(msg);

                if (attempt < S3_MAX_RETRIES) {
                    updateStatus("Retrying " + entry.getRemoteName() + " (attempt " + (attempt + 1) + "/" + S3_MAX_RETRIES + ")");
                    // An interrupt, such as from shutdownNow on cancel, ends the loop without
                    // marking the file FAILED.
                    try { Thread.sleep(S3_RETRY_DELAY_MS); } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }

        // All retries exhausted
        markFileExhausted(job, entry, S3_MAX_RETRIES);
    }

    /**
     * Upload a single file via FTP with retry.
     * Retries up to FTP_MAX_RETRIES times with a delay growing per attempt.
     * On FTP error, reconnects before next attempt.
     */
    private void uploadSingleFtpWithRetry(UploadJob job, UploadFileEntry entry,
                                           FTPClient[] clientHolder, FtpDetail ftpDetail,
                                           AtomicBoolean connLimitHit, Set<String> ensuredDirs) {
        File localFile = new File(entry.getLocalPath());

        if (!localFile.exists()) {
            markFileNotFound(job, entry);
            return;
        }

        entry.setStatus(UploadFileEntry.Status.UPLOADING);
        entry.setFileSize(localFile.length());
        String remotePath = buildRemotePath(job, entry.getRemoteName());
        Consumer<Long> progress = sent -> entry.setBytesUploaded(sent);

        for (int attempt = 1; attempt <= FTP_MAX_RETRIES; attempt++) {
            if (shutdownRequested || cancelledOrders.contains(job.getOrderNumber())) return;

            try {
                entry.setRetryCount(attempt);
                entry.setBytesUploaded(0);
                entry.setUploadStartMillis(System.currentTimeMillis());

                updateStatus("Uploading " + entry.getRemoteName() + " (Order #" + job.getOrderNumber() + ")");
                String result = FtpUploaderService.uploadOnClient(
                        clientHolder[0], ftpDetail, localFile, remotePath, progress, ensuredDirs);

                // Success — mark completed and return
                entry.setBytesUploaded(entry.getFileSize());
                markFileCompleted(job, entry, result);
                return;

            } catch (Exception e) {
                String msg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();

                // Connection-limit error → don't retry on this client, just
                // mark the file as PENDING (not FAILED) so the round-driver
                // can re-queue it after lowering concurrency. Reconnecting
                // here is pointless — the server is at its limit.
                if (FtpUploaderService.isConnectionLimitError(e)) {
                    // A deferred file is not FAILED, so it does not count toward FTP_MAX_RETRIES.
                    // The round loop keeps it only while it still has retry budget.
                    connLimitHit.set(true);
                    entry.setStatus(UploadFileEntry.Status.PENDING);
                    entry.setRetryCount(0);
                    entry.setErrorMessage(null);
                    log.warn("FTP {} deferred — server connection limit reached (will retry with fewer connections)",
                            entry.getRemoteName());
                    return;
                }

                log.warn("FTP upload attempt {}/{} failed for {} — {}",
                        attempt, FTP_MAX_RETRIES, entry.getRemoteName(), msg);
                entry.setErrorMessage(msg);

                if (attempt < FTP_MAX_RETRIES) {
                    updateStatus("Retrying " + entry.getRemoteName() + " (attempt " + (attempt + 1) + "/" + FTP_MAX_RETRIES + ")");

                    // Reconnect before next attempt (connection may be stale)
                    clientHolder[0] = rebuildFtpConnection(clientHolder[0], ftpDetail);

                    // There are only two delays with three attempts: 1500 ms after attempt 1 and
                    // 3000 ms after attempt 2.
                    long delay = FTP_RETRY_BASE_MS * attempt; // Linear: 1.5s, 3s
                    try { Thread.sleep(delay); } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }

        // All retries exhausted
        markFileExhausted(job, entry, FTP_MAX_RETRIES);
    }

    /**
     * Rebuild FTP connection for retry. Disconnects old client and creates new one.
     * Returns the fresh client, or the old one if reconnect fails.
     */
    private FTPClient rebuildFtpConnection(
            FTPClient oldClient, FtpDetail ftpDetail) {
        FtpUploaderService.disconnect(oldClient);
        try {
            // Creating a new connection here does not set connLimitHit even if the server refuses
            // for a limit. The failure is only logged.
            return FtpUploaderService.createAndConnect(ftpDetail);
        } catch (Exception e) {
            log.warn("FTP reconnect for retry failed, will retry on next attempt: {}", e.getMessage());
            return oldClient;
        }
    }

    // ===== FILE OUTCOME HELPERS =====

    private void markFileNotFound(UploadJob job, UploadFileEntry entry) {
        // Locks the job because several pool threads may change the same job's files and error
        // list and save it at the same time.
        synchronized (job) {
            entry.setStatus(UploadFileEntry.Status.FAILED);
            entry.setErrorMessage("File not found: " + entry.getLocalPath());
            job.getErrors().add("File not found: " + entry.getRemoteName());
            UploadPersistence.saveJob(job);
        }
        log.warn("File not found for upload: {}", entry.getLocalPath());
        updateAggregateProgress();
    }

    private void markFileCompleted(UploadJob job, UploadFileEntry entry, String result) {
        synchronized (job) {
            entry.setStatus(UploadFileEntry.Status.COMPLETED);
            entry.setUploadedUrl(result);
            entry.setErrorMessage(null);
            // This counter is incremented, not recounted. Resume and updateAggregateProgress
            // depend on it, and resumeIncompleteUploads recomputes it from file statuses.
            job.setCompletedFiles(job.getCompletedFiles() + 1);

            // Persist after each successful file
            UploadPersistence.saveJob(job);

            log.debug("Uploaded {}/{} — {}", job.getCompletedFiles(), job.getTotalFiles(), entry.getRemoteName());
        }
        updateAggregateProgress();
    }

    private void markFileExhausted(UploadJob job, UploadFileEntry entry, int maxRetries) {
        synchronized (job) {
            // The last attempt's error message is left in place, so the status text shows the
            // final cause.
            entry.setStatus(UploadFileEntry.Status.FAILED);
            job.getErrors().add("Failed after " + maxRetries + " retries: " + entry.getRemoteName());
            UploadPersistence.saveJob(job);
        }
        updateAggregateProgress();
        updateStatus("Failed: " + entry.getRemoteName() + " — " + entry.getErrorMessage());
        log.error("All retries exhausted for {} in order #{}", entry.getRemoteName(), job.getOrderNumber());
    }

    // ===== SERVER API HELPERS =====

    /**
     * Verify the order still exists on the server before uploading.
     * Uses the orderDetails API — if the order was deleted, the API returns an
     * unsuccessful response or an empty/null order object.
     *
     * @return true if order exists and upload should proceed
     */
    private boolean verifyOrderExists(UploadJob job) {
        try {
            updateStatus("Verifying order #" + job.getOrderNumber() + "...");
            ApiResponse<Object> resp = OrderApi.getOrderDetails(job.getOrderNumber(), job.getBrandId())
                    .get(15, TimeUnit.SECONDS);

            // A null or unsuccessful response is treated as proof the order is gone, and
            // processJob then deletes the saved job.
            if (resp == null || !resp.isSuccess()) {
                log.warn("Order #{} verification failed: status={} message={}",
                        job.getOrderNumber(),
                        resp != null ? resp.getStatus() : "null",
                        resp != null ? resp.getMessage() : "null response");
                return false;
            }

            // Order exists if items is non-null and not an empty map or list
            Object items = resp.getItems();
            // Items that are neither a List nor a Map, such as a single object, count as the order
            // existing.
            if (items == null) return false;
            if (items instanceof List<?> list && list.isEmpty()) return false;
            if (items instanceof Map<?,?> map && map.isEmpty()) return false;

            // Only an exception here, such as a timeout after 15 seconds or a network error, lets
            // the upload go ahead without confirmation.
            return true;
        } catch (Exception e) {
            // If verification itself fails (network error, timeout), assume order exists
            // — don't block the upload on a verification API failure
            log.warn("Order #{} verification error (assuming exists): {}", job.getOrderNumber(), e.getMessage());
            return true;
        }
    }

    /**
     * Build the object storage key path: brand/orderDate/order_number/filename (no root slash).
     * For FTP delivery, the root folder prefix is prepended. Path format after the
     * prefix is identical to S3.
     */
    private String buildRemotePath(UploadJob job, String filename) {
        // Example with brand b1, order date D and order 42: the key is "b1/D/42/file.jpg". FTP
        // adds the "/northwind/" prefix to the same path.
        String base = job.getBrandId() + "/"
                + job.getOrderDate() + "/"
                + job.getOrderNumber() + "/"
                + filename;
        if (job.isUseFtp()) {
            return "/northwind/" + base;
        }
        return base;
    }

    /**
     * Call orderImageUpload API with all uploaded document data.
     * Retries up to 3 times with a delay (critical — order record must be updated).
     */
    private boolean callOrderImageUpload(UploadJob job) {
        List<Map<String, String>> orderImages = new ArrayList<>();

        // Only COMPLETED files are sent, so a PROCEED choice leaves the failed files out of the
        // order record.
        for (UploadFileEntry entry : job.getFiles()) {
            if (entry.getStatus() == UploadFileEntry.Status.COMPLETED) {
                Map<String, String> img = new LinkedHashMap<>();
                img.put("imagename", entry.getRemoteName());
                img.put("paper_name", entry.getPaperName() != null ? entry.getPaperName() : "");
                // The thumbnail uses the same remote name as the full image.
                img.put("thumbnail", entry.getRemoteName());
                orderImages.add(img);
            }
        }

        String targetPath = job.getBrandId() + "/"
                + job.getOrderDate() + "/"
                + job.getOrderNumber() + "/";
        String imageBaseUrl;
        if (job.isUseFtp()) {
            // FTP path matches S3 — customer sees the delivered folder path.
            FtpDetail ftp = getDefaultFtpDetail();
            String host = ftp != null ? ftp.getFtp_host() : "unknown";
            imageBaseUrl = host + "/northwind/" + targetPath;
        } else {
            imageBaseUrl = "https://" + job.getBucketName() + "." + job.getBucketUrl() + "/" + targetPath;
        }

        Map<String, Object> request = new LinkedHashMap<>();
        request.put("_id", job.getOrderId());
        request.put("order_image", orderImages);
        request.put("image_base_url", imageBaseUrl);

        // S3-specific fields
        if (!job.isUseFtp() && job.getBucketUrl() != null) {
            request.put("bucket_url", job.getBucketUrl());
        }

        // FTP-specific fields (when FTP was used)
        if (job.isUseFtp()) {
            FtpDetail ftp = getDefaultFtpDetail();
            if (ftp != null) {
                request.put("ftp_base_url", ftp.getFtp_host() + "/northwind/" + targetPath);
                request.put("ftp_id", ftp.get_id());
            }
        }

        request.put("user_id", job.getUserId());
        // This timestamp is taken once, so all three attempts send the same value.
        request.put("upload_date", OffsetDateTime.now().toString());
        request.put("brand_id", job.getBrandId());
        request.put("upload", true);

        if (job.getCustomerFolderPath() != null) {
            request.put("customer_folder_path", job.getCustomerFolderPath());
        }

        // Retry up to 3 times (document data update is critical)
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                updateStatus("Updating order #" + job.getOrderNumber() + " document data...");
                ApiResponse<Object> resp = OrderApi.orderImageUpload(request)
                        .get(30, TimeUnit.SECONDS);

                // resp is not null-checked. A null response throws, and the catch counts it as a
                // failed attempt.
                if (resp.isSuccess()) {
                    log.info("orderImageUpload succeeded for order #{}", job.getOrderNumber());
                    return true;
                }
                log.warn("orderImageUpload attempt {}/3 returned status=0 for order #{}: {}",
                        attempt, job.getOrderNumber(), resp.getMessage());
            } catch (Exception e) {
                log.warn("orderImageUpload attempt {}/3 failed for order #{}: {}",
                        attempt, job.getOrderNumber(), e.getMessage());
            }

            if (attempt < 3) {
                // There are 5 seconds between attempts, so three failures take at least 10 seconds
                // plus up to 30 seconds of timeout for each attempt.
                try { Thread.sleep(5000); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Get the default FTP detail from AppState (used for building URLs).
     */
    private FtpDetail getDefaultFtpDetail() {
        List<FtpDetail> details = AppState.getInstance().getFtpDetails();
        if (details == null || details.isEmpty()) return null;
        // The first detail marked default wins. With none marked, the first in the list is used.
        return details.stream()
                .filter(FtpDetail::isFtp_isdefault)
                .findFirst()
                .orElse(details.get(0));
    }

    // ===== PROGRESS UPDATE HELPERS =====

    private void updateAggregateProgress() {
        int total = 0, completed = 0, errors = 0;
        for (UploadJob job : activeJobs.values()) {
            total += job.getTotalFiles();
            completed += job.getCompletedFiles();
            errors += (int) job.getFiles().stream()
                    .filter(f -> f.getStatus() == UploadFileEntry.Status.FAILED).count();
        }

        // These copies are effectively final so the runLater lambda can capture them.
        int t = total, c = completed, e = errors;
        double progress = total > 0 ? (double) completed / total : 0;
        // Queued jobs keep the flag true even when none is IN_PROGRESS yet.
        boolean active = !orderQueue.isEmpty()
                || activeJobs.values().stream().anyMatch(j -> j.getStatus() == UploadJob.Status.IN_PROGRESS);

        // Compute status text before Platform.runLater so the lambda captures a final value
        String statusText = "";
        // activeJobs has no order, so with several jobs IN_PROGRESS it is arbitrary which one is
        // shown. Normally there is only one, since a single worker runs jobs.
        for (UploadJob job : activeJobs.values()) {
            if (job.getStatus() == UploadJob.Status.IN_PROGRESS) {
                statusText = "Uploading " + job.getCompletedFiles() + "/" + job.getTotalFiles()
                        + " — Order #" + job.getOrderNumber();
                break;
            }
        }
        final String finalStatus = statusText;

        Platform.runLater(() -> {
            totalFilesProperty.set(t);
            completedFilesProperty.set(c);
            errorCountProperty.set(e);
            overallProgressProperty.set(progress);
            uploadInProgressProperty.set(active);
            // An empty text leaves the last status, such as an error, on screen instead of
            // clearing it.
            if (!finalStatus.isEmpty()) {
                currentStatusProperty.set(finalStatus);
            }
        });
    }

    private void updateStatus(String status) {
        Platform.runLater(() -> currentStatusProperty.set(status));
    }

    /**
     * Show popup toast notification + system tray notification when upload completes.
     */
    private void notifyUploadComplete(String orderNumber, int completedFiles, int failedFiles) {
        String message;
        if (failedFiles > 0) {
            message = "Order #" + orderNumber + " — " + completedFiles + " uploaded, " + failedFiles + " failed";
        } else {
            message = "Order #" + orderNumber + " — " + completedFiles + " file(s) uploaded successfully";
        }

        // 1. In-app popup toast via Toast.warning/success
        Platform.runLater(() -> {
            Stage stage = ScreenNavigator.getInstance().getPrimaryStage();
            if (stage != null && stage.isShowing()) {
                if (failedFiles > 0) {
                    Toast.warning(stage, message);
                } else {
                    Toast.success(stage, message);
                }
            }
        });

        // 2. System tray notification (visible even when minimized/hidden)
        showSystemNotification("Upload Complete", message, failedFiles > 0);
    }

    /**
     * Show a system tray notification.
     * Uses AWT SystemTray — works on Windows via the notification area.
     * Falls back silently if SystemTray not supported (e.g., Linux without tray).
     */
    private void showSystemNotification(String title, String message, boolean isWarning) {
        // There is no tray on this platform, so only the in-app toast is shown.
        if (!SystemTray.isSupported()) return;

        try {
            SystemTray tray = SystemTray.getSystemTray();

            // Create a minimal tray icon (16x16 green rounded square / orange for warning)
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(isWarning ? Color.ORANGE : new Color(34, 197, 94));
            g.fillRoundRect(0, 0, 16, 16, 4, 4);
            g.setColor(Color.WHITE);
            g.setFont(new Font("Segoe UI", Font.BOLD, 11));
            g.drawString("Q", 3, 13);
            g.dispose();

            TrayIcon trayIcon = new TrayIcon(img, AppConfig.BRAND_DISPLAY_NAME);
            trayIcon.setImageAutoSize(true);
            // A new tray icon is added for every notification and removed after 6 seconds by its
            // own daemon thread.
            tray.add(trayIcon);
            trayIcon.displayMessage(title, message,
                    isWarning ? TrayIcon.MessageType.WARNING : TrayIcon.MessageType.INFO);

            // Remove tray icon after 6 seconds to keep it clean
            Thread cleaner = new Thread(() -> {
                try { Thread.sleep(6000); } catch (InterruptedException ignored) {}
                tray.remove(trayIcon);
            }, "TrayIcon-Cleanup");
            cleaner.setDaemon(true);
            cleaner.start();

        } catch (Exception e) {
            log.debug("System notification failed (non-critical): {}", e.getMessage());
        }
    }
}
