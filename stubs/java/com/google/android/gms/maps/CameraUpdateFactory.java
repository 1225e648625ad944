/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory (maps stand-in renderer; see
 * MapView for why). Written from the app's calls: the two camera moves the map views make.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Centres the camera on latLng and keeps the zoom.
     */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, Float.NaN, null, 0);
    }

    /**
     * Centres the camera on the box and zooms so the box fits the view less padding pixels on
     * each side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, Float.NaN, bounds, padding);
    }
}
