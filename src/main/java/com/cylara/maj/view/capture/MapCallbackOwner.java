package com.cylara.maj.view.capture;

/**
 * Asks the map for a snapshot on the UI thread, for one capture request.
 */
class MapCallbackOwner implements Runnable {
    final MapCaptureBridge outer;
    final int requestId;

    MapCallbackOwner(MapCaptureBridge outer, int requestId) {
        this.outer = outer;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        outer.mapFragment.getMap().snapshot(new MapCaptureCallback(this, requestId));
    }
}
