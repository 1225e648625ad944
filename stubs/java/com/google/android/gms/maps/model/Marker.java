/*
 * Stand-in for com.google.android.gms.maps.model.Marker (maps stand-in renderer; see
 * com.google.android.gms.maps.MapView for why). Written from the app's calls: a point on the map
 * shown as its bitmap (or a plain dot when it has none), with a title and snippet shown in an
 * info window above it. isRemoved, draw, drawInfoWindow, contains and infoWindowContains are the
 * renderer's own hooks, used by GoogleMap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.google.android.gms.maps.Projection;

/**
 * Unlike the Maps SDK for Android Marker, this stub has no getTitle, getSnippet, tag or visibility
 * members, so only what is shown here can be read or changed.
 */
public final class Marker {

    // Sizes in dp.
    private static final float DOT_RADIUS = 8.0f;
    private static final float MIN_TOUCH_SIZE = 32.0f;
    private static final float INFO_PADDING = 8.0f;
    private static final float INFO_GAP = 4.0f;
    private static final float TITLE_SIZE = 14.0f;
    private static final float SNIPPET_SIZE = 12.0f;

    private final Runnable onChange;
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private String title;
    private String snippet;
    private boolean infoWindowShown;
    private boolean removed;

    /**
     * onChange is run whenever the marker changes, so the map can redraw.
     */
    public Marker(MarkerOptions options, Runnable onChange) {
        this.onChange = onChange;
        // The Maps SDK requires MarkerOptions to be given a position; this stub instead falls back
        // to 0,0 when none was set.
        this.position = options.position != null ? options.position : new LatLng(0, 0);
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.run();
    }

    public void setTitle(String title) {
        this.title = title;
        onChange.run();
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        onChange.run();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        onChange.run();
    }

    public void setAnchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        onChange.run();
    }

    /**
     * A marker without a title has no info window, so this does nothing for it.
     */
    public void showInfoWindow() {
        if (!removed && title != null && title.length() > 0) {
            infoWindowShown = true;
            onChange.run();
        }
    }

    public void hideInfoWindow() {
        if (infoWindowShown) {
            infoWindowShown = false;
            onChange.run();
        }
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /**
     * The Maps SDK leaves the behaviour of a removed marker's methods undefined; here the setters
     * still store values and run onChange, while draw, contains and showInfoWindow ignore the
     * marker.
     */
    public void remove() {
        if (!removed) {
            removed = true;
            infoWindowShown = false;
            onChange.run();
        }
    }

    public boolean isRemoved() {
        return removed;
    }

    public void draw(Canvas canvas, Projection projection, float density) {
        if (removed) {
            return;
        }
        RectF rect = iconRect(projection, density);
        Bitmap bitmap = icon != null ? icon.bitmap : null;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, rect.left, rect.top, null);
        } else {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            float radius = rect.width() / 2;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(219, 68, 55));
            canvas.drawCircle(rect.centerX(), rect.centerY(), radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(rect.centerX(), rect.centerY(), radius - density, paint);
        }
    }

    /**
     * Draws the info window: the title, and the snippet under it, in a white box above the
     * marker.
     */
    public void drawInfoWindow(Canvas canvas, Projection projection, float density) {
        if (removed || !infoWindowShown) {
            return;
        }
        Paint titlePaint = titlePaint(density);
        Paint snippetPaint = snippetPaint(density);
        RectF box = infoWindowRect(projection, density, titlePaint, snippetPaint);
        float padding = INFO_PADDING * density;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(box, 4 * density, 4 * density, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.GRAY);
        canvas.drawRoundRect(box, 4 * density, 4 * density, paint);

        float y = box.top + padding - titlePaint.ascent();
        canvas.drawText(title, box.centerX(), y, titlePaint);
        if (hasSnippet()) {
            y += titlePaint.descent() - snippetPaint.ascent();
            canvas.drawText(snippet, box.centerX(), y, snippetPaint);
        }
    }

    /**
     * True when the screen point (x, y) is on the marker's image, or within a small touch area
     * around its centre.
     */
    public boolean contains(Projection projection, float density, float x, float y) {
        if (removed) {
            return false;
        }
        RectF rect = iconRect(projection, density);
        float minSize = MIN_TOUCH_SIZE * density;
        if (rect.width() < minSize) {
            rect.inset((rect.width() - minSize) / 2, 0);
        }
        if (rect.height() < minSize) {
            rect.inset(0, (rect.height() - minSize) / 2);
        }
        return rect.contains(x, y);
    }

    public boolean infoWindowContains(Projection projection, float density, float x, float y) {
        if (removed || !infoWindowShown) {
            return false;
        }
        return infoWindowRect(projection, density, titlePaint(density), snippetPaint(density)).contains(x, y);
    }

    private boolean hasSnippet() {
        return snippet != null && snippet.length() > 0;
    }

    /**
     * The image's box on screen: the anchor (fractions of the image) sits on the position.
     */
    private RectF iconRect(Projection projection, float density) {
        Point p = projection.toScreenLocation(position);
        Bitmap bitmap = icon != null ? icon.bitmap : null;
        float width;
        float height;
        if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else {
            width = height = 2 * DOT_RADIUS * density;
        }
        float left = p.x - anchorU * width;
        float top = p.y - anchorV * height;
        return new RectF(left, top, left + width, top + height);
    }

    private RectF infoWindowRect(Projection projection, float density, Paint titlePaint, Paint snippetPaint) {
        RectF rect = iconRect(projection, density);
        float padding = INFO_PADDING * density;
        float textWidth = titlePaint.measureText(title);
        float textHeight = titlePaint.descent() - titlePaint.ascent();
        if (hasSnippet()) {
            textWidth = Math.max(textWidth, snippetPaint.measureText(snippet));
            textHeight += snippetPaint.descent() - snippetPaint.ascent();
        }
        float width = textWidth + 2 * padding;
        float height = textHeight + 2 * padding;
        float bottom = rect.top - INFO_GAP * density;
        return new RectF(rect.centerX() - width / 2, bottom - height, rect.centerX() + width / 2, bottom);
    }

    private static Paint titlePaint(float density) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TITLE_SIZE * density);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        return paint;
    }

    private static Paint snippetPaint(float density) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(SNIPPET_SIZE * density);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }
}
