/*
 * Bridges web content and native code under the name AppWrapperBridgeAPI, version 1.0.0. Native
 * code calls notifyBackButtonTap to push a back-button event to the page. The page calls
 * openInBrowser with a callback id and a JSON string, and the "src" value in that string is passed
 * to MobiAudit to open.
 */
package com.cylara.maj.view.bridge2;

import android.webkit.JavascriptInterface;

import com.cylara.maj.view.bridge.InvalidParametersException;
import com.cylara.maj.view.bridge.core.BridgeAction;
import com.cylara.maj.view.bridge.core.BridgeBase;
import com.cylara.maj.view.bridge.core.BridgeContext;
import com.cylara.mobiaudit.MobiAudit;

import org.json.JSONObject;

public class AppWrapperBridge extends BridgeBase {
    private final MobiAudit mobiAudit;

    public AppWrapperBridge(BridgeContext bridgeContext, MobiAudit mobiAudit) {
        super(bridgeContext);
        this.mobiAudit = mobiAudit;
    }

    @Override
    public String getBridgeName() {
        return "AppWrapperBridgeAPI";
    }

    @Override
    public String getBridgeVersion() {
        return "1.0.0";
    }

    @Override
    public int getBridgeVersionCode() {
        return 10_000;
    }

    /**
     * Signals to the web side that the native back button was tapped.
     */
    public void notifyBackButtonTap() {
        // fireEvent runs inside a Runnable posted with runOnUiThread, so this method may be called
        // from any thread. The event carries no data.
        this.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("AppWrapper.NativeBackButtonTap", null);
                    }
                });
    }

    @JavascriptInterface
    public void openInBrowser(int callbackId, final String params) {
        respond(callbackId, new BridgeAction() {
            private String src;

            @Override
            public String execute() {
                // Malformed JSON or a missing "src", as in "{}", is rethrown as
                // InvalidParametersException with the cause kept, and the browser is never opened.
                try {
                    final JSONObject json = new JSONObject(params);
                    this.src = json.getString("src");
                } catch (Exception e) {
                    throw new InvalidParametersException("Could not parse parameters.", e);
                }
                mobiAudit.openInBrowser(src);
                return null;
            }
        });
    }
}
