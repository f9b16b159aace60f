package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A remembered account (login.json and LoginSessions/<userId>.json), used for auto-login, the
 * "Login with" list and account switching.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SavedSession {

    private String userId;
    private String email;
    private String password;
    private String firstName;
    private String lastName;
    private String apiUrl;
    private String brandId;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getApiUrl() { return apiUrl; }
    public void setApiUrl(String apiUrl) { this.apiUrl = apiUrl; }

    public String getBrandId() { return brandId; }
    public void setBrandId(String brandId) { this.brandId = brandId; }

    /** First and last name, or the email when no first name is stored. Not written to JSON. */
    @JsonIgnore
    public String getDisplayName() {
        if (firstName == null || firstName.isBlank()) return email != null ? email : "";
        return lastName != null && !lastName.isBlank() ? firstName + " " + lastName : firstName;
    }
}
