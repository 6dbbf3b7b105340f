/*
 * Bridge error raised when a required text field is blank, coded ERROR_ALL_FIELDS_REQUIRED.
 */
package com.cylara.maj.view.profiles;

import com.cylara.maj.view.bridge.core.BridgeError;

public class AllFieldsRequiredException extends BridgeError {
    public AllFieldsRequiredException() {
        super("ERROR_ALL_FIELDS_REQUIRED", "All fields are required!");
    }
}
