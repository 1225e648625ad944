/*
 * Stand-in for com.google.android.gms.maps.Projection (maps stand-in renderer; see MapView for
 * why). Written from the app's calls: turns a coordinate into a point on the view for the camera
 * it was taken at, with a plain Web-Mercator projection.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    // Mercator is cut off at about 85 degrees, where the map becomes square.
    private static final double MAX_SIN_LATITUDE = 0.9999;

    // The camera's centre in world coordinates (0..1 each way, x east, y south).
    private final double centerX;
    private final double centerY;
    // Pixels across the whole world at the camera's zoom.
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(double centerX, double centerY, double worldSize, int width, int height) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.worldSize = worldSize;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centerX;
        // The world wraps east-west: take the copy nearest the centre.
        if (dx > 0.5) {
            dx -= 1.0;
        } else if (dx < -0.5) {
            dx += 1.0;
        }
        double dy = worldY(location.latitude) - centerY;
        return new Point(
            (int) Math.round(dx * worldSize + width / 2.0),
            (int) Math.round(dy * worldSize + height / 2.0));
    }

    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-MAX_SIN_LATITUDE, Math.min(MAX_SIN_LATITUDE, sin));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        double longitude = x * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
        return new LatLng(latitude, longitude);
    }
}
