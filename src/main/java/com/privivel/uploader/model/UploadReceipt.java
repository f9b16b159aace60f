package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary of one finished upload attempt, kept by ReceiptStore as Receipts/{brandId}/{orderNumber}.json.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UploadReceipt {

    private String orderId;
    private String orderNumber;
    private String brandId;
    private String orderDate;
    private String customerFolderPath;
    private boolean useFtp;
    private long createdAt;
    /** ISO offset date-time of when the receipt was built. */
    private String finishedAt;
    private String outcome;
    private String userDecision;
    private List<ReceiptFile> files = new ArrayList<>();
    private int selectedCount;
    private int uploadedCount;
    private int failedCount;

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }

    public String getOrderNumber() { return orderNumber; }
    public void setOrderNumber(String orderNumber) { this.orderNumber = orderNumber; }

    public String getBrandId() { return brandId; }
    public void setBrandId(String brandId) { this.brandId = brandId; }

    public String getOrderDate() { return orderDate; }
    public void setOrderDate(String orderDate) { this.orderDate = orderDate; }

    public String getCustomerFolderPath() { return customerFolderPath; }
    public void setCustomerFolderPath(String customerFolderPath) { this.customerFolderPath = customerFolderPath; }

    public boolean isUseFtp() { return useFtp; }
    public void setUseFtp(boolean useFtp) { this.useFtp = useFtp; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public String getFinishedAt() { return finishedAt; }
    public void setFinishedAt(String finishedAt) { this.finishedAt = finishedAt; }

    public String getOutcome() { return outcome; }
    public void setOutcome(String outcome) { this.outcome = outcome; }

    public String getUserDecision() { return userDecision; }
    public void setUserDecision(String userDecision) { this.userDecision = userDecision; }

    public List<ReceiptFile> getFiles() { return files; }
    public void setFiles(List<ReceiptFile> files) { this.files = files; }

    public int getSelectedCount() { return selectedCount; }
    public void setSelectedCount(int selectedCount) { this.selectedCount = selectedCount; }

    public int getUploadedCount() { return uploadedCount; }
    public void setUploadedCount(int uploadedCount) { this.uploadedCount = uploadedCount; }

    public int getFailedCount() { return failedCount; }
    public void setFailedCount(int failedCount) { this.failedCount = failedCount; }

    /** One file of the upload: "uploaded" with its URL, or "failed" with the error. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ReceiptFile {

        private String name;
        private String paperName;
        private long fileSize;
        private String status;
        private String uploadedUrl;
        private String errorMessage;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public String getPaperName() { return paperName; }
        public void setPaperName(String paperName) { this.paperName = paperName; }

        public long getFileSize() { return fileSize; }
        public void setFileSize(long fileSize) { this.fileSize = fileSize; }

        public String getStatus() { return status; }
        public void setStatus(String status) { this.status = status; }

        public String getUploadedUrl() { return uploadedUrl; }
        public void setUploadedUrl(String uploadedUrl) { this.uploadedUrl = uploadedUrl; }

        public String getErrorMessage() { return errorMessage; }
        public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    }
}
