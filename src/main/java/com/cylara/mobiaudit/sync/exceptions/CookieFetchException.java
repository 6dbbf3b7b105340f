package com.cylara.mobiaudit.sync.exceptions;

/**
 * The site's answer held no usable cookie or token.
 */
public class CookieFetchException extends RuntimeException {
    public CookieFetchException(String message) {
        super(message);
    }
}
