package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * One order's upload: its files and where they go (FTP or the S3 bucket). Saved by
 * UploadPersistence as Upload/{brandId}/{orderNumber}.json so that unfinished uploads resume.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UploadJob {

    /**
     * Written to JSON; two switches in UploadQueueManager list every constant, so none may be
     * added without them.
     */
    public enum Status { QUEUED, IN_PROGRESS, COMPLETED, FAILED, CANCELLED }

    private String orderId;
    private String orderNumber;
    private String brandId;
    private String userId;
    private String orderDate;
    private long createdAt;
    private boolean useFtp;
    private String baseUrl;
    private String bucketName;
    private String bucketUrl;
    private String customerFolderPath;
    private List<UploadFileEntry> files = new ArrayList<>();
    private int totalFiles;
    private int completedFiles;
    private Status status = Status.QUEUED;
    private List<String> errors = new ArrayList<>();

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }

    public String getOrderNumber() { return orderNumber; }
    public void setOrderNumber(String orderNumber) { this.orderNumber = orderNumber; }

    public String getBrandId() { return brandId; }
    public void setBrandId(String brandId) { this.brandId = brandId; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    public String getOrderDate() { return orderDate; }
    public void setOrderDate(String orderDate) { this.orderDate = orderDate; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public boolean isUseFtp() { return useFtp; }
    public void setUseFtp(boolean useFtp) { this.useFtp = useFtp; }

    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }

    public String getBucketName() { return bucketName; }
    public void setBucketName(String bucketName) { this.bucketName = bucketName; }

    public String getBucketUrl() { return bucketUrl; }
    public void setBucketUrl(String bucketUrl) { this.bucketUrl = bucketUrl; }

    public String getCustomerFolderPath() { return customerFolderPath; }
    public void setCustomerFolderPath(String customerFolderPath) { this.customerFolderPath = customerFolderPath; }

    public List<UploadFileEntry> getFiles() { return files; }
    public void setFiles(List<UploadFileEntry> files) { this.files = files; }

    public int getTotalFiles() { return totalFiles; }
    public void setTotalFiles(int totalFiles) { this.totalFiles = totalFiles; }

    public int getCompletedFiles() { return completedFiles; }
    public void setCompletedFiles(int completedFiles) { this.completedFiles = completedFiles; }

    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }

    public List<String> getErrors() { return errors; }
    public void setErrors(List<String> errors) { this.errors = errors; }
}
