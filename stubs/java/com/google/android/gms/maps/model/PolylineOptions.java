/*
 * Stand-in for com.google.android.gms.maps.model.PolylineOptions (maps stand-in renderer; see
 * com.google.android.gms.maps.MapView for why). Written from the app's calls: the points, colour
 * and width of a line to add to the map.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> points = new ArrayList<>();
    int color = 0xFF000000;
    float width = 10.0f;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /**
     * Width in screen pixels.
     */
    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }
}
