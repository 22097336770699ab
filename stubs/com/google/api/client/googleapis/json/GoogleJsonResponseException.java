/*
 * Stand-in for the Google API client's error response (not the real library): b() is the HTTP
 * status code.
 */
package com.google.api.client.googleapis.json;

import java.io.IOException;

public class GoogleJsonResponseException extends IOException {
    private final int statusCode;

    public GoogleJsonResponseException(int statusCode, String message) {
        super(statusCode + " " + message);
        this.statusCode = statusCode;
    }

    public int b() {
        return statusCode;
    }
}
