/*
 * Exposes screen orientation to JavaScript in a web view under the bridge name ScreenBridgeAPI.
 * Scripts can read the current orientation, lock it to portrait or landscape, unlock it, and
 * receive orientation change events. Each JavaScript call hands its callback id and an action to
 * respond from BridgeBase, and the action returns its result as a JSON string.
 */
package com.cylara.maj.view.screenbridge;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.webkit.JavascriptInterface;

import com.google.gson.JsonObject;

import com.cylara.maj.view.bridge.core.BridgeAction;
import com.cylara.maj.view.bridge.core.BridgeBase;
import com.cylara.maj.view.bridge.core.BridgeContext;
import com.cylara.maj.view.bridge.InvalidParametersException;
import com.cylara.mobiaudit.MobiAudit;

public class ScreenOrientationBridge extends BridgeBase {

    private final MobiAudit activity;

    public ScreenOrientationBridge(BridgeContext context, MobiAudit activity) {
        super(context);
        this.activity = activity;
    }

    /**
     * Builds the event on the UI thread. Only landscape and portrait are reported; any other
     * Configuration value returns before fireEvent, so no event is sent.
     */
    public void postOrientationChange(final int orientation) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsonObject args = new JsonObject();
                switch (orientation) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                        args.addProperty("orientation", "landscape");
                        break;

                    case Configuration.ORIENTATION_PORTRAIT:
                        args.addProperty("orientation", "portrait");
                        break;

                    default:
                        return;
                }

                fireEvent("ScreenOrientationChange", args.toString());
            }
        });
    }

    @Override
    public String getBridgeName() {
        return "ScreenBridgeAPI";
    }

    @Override
    public String getBridgeVersion() {
        return "1.0.0";
    }

    @Override
    public int getBridgeVersionCode() {
        return 10000;
    }

    /**
     * Any orientation other than landscape, including an undefined one, is reported as portrait.
     */
    @JavascriptInterface
    public void orientationGet(int cbId) {
        this.respond(cbId, new BridgeAction() {
            @Override
            public String execute() {

                int orientation = activity.getResources().getConfiguration().orientation;

                JsonObject res = new JsonObject();
                res.addProperty("orientation", orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
                return res.toString();
            }
        });
    }

    @JavascriptInterface
    public void orientationLock(int cbId, final String orientation) {
        this.respond(cbId, new BridgeAction() {
            @SuppressLint("SourceLockedOrientationActivity")
            @Override
            public String execute() {

                // A missing or unknown value throws InvalidParametersException inside the action,
                // before the requested orientation changes. Only the exact lowercase strings are
                // accepted.
                if (orientation == null) {
                    throw new InvalidParametersException("orientation parameter required.");
                }
                if ("portrait".equals(orientation)) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if ("landscape".equals(orientation)) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    throw new InvalidParametersException("orientation must be either portrait or landscape.");
                }

                JsonObject res = new JsonObject();
                // Success carries an empty status string.
                res.addProperty("status", "");
                return res.toString();

            }
        });
    }

    @JavascriptInterface
    public void orientationUnlock(int cbId) {
        this.respond(cbId, new BridgeAction() {
            @Override
            public String execute() {


                // UNSPECIFIED hands the choice back to the system, ending an earlier lock.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                JsonObject res = new JsonObject();
                res.addProperty("status", "");
                return res.toString();

            }
        });
    }
}
