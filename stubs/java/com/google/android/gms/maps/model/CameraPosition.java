/*
 * Stand-in for com.google.android.gms.maps.model.CameraPosition (maps stand-in renderer; see
 * com.google.android.gms.maps.MapView for why). Written from the app's calls: the camera's
 * target and zoom, handed to the camera-change listener.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
