/*
 * Bridge error with code ERROR_INVALID_PARAMETERS for malformed request input; the two-argument
 * form keeps the underlying parse failure as the cause.
 */
package com.cylara.maj.view.bridge;

import com.cylara.maj.view.bridge.core.BridgeError;

public class InvalidParametersException extends BridgeError {
    public InvalidParametersException(String message) {
        super("ERROR_INVALID_PARAMETERS", message);
    }

    public InvalidParametersException(String message, Exception exception) {
        this(message);
        this.initCause(exception);
    }

}
