/*
 * Bridge error raised when an operation needs an active profile and none is set.
 */
package com.cylara.maj.view.profiles;

import com.cylara.maj.view.bridge.core.BridgeError;

public class NoActiveProfileException extends BridgeError {
    public NoActiveProfileException() {
        super("ERROR_NO_ACTIVE_PROFILE", "Active profile was not found!");
    }
}
