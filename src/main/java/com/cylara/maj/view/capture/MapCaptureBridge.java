package com.cylara.maj.view.capture;

import android.webkit.JavascriptInterface;

import com.cylara.maj.view.bridge.core.BridgeAction;
import com.cylara.maj.view.bridge.core.BridgeBase;
import com.cylara.maj.view.bridge.core.BridgeContext;

/**
 * Lets the page capture the map with the views drawn over it, answered as a PNG data URI.
 */
public class MapCaptureBridge extends BridgeBase {
    final MapFragment mapFragment;

    public MapCaptureBridge(BridgeContext bridgeContext, MapFragment mapFragment) {
        super(bridgeContext);
        this.mapFragment = mapFragment;
    }

    @Override
    public String getBridgeName() {
        return "MapCaptureBridgeAPI";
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
     * MapCaptureCallback answers once the snapshot is ready.
     */
    @JavascriptInterface
    public void capture(final int callbackId) {
        executeDeferred(callbackId, new BridgeAction() {
            @Override
            public String execute() {
                runOnUiThread(new MapCallbackOwner(MapCaptureBridge.this, callbackId));
                return null;
            }
        });
    }
}
