/*
 * Exposes the state of data synchronization to page script and lets it start a sync or open the
 * sync and error screens. getSyncStatus derives the status from SyncManager's running, errors and
 * conflicted fields. It is used both when the page asks through getStatus and when mobiAudit runs
 * the status listener registered in the constructor, which fires AppSynchronizationStatusChanged.
 * Calls that show screens or start a sync post that work through runOnUiThread and return null
 * from their BridgeAction. showErrors and showProgress throw a BridgeError subclass when there is
 * nothing to show.
 */
package com.cylara.maj.view.sync;

import android.webkit.JavascriptInterface;

import com.google.gson.JsonObject;

import com.cylara.maj.view.bridge.core.BridgeAction;
import com.cylara.maj.view.bridge.core.BridgeBase;
import com.cylara.maj.view.bridge.core.BridgeContext;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.sync.SyncSettings;

import org.json.JSONObject;

public class AppSyncBridge extends BridgeBase {

	private final MobiAudit mobiAudit;
	private final Runnable statusListener;
	private final Runnable errorListener;

	public AppSyncBridge(BridgeContext bridgeContext, MobiAudit mobiAudit) {
		super(bridgeContext);

		this.mobiAudit = mobiAudit;
		statusListener = new Runnable() {
			@Override
			public void run() {
				notifyStatusChanged();
			}
		};
		errorListener = new Runnable() {
			@Override
			public void run() {
				notifyForcePasswordChangeError();
			}
		};

		this.mobiAudit.addStatusListener(statusListener);
		this.mobiAudit.addErrorListener(errorListener);
	}

	/**
	 * Checks in a fixed order: running wins over errors, errors over conflicts, and only when none
	 * of these holds is the status stopped. A sync that is running and already has errors is
	 * reported as running.
	 */
	private String getSyncStatus() {
		String status;
		if (SyncManager.getInstance().running) {
			status = "running";
		} else if (SyncManager.getInstance().errors.size() > 0) {
			status = "errored";
		} else if (SyncManager.getInstance().conflicted) {
			status = "conflicted";
		} else {
			status = "stopped";
		}
		return status;
	}

	/**
	 * Fired with null data, unlike the status event, which carries a JSON body.
	 */
	private void notifyForcePasswordChangeError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fireEvent("AppSynchronization.ForcePasswordChangeError", null);
			}
		});
	}

	@Override
	public String getBridgeName() {
		return "AppSynchronizationBridgeAPI";
	}

	@Override
	public String getBridgeVersion() {
		return "1.1.0";
	}

	@Override
	public int getBridgeVersionCode() {
		return 10100;
	}

	/**
	 * The status is read inside the posted Runnable, so the event reports the state when it runs
	 * on the UI thread, as an object with a single status field.
	 */
	public void notifyStatusChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String status = getSyncStatus();
				JsonObject dataBody = new JsonObject();
				dataBody.addProperty("status", status);
				fireEvent("AppSynchronizationStatusChanged", dataBody.toString());
			}
		});
	}

	@JavascriptInterface
	public void getStatus(int callbackId) {
		final BridgeAction action = new BridgeAction() {
			@Override
			public String execute() {
				String status = getSyncStatus();
				JsonObject result = new JsonObject();
				result.addProperty("status", status);
				return result.toString();
			}
		};
		respond(callbackId, action);
	}

	@JavascriptInterface
	public void hasUnsynchronizedData(int callbackId) {
		final BridgeAction action = new BridgeAction() {
			@Override
			public String execute() {
				Profile profile = ProfileManager.getInstance().getActiveProfile();
				String profileId = profile.getId();
				boolean hasUnsynchronizedData = InboxStore.getInstance().hasUnsynchronizedData(profileId);
				// Concatenation gives the text true or false, which is also valid JSON.
				return hasUnsynchronizedData + "";
			}
		};
		respond(callbackId, action);
	}

	@JavascriptInterface
	public void resolveConflicts(int callbackId) {
		final BridgeAction action = new BridgeAction() {
			@Override
			public String execute() {
				// When there is no conflict, nothing happens and no error is thrown, unlike
				// showErrors and showProgress.
				if (SyncManager.getInstance().conflicted) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mobiAudit.showSync();
						}
					});
				}
				return null;
			}
		};
		respond(callbackId, action);
	}

	@JavascriptInterface
	public void showErrors(int callbackId) {
		final BridgeAction action = new BridgeAction() {
			@Override
			public String execute() {
				if (SyncManager.getInstance().errors.size() > 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mobiAudit.showErrors();
						}
					});
				} else {
					// Tells the page there is nothing to show instead of returning quietly.
					throw new NoErrorsToShowException();
				}
				return null;
			}
		};
		respond(callbackId, action);
	}

	@JavascriptInterface
	public void showProgress(int callbackId) {
		final BridgeAction action = new BridgeAction() {
			@Override
			public String execute() {
				if (SyncManager.getInstance().running) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mobiAudit.showSync();
						}
					});
				} else {
					throw new SyncNotRunningException();
				}
				return null;
			}
		};
		respond(callbackId, action);
	}

	@JavascriptInterface
	public void start(int callbackId) {
		// Starts the sync with default SyncSettings.
		startWithSettings(callbackId, null);
	}

	@JavascriptInterface
	public void startWithSettings(int callbackId, final String optionsJson) {
		final BridgeAction action = new BridgeAction() {
			@Override
			public String execute() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SyncSettings settings = new SyncSettings();
						// Only activeProfileOnly is read. Malformed JSON is printed and ignored,
						// so the sync still starts with default settings.
						if (optionsJson != null) {
							try {
								JSONObject nextOptions = new JSONObject(optionsJson);
								if(nextOptions.has("activeProfileOnly")) {
									settings.setActiveProfileOnly(nextOptions.getBoolean("activeProfileOnly"));
								}
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						// The settings go to SyncManager before mobiAudit.startSync is called.
						SyncManager.getInstance().start(settings);
						mobiAudit.startSync(true, true);
					}
				});
				return null;
			}
		};
		respond(callbackId, action);
	}

}
