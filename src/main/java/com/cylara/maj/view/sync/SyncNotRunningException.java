/*
 * Bridge error with code ERROR_SYNCHRONIZATION_NOT_RUNNING, thrown by showProgress when no
 * synchronization is running.
 */
package com.cylara.maj.view.sync;

import com.cylara.maj.view.bridge.core.BridgeError;

public class SyncNotRunningException extends BridgeError {

	public SyncNotRunningException() {
		super("ERROR_SYNCHRONIZATION_NOT_RUNNING", "The synchronization is not running at the moment.");
	}
}
