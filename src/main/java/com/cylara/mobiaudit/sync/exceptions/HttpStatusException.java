package com.cylara.mobiaudit.sync.exceptions;

/**
 * The site answered with an unexpected status, or not at all (code 0, no text).
 */
public class HttpStatusException extends Exception {
    public HttpStatusException(int statusCode, String statusText) {
        super("Error " + statusCode + " " + statusText);
    }
}
