/*
 * Bridge error for failed push registration, with ERROR_REGISTRATION_FAILED as both code and
 * message and an optional underlying cause.
 */
package com.cylara.maj.view.notifications;

import com.cylara.maj.view.bridge.core.BridgeError;

public class RegistrationFailedException extends BridgeError{
    public RegistrationFailedException() {
        super("ERROR_REGISTRATION_FAILED", "ERROR_REGISTRATION_FAILED");
    }

    public RegistrationFailedException(Exception cause) {
        this();
        initCause(cause);
    }
}
