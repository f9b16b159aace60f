/*
 * Holds a brand's settings as read from JSON: its names, a storage bucket URL and name with an
 * access key pair, an image percentage for the desktop tool, several feature flags, an upload
 * mode, a default note, a logo and a list of FtpDetail entries. Unknown keys are skipped and _id
 * fills id. The snake_case setter names match the JSON keys read in, while several getters use
 * camelCase names, so code reading a Brand must call getBucketUrl, isMulticartItem and the like.
 */
package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Brand {

    @JsonProperty("_id")
    private String id;
    private String brandname;
    private String display_name;
    private String bucket_url;
    private String bucket_name;
    private String accesskeyId;
    private String secretAccessKey;
    /**
     * A missing key leaves this at 0 and the boolean flags below at false, since they are
     * primitives.
     */
    private int desktop_tool_image_percentage;
    private boolean multicart_item;
    private boolean billing_enable;
    private String upload_mode;
    private boolean hide_ledger_in_uploader;
    private String default_note;
    private String brand_logo;
    /**
     * Stays null when the JSON has no ftp_detail key, so callers must handle a null list as well
     * as an empty one.
     */
    private List<FtpDetail> ftp_detail;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getBrandname() { return brandname; }
    public void setBrandname(String brandname) { this.brandname = brandname; }

    public String getDisplay_name() { return display_name; }
    public void setDisplay_name(String display_name) { this.display_name = display_name; }

    public String getBucketUrl() { return bucket_url; }
    public void setBucket_url(String bucket_url) { this.bucket_url = bucket_url; }

    public String getBucketName() { return bucket_name; }
    public void setBucket_name(String bucket_name) { this.bucket_name = bucket_name; }

    public String getAccesskeyId() { return accesskeyId; }
    public void setAccesskeyId(String accesskeyId) { this.accesskeyId = accesskeyId; }

    public String getSecretAccessKey() { return secretAccessKey; }
    public void setSecretAccessKey(String secretAccessKey) { this.secretAccessKey = secretAccessKey; }

    public int getDesktopToolImagePercentage() { return desktop_tool_image_percentage; }
    public void setDesktop_tool_image_percentage(int p) { this.desktop_tool_image_percentage = p; }

    public boolean isMulticartItem() { return multicart_item; }
    public void setMulticart_item(boolean multicart_item) { this.multicart_item = multicart_item; }

    public boolean isBillingEnable() { return billing_enable; }
    public void setBilling_enable(boolean billing_enable) { this.billing_enable = billing_enable; }

    public String getUploadMode() { return upload_mode; }
    public void setUpload_mode(String upload_mode) { this.upload_mode = upload_mode; }

    public boolean isHideLedgerInUploader() { return hide_ledger_in_uploader; }
    public void setHide_ledger_in_uploader(boolean v) { this.hide_ledger_in_uploader = v; }

    public String getDefaultNote() { return default_note; }
    public void setDefault_note(String default_note) { this.default_note = default_note; }

    public List<FtpDetail> getFtpDetail() { return ftp_detail; }
    public void setFtp_detail(List<FtpDetail> ftp_detail) { this.ftp_detail = ftp_detail; }

    public String getBrand_logo() { return brand_logo; }
    public void setBrand_logo(String brand_logo) { this.brand_logo = brand_logo; }

    @Override
    public String toString() {
        // Falls back to id when brandname is null; a blank brandname is still returned as it is,
        // and with both null the result is null.
        return brandname != null ? brandname : id;
    }
}
