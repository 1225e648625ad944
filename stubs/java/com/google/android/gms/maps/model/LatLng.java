/*
 * Stand-in for com.google.android.gms.maps.model.LatLng. The served play-services-maps draws only
 * through the Google Play services app, which no machine here has, so its map never becomes
 * ready; the app's map screens are built against this plain stand-in renderer instead (see
 * com.google.android.gms.maps.MapView). Written from the app's calls: a point in degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Latitude is clamped to -90..90 and longitude wrapped into -180..180.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        if (longitude >= -180.0 && longitude < 180.0) {
            this.longitude = longitude;
        } else {
            this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLng)) {
            return false;
        }
        LatLng other = (LatLng) o;
        return Double.compare(latitude, other.latitude) == 0
            && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
