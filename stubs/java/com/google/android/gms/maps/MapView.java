/*
 * Stand-in for com.google.android.gms.maps.MapView. The served play-services-maps draws its map
 * only through the Google Play services app, which no machine here has (nor Robolectric), so its
 * map never becomes ready and the app's map screens would never run. This plain stand-in renderer
 * takes its place, written from the app's calls (views/BaseMapView, StageMapView, TourMapView and
 * the fragments that host them): the view owns one GoogleMap, hands it over on the main thread
 * when getMapAsync is asked, and draws it (see GoogleMap). There are no map tiles.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private GoogleMap map;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(this);
        }
    }

    /**
     * The callback is posted to the main thread, so it runs after the caller returns.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        final GoogleMap readyMap = map;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(readyMap);
            }
        });
    }

    /**
     * Nothing to start: the map draws from what it holds.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Drops map-ready and camera callbacks not yet run.
     */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (map != null) {
            map.destroy();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map != null) {
            map.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (map != null) {
            map.sizeChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map != null) {
            return map.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
