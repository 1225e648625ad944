/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (maps stand-in renderer; see MapView for
 * why). Written from the app's calls: a camera move made by CameraUpdateFactory, either to a new
 * centre or to fit a box.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    // Set for a move to a new centre; the zoom is kept when it is NaN.
    final LatLng target;
    final float zoom;
    // Set for a move that fits a box, with this many pixels of padding on each side.
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
