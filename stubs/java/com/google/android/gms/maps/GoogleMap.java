/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (maps stand-in renderer; see MapView for
 * why). Written from the app's calls (views/BaseMapView, StageMapView, TourMapView): keeps the
 * markers, lines and camera the app gives it, answers the projection for its view, draws them
 * plainly on a background of the map type's colour (there are no map tiles), and answers taps
 * (markers, info windows), drags (pan) and pinches or double taps (zoom) with the app's
 * listeners.
 */
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        /**
         * Returns true when the click was handled; otherwise the map shows the marker's info
         * window and centres on it.
         */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    // The whole world is this many dp across at zoom 0, and twice as many at each zoom level up.
    private static final float WORLD_SIZE_DP = 256.0f;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    // Camera moves asked for before the view had a size: a box can only be fitted to a size.
    private final List<CameraUpdate> waitingForSize = new ArrayList<>();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private final Runnable changed = new Runnable() {
        @Override
        public void run() {
            view.postInvalidate();
        }
    };

    private int mapType = MAP_TYPE_NORMAL;
    // The camera's centre in world coordinates (see Projection) and its zoom.
    private double centerX = 0.5;
    private double centerY = 0.5;
    private float zoom = MIN_ZOOM;

    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraChangeListener onCameraChangeListener;

    GoogleMap(MapView view) {
        this.view = view;
        this.gestureDetector = new GestureDetector(view.getContext(), new GestureListener());
        this.scaleGestureDetector = new ScaleGestureDetector(view.getContext(), new ScaleListener());
    }

    public void setMapType(int type) {
        this.mapType = type;
        changed.run();
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    /**
     * Moves the camera at once, as moveCamera does.
     */
    public void animateCamera(CameraUpdate update) {
        apply(update);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, changed);
        polylines.add(polyline);
        changed.run();
        return polyline;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, changed);
        markers.add(marker);
        changed.run();
        return marker;
    }

    /**
     * A projection for the camera as it is now; it does not follow later camera moves.
     */
    public Projection getProjection() {
        return new Projection(centerX, centerY, worldSize(), view.getWidth(), view.getHeight());
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.onCameraChangeListener = listener;
    }

    // begin: renderer, called by MapView

    void draw(Canvas canvas) {
        int background = backgroundColor();
        if (background != 0) {
            canvas.drawColor(background);
        }

        for (Iterator<Polyline> it = polylines.iterator(); it.hasNext(); ) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
        for (Iterator<Marker> it = markers.iterator(); it.hasNext(); ) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }

        Projection projection = getProjection();
        float density = density();
        for (Polyline polyline : polylines) {
            polyline.draw(canvas, projection);
        }
        for (Marker marker : markers) {
            marker.draw(canvas, projection, density);
        }
        // Info windows go over every marker.
        for (Marker marker : markers) {
            marker.drawInfoWindow(canvas, projection, density);
        }
    }

    /**
     * Runs the camera moves that waited for the view to have a size.
     */
    void sizeChanged() {
        if (view.getWidth() > 0 && view.getHeight() > 0 && !waitingForSize.isEmpty()) {
            List<CameraUpdate> updates = new ArrayList<>(waitingForSize);
            waitingForSize.clear();
            for (CameraUpdate update : updates) {
                apply(update);
            }
        }
        changed.run();
    }

    boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        if (!scaleGestureDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    void destroy() {
        handler.removeCallbacksAndMessages(null);
        onMarkerClickListener = null;
        onInfoWindowClickListener = null;
        onCameraChangeListener = null;
    }

    // end: renderer

    private void apply(CameraUpdate update) {
        boolean hasSize = view.getWidth() > 0 && view.getHeight() > 0;
        // Later moves wait behind a waiting one, so they still run in the order asked.
        if (!hasSize && (update.bounds != null || !waitingForSize.isEmpty())) {
            waitingForSize.add(update);
            return;
        }
        if (update.bounds != null) {
            fitBounds(update.bounds, update.padding);
        } else {
            if (update.target != null) {
                centerX = Projection.worldX(update.target.longitude);
                centerY = Projection.worldY(update.target.latitude);
            }
            if (!Float.isNaN(update.zoom)) {
                zoom = clampZoom(update.zoom);
            }
        }
        cameraMoved();
    }

    /**
     * Centres on the box and takes the highest zoom at which it fits inside the view less the
     * padding (the whole view when the padding leaves no room).
     */
    private void fitBounds(LatLngBounds bounds, int padding) {
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);

        int width = view.getWidth() - 2 * padding;
        int height = view.getHeight() - 2 * padding;
        if (width <= 0 || height <= 0) {
            width = view.getWidth();
            height = view.getHeight();
        }

        double baseSize = WORLD_SIZE_DP * density();
        double zoomX = (east - west) > 0 ? log2(width / ((east - west) * baseSize)) : MAX_ZOOM;
        double zoomY = (south - north) > 0 ? log2(height / ((south - north) * baseSize)) : MAX_ZOOM;

        centerX = (west + east) / 2;
        centerY = (north + south) / 2;
        zoom = clampZoom((float) Math.min(zoomX, zoomY));
    }

    private void cameraMoved() {
        changed.run();
        final CameraPosition position = new CameraPosition(Projection.fromWorld(centerX, centerY), zoom);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    private void pan(float dx, float dy) {
        double size = worldSize();
        centerX += dx / size;
        centerX -= Math.floor(centerX);
        centerY = Math.max(0.0, Math.min(1.0, centerY + dy / size));
        cameraMoved();
    }

    private void zoomBy(float amount) {
        float newZoom = clampZoom(zoom + amount);
        if (newZoom != zoom) {
            zoom = newZoom;
            cameraMoved();
        }
    }

    /**
     * An open info window under the tap takes it first, then the topmost marker under it; a tap
     * on neither closes the open info windows.
     */
    private void tap(float x, float y) {
        Projection projection = getProjection();
        float density = density();
        List<Marker> current = new ArrayList<>(markers);

        for (int i = current.size() - 1; i >= 0; --i) {
            Marker marker = current.get(i);
            if (marker.infoWindowContains(projection, density, x, y)) {
                if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(marker);
                }
                return;
            }
        }

        for (int i = current.size() - 1; i >= 0; --i) {
            Marker marker = current.get(i);
            if (marker.contains(projection, density, x, y)) {
                for (Marker other : current) {
                    if (other != marker) {
                        other.hideInfoWindow();
                    }
                }
                boolean handled = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
                if (!handled && !marker.isRemoved()) {
                    marker.showInfoWindow();
                    apply(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }

        for (Marker marker : current) {
            marker.hideInfoWindow();
        }
    }

    private int backgroundColor() {
        switch (mapType) {
            case MAP_TYPE_NONE:
                return 0;
            case MAP_TYPE_SATELLITE:
            case MAP_TYPE_HYBRID:
                return 0xFF3B4A36;
            case MAP_TYPE_TERRAIN:
                return 0xFFE3E8D2;
            default:
                return 0xFFF1EEE8;
        }
    }

    private double worldSize() {
        return WORLD_SIZE_DP * density() * Math.pow(2.0, zoom);
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            tap(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            zoomBy(1.0f);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            pan(distanceX, distanceY);
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomBy((float) log2(detector.getScaleFactor()));
            return true;
        }
    }
}
