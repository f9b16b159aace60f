/*
 * Generic envelope that Jackson fills from a paged reply, ignoring unmapped keys. T is erased at
 * runtime, so the reader must be given the element type for items to bind as T.
 */
package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Generic paged API response.
 * Maps items, totalCount, status, message from API JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PagedResponse<T> {

    private List<T> items;
    private int totalCount;
    private int status;
    private String message;

    /** Convenience — returns true if status == 1 (success). */
    public boolean isSuccess() {
        // Any status other than 1, including the 0 left when the key is missing, counts as
        // failure.
        return status == 1;
    }

    public List<T> getItems() { return items; }
    public void setItems(List<T> items) { this.items = items; }

    public int getTotalCount() { return totalCount; }
    public void setTotalCount(int totalCount) { this.totalCount = totalCount; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
