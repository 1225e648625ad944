/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions (maps stand-in renderer; see
 * com.google.android.gms.maps.MapView for why). Written from the app's calls: position, image,
 * anchor, title and snippet of a marker to add to the map.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;
    // Fractions of the image: (0.5, 1) puts the middle of its bottom edge on the position.
    float anchorU = 0.5f;
    float anchorV = 1.0f;
    String title;
    String snippet;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }
}
