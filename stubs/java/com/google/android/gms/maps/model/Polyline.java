/*
 * Stand-in for com.google.android.gms.maps.model.Polyline (maps stand-in renderer; see
 * com.google.android.gms.maps.MapView for why). Written from the app's calls: a line on the map,
 * made by GoogleMap.addPolyline and taken off again by remove. isRemoved and draw are the
 * renderer's own hooks, used by GoogleMap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable onChange;
    private boolean removed;

    /**
     * onChange is run whenever the line changes, so the map can redraw.
     */
    public Polyline(PolylineOptions options, Runnable onChange) {
        this.points = new ArrayList<>(options.points);
        this.onChange = onChange;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(options.color);
        paint.setStrokeWidth(options.width);
    }

    public void remove() {
        if (!removed) {
            removed = true;
            onChange.run();
        }
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Draws the line through its points' screen positions; a line of fewer than two points draws
     * nothing.
     */
    public void draw(Canvas canvas, Projection projection) {
        if (removed || points.size() < 2) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < points.size(); ++i) {
            Point p = projection.toScreenLocation(points.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        canvas.drawPath(path, paint);
    }
}
