/*
 * Stores upload jobs as indented JSON files, one per order, in a folder per brand under the app
 * directory, and reads them back. Saving, loading, deleting and listing all build the same
 * brand/order path, so a job is found only under the IDs it was saved with. I/O and parse errors
 * are logged, not thrown: a failed save is silent to callers, a failed load returns null, and
 * unreadable files are skipped when listing.
 */
package com.privivel.uploader.upload;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.privivel.uploader.config.AppConfig;
import com.privivel.uploader.model.UploadJob;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists and loads upload jobs to/from local JSON files.
 * Jobs are stored at: APP_DIR/Upload/{brandId}/{orderNumber}.json
 */
public class UploadPersistence {

    private static final Logger log = LoggerFactory.getLogger(UploadPersistence.class);
    /**
     * One mapper is shared by every call; INDENT_OUTPUT makes the saved files pretty-printed.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT);
    private static final Path UPLOAD_DIR = AppConfig.APP_DIR.resolve("Upload");

    /** Save (or update) a job to its JSON file on disk. */
    public static void saveJob(UploadJob job) {
        Path dir = UPLOAD_DIR.resolve(job.getBrandId());
        try {
            // createDirectories does not fail when the folder already exists, so repeat saves for
            // a brand work.
            Files.createDirectories(dir);
            File file = dir.resolve(job.getOrderNumber() + ".json").toFile();
            // writeValue replaces the whole file, so saving the same order again overwrites the
            // earlier job.
            mapper.writeValue(file, job);
            log.debug("Saved upload job for order #{}", job.getOrderNumber());
        } catch (IOException e) {
            log.error("Failed to save upload job for order #{}: {}", job.getOrderNumber(), e.getMessage());
        }
    }

    /** Load a single job by brand ID and order number. Returns null if not found or unreadable. */
    public static UploadJob loadJob(String brandId, String orderNumber) {
        File file = UPLOAD_DIR.resolve(brandId).resolve(orderNumber + ".json").toFile();
        // A missing file returns null without logging; only read or parse failures are logged
        // below.
        if (!file.exists()) return null;
        try {
            return mapper.readValue(file, UploadJob.class);
        } catch (IOException e) {
            log.warn("Could not load upload job {}/{}: {}", brandId, orderNumber, e.getMessage());
            return null;
        }
    }

    /** Delete a job file from disk, if it exists. */
    public static void deleteJob(String brandId, String orderNumber) {
        File file = UPLOAD_DIR.resolve(brandId).resolve(orderNumber + ".json").toFile();
        if (file.exists()) {
            // File.delete reports failure by returning false rather than throwing, hence this
            // branch.
            if (file.delete()) {
                log.debug("Deleted upload job file for order #{}", orderNumber);
            } else {
                log.warn("Could not delete upload job file for order #{}", orderNumber);
            }
        }
    }

    /** Load all pending (non-COMPLETED, non-CANCELLED) jobs for the given brand. */
    public static List<UploadJob> loadAllPendingJobsForBrand(String brandId) {
        List<UploadJob> pending = new ArrayList<>();
        Path dir = UPLOAD_DIR.resolve(brandId);
        File dirFile = dir.toFile();
        if (!dirFile.exists() || !dirFile.isDirectory()) return pending;

        // listFiles returns null on an I/O error, which the next line treats as no jobs.
        File[] files = dirFile.listFiles((d, name) -> name.endsWith(".json"));
        if (files == null) return pending;

        for (File f : files) {
            try {
                UploadJob job = mapper.readValue(f, UploadJob.class);
                // Any other status, including a null one, counts as pending.
                if (job.getStatus() != UploadJob.Status.COMPLETED
                        && job.getStatus() != UploadJob.Status.CANCELLED) {
                    pending.add(job);
                }
            } catch (IOException e) {
                log.warn("Could not parse upload job {}: {}", f.getName(), e.getMessage());
            }
        }
        log.info("Found {} pending upload jobs for brand {}", pending.size(), brandId);
        return pending;
    }
}
