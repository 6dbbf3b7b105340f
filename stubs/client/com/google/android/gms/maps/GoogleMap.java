// Stand-in for Google Maps' GoogleMap: the real map renders through Google Play services, which
// can't run here. Its snapshot is a plain solid bitmap of the map view's size.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class GoogleMap {
    private final MapView view;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(170, 211, 223));
        callback.onSnapshotReady(bitmap);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
