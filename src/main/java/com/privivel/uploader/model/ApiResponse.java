package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.Map;
import java.util.StringJoiner;

/**
 * Standard API response wrapper:
 * { "status": 1|0, "message": "...", "items": ... }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiResponse<T> {

    /**
     * The generic payload type comes from the caller's type reference. With a raw class, Jackson
     * fills this with maps and lists.
     */
    private T items;       // response payload
    private int status;    // 1 = success
    private int status_code;
    private String message;

    /**
     * Only status 1 counts as success. A missing "status" key leaves 0 and reads as failure,
     * whatever status_code holds.
     */
    public boolean isSuccess() {
        return status == 1;
    }

    public T getItems() { return items; }
    public void setItems(T items) { this.items = items; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public int getStatus_code() { return status_code; }
    public void setStatus_code(int status_code) { this.status_code = status_code; }

    public String getMessage() { return message; }

    /**
     * Custom setter: message may arrive as a String, a Map or any other JSON type.
     * This setter converts any value to a String.
     */
    @JsonSetter("message")
    public void setMessage(Object message) {
        // An explicit JSON null clears the message. It is not turned into the text "null".
        if (message == null) {
            this.message = null;
        } else if (message instanceof String s) {
            this.message = s;
        } else if (message instanceof Map<?, ?> map) {
            // Join all map values
            StringJoiner sj = new StringJoiner(", ");
            // Keys are dropped and only values are joined, in the map's iteration order. For
            // example, {"a":"x","b":"y"} becomes "x, y", and a null value appears as "null".
            map.values().forEach(v -> sj.add(String.valueOf(v)));
            this.message = sj.toString();
        } else {
            // For arrays, numbers, or any other type, convert to string representation
            this.message = message.toString();
        }
    }
}
