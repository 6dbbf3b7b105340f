package com.cylara.maj.view.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonPrimitive;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.GoogleMap;

import java.io.ByteArrayOutputStream;

/**
 * Receives the map snapshot, overlays the views of the fragment's map container on it, and answers
 * the request identified by requestId with a PNG data URI.
 */
class MapCaptureCallback implements GoogleMap.SnapshotReadyCallback {
    final int requestId;
    final MapCallbackOwner parent;

    MapCaptureCallback(MapCallbackOwner parent, int requestId) {
        this.parent = parent;
        this.requestId = requestId;
    }

    @Override
    public void onSnapshotReady(Bitmap mapBitmap) {

        View rootView = parent.bridge.mapFragment.getView();
        LinearLayout mapFragmentContainerView = rootView.findViewById(R.id.mapFragmentContainer);

        // Setup the composite bitmap, on top of which to draw the other layers
        Bitmap canvasBitmap = Bitmap.createBitmap(
                rootView.getMeasuredWidth(),
                rootView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);

        // Create the "canvas" that will draw all the layers into one
        Canvas combinedCanvas = new Canvas(canvasBitmap);

        // Draw the container's views into the composite bitmap
        mapFragmentContainerView.draw(combinedCanvas);

        // Draw the composite bitmap on top of the map snapshot
        Canvas mapBitmapCanvas = new Canvas(mapBitmap);
        // The overlay is drawn at the origin onto the snapshot bitmap itself, so the snapshot is
        // modified in place.
        mapBitmapCanvas.drawBitmap(canvasBitmap, 0, 0, null);

        // Convert the bitmap into Base64 and forward it to the initiator
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 80 is ignored.
            mapBitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);

            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Base64.DEFAULT inserts line breaks, which are stripped so the data URI is one
            // unbroken string.
            String base64out = "data:image/png;base64," +
                    Base64.encodeToString(byteArray, Base64.DEFAULT)
                    .replace(" ", "").replace("\n", "");

            parent.bridge.respond(requestId, null, new JsonPrimitive(base64out).toString());

        } catch (Exception ex) {
            // Report the failure to the initiator
            parent.bridge.respond(requestId, ex, null);
        }
    }
}
