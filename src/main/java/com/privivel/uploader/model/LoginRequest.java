package com.privivel.uploader.model;

/**
 * Body of auth/login. email may hold a username; the rest describes this client.
 */
public class LoginRequest {

    private final String email;
    private final String password;
    private final String os;
    private final String app_version;
    private final String session_id;
    private final String memory;

    public LoginRequest(String email, String password, String os, String appVersion,
                        String sessionId, String memory) {
        this.email = email;
        this.password = password;
        this.os = os;
        this.app_version = appVersion;
        this.session_id = sessionId;
        this.memory = memory;
    }

    public String getEmail() { return email; }
    public String getPassword() { return password; }
    public String getOs() { return os; }
    public String getApp_version() { return app_version; }
    public String getSession_id() { return session_id; }
    public String getMemory() { return memory; }
}
