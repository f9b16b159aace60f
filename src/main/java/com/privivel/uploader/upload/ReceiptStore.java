/*
 * Stores each upload summary as indented JSON in a per-brand directory, named by order number, and
 * reads it back for one order, for a whole brand, or for pruning. buildFrom snapshots a job's file
 * entries into a receipt with per-file status and counts, which save then writes. Saving the same
 * brand and order again overwrites the earlier file. pruneOldReceipts walks every brand directory
 * and lets isOlderThan decide each file's age, and all methods share one static ObjectMapper.
 */
package com.privivel.uploader.upload;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.model.UploadFileEntry;
import com.privivel.uploader.model.UploadJob;
import com.privivel.uploader.model.UploadReceipt;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists per-upload summaries as one JSON file per order:
 *
 * <pre>
 *   {APP_DIR}/Receipts/{brandId}/{orderNumber}.json
 * </pre>
 *
 * {@link #pruneOldReceipts} drops files older than {@link #RETENTION_MONTHS}.
 *
 * Reading is plain Jackson → {@link UploadReceipt}. I/O failures are logged
 * but never thrown up the stack.
 */
public final class ReceiptStore {

    private static final Logger log = LoggerFactory.getLogger(ReceiptStore.class);
    /**
     * INDENT_OUTPUT pretty-prints saved files; the same mapper reads them back in load,
     * loadAllForBrand and isOlderThan.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT);

    /** {APP_DIR}/Receipts/{brandId}/{orderNumber}.json */
    private static final Path RECEIPTS_DIR = AppConfig.APP_DIR.resolve("Receipts");

    /** Receipts older than this many months are pruned. */
    public static final int RETENTION_MONTHS = 2;

    /**
     * Private constructor: the class only holds static methods.
     */
    private ReceiptStore() {}

    // ── Save ──────────────────────────────────────────────────────────────

    public static void save(UploadReceipt receipt) {
        // Brand and order number together form the file path, so without either there is nowhere
        // to write.
        if (receipt == null || receipt.getBrandId() == null || receipt.getOrderNumber() == null) {
            log.warn("Skipping receipt save — missing brandId/orderNumber");
            return;
        }
        Path dir = RECEIPTS_DIR.resolve(receipt.getBrandId());
        try {
            // createDirectories also creates missing parents and does nothing when the brand
            // directory already exists, so the first receipt for a brand needs no setup.
            Files.createDirectories(dir);
            File file = dir.resolve(receipt.getOrderNumber() + ".json").toFile();
            // writeValue replaces any existing receipt for the same order rather than merging with
            // it.
            mapper.writeValue(file, receipt);
            log.info("Saved upload receipt for order #{} ({} of {} files)",
                    receipt.getOrderNumber(), receipt.getUploadedCount(), receipt.getSelectedCount());
        } catch (IOException e) {
            log.error("Failed to save receipt for order #{}: {}", receipt.getOrderNumber(), e.getMessage());
        }
    }

    // ── Load ──────────────────────────────────────────────────────────────

    /** Returns a single order's receipt, or null if none yet / read error. */
    public static UploadReceipt load(String brandId, String orderNumber) {
        if (brandId == null || orderNumber == null) return null;
        File file = RECEIPTS_DIR.resolve(brandId).resolve(orderNumber + ".json").toFile();
        // A missing file returns null before Jackson is called, so "no receipt yet" is not logged
        // as a warning.
        if (!file.exists()) return null;
        try {
            return mapper.readValue(file, UploadReceipt.class);
        } catch (IOException e) {
            log.warn("Could not load receipt {}/{}: {}", brandId, orderNumber, e.getMessage());
            return null;
        }
    }

    public static boolean exists(String brandId, String orderNumber) {
        if (brandId == null || orderNumber == null) return false;
        return RECEIPTS_DIR.resolve(brandId).resolve(orderNumber + ".json").toFile().exists();
    }

    /** All receipts for the given brand, newest first ({@code finishedAt} desc). */
    public static List<UploadReceipt> loadAllForBrand(String brandId) {
        List<UploadReceipt> receipts = new ArrayList<>();
        if (brandId == null) return receipts;
        File dir = RECEIPTS_DIR.resolve(brandId).toFile();
        if (dir.exists() == false || dir.isDirectory() == false) return receipts;
        // listFiles returns null on an I/O error instead of throwing, which the next line turns
        // into an empty result.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files == null) return receipts;

        for (File f : files) {
            try {
                // A file that fails to parse is skipped, so one corrupt receipt does not hide the
                // rest of the brand's list.
                receipts.add(mapper.readValue(f, UploadReceipt.class));
            } catch (IOException e) {
                log.warn("Could not parse receipt {}: {}", f.getName(), e.getMessage());
            }
        }
        // finishedAt is compared as text in descending order, with null mapped to "" so those
        // receipts sort last. Ties fall back to createdAt, negated so larger values come first:
        // createdAt 9 becomes -9 and sorts ahead of 5 (-5).
        receipts.sort(Comparator.comparing(
                (UploadReceipt r) -> r.getFinishedAt() != null ? r.getFinishedAt() : "",
                Comparator.reverseOrder()).thenComparing(r -> -r.getCreatedAt()));
        return receipts;
    }

    // ── Pruning ───────────────────────────────────────────────────────────

    /**
     * Deletes receipt files whose {@code finishedAt} predates the retention
     * window (or, if absent or unreadable, whose file mtime does).
     */
    public static void pruneOldReceipts() {
        File root = RECEIPTS_DIR.toFile();
        if (root.exists() == false || root.isDirectory() == false) return;

        OffsetDateTime cutoff = OffsetDateTime.now().minusMonths(RETENTION_MONTHS);
        // The same cutoff instant as epoch milliseconds, for comparing against File.lastModified.
        long cutoffMillis = cutoff.toInstant().toEpochMilli();
        int deleted = 0;

        // Only subdirectories are scanned, so stray files directly under Receipts are never
        // pruned.
        File[] brandDirs = root.listFiles(File::isDirectory);
        if (brandDirs == null) return;
        for (File brandDir : brandDirs) {
            File[] files = brandDir.listFiles((d, name) -> name.endsWith(".json"));
            if (files == null) continue;
            for (File f : files) {
                if (isOlderThan(f, cutoff, cutoffMillis)) {
                    // A failed delete is neither counted nor retried here; the file is checked
                    // again on the next prune.
                    if (f.delete()) deleted++;
                }
            }
        }
        if (deleted > 0) {
            log.info("Pruned {} receipt(s) older than {} months", deleted, RETENTION_MONTHS);
        }
    }

    private static boolean isOlderThan(File f, OffsetDateTime cutoff, long cutoffMillis) {
        // Prefer the receipt's own finishedAt; fall back to mtime if parse fails.
        try {
            UploadReceipt r = mapper.readValue(f, UploadReceipt.class);
            // A blank or absent finishedAt falls through to the file's mtime.
            if (r.getFinishedAt() != null && !r.getFinishedAt().isBlank()) {
                // parse expects the ISO-8601 text that buildFrom writes; any other format throws,
                // is caught below, and mtime decides instead.
                return OffsetDateTime.parse(r.getFinishedAt()).isBefore(cutoff);
            }
        } catch (Exception e) {
            // Could not read — use mtime
        }
        // lastModified returns 0 when the time is unknown or the file is gone, so such files are
        // never treated as old.
        return f.lastModified() > 0 && f.lastModified() < cutoffMillis;
    }

    // ── Builder ───────────────────────────────────────────────────────────

    /**
     * Snapshots {@code job} into a fresh {@link UploadReceipt} ready for
     * persistence, with the given {@code outcome} and {@code userDecision}.
     */
    public static UploadReceipt buildFrom(UploadJob job, String outcome, String userDecision) {
        UploadReceipt r = new UploadReceipt();
        r.setOrderId(job.getOrderId());
        r.setOrderNumber(job.getOrderNumber());
        r.setBrandId(job.getBrandId());
        r.setOrderDate(job.getOrderDate());
        r.setCustomerFolderPath(job.getCustomerFolderPath());
        r.setUseFtp(job.isUseFtp());
        r.setCreatedAt(job.getCreatedAt());
        r.setFinishedAt(OffsetDateTime.now().toString());
        r.setOutcome(outcome);
        r.setUserDecision(userDecision);

        int uploaded = 0, failed = 0;
        List<UploadReceipt.ReceiptFile> files = new ArrayList<>();
        // Holds the job's monitor while reading its files, so a writer that also locks the job
        // cannot change the entries mid-snapshot.
        synchronized (job) {
            for (UploadFileEntry e : job.getFiles()) {
                UploadReceipt.ReceiptFile rf = new UploadReceipt.ReceiptFile();
                rf.setName(e.getRemoteName());
                rf.setPaperName(e.getPaperName());
                rf.setFileSize(resolveSize(e));
                // Any status other than COMPLETED, including unfinished ones, counts as failed, so
                // uploaded plus failed always equals the number of entries.
                boolean ok = e.getStatus() == UploadFileEntry.Status.COMPLETED;
                rf.setStatus(ok ? "uploaded" : "failed");
                if (ok) {
                    rf.setUploadedUrl(e.getUploadedUrl());
                    uploaded++;
                } else {
                    rf.setErrorMessage(e.getErrorMessage());
                    failed++;
                }
                files.add(rf);
            }
        }
        r.setFiles(files);
        // selectedCount is every entry in the job, whether or not it uploaded.
        r.setSelectedCount(files.size());
        r.setUploadedCount(uploaded);
        r.setFailedCount(failed);
        return r;
    }

    private static long resolveSize(UploadFileEntry e) {
        // The recorded size is used when positive. Otherwise the local file is checked, and a
        // missing file or any exception (such as a null path) yields 0.
        if (e.getFileSize() > 0) return e.getFileSize();
        try {
            File f = new File(e.getLocalPath());
            return f.exists() ? f.length() : 0L;
        } catch (Exception ex) {
            return 0L;
        }
    }
}
