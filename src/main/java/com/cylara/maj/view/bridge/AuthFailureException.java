/*
 * Bridge error with code ERROR_AUTHENTICATION_ERROR. Callers set authRequired, and doHttpRequest
 * in NetworkManagerBridge reads it to decide whether dropping the session and retrying once is
 * worthwhile.
 */
package com.cylara.maj.view.bridge;

import com.cylara.maj.view.bridge.core.BridgeError;

class AuthFailureException extends BridgeError {

    private boolean authRequired;

    public AuthFailureException() {
        super("ERROR_AUTHENTICATION_ERROR", "Authentication Failure");
    }

    public AuthFailureException(Exception ex) {
        this();
        initCause(ex);
    }

    public void setAuthRequired(boolean authRequired) {
        this.authRequired = authRequired;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }

}
