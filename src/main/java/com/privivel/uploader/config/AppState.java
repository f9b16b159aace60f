/*
 * Keeps the signed-in session in one shared instance that every caller reaches through
 * getInstance. Identity fields are set one by one after login, while applyBrand copies a Brand's
 * upload, billing and logo settings in a single step. The last folder a dialog used is the only
 * value kept across runs: it is read from lastfolder.json in AppConfig.APP_DIR when the instance
 * is built and rewritten on each setLastFolderPath. clear() resets the session fields and then
 * calls S3UploaderService.invalidateClient().
 */
package com.privivel.uploader.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privivel.uploader.model.Brand;
import com.privivel.uploader.model.FtpDetail;
import com.privivel.uploader.model.User;
import com.privivel.uploader.upload.S3UploaderService;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppState {

    private static final Logger log = LoggerFactory.getLogger(AppState.class);
    /**
     * Built on the first getInstance call and kept for the rest of the run; clear() empties this
     * same object rather than replacing it.
     */
    private static AppState instance;

    private String token;
    private String userId;
    /**
     * isDealer tests for 4 and isPhotographer for 6, so the 0 left by clear() matches neither.
     */
    private int userTypeCode;
    private String dealerId;
    private String photographerId;
    private String firstName;
    private String lastName;
    private String email;
    // Brand-related
    private String brandId;
    private Brand brand;
    private List<Brand> brands;
    private String uploadMode;
    /**
     * Copied from the brand's desktop tool image percentage in applyBrand; 0 after clear().
     */
    private int compressionPercentage;
    private boolean multicartItem;
    private String awsAccessKeyId;
    private String awsSecretAccessKey;
    private String bucketName;
    private String bucketUrl;
    /**
     * May be null when the brand sends no FTP details; applyBrand's log then reports 0 details and
     * no default.
     */
    private List<FtpDetail> ftpDetails;
    private boolean billingEnabled;
    private boolean hideLedger;
    private String brandLogo;
    // Dealer self-branding fields
    private boolean ownBranding;
    private String  dealerLogo;
    // User object
    private User user;
    // Last opened folder path for dialog default
    private String lastFolderPath;

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Reading the saved folder here means getLastFolderPath already has the previous run's value
     * before any setter is called.
     */
    private AppState() {
        loadLastFolderPath();
    }

    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * Sets lastFolderPath to null without calling saveLastFolderPath, so lastfolder.json keeps the
     * old path and the next launch reads it back. Fields are reset before invalidateClient is
     * called.
     */
    public void clear() {
        token = null; userId = null; userTypeCode = 0;
        dealerId = null; photographerId = null;
        firstName = null; lastName = null; email = null;
        brandId = null; brand = null; brands = null;
        uploadMode = null; compressionPercentage = 0; multicartItem = false;
        awsAccessKeyId = null; awsSecretAccessKey = null;
        bucketName = null; bucketUrl = null; ftpDetails = null;
        billingEnabled = false;
        hideLedger = false;
        brandLogo = null;
        ownBranding = false;
        dealerLogo  = null;
        user = null;
        lastFolderPath = null;
        S3UploaderService.invalidateClient();
    }

    /**
     * b must not be null, since getId() is called on it straight away. Every brand field is
     * overwritten, even with nulls from b. ownBranding, dealerLogo and the brands list are left as
     * they were and must be set on their own.
     */
    public void applyBrand(Brand b) {
        this.brand = b;
        this.brandId = b.getId();
        this.uploadMode = b.getUploadMode();
        this.compressionPercentage = b.getDesktopToolImagePercentage();
        this.multicartItem = b.isMulticartItem();
        this.awsAccessKeyId = b.getAccesskeyId();
        this.awsSecretAccessKey = b.getSecretAccessKey();
        this.bucketName = b.getBucketName();
        this.bucketUrl = b.getBucketUrl();
        this.ftpDetails = b.getFtpDetail();
        this.billingEnabled = b.isBillingEnable();
        this.hideLedger = b.isHideLedgerInUploader();
        this.brandLogo = b.getBrand_logo();

        // Used only for the log line below; no field stores whether a default FTP entry exists.
        boolean hasDefaultFtp = ftpDetails != null && ftpDetails.stream().anyMatch(FtpDetail::isFtp_isdefault);
        // Masks the access key to its first four characters, so "ABCDEFGH" is logged as
        // "ABCD****". A null key or one of four or fewer characters shows "(empty)". The secret
        // key is never logged.
        log.info("Brand upload config — S3: accessKey={}, bucket={}, bucketUrl={} | FTP: {} details, hasDefault={}",
                awsAccessKeyId != null && awsAccessKeyId.length() > 4 ? awsAccessKeyId.substring(0, 4) + "****" : "(empty)",
                bucketName, bucketUrl,
                ftpDetails != null ? ftpDetails.size() : 0, hasDefaultFtp);
    }

    // --- User type helpers ---
    public boolean isDealer() { return userTypeCode == 4; }
    public boolean isPhotographer() { return userTypeCode == 6; }
    /**
     * Missing names count as empty, and trim removes the spare space: first "Ann" with last null
     * gives "Ann", and both null give "".
     */
    public String getFullName() {
        String f = firstName != null ? firstName : "";
        String l = lastName != null ? lastName : "";
        return (f + " " + l).trim();
    }

    // --- Getters/Setters ---
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    public int getUserTypeCode() { return userTypeCode; }
    public void setUserTypeCode(int userTypeCode) { this.userTypeCode = userTypeCode; }

    public String getDealerId() { return dealerId; }
    public void setDealerId(String dealerId) { this.dealerId = dealerId; }

    public String getPhotographerId() { return photographerId; }
    public void setPhotographerId(String photographerId) { this.photographerId = photographerId; }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getBrandId() { return brandId; }
    public void setBrandId(String brandId) { this.brandId = brandId; }

    public Brand getBrand() { return brand; }
    public void setBrand(Brand brand) { this.brand = brand; }

    public List<Brand> getBrands() { return brands; }
    public void setBrands(List<Brand> brands) { this.brands = brands; }

    public String getUploadMode() { return uploadMode; }
    public void setUploadMode(String uploadMode) { this.uploadMode = uploadMode; }

    public int getCompressionPercentage() { return compressionPercentage; }
    public void setCompressionPercentage(int compressionPercentage) { this.compressionPercentage = compressionPercentage; }

    public boolean isMulticartItem() { return multicartItem; }
    public void setMulticartItem(boolean multicartItem) { this.multicartItem = multicartItem; }

    public String getAwsAccessKeyId() { return awsAccessKeyId; }
    public void setAwsAccessKeyId(String awsAccessKeyId) { this.awsAccessKeyId = awsAccessKeyId; }

    public String getAwsSecretAccessKey() { return awsSecretAccessKey; }
    public void setAwsSecretAccessKey(String awsSecretAccessKey) { this.awsSecretAccessKey = awsSecretAccessKey; }

    public String getBucketName() { return bucketName; }
    public void setBucketName(String bucketName) { this.bucketName = bucketName; }

    public String getBucketUrl() { return bucketUrl; }
    public void setBucketUrl(String bucketUrl) { this.bucketUrl = bucketUrl; }

    public List<FtpDetail> getFtpDetails() { return ftpDetails; }
    public void setFtpDetails(List<FtpDetail> ftpDetails) { this.ftpDetails = ftpDetails; }

    public boolean isBillingEnabled() { return billingEnabled; }
    public void setBillingEnabled(boolean billingEnabled) { this.billingEnabled = billingEnabled; }

    public boolean isHideLedger() { return hideLedger; }
    public void setHideLedger(boolean hideLedger) { this.hideLedger = hideLedger; }

    public User getUser() { return user; }
    public void setUser(User user) { this.user = user; }

    public String getLastFolderPath() { return lastFolderPath; }

    /**
     * Writes to disk on every call. A null path is saved as an empty string, which
     * loadLastFolderPath treats as unset on the next start.
     */
    public void setLastFolderPath(String lastFolderPath) {
        this.lastFolderPath = lastFolderPath;
        saveLastFolderPath();
    }

    /**
     * A missing file, unreadable JSON or a blank "path" leaves lastFolderPath null. A read error
     * is only logged, so building the instance never fails because of this file.
     */
    private void loadLastFolderPath() {
        File f = AppConfig.APP_DIR.resolve("lastfolder.json").toFile();
        if (!f.exists()) return;
        try {
            JsonNode root = mapper.readTree(f);
            String path = root.path("path").asText("");
            if (!path.isBlank()) lastFolderPath = path;
        } catch (IOException e) {
            log.warn("Could not read lastfolder.json: {}", e.getMessage());
        }
    }

    /**
     * A failed write is only logged; the in-memory path stays set, so only the next launch loses
     * it.
     */
    private void saveLastFolderPath() {
        try {
            mapper.writeValue(
                    AppConfig.APP_DIR.resolve("lastfolder.json").toFile(),
                    mapper.createObjectNode().put("path", lastFolderPath != null ? lastFolderPath : "")
            );
        } catch (IOException e) {
            log.warn("Could not save lastfolder.json: {}", e.getMessage());
        }
    }

    public String getBrandLogo() { return brandLogo; }
    public void setBrandLogo(String brandLogo) { this.brandLogo = brandLogo; }

    public boolean isOwnBranding() { return ownBranding; }
    public void setOwnBranding(boolean ownBranding) { this.ownBranding = ownBranding; }

    public String getDealerLogo() { return dealerLogo; }
    public void setDealerLogo(String dealerLogo) { this.dealerLogo = dealerLogo; }

    /**
     * Returns the logo URL that should be displayed in the header.
     * A dealer with own branding enabled and a non-blank logo shows their own logo;
     * every other user (or dealer without own branding) shows the brand's logo.
     */
    public String getDisplayLogo() {
        // All three conditions must hold. A photographer with ownBranding true still gets
        // brandLogo, as does a dealer whose dealerLogo is blank. The fallback brandLogo can itself
        // be null before applyBrand runs or after clear().
        if (isDealer() && ownBranding && dealerLogo != null && !dealerLogo.isBlank()) {
            return dealerLogo;
        }
        return brandLogo;
    }
}
