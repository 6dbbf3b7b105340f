package com.cylara.mobiaudit.sync.exceptions;

/**
 * The site refused the profile's credentials.
 */
public class AuthRequiredException extends Exception {
}
