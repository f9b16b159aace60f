/*
 * Checks that ApiClient.toV3Base turns an API base URL into its v3 form.
 */
package com.privivel.uploader.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ApiClientTest {

    @Test
    void v3BaseReplacesOrAppendsTheVersion() {
        assertEquals("http://h/api/v3", ApiClient.toV3Base("http://h/api/v1"));
        assertEquals("http://h/api/v3", ApiClient.toV3Base("http://h/api/v2"));
        // With no version segment in the URL, "api/v3" is added after the trailing slash.
        assertEquals("http://h/api/v3", ApiClient.toV3Base("http://h/"));
    }
}
