package com.miretra.mea2.models;

import java.io.IOException;

/** The server refused a data request (HTTP 401 or 403): the user key is missing or no longer valid. */
public class HttpNotAuthorizedException extends IOException {

    private final int statusCode;

    public HttpNotAuthorizedException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
