package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One FTP server of a brand (Brand.ftp_detail). The one flagged ftp_isdefault receives uploads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FtpDetail {

    @JsonProperty("_id")
    private String _id;
    private String ftp_host;
    /** 0 or less means the standard port 21. */
    private int ftp_port;
    private String ftp_username;
    private String ftp_password;
    private boolean ftp_isdefault;

    public String get_id() { return _id; }
    public void set_id(String _id) { this._id = _id; }

    public String getFtp_host() { return ftp_host; }
    public void setFtp_host(String ftp_host) { this.ftp_host = ftp_host; }

    public int getFtp_port() { return ftp_port; }
    public void setFtp_port(int ftp_port) { this.ftp_port = ftp_port; }

    public String getFtp_username() { return ftp_username; }
    public void setFtp_username(String ftp_username) { this.ftp_username = ftp_username; }

    public String getFtp_password() { return ftp_password; }
    public void setFtp_password(String ftp_password) { this.ftp_password = ftp_password; }

    public boolean isFtp_isdefault() { return ftp_isdefault; }
    public void setFtp_isdefault(boolean ftp_isdefault) { this.ftp_isdefault = ftp_isdefault; }
}
