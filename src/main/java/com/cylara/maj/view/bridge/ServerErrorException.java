/*
 * Bridge error for a failed HTTP reply; for example 500 and "Internal Server Error" give "Error
 * 500 Internal Server Error", and both values go into its data.
 */
package com.cylara.maj.view.bridge;

import com.cylara.maj.view.bridge.core.BridgeError;

class ServerErrorException extends BridgeError {

    public ServerErrorException(int statusCode, String statusText) {
        super("ERROR_SERVER_ERROR", "Error " + statusCode + " " + statusText);
        putData("statusCode", statusCode);
        putData("statusText", statusText);
    }

}
