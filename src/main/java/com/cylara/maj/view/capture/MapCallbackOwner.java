package com.cylara.maj.view.capture;

/**
 * Asks the map for a snapshot on the UI thread, for one capture request.
 */
class MapCallbackOwner implements Runnable {
    final MapCaptureBridge bridge;
    final int requestId;

    MapCallbackOwner(MapCaptureBridge bridge, int requestId) {
        this.bridge = bridge;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        bridge.mapFragment.getMap().snapshot(new MapCaptureCallback(this, requestId));
    }
}
