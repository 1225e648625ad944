/*
 * Hosts a Google map inside a frame layout and stacks a loading spinner, a map options button and
 * two centered message labels on top of it. The constructors build these children and request the
 * map asynchronously; when it arrives, onMapReady stores it, restores the saved map type, hooks up
 * marker clicks and calls the routeLoaded hook. Polylines and marker annotations are drawn through
 * helpers that keep shared lists, so later repositioning, lookup and removal work without the
 * caller holding markers. The options dialog is built from menu helpers that record each item's
 * position, and one click listener dispatches by that position. The host must forward onResume,
 * onPause and onDestroy so the embedded map and the route timer follow the host's lifecycle.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.welnetra.mobile.annot.BaseAnnotation;
import com.welnetra.mobile.annot.CourseMarkerAnnotation;
import com.welnetra.mobile.annot.RiderGroupAnnotation;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.fragments.BaseFragment;
import com.welnetra.mobile.fragments.ClimbDetailsFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CoursePoint;
import com.welnetra.mobile.model.GpsBounds;
import com.welnetra.mobile.model.RiderGroup;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.UserDefaults;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses fill in route drawing through the empty hooks near the end (updateRoute, routeLoaded,
 * zoomToCourse, mapShouldBeVisible), which the lifecycle and option handlers call.
 */
public class BaseMapView extends BaseView implements OnMapReadyCallback {
    /**
     * In seconds; startRouteTimer multiplies by 1000, so the default 5 schedules the message after
     * 5000 ms.
     */
    protected static long WAIT_BEFORE_NO_ROUTE_MESSAGE = 5;
    /**
     * Unscaled units that scaleInt turns into pixels; this value becomes the options button's left
     * margin.
     */
    protected static long ZOOM_BUTTON_PADDING_RIGHT = 15;
    protected static long ZOOM_BUTTON_PADDING_TOP = 15;
    /**
     * Preference key holding the last chosen map type; written by handleMapTypes and read back in
     * mapNowAvailable.
     */
    private static String LastMapTypeKey = "last_map_type";

    /**
     * Null until onMapReady runs; most drawing helpers check it and return null or do nothing
     * while it is missing.
     */
    private GoogleMap googleMap;
    protected MapView mapView;
    protected PhotoView imageView;
    protected ImageView optionsButton;
    protected ProgressBar progressView;
    protected TextView messageLabel;
    protected TextView mapsHiddenLabel;
    protected Timer routeTimer;
    /**
     * Every polyline made by addPolyline is recorded here so removePolylines can take them off the
     * map.
     */
    protected ArrayList<Polyline> polylines = new ArrayList<>();
    /**
     * The list that removeAllAnnotations empties; subclasses pass it to addAnnotationToArray to
     * mark annotations as course markers.
     */
    protected List<BaseAnnotation> courseMarkers = new ArrayList<>();
    /**
     * Holds every annotation added through addAnnotationToArray, whatever list the caller also
     * used; positionAnnotations and annotationFromMarker walk it.
     */
    protected List<BaseAnnotation> annotations = new ArrayList<>();
    /**
     * Circle diameter of a rider group icon before scaling; half of it sets the marker anchor.
     */
    protected int RiderGroupIconSize = 20;
    /**
     * Dialog positions of the option items, set while the menu is built; resetListIndexes sets
     * them to -1, which no dialog position can equal, so items left out never match a click.
     */
    protected int showTerrainIndex;
    protected int showHybridIndex;
    protected int showNormalIndex;
    protected int showMarkersIndex;
    protected int showCourseIndex;
    /**
     * Keeps the requested state so it can be applied even when the button does not exist yet; it
     * is false when initView runs.
     */
    private boolean optionsButtonEnabled;
    /**
     * Tries the handlers in order and stops at the first that claims the position; positions that
     * no handler claims, such as separators, do nothing.
     */
    private DialogInterface.OnClickListener listClickListener =
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The dialog is closed before the choice is acted on.
                dialog.cancel();

                if (handleShowCourse(item)) {
                } else if (handleMapTypes(item)) {
                } else {
                    handleShowToGoMarkers(item);
                }
            }
        };
    private BaseFragment fragment;
    /**
     * Guards tryToConnectToInfoClick so the map listeners are installed once.
     */
    private boolean haveSetInfoClick = false;

    public BaseMapView(Context context) {
        super(context);
        initView(getContext());
    }

    public BaseMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(getContext());
    }

    public BaseMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(getContext());
    }

    private void initView(Context context) {
        // Create the MapView
        mapView = new MapView(context);
        // The embedded MapView has to receive onCreate before it can be used; a null bundle means
        // no saved map state is restored.
        mapView.onCreate(null);
        // Calls back onMapReady on this view once the map can be used.
        mapView.getMapAsync(this);

        FrameLayout.LayoutParams frameLayoutParams =
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        // Added first so the spinner, button and labels added later draw above the map.
        addView(mapView, frameLayoutParams);

        // Create the ProgressView
        progressView = new ProgressBar(context);
        Drawable spinner = progressView.getIndeterminateDrawable();
        // Tints the indeterminate spinner with the app's spinner color.
        spinner.setColorFilter(
            getResources().getColor(R.color.spinnerColor), PorterDuff.Mode.SRC_IN);
        FrameLayout.LayoutParams progressLayoutParams =
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        progressView.setLayoutParams(progressLayoutParams);
        // Stays hidden until a subclass shows it; routeTimerFired hides it again.
        progressView.setVisibility(View.INVISIBLE);
        addView(progressView);

        // Add options button
        optionsButton = new ImageView(context);
        optionsButton.setContentDescription(this.getResourceString(R.string.map_options));
        optionsButton.setImageResource(R.drawable.map_options_button);
        optionsButton.setVisibility(View.INVISIBLE);
        // The listener comes from an overridable factory so subclasses can build a different
        // options menu.
        optionsButton.setOnClickListener(getOptionsClickListener());
        optionsButton.setAlpha(0.5f);

        FrameLayout.LayoutParams buttonLayoutParams =
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT);
        buttonLayoutParams.leftMargin = scaleInt(ZOOM_BUTTON_PADDING_RIGHT);
        buttonLayoutParams.topMargin = scaleInt(ZOOM_BUTTON_PADDING_TOP);
        addView(optionsButton, buttonLayoutParams);
        // Applies the stored flag, which is false here, so the button starts disabled at alpha
        // 0.25 in place of the 0.5 set above.
        enableOptionsButton(optionsButtonEnabled);

        // Create the Label
        messageLabel = new TextView(context);
        FrameLayout.MarginLayoutParams marginLayoutParams =
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        // These margins are raw pixels and are not passed through scaleInt.
        marginLayoutParams.setMargins(100, 40, 100, 40);
        messageLabel.setLayoutParams(marginLayoutParams);
        messageLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        messageLabel.setVisibility(View.INVISIBLE);
        messageLabel.setTextColor(getResources().getColor(R.color.base_list_empty_text));
        // getDimension already returns pixels, so the size is set in pixel units to avoid scaling
        // it twice.
        messageLabel.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            getResources().getDimension(R.dimen.centered_message_font_size));
        this.addView(messageLabel);

        this.mapsHiddenLabel = new TextView(context);
        this.mapsHiddenLabel.setLines(3);
        this.mapsHiddenLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        this.mapsHiddenLabel.setPadding(
            scaleInt(40.0f), scaleInt(40.0f), scaleInt(40.0f), scaleInt(40.0f));
        FrameLayout.LayoutParams hiddenLayoutParams =
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        this.mapsHiddenLabel.setLayoutParams(hiddenLayoutParams);
        this.mapsHiddenLabel.setVisibility(View.INVISIBLE);
        // Without a unit this size is read as scaled pixels.
        this.mapsHiddenLabel.setTextSize(16);
        this.mapsHiddenLabel.setText(R.string.map_hidden_message);
        this.addView(mapsHiddenLabel);

        // Turns on metricChanged callbacks; onDestroy turns them off again.
        this.setListenForMetricChanged(true);
    }

    @Override
    protected void metricChanged() {
        // The route is rebuilt through the updateRoute hook so subclasses can redraw when the unit
        // setting changes.
        updateRoute();
    }

    public void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }

        // Retries the listener setup in case the map arrived before the view resumed; the guard
        // inside makes repeat calls harmless.
        tryToConnectToInfoClick();
    }

    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        // Cancelling the timer here keeps RouteTimerFiredTask from touching views after
        // destruction.
        this.stopRouteTimer();
        this.setListenForMetricChanged(false);
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The same map delivered again is ignored so setup runs once per map instance.
        if (googleMap == this.googleMap) {
            return;
        }

        this.googleMap = googleMap;
        mapNowAvailable();
    }

    protected void mapNowAvailable() {
        // Restores the saved map type, falling back to the normal map when nothing was saved.
        googleMap.setMapType(UserDefaults.getInstance().getInt(LastMapTypeKey, GoogleMap.MAP_TYPE_NORMAL));
        tryToConnectToInfoClick();

        // routeLoaded runs only when the tracker allows maps and the subclass wants the map
        // visible.
        if (this.mapsAreAllowed() && this.mapShouldBeVisible()) {
            this.routeLoaded();
        }
    }

    public GoogleMap getMap() {
        return googleMap;
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    protected boolean mapsAreAllowed() {
        // A true "hide_maps" tracker parameter disables maps; when it is missing, maps are
        // allowed.
        return !Tracker.getInstance().getParamBooleanForKey("hide_maps", false);
    }

    /**
     * Builds bounds from the two opposite corners and fits the camera to them with 50 scaled units
     * of padding. The call throws when the map view has no size yet, and the catch turns any
     * exception into false so callers can retry later. It also returns false while the map is not
     * ready.
     */
    protected boolean zoomToBounds(GpsBounds bounds, boolean animate) {
        if (googleMap != null) {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            boundsBuilder.include(
                new LatLng(bounds.minLatitude, bounds.minLongitude));
            boundsBuilder.include(
                new LatLng(bounds.maxLatitude, bounds.maxLongitude));
            try {
                if (animate) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                        boundsBuilder.build(),
                        (int) scale(50.0f)));
                } else {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
                        boundsBuilder.build(),
                        (int) scale(50.0f)));
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Only one countdown runs at a time; calling again while one is pending does not restart it.
     */
    protected void startRouteTimer() {
        if (routeTimer == null) {
            routeTimer = new Timer();
            // With the default of 5 seconds the task fires after 5 * 1000 = 5000 ms.
            routeTimer.schedule(new RouteTimerFiredTask(), WAIT_BEFORE_NO_ROUTE_MESSAGE * 1000);
        }
    }

    protected void stopRouteTimer() {
        if (routeTimer != null) {
            routeTimer.cancel();
            routeTimer = null;
        }
    }

    /**
     * Runs on the main thread through RouteTimerFiredInMainThreadTask, then swaps the spinner for
     * the message label.
     */
    protected void routeTimerFired() {
        this.stopRouteTimer();
        this.progressView.setVisibility(INVISIBLE);
        this.messageLabel.setVisibility(VISIBLE);
    }

    protected void removeImageView() {
        if (imageView != null) {
            removeView(imageView);
            imageView = null;
        }
    }

    protected void removePolylines() {
        // Takes from the head until the list is empty, removing each line from the map before
        // dropping it.
        while (polylines.size() > 0) {
            Polyline polyline = polylines.get(0);
            polyline.remove();
            polylines.remove(0);
        }
    }

    /**
     * Draws every given point in order and records the line in polylines; returns null and records
     * nothing while the map is not ready.
     */
    protected Polyline addPolyline(CoursePoint[] coursePoints, int color, float lineWidth) {
        if (googleMap != null) {
            PolylineOptions polyline = new PolylineOptions();
            for (int i = 0; i < coursePoints.length; ++i) {
                CoursePoint pt = coursePoints[i];
                polyline.add(new LatLng(pt.latitude, pt.longitude));
            }
            try {
                polyline.color(color);
            } catch (Exception ex) {
            }
            // The width is given in unscaled units and scaled to pixels here.
            polyline.width(scale(lineWidth));
            Polyline poly = googleMap.addPolyline(polyline);
            polylines.add(poly);

            return poly;
        }
        return null;
    }

    /**
     * Draws points only up to the given distance: it stops at the first point whose distance is
     * greater, so points must be in increasing distance order. For distances 0, 1, 2, 3 and a
     * limit of 2, the first three points are drawn.
     */
    protected Polyline addPolyline(CoursePoint[] coursePoints, int color, float lineWidth, double distanceOfLine) {
        if (googleMap != null) {
            PolylineOptions polyline = new PolylineOptions();
            for (int i = 0; i < coursePoints.length; ++i) {
                CoursePoint pt = coursePoints[i];
                if (pt.distance > distanceOfLine) {
                    break;
                }
                polyline.add(new LatLng(pt.latitude, pt.longitude));
            }
            try {
                polyline.color(color);
            } catch (Exception ex) {
            }
            polyline.width(scale(lineWidth));
            Polyline poly = googleMap.addPolyline(polyline);
            polylines.add(poly);

            return poly;
        }
        return null;
    }

    /**
     * Moves each marker to its annotation's current location and refreshes its title and snippet.
     * Rider group icons are redrawn only when the annotation's hash differs from the stored
     * lastHash, so unchanged groups skip the bitmap work. Every entry must still carry its
     * AnnotMapObject, which removeAnnotationFromArray keeps true by dropping entries from this
     * list.
     */
    protected void positionAnnotations() {
        for (int index = 0; index < annotations.size(); ++index) {
            BaseAnnotation annotation = annotations.get(index);
            AnnotMapObject annotMapObject = (AnnotMapObject) annotation.mapObject;
            Marker marker = annotMapObject.marker;

            if (marker != null) {
                marker.setPosition(
                    new LatLng(
                        annotation.location().latitude,
                        annotation.location().longitude));
                marker.setTitle(annotation.title());
                marker.setSnippet(annotation.subtitle());

                RiderGroup rg = annotMapObject.riderGroup;
                if (rg != null) {
                    long hash = annotation.getHash();
                    if (hash != annotation.lastHash) {
                        annotation.lastHash = hash;
                        Bitmap bitmap = createRiderGroupBitmap(rg, false);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        marker.setAnchor(
                            scale(RiderGroupIconSize / 2) / bitmap.getWidth(), (float) 0.5);
                        if (marker.isInfoWindowShown()) {
                            // Showing the info window again redraws an open window with the
                            // updated title and snippet.
                            marker.showInfoWindow();
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a marker for the annotation, links it through an AnnotMapObject, and adds the
     * annotation to both the caller's list and the shared annotations list. Returns null and adds
     * nothing while the map is not ready.
     */
    protected Marker addAnnotationToArray(BaseAnnotation annotation, List<BaseAnnotation> annotationList) {
        if (googleMap != null) {
            AnnotMapObject annotMapObject = new AnnotMapObject();

            MarkerOptions markerOptions =
                new MarkerOptions().position(
                    new LatLng(annotation.location().latitude, annotation.location().longitude));
            if (annotation instanceof RiderGroupAnnotation) {
                RiderGroupAnnotation realAnnot = (RiderGroupAnnotation) annotation;
                Bitmap bitmap = createRiderGroupBitmap(realAnnot.riderGroup, false);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                markerOptions.anchor(
                    scale(RiderGroupIconSize / 2) / bitmap.getWidth(),
                    (float) 0.5);
                annotMapObject.riderGroup = realAnnot.riderGroup;
            } else {
                // A positive image() is used as having an icon; otherwise the map's default marker
                // icon stays.
                if (annotation.image() > 0) {
                    markerOptions.icon(
                        BitmapDescriptorFactory.fromBitmap(annotation.scaledImageBitmap()));
                }
                markerOptions.anchor((float) 0.5, (float) 0.5);
            }
            // A snippet is set only when there is also a title.
            if (annotation.title().length() > 0) {
                markerOptions.title(annotation.title());
                if (annotation.subtitle().length() > 0) {
                    markerOptions.snippet(annotation.subtitle());
                }
            }
            Marker marker = googleMap.addMarker(markerOptions);
            Bitmap bitmap = annotation.bitmap();
            // A non-null bitmap() replaces whatever icon was chosen above.
            if (bitmap != null) {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            }

            annotMapObject.marker = marker;
            annotation.mapObject = annotMapObject;
            annotationList.add(annotation);

            this.annotations.add(annotation);

            return marker;
        }

        return null;
    }

    /**
     * Linear search over all annotations comparing markers; returns null when none owns the
     * marker.
     */
    protected BaseAnnotation annotationFromMarker(Marker marker) {
        for (BaseAnnotation annotation : this.annotations) {
            AnnotMapObject annotMapObject = (AnnotMapObject) annotation.mapObject;
            if (annotMapObject.marker.equals(marker)) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * Removes the marker from the map and clears the link, then drops the annotation from both the
     * caller's list and the shared list.
     */
    protected void removeAnnotationFromArray(BaseAnnotation annotation, List<BaseAnnotation> annotationList) {
        // Remove the annotation from the google map
        AnnotMapObject annotMapObject = (AnnotMapObject) annotation.mapObject;
        Marker marker = annotMapObject.marker;
        if (marker != null) {
            marker.remove();
            annotation.mapObject = null;
        }

        annotationList.remove(annotation);

        this.annotations.remove(annotation);
    }

    protected void removeAllAnnotationsFromArray(List<BaseAnnotation> annotationList) {
        // Each call removes the head of annotationList, so the loop ends when the list is empty.
        while (annotationList.size() > 0) {
            removeAnnotationFromArray(annotationList.get(0), annotationList);
        }
    }

    /**
     * Clears only the course markers; annotations added through other lists stay on the map.
     */
    protected void removeAllAnnotations() {
        this.removeAllAnnotationsFromArray(this.courseMarkers);
    }

    /**
     * Draws a rider group marker: a filled, outlined circle with a bike icon, followed by a
     * rounded label with the group's name. The bitmap is exactly one circle high and as wide as
     * the circle plus the label.
     */
    protected Bitmap createRiderGroupBitmap(RiderGroup riderGroup, boolean anchor) {
        int color;

        if (riderGroup.includesLeader()) {
            color = Color.argb(255, 255, 207, 64);
        } else {
            color = Color.argb(255, 0, 128, 196);
        }

        int width = this.scaleInt(RiderGroupIconSize);
        Rect rect = new Rect(0, 0, width, width);

        float radius = rect.width() / 2;
        Paint nameLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        nameLabelPaint.setStyle(Paint.Style.FILL);
        nameLabelPaint.setColor(Color.WHITE);
        nameLabelPaint.setTextSize(this.scaleInt(12.0f));
        nameLabelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        String cachedNameLabel;
        // The label is the last name for a single rider, a rider count when more than one is
        // reported, and otherwise the group's own name.
        if (riderGroup.riders.size() == 1) {
            cachedNameLabel = riderGroup.riders.get(0).lastName;
        } else {
            if (riderGroup.reportedRiderCount > 1) {
                cachedNameLabel =
                    StringUtils.getResourceString(
                        R.string.groups_n_riders, "$COUNT$", "" + riderGroup.reportedRiderCount);
            } else {
                cachedNameLabel = riderGroup.getFancyName();
            }
        }
        // A positive time gap is appended first; otherwise a lead group more than 1 km along with
        // over 0.2 km still to go shows its remaining distance, with both limits converted to
        // miles.
        if (riderGroup.timeGap > 0) {
            cachedNameLabel += " " + StringUtils.formatTimeOrGap(0, riderGroup.timeGap);
        } else if (riderGroup.isLeadGroup &&
            riderGroup.getDistance() > Conversions.kilometersToMiles(1) &&
            riderGroup.distanceToGo > Conversions.kilometersToMiles(0.2)) {
            cachedNameLabel += " " + StringUtils.formatDistance(riderGroup.distanceToGo, false, false);
        }

        Rect boundingRect = new Rect();

        nameLabelPaint.getTextBounds(
            cachedNameLabel,
            0,
            cachedNameLabel.length(),
            boundingRect);
        final int textWidth = boundingRect.width();
        final int textHeight = boundingRect.height();
        final int horizontalPadding = this.scaleInt(4.0f);
        final int verticalPadding = this.scaleInt(2.0f);
        final int nameLabelHeight = textHeight + verticalPadding + verticalPadding;
        final int nameLabelTopMargin = this.scaleInt(0.0f);
        // The negative margin pulls the label into the circle by 4 scaled units so the two
        // overlap.
        final int nameLabelSideMargin = -this.scaleInt(4.0f);

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp =
            Bitmap.createBitmap(
                rect.width() + nameLabelSideMargin + horizontalPadding + horizontalPadding + textWidth, width, conf);
        Canvas canvas = new Canvas(bmp);

        // Paint the background circle
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(color);
        // The circle is filled first and then outlined in black with a 1 unit stroke over the same
        // radius.
        canvas.drawCircle(rect.width() / 2, rect.height() / 2, radius, paint);
        paint.setStrokeWidth(this.scaleInt(1.0f));
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(rect.width() / 2, rect.height() / 2, radius, paint);

        // Paint the bike icon
        final boolean shouldRotate = Tracker.getInstance().getParamBooleanForKey("useBearingForMapIcons", true);
        // When the tracker allows bearing use (default true), a bearing over 180 picks the _270
        // drawable variant.
        Boolean willRotate = shouldRotate && riderGroup.location.bearing > 180;
        int resId;
        if (riderGroup.includesLeader()) {
            resId =
                willRotate ? R.drawable.bike_icon_black_270 : R.drawable.bike_icon_black;
        } else {
            resId = willRotate ? R.drawable.bike_icon_270 : R.drawable.bike_icon;
        }
        Bitmap bikeIcon = BitmapFactory.decodeResource(getContext().getResources(), resId);
        Rect dstRect = new Rect(rect);
        int numPixels = this.scaleInt(4.0f);
        // The bike icon is inset 4 scaled units inside the circle's square.
        dstRect.inset(numPixels, numPixels);
        ImageHelper.drawBitmapIntoRect(canvas, bikeIcon, dstRect);

        // Paint the label
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        ImageHelper.drawRoundRect(
            canvas,
            rect.width() + nameLabelSideMargin,
            0 + nameLabelTopMargin,
            rect.width() + nameLabelSideMargin + horizontalPadding + horizontalPadding + textWidth,

            nameLabelTopMargin + nameLabelHeight,
            this.scaleInt(5.0f),
            paint);

        // Paint the text
        canvas.drawText(
            cachedNameLabel,
            rect.width() + nameLabelSideMargin + horizontalPadding - this.scaleInt(1.0f),
            nameLabelTopMargin + nameLabelHeight - verticalPadding,
            nameLabelPaint);

        // The text starts one scaled unit inside the left padding, and its baseline sits at the
        // label's bottom minus the vertical padding.
        return bmp;
    }

    /**
     * Stores the flag even before the button exists so initView can apply it; alpha is 0.5 when
     * enabled and 0.25 when disabled.
     */
    protected void enableOptionsButton(boolean enabled) {
        this.optionsButtonEnabled = enabled;

        if (this.optionsButton != null) {
            this.setEnabled(this.optionsButton, enabled);
            this.optionsButton.setAlpha(this.optionsButtonEnabled ? 0.5f : 0.25f);
        }
    }


    // begin: options button

    protected View.OnClickListener getOptionsClickListener() {
        return new BaseOnClickListener();
    }

    /**
     * Builds the base menu: "show course" at position 0, then, if the map is ready, a separator at
     * 1, normal at 2, satellite at 3 and terrain at 4. Indices are reset first so items from an
     * earlier menu do not match.
     */
    protected class BaseOnClickListener implements View.OnClickListener {
        public void onClick(View view) {
            ArrayList<BaseArrayAdapterItem> mapOptions = new ArrayList<>();
            int itemCount = 0;

            resetListIndexes();

            itemCount = addShowCourse(mapOptions, itemCount);

            addMapTypes(mapOptions, itemCount);

            // The chosen position goes to listClickListener, which compares it against the
            // recorded indices.
            Alert.showListDialog(getContext(), null, mapOptions, listClickListener);
        }
    }

    protected void resetListIndexes() {
        this.showTerrainIndex = -1;
        this.showHybridIndex = -1;
        this.showNormalIndex = -1;
        this.showMarkersIndex = -1;
        this.showCourseIndex = -1;
    }

    /**
     * Each add helper takes the next free position, records it in its index field and returns the
     * position after it.
     */
    protected int addShowCourse(ArrayList<BaseArrayAdapterItem> mapTypes, int index) {
        mapTypes.add(new BaseArrayAdapterItem(getMenuString(R.string.map_show_course)));
        this.showCourseIndex = index;
        index++;
        return index;
    }

    protected String getMenuString(int index) {
        return "" + StringUtils.getResourceString(index);
    }

    protected String getMenuString(String string) {
        return "" + string;
    }

    protected int addMapTypes(ArrayList<BaseArrayAdapterItem> mapTypes, int index) {
        if (this.googleMap != null) {
            // The separator takes a position but gets no index, so clicking it matches no handler.
            mapTypes.add(new BaseArrayAdapterItem("-"));
            index++;
            mapTypes.add(new BaseArrayAdapterItem(getMenuString(R.string.map_type_normal)));
            this.showNormalIndex = index;
            index++;
            // The satellite item sets the hybrid map type.
            mapTypes.add(new BaseArrayAdapterItem(getMenuString(R.string.map_type_satellite)));
            this.showHybridIndex = index;
            index++;
            mapTypes.add(new BaseArrayAdapterItem(getMenuString(R.string.map_type_terrain)));
            this.showTerrainIndex = index;
            index++;
        }
        return index;
    }

    protected int addShowToGoMarkers(ArrayList<BaseArrayAdapterItem> mapTypes, int index) {
        if (this.googleMap != null) {
            mapTypes.add(new BaseArrayAdapterItem("-"));
            index++;
            if (this.getShowToGoMarkers()) {
                mapTypes.add(new BaseArrayAdapterItem(getMenuString(R.string.map_hide_togo)));
            } else {
                mapTypes.add(new BaseArrayAdapterItem(getMenuString(R.string.map_show_togo)));
            }
            this.showMarkersIndex = index;
            index++;
        }
        return index;
    }

    protected boolean handleShowCourse(int item) {
        if (item == this.showCourseIndex) {
            this.zoomToCourse(true);
            return true;
        }
        return false;
    }

    /**
     * Applies and saves the chosen type; the indices it compares are only set by addMapTypes when
     * the map is non-null.
     */
    protected boolean handleMapTypes(int item) {
        if (item == this.showNormalIndex) {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            UserDefaults.getInstance().setInt(LastMapTypeKey, GoogleMap.MAP_TYPE_NORMAL);
            return true;
        } else if (item == this.showHybridIndex) {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            UserDefaults.getInstance().setInt(LastMapTypeKey, GoogleMap.MAP_TYPE_HYBRID);
            return true;
        } else if (item == this.showTerrainIndex) {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            UserDefaults.getInstance().setInt(LastMapTypeKey, GoogleMap.MAP_TYPE_TERRAIN);
            return true;
        }
        return false;
    }

    protected boolean handleShowToGoMarkers(int item) {
        if (item == this.showMarkersIndex) {
            // Flipping the saved flag also triggers updateRoute through setShowToGoMarkers.
            this.setShowToGoMarkers(!this.getShowToGoMarkers());
            return true;
        }
        return false;
    }

    /**
     * Saves a user route color and redraws through updateRoute.
     */
    protected void setUserMapRouteColor(int color) {
        UserDefaults.getInstance().setInt("CourseMapView.routeColor", color);
        this.updateRoute();
    }

    protected void resetUserMapRouteColor() {
        UserDefaults.getInstance().deleteKey("CourseMapView.routeColor");
        this.updateRoute();
    }

    protected boolean userMapRouteColorIsSet() {
        // -1 is the default stored value, which this treats as no user color.
        return this.getUserMapRouteColor() != -1;
    }

    protected int getUserMapRouteColor() {
        return UserDefaults.getInstance().getInt("CourseMapView.routeColor", -1);
    }

    protected int getMapRouteColor() {
        return ResourceUtils.getColor(R.color.map_route_color);
    }

    protected boolean hasMapLineColor() {
        // Reports false only when the resource color equals the fixed value compared here.
        return ResourceUtils.getColor(R.color.map_line_color) != 0xFF123456;
    }

    protected int getMapLineColor() {
        return ResourceUtils.getColor(R.color.map_line_color);
    }

    protected boolean getShowToGoMarkers() {
        // Saved per user and defaults to showing the markers.
        return UserDefaults.getInstance().getBoolean("MapFragment.showToGoMarkers", true);
    }

    /**
     * Each setter in this group saves its flag and then calls updateRoute so the change appears on
     * the map.
     */
    protected void setShowToGoMarkers(boolean enable) {
        UserDefaults.getInstance().setBoolean("MapFragment.showToGoMarkers", enable);
        this.updateRoute();
    }

    protected boolean getDrawSegments() {
        return UserDefaults.getInstance().getBoolean("MapFragment.drawSegments", true);
    }

    protected void setDrawSegments(boolean enable) {
        UserDefaults.getInstance().setBoolean("MapFragment.drawSegments", enable);
        this.updateRoute();
    }

    protected boolean getDrawClimbs() {
        return UserDefaults.getInstance().getBoolean("MapFragment.drawClimbs", true);
    }

    protected void setDrawClimbs(boolean enable) {
        UserDefaults.getInstance().setBoolean("MapFragment.drawClimbs", enable);
        this.updateRoute();
    }

    // end: options button


    // begin: info buttons

    protected void tryToConnectToInfoClick() {
        // Called from both mapNowAvailable and onResume; nothing happens until the map exists, and
        // only once after that.
        if (this.googleMap == null || this.haveSetInfoClick) {
            return;
        }

        this.googleMap.setOnInfoWindowClickListener(getInfoClickListener());

        this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                marker.showInfoWindow();
                // Returning true consumes the click, so the map skips its default handling and
                // shows only the info window opened here.
                return true;
            }
        });

        this.haveSetInfoClick = true;
    }

    /**
     * Only course markers that are climbs, sprints or points open ClimbDetailsFragment, pushed
     * onto the fragment set by setFragment. Returns true when it handled the click.
     */
    protected boolean handleCourseMarkerInfoClick(Marker marker) {
        BaseAnnotation annotation = this.annotationFromMarker(marker);
        if ((annotation != null) && (annotation instanceof CourseMarkerAnnotation)) {
            CourseMarkerAnnotation courseMarker = (CourseMarkerAnnotation) annotation;
            if (!(courseMarker.courseMarker.isClimb() ||
                courseMarker.courseMarker.isSprint() ||
                courseMarker.courseMarker.isPoints())) {
                return false;
            }
            ClimbDetailsFragment climb = new ClimbDetailsFragment();
            climb.setData(courseMarker.courseMarker);
            getFragment().pushFragment(climb);
            return true;
        }

        return false;
    }

    protected GoogleMap.OnInfoWindowClickListener getInfoClickListener() {
        return new BaseInfoClickListener();
    }

    class BaseInfoClickListener implements GoogleMap.OnInfoWindowClickListener {
        @Override
        public void onInfoWindowClick(Marker marker) {
            // The handled flag is not used here; unmatched markers simply do nothing.
            handleCourseMarkerInfoClick(marker);
        }
    }

    // end: info buttons


    // begin: base class utils

    protected void updateRoute() {
        // sub classes optionally override
    }

    /**
     * Called by mapNowAvailable once the map exists, maps are allowed and mapShouldBeVisible
     * returns true.
     */
    protected void routeLoaded() {
        // sub classes optionally override
    }

    /**
     * Used by the "show course" menu item; returns whether the camera moved.
     */
    protected boolean zoomToCourse(boolean animate) {
        // sub classes optionally override
        return false;
    }

    /**
     * Checked together with mapsAreAllowed before routeLoaded runs.
     */
    protected boolean mapShouldBeVisible() {
        // subclasses optionally override
        return true;
    }

    /**
     * Runs on the Timer's thread, so it hands the work to the main thread, where the views can be
     * changed.
     */
    protected class RouteTimerFiredTask extends TimerTask {
        public void run() {
            TaskUtils.runTaskInMainThread(new RouteTimerFiredInMainThreadTask());
        }
    }

    protected class RouteTimerFiredInMainThreadTask implements TaskUtils.ITask {
        public void run() {
            routeTimerFired();
        }
    }

    /**
     * Links an annotation to its map marker; riderGroup is set only for rider group annotations
     * and makes positionAnnotations redraw their icons.
     */
    protected class AnnotMapObject {
        public Marker marker;
        public RiderGroup riderGroup = null;
    }

    // end: base class utils
}
