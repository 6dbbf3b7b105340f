/*
 * Bridge error for a request or response that never completed. A cause is attached only when one
 * is given, so the no-argument form carries none.
 */
package com.cylara.maj.view.bridge;

import com.cylara.maj.view.bridge.core.BridgeError;

class ServerUnreachableException extends BridgeError {

    public ServerUnreachableException() {
        this(null);
    }

    public ServerUnreachableException(Exception exception) {
        super("ERROR_SERVER_UNREACHABLE", "The request could not reach the server or the responce didn't reach the client.");
        if (exception != null) {
            initCause(exception);
        }
    }

}
