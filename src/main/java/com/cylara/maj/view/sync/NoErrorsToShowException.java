/*
 * Bridge error with code ERROR_NO_ERRORS_TO_SHOW, thrown when showErrors finds no sync errors.
 */
package com.cylara.maj.view.sync;

import com.cylara.maj.view.bridge.core.BridgeError;

public class NoErrorsToShowException extends BridgeError {

	public NoErrorsToShowException() {
		super("ERROR_NO_ERRORS_TO_SHOW", "No errors to be shown.");
	}
}
