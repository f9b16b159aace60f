package com.privivel.uploader.update;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.privivel.uploader.config.AppConfig;

/**
 * Mirrors the JSON response of the update check endpoint.
 *
 * No update: { "build_number": <current>, "required": false }
 * Update:    { "build_number": <next>, "version": "...", "download_url": "...", ... }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateResult {

    @JsonProperty("build_number")
    private int buildNumber;

    @JsonProperty("version")
    private String version;

    @JsonProperty("required")
    private boolean required;

    @JsonProperty("changelog_url")
    private String changelogUrl;

    @JsonProperty("download_url")
    private String downloadUrl;

    @JsonProperty("download_url_mac")
    private String downloadUrlMac;

    @JsonProperty("release_notes")
    private String releaseNotes;

    /** Returns true if the server build number is newer than the running app. */
    public boolean isUpdateAvailable() {
        // Strictly greater, so a response echoing the current build reports no update; a missing
        // build_number leaves 0, also no update.
        return buildNumber > AppConfig.APP_BUILD_NUMBER;
    }

    public int getBuildNumber()      { return buildNumber; }
    public String getVersion()       { return version; }
    public boolean isRequired()      { return required; }
    public String getChangelogUrl()  { return changelogUrl; }

    /**
     * Returns the correct installer URL for the current OS.
     * Mac → download_url_mac (.dmg)
     * Windows → download_url  (.exe)
     */
    public String getDownloadUrl() {
        // The empty default and lowercasing keep the match null-safe and case-insensitive when
        // os.name is unset.
        String os = System.getProperty("os.name", "").toLowerCase();
        // Mac falls back to download_url when download_url_mac is null or blank; every other OS
        // always gets download_url.
        if (os.contains("mac") && downloadUrlMac != null && !downloadUrlMac.isBlank()) {
            return downloadUrlMac;
        }
        return downloadUrl;
    }

    /** Always returns the Windows .exe URL (used for reading cached data). */
    public String getDownloadUrlWindows() { return downloadUrl; }

    /** Always returns the Mac .dmg URL (used for reading cached data). */
    public String getDownloadUrlMac() { return downloadUrlMac; }

    public String getReleaseNotes()  { return releaseNotes; }
}
