/*
 * Bridge error ERROR_NO_ACTIVE_PROFILE, thrown when profile storage is requested without an active
 * profile.
 */
package com.cylara.maj.view.storage;

import com.cylara.maj.view.bridge.core.BridgeError;

public class NoActiveProfileException extends BridgeError {
    public NoActiveProfileException() {
        super("ERROR_NO_ACTIVE_PROFILE", "Active profile was not found!");
    }
}
