/*
 * Shows a tour's stage routes on a Google map, or a message or fallback image when they can't be
 * shown. setTour detaches from the previous tour, then weighs route visibility, map permission,
 * empty routes and two-point routes to choose what to display. It subscribes to each stage
 * course's route events so that routeLoaded draws polylines and stage markers once every stage has
 * a route. Course markers shrink to start and finish when stages look small, re-checked by a
 * camera listener installed with the first annotation. Dialog row positions are recorded so a
 * tapped row maps back to a stage.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.welnetra.mobile.annot.BaseAnnotation;
import com.welnetra.mobile.annot.CourseMarkerAnnotation;
import com.welnetra.mobile.annot.StageAnnotation;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.CoursePoint;
import com.welnetra.mobile.model.GpsPoint;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.ImageLoader;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.List;

public class TourMapView extends BaseMapView {
	/**
	 * Stage annotations are kept in their own list so they can be cleared and redrawn separately
	 * from course markers.
	 */
	private List<BaseAnnotation> stageMarkers = new ArrayList<>();
	/**
	 * Dialog positions of the first and last stage rows; -1 when the dialog has no stage rows,
	 * which no tapped row can match.
	 */
	private int firstStageIndex;
	private int lastStageIndex;
	/**
	 * The base-class handlers each claim their own row index first; only an unclaimed index inside
	 * the stage range becomes a stage. If the map-type rows leave the next index at 4, the
	 * separator takes 4 and stages start at 5, so tapping row 7 zooms to stage index 2.
	 */
	private DialogInterface.OnClickListener tourListClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();

			if (handleShowCourse(which)) {
				return;
			} else if (handleMapTypes(which)) {
				return;
			} else if (handleShowToGoMarkers(which)) {
				return;
			} else if (which >= firstStageIndex && which <= lastStageIndex) {
				Stage stage = tour.getStageByIndex(which - firstStageIndex);
				if (stage != null) {
					zoomToStage(stage);
				}
			}
		}
	};
	/**
	 * setTour ignores a repeat of the same tour, so the tour is cleared and set again to force a
	 * full rebuild when the tracker reports a subscription purchase update.
	 */
	private IEventListener subscriptionStatusListener = new IEventListener() {

		@Override
		public void handleEvent(Event event) {
			Tour tempTour = tour;
			TourMapView.this.setTour(null);
			TourMapView.this.setTour(tempTour);
		}
	};
	/**
	 * Single instances are held in fields so removeEventListener in setTour receives the same
	 * objects that were added.
	 */
	private RouteEmptyHandler routeEmptyHandler = new RouteEmptyHandler();
	private RouteLoadedHandler routeLoadedHandler = new RouteLoadedHandler();
	private RouteUnloadedHandler routeUnloadedHandler = new RouteUnloadedHandler();

	public TourMapView(Context context) {
		super(context);
		useTour(true);
	}

	public TourMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		useTour(true);
	}

	public TourMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		useTour(true);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		useTour(false);
		super.onDestroy();
	}

	@Override
	protected View.OnClickListener getOptionsClickListener() {
		return new TourOnClickListener();
	}

	@Override
	protected int addShowCourse(ArrayList<BaseArrayAdapterItem> items, int index) {
		items.add(new BaseArrayAdapterItem(
				getMenuString(R.string.map_show_tour_route)));

		// Records this row's position for the base class's handleShowCourse check and returns the
		// next free index.
		showCourseIndex = index;
		return ++index;
	}

	@Override
	protected void resetListIndexes() {
		super.resetListIndexes();
		firstStageIndex = lastStageIndex = -1;
	}

	@Override
	protected boolean mapShouldBeVisible() {
		// Hidden while any stage lacks a route, or when a two-point route triggers the hide
		// setting.
		return allStagesHaveRoutes() && !bailBecauseWeHaveTwoPointRoute();
	}

	@Override
	public void setTour(Tour tour) {
		// A repeated call with the same tour returns early, so re-applying a tour requires passing
		// null first, as the subscription listener does.
		if (this.tour == tour) {
			return;
		}
		// The old tour's annotations, polylines and listeners are removed before switching, so its
		// courses no longer drive this view.
		if (this.tour != null) {
			removeAllAnnotations();
			removePolylines();
			for (Stage stage : this.tour.stages) {
				stage.course
						.removeEventListener("Course_RouteEmpty",
								routeEmptyHandler);
				stage.course
						.removeEventListener("Course_RouteLoaded",
								routeLoadedHandler);
				stage.course
						.removeEventListener("Course_RouteUnloaded",
								routeUnloadedHandler);
			}
			Tracker.getInstance().removeEventListener(
					"Tracker_SubscriptionPurchaseUpdated",
					subscriptionStatusListener);
		}
		super.setTour(tour);
		if (this.tour != null) {
			// The map starts hidden with options disabled; the branches below reveal it only when
			// routes or bounds allow.
			enableOptionsButton(false);
			mapView.setVisibility(View.INVISIBLE);
			if (this.tour.userCanSeeRoutes) {
				if (mapsAreAllowed()) {
					//
					// Do we have routes at all?
					//
					if (allStagesHaveEmptyRoutes()) {
						// With no route data, or a two-point route being hidden, only a message
						// and possibly the configured image are shown.
						updateMessage();	
						showImageIfAvailable();						
					} else if (bailBecauseWeHaveTwoPointRoute()) {
						updateMessage();
						showImageIfAvailable();
					} else {
						mapsHiddenLabel.setVisibility(View.INVISIBLE);

						//
						// Update the UI
						//
						updateMessage();
						if (allStagesHaveRoutes()) {
							routeLoaded();
						} else {
							// While some routes are still loading, the map is shown framed on the
							// tour bounds if they exist, and hidden again if zoomToCourse fails.
							if (tourHasBounds()) {
								mapView.setVisibility(View.VISIBLE);
								if (!zoomToCourse(false)) {
									mapView.setVisibility(View.INVISIBLE);
								}
							}
						}

						//
						// Watch for routes to load/unload
						//
						for (Stage stage : this.tour.stages) {
							// Route listeners are attached only on this branch, so empty,
							// two-point, hidden or disallowed routes get no route updates.
							stage.course
									.addEventListener(
											"Course_RouteEmpty",
											routeEmptyHandler);
							stage.course.addEventListener(
									"Course_RouteLoaded",
									routeLoadedHandler);
							stage.course.addEventListener(
									"Course_RouteUnloaded",
									routeUnloadedHandler);
						}
					}
				} else {
					//
					// Maps are not allowed: hide the map and show the hidden label
					//
					mapView.setVisibility(View.INVISIBLE);
					mapsHiddenLabel.setVisibility(View.VISIBLE);

					progressView.setVisibility(View.INVISIBLE);
					messageLabel.setVisibility(View.INVISIBLE);
				}
			} else {
				// The user can't see routes for this tour, so a fixed explanatory text replaces
				// the map.
				mapsHiddenLabel.setVisibility(View.INVISIBLE);

				progressView.setVisibility(View.INVISIBLE);
				messageLabel.setVisibility(View.VISIBLE);
				messageLabel.setText(StringHelper
						.getEmptyTextForUnavailableRoutes());
			}

			Tracker.getInstance().addEventListener(
					"Tracker_SubscriptionPurchaseUpdated",
					subscriptionStatusListener);
		}
	}

	private void updateMessage() {
		if (tour == null) {
			return;
		}
		// When hasRoutes is true, empty or two-point routes show route-not-available and partial
		// loading shows a count with progress. A full set hides the message and enables options.
		// When hasRoutes is false, a no-routes message is shown.
		if (tour.getPropertyBoolean("hasRoutes")) {
			if (someStageHasEmptyRoute()) {
				messageLabel.setText(R.string.route_not_available);
				messageLabel.setVisibility(View.VISIBLE);
				progressView.setVisibility(View.INVISIBLE);
			} else if (bailBecauseWeHaveTwoPointRoute()) {
				messageLabel.setText(R.string.route_not_available);
				messageLabel.setVisibility(View.VISIBLE);
				progressView.setVisibility(View.INVISIBLE);
			} else {
				long stageCount = tour.stages.size();
				long routeCount = routeCount();

				//
				// Do we have all routes?
				//
				if (routeCount < stageCount) {
					// The placeholders are replaced with live counts; with 3 of 5 stages loaded
					// the label shows 3 and 5 while the spinner stays visible.
					messageLabel.setText(StringUtils
							.getResourceString(R.string.tour_map_route_count)
							.replace("$COUNT$", "" + routeCount)
							.replace("$TOTAL$", "" + stageCount));
					messageLabel.setVisibility(View.VISIBLE);
					progressView.setVisibility(View.VISIBLE);
				} else {
					progressView.setVisibility(View.INVISIBLE);
					messageLabel.setVisibility(View.INVISIBLE);
					optionsButton.setVisibility(View.VISIBLE);
					enableOptionsButton(true);
				}
			}
		} else {
			messageLabel.setText(R.string.tour_does_not_have_routes);
			messageLabel.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.INVISIBLE);
		}
	}

	protected boolean bailBecauseWeHaveTwoPointRoute() {
		if (someStageHasTwoPointRoute()) {
			Tracker tracker = Tracker.getInstance();
			// The parameter defaults to true, so two-point routes hide the map unless the tracker
			// sets it false.
			boolean hidePointMaps = tracker.getParamBooleanForKey(
					"hide_two_point_maps", true);

			return hidePointMaps;
		}

		return false;
	}

	private boolean someStageHasTwoPointRoute() {
		// A missing tour answers true here and in the empty-route and all-routes checks below;
		// routeCount instead returns 0.
		if (tour == null) {
			return true;
		}
		for (Stage stage : tour.stages) {
			if (stage.course.getRoute() != null)
				if (stage.course.getRoute().length == 2)
					return true;
		}
		return false;
	}

	private boolean allStagesHaveEmptyRoutes() {
		if (tour == null) {
			return true;
		}
		// A tour with no stages also returns true, since no stage breaks out of the loop.
		for (Stage stage : tour.stages) {
			if (!stage.course.routeLoadedButEmpty) {
				return false;
			}
		}
		return true;
	}

	private boolean someStageHasEmptyRoute() {
		if (tour == null) {
			return true;
		}
		for (Stage stage : tour.stages) {
			if (stage.course.routeLoadedButEmpty) {
				return true;
			}
		}
		return false;
	}

	private boolean allStagesHaveRoutes() {
		if (tour == null) {
			return true;
		}
		if (routeCount() != tour.stages.size()) {
			return false;
		}
		return true;
	}

	/**
	 * Counts stages whose route has at least one point; allStagesHaveRoutes compares this with the
	 * stage total.
	 */
	private long routeCount() {
		long result = 0;

		if (tour == null) {
			return 0L;
		}
		for (Stage stage : tour.stages) {
			if (stage.course.getRoute() != null)
				if (stage.course.getRoute().length > 0) {
					result++;
				}
		}
		return result;
	}

	protected void routeEmpty() {
		updateMessage();
		// The fallback image appears only once every stage has reported an empty route.
		if (allStagesHaveEmptyRoutes()) {
			showImageIfAvailable();
		}
	}

	private void showImageIfAvailable() {
		// An existing image is kept, so repeated events add no second view; an empty URL parameter
		// means no fallback at all.
		if (imageView != null) {
			return;
		}
		String imageUrl = Tracker.getInstance().getParamStringForKey(
				"tour_map_image_url", "");
		if (imageUrl.length() > 0) {
			removeImageView();

			imageView = new PhotoView(getContext());
			ImageLoader
					.loadImage(
							imageUrl,
							null,
							new IEventListener() {

								@Override
								public void handleEvent(Event event) {
									ImageLoader.ImageLoaderEvent wrapperEvent = (ImageLoader.ImageLoaderEvent) event;

									// The drawable is applied only on a Loaded event; any other
									// event type leaves the view without an image.
									if (event.type.equals(ImageLoader.Loaded)) {
										imageView
												.setImageDrawable(wrapperEvent.drawable);
									}
								}

							}

					);
			addView(imageView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

			// The key includes the tour id, so the once-only notice is tracked separately for each
			// tour.
			Alert.showAlertOnce(getContext(),
					StringUtils
							.getResourceString(R.string.showing_images_for_routes),
					"showing_images_for_routes_" + tour.tour_id, false, null);
		}
	}

	@Override
	protected void routeLoaded() {
		if (tour != null) {
			if (!tour.userCanSeeRoutes) {
				return;
			}
		}
		if (tour == null) {
			return;
		}

		updateMessage();

		if (bailBecauseWeHaveTwoPointRoute()) {
			showImageIfAvailable();
			return;
		}

		// Nothing is drawn until every stage has a route; earlier loaded events only refresh the
		// message.
		if (!allStagesHaveRoutes()) {
			return;
		}

		enableOptionsButton(true);
		progressView.setVisibility(View.INVISIBLE);
		messageLabel.setVisibility(View.INVISIBLE);
		mapView.setVisibility(View.VISIBLE);

		// This runs on every route-loaded event, so stage markers are cleared first to avoid
		// stacking duplicates.
		removeAllAnnotationsFromArray(stageMarkers);

		for (Stage stage : tour.stages) {
			CoursePoint[] route = stage.course.getRoute();
			if (route != null && route.length >= 2) {
				int lineWidth;
				
				// With an extra line colour, the main route is one unit wider and a 0.5-wide
				// polyline in that colour is added after it.
				if (hasMapLineColor()) {
					lineWidth = 5;
				} else {
					lineWidth = 4;
				}
				if (userMapRouteColorIsSet()) {
					addPolyline(route, getUserMapRouteColor(), lineWidth);
				} else {
					addPolyline(route, getMapRouteColor(), lineWidth);
				}
				if (hasMapLineColor()) {
					addPolyline(route, getMapLineColor(), 0.5f);
				}
				addAnnotationToArray(new StageAnnotation(stage), stageMarkers);
			}
		}

		updateCourseMarkers();

		zoomToCourse(false);

		updateMessage();
	}
	
	// True when any stage's start and finish are more than 200 pixels apart on screen
	private boolean showAllMarkers() {
		GoogleMap map = getMap();
		
		if (map == null || tour == null) {
			return false;
		}
		Projection projection = getMap().getProjection();
		
		boolean result = false;
		for (Stage stage : tour.stages) {
			GpsPoint startLocation = stage.course.start.location;
			Point startPointFromGoogle = projection.toScreenLocation(new LatLng(startLocation.latitude, startLocation.longitude));
			
			GpsPoint finishLocation = stage.course.finish.location;
			Point finishPointFromGoogle = projection.toScreenLocation(new LatLng(finishLocation.latitude, finishLocation.longitude));
			
			// Euclidean distance in screen pixels; a start at (0,0) and a finish at (120,160) are
			// exactly 200 apart, which does not count.
			double distance = Math.sqrt((startPointFromGoogle.x - finishPointFromGoogle.x)*(startPointFromGoogle.x - finishPointFromGoogle.x) +
					(startPointFromGoogle.y - finishPointFromGoogle.y)*(startPointFromGoogle.y - finishPointFromGoogle.y));
			
			result |= (distance > 200);
		}
		
		return result;		
	}
	
	/**
	 * Last result of showAllMarkers, so the camera listener rebuilds markers only when that answer
	 * flips.
	 */
	private boolean lastShowAllMarkers = false;
	private void updateCourseMarkers() {
		removeAllAnnotationsFromArray(courseMarkers);
		lastShowAllMarkers = showAllMarkers();
		for (Stage stage : tour.stages) {
			for (int i = 0; i < stage.course.markers.size(); i++) {
				CourseMarker marker = stage.course.markers.get(i);
				CourseMarkerAnnotation annotation = new CourseMarkerAnnotation(
						marker);
				// When no stage spans more than 200 pixels, only start and finish markers are
				// added and the rest are skipped.
				if (lastShowAllMarkers || marker.isStart() || marker.isFinish()) {
					addAnnotationToArray(annotation, courseMarkers);
				}
			}
		}
	}

	private boolean setMapListeners = false;
	
	@Override
	protected Marker addAnnotationToArray(BaseAnnotation annotation, List<BaseAnnotation> list) {
		// Listeners are installed once, on the first annotation added after the map exists; the
		// flag is set only with a non-null map, so an earlier call tries again later.
		if (!setMapListeners) {
			GoogleMap map = getMap();
			
			if (map != null) {
				map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					private float currentZoom = -1;
					
					@Override
					public void onCameraChange(CameraPosition position) {
						float newZoom = position.zoom;
				        
				        // Only zoom changes trigger the check, not pans; the -1 starting value
				        // makes the first camera event always check.
				        if (newZoom != currentZoom){
				            currentZoom = newZoom;
				            if (lastShowAllMarkers != showAllMarkers()) {
				            	updateCourseMarkers();
				            }
				         
				        }
					}
				});
				
				// Tapping a stage marker zooms to that stage
				map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						// Returning true consumes the tap on a stage marker; other markers fall
						// through to the map's default handling.
						BaseAnnotation annotation = annotationFromMarker(marker);
						
						if (annotation != null && annotation instanceof StageAnnotation) {
							StageAnnotation stageAnnotation = (StageAnnotation)annotation;
							
							zoomToStage(stageAnnotation.stage);
							
							return true;
						} else {
							return false;
						}
					}					
				});
				setMapListeners = true;
			}
		}
		return super.addAnnotationToArray(annotation, list);
	}
	
	@Override
	protected void removeAllAnnotations() {
		// Stage markers are not in the base lists, so they are cleared here before the base class
		// clears its own.
		removeAllAnnotationsFromArray(stageMarkers);
		super.removeAllAnnotations();
	}

	protected boolean tourHasBounds() {
		// Dereferences tour, so callers must have a tour set.
		return !tour.bounds.isEmpty();
	}

	@Override
	protected boolean zoomToCourse(boolean forceLoad) {
		if (!tourHasBounds()) {
			return false;
		}
		// A false result lets setTour hide the map again when the tour can't be framed.
		return zoomToBounds(tour.bounds, forceLoad);
	}

	/**
	 * Each handler only forwards to its method, giving setTour distinct objects to add and remove
	 * for each event name.
	 */
	private class RouteEmptyHandler implements IEventListener {

		@Override
		public void handleEvent(Event event) {
			routeEmpty();
		}
	}

	private class RouteLoadedHandler implements IEventListener {

		@Override
		public void handleEvent(Event event) {
			routeLoaded();
		}
	}

	private class RouteUnloadedHandler implements IEventListener {

		@Override
		public void handleEvent(Event event) {
			routeUnloaded();
		}
	}

	private void routeUnloaded() {
		//
		// Nothing to do at this time
		//

	}

	private void zoomToStage(Stage stage) {
		zoomToBounds(stage.course.bounds, true);
	}

	private class TourOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Indexes follow the order items are added, and the separator row takes one too, so
			// the click listener's stage arithmetic depends on this sequence.
			ArrayList<BaseArrayAdapterItem> items = new ArrayList<>();
			int index = 0;

			resetListIndexes();
			index = addShowCourse(items, index);
			index = addMapTypes(items, index);

			if (tour != null && tour.stages.size() > 0) {
				items.add(new BaseArrayAdapterItem("-"));
				index++;

				firstStageIndex = index;
				for (Stage stage : tour.stages) {
					items.add(new BaseArrayAdapterItem(
							getMenuString(StringHelper.localizedStageName(stage))));
					lastStageIndex = index;
					index++;
				}
			}

			Alert.showListDialog(getContext(), null, items, tourListClickListener);
		}
	}
}
