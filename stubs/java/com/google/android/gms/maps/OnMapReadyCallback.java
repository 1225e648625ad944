/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback (maps stand-in renderer; see
 * MapView for why). Written from the app's calls: told when MapView's map is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
