package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Tracks a single file queued for upload.
 * Includes live byte-level progress for upload speed display.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UploadFileEntry {

    /**
     * Status is written to JSON, so renaming a constant changes the stored value and breaks
     * reading existing data.
     */
    public enum Status { PENDING, UPLOADING, COMPLETED, FAILED }

    private String localPath;
    private String remoteName;
    private String paperName;
    private String uploadedUrl;
    private int retryCount;
    private Status status = Status.PENDING;
    private String errorMessage;

    // Transient — not serialised; updated during upload
    private volatile long bytesUploaded;
    private volatile long fileSize;
    private volatile long uploadStartMillis;

    public UploadFileEntry() {}

    /**
     * Sets status to PENDING again, the same as the field default.
     */
    public UploadFileEntry(String localPath, String remoteName, String paperName) {
        this.localPath = localPath;
        this.remoteName = remoteName;
        this.paperName = paperName;
        this.status = Status.PENDING;
    }

    // ── Core getters / setters ────────────────────────────────────────────────
    public String getLocalPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }

    public String getRemoteName() { return remoteName; }
    public void setRemoteName(String remoteName) { this.remoteName = remoteName; }

    public String getPaperName() { return paperName; }
    public void setPaperName(String paperName) { this.paperName = paperName; }

    public String getUploadedUrl() { return uploadedUrl; }
    public void setUploadedUrl(String uploadedUrl) { this.uploadedUrl = uploadedUrl; }

    public int getRetryCount() { return retryCount; }
    public void setRetryCount(int retryCount) { this.retryCount = retryCount; }

    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }

    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

    // ── Progress fields (transient — not written to JSON) ─────────────────────
    /** Bytes uploaded so far for this file. Updated live during upload. */
    @JsonIgnore public long getBytesUploaded() { return bytesUploaded; }
    @JsonIgnore public void setBytesUploaded(long b) { this.bytesUploaded = b; }

    /** Total file size in bytes. */
    @JsonIgnore public long getFileSize() { return fileSize; }
    @JsonIgnore public void setFileSize(long s) { this.fileSize = s; }

    /** Epoch millis when this file's upload started. 0 = not started. */
    @JsonIgnore public long getUploadStartMillis() { return uploadStartMillis; }
    @JsonIgnore public void setUploadStartMillis(long t) { this.uploadStartMillis = t; }

    /** 0.0 – 1.0 progress fraction. */
    @JsonIgnore
    public double getProgress() {
        // Reads fileSize once so the zero check and the division use the same value even if
        // another thread changes it in between.
        final long size = fileSize;
        // Returns 0 for an unknown or empty file instead of dividing by zero.
        if (size <= 0) return 0.0;
        double p = (double) bytesUploaded / size;
        // Capped at 1.0 in case bytesUploaded goes past fileSize. For example, 1,200 of 1,000
        // bytes shows 1.0, while 250 of 1,000 shows 0.25.
        return p > 1.0 ? 1.0 : p;
    }
}
