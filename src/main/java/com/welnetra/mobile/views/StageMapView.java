/*
 * Shows one stage's course on a Google map and keeps it in step with the stage model. setStage
 * attaches listeners to the stage, its course and the Tracker singleton. Route events then drive
 * routeLoaded, which draws the route through updateLine and the course markers through
 * updateMarkers. Stage_GpsLoaded events drive gpsLoaded, which adds and removes rider-group
 * annotations and can recentre the camera while followRiders is set. An options button builds a
 * list menu whose item positions are kept in index fields and matched in stageListClickListener,
 * and animateRoute replays the route being drawn on a 100 ms main-thread timer.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;
import com.welnetra.mobile.annot.BaseAnnotation;
import com.welnetra.mobile.annot.CourseMarkerAnnotation;
import com.welnetra.mobile.annot.RiderGroupAnnotation;
import com.welnetra.mobile.fragments.BaseArrayAdapterItem;
import com.welnetra.mobile.fragments.ReplayStartFragment;
import com.welnetra.mobile.fragments.RidersFragment;
import com.welnetra.mobile.fragments.RidersWithJerseysFragment;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.CourseMarker;
import com.welnetra.mobile.model.CoursePoint;
import com.welnetra.mobile.model.GpsBounds;
import com.welnetra.mobile.model.GpsPoint;
import com.welnetra.mobile.model.RiderGroup;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.Conversions;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StyleManager;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Adds stage-specific drawing (neutral start, segments, gradient-coloured climbs, to-go markers),
 * rider groups and an options menu on top of BaseMapView's map, annotation and polyline helpers.
 */
public class StageMapView extends BaseMapView
{

	/**
	 * Each index is the position of one option in the list that StageOnClickListener builds, and
	 * stageListClickListener compares it with the tapped position. resetListIndexes sets each to
	 * -1, so an option missing from the current list matches no tap.
	 */
	private int trackRidersIndex;
	private int showSegmentsIndex;
	private int drawClimbsIndex;
	private int pauseLiveCoverageIndex;
	private int colorPickerIndex;
	private int colorResetIndex;
	private int showProfileIndex;
	private int animateRouteIndex;

	/**
	 * While true, every gpsLoaded that gets past its guards recentres the camera on the rider
	 * groups. zoomToCourse, the track-riders menu toggle and setStage teardown clear it.
	 */
	private boolean followRiders;

	// If we had a live stage, then when we switch to not live, remember that so we can stop marker updates.
	private boolean lastGpsLoadedWasLive;

	/**
	 * These switches control the options menu. The pause-live-coverage item also needs the
	 * StyleManager flag, the profile item adds a separator after itself, and track riders is shown
	 * unless turned off.
	 */
	public boolean includePauseLiveCoverage = false;
	public boolean includeShowProfileOption = false;
	public boolean includeTrackRiders = true;

	/**
	 * Rider-group annotations, kept in their own list so gpsLoaded can compare them with
	 * stage.riderGroups; removeAllAnnotations clears this list too.
	 */
	private List<BaseAnnotation> riderGroups;

	/**
	 * updateLine sets this when the course has a neutral section of two or more points.
	 * updateMarkers reads it to decide on neutral-start and official-start markers, so lines must
	 * be drawn before markers.
	 */
	private Polyline neutralStart = null;
	private Polyline neutralStartLine = null;
	private IEventListener subscriptionStatusListener;

	private IEventListener mapSettingsChangedHandler;

	/**
	 * Event name this view dispatches when the show-profile option is picked.
	 */
	public static String ShowProfile = "ShowProfile";

	/**
	 * Created once per view so the same instances can be passed to both addEventListener and
	 * removeEventListener when the stage changes.
	 */
	private StageGpsLoadedHandler stageGpsLoadedHandler;
	private RouteEmptyHandler routeEmptyHandler;
	private RouteLoadedHandler routeLoadedHandler;
	private RouteUnloadedHandler routeUnloadedHandler;

	/**
	 * True while animateRoute's timer runs, and a second animateRoute call returns early. Setting
	 * it false makes the next tick cancel the timer.
	 */
	public Boolean animating = false;
	private Timer animationTimer = null;
	/**
	 * Share of the course drawn so far and the amount added each tick, both in percent (from one
	 * step up to just over 100).
	 */
	private double animationPercent = 0.;
	private double percentEachTime = 0.;
	private Boolean haveDrawn10 = false;
	private Boolean haveDrawn5 = false;
	private Boolean haveDrawn3 = false;
	private Boolean haveDrawn1 = false;
	/**
	 * Set while a marker's info window is shown during the animation. Ticks return without drawing
	 * or advancing until the 1.5 s hide task clears it.
	 */
	private Boolean waitingForPopup = false;

	/**
	 * Records a zoomToCourse that was asked for while the view was GONE; setVisibility(VISIBLE)
	 * runs it later.
	 */
	private boolean pendingZoomToCourse = false;

	/**
	 * The three constructors do the same setup after their super call: an empty rider-group list,
	 * a subscription listener, a map-settings listener and the four stage and course handlers.
	 */
	public StageMapView(Context context)
	{
		super(context);
		riderGroups = new ArrayList<BaseAnnotation>();
		subscriptionStatusListener = new IEventListener()
		{
			@Override
			public void handleEvent(Event e)
			{
				// Clearing the stage and setting it back gets past setStage's identity check. The
				// old stage is torn down and the view is rebuilt with the new subscription state.
				Stage st = stage;
				setStage(null);
				setStage(st);
			}
		};
		mapSettingsChangedHandler = new IEventListener()
		{
			@Override
			public void handleEvent(Event e)
			{
				updateRoute();
			}
		};

		stageGpsLoadedHandler = new StageGpsLoadedHandler();
		routeEmptyHandler = new RouteEmptyHandler();
		routeLoadedHandler = new RouteLoadedHandler();
		routeUnloadedHandler = new RouteUnloadedHandler();
	}

	public StageMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		riderGroups = new ArrayList<BaseAnnotation>();
		subscriptionStatusListener = new IEventListener()
		{
			@Override
			public void handleEvent(Event e)
			{
				Stage st = stage;
				setStage(null);
				setStage(st);
			}
		};
		mapSettingsChangedHandler = new IEventListener()
		{
			@Override
			public void handleEvent(Event e)
			{
				updateRoute();
			}
		};

		stageGpsLoadedHandler = new StageGpsLoadedHandler();
		routeEmptyHandler = new RouteEmptyHandler();
		routeLoadedHandler = new RouteLoadedHandler();
		routeUnloadedHandler = new RouteUnloadedHandler();
	}

	public StageMapView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		riderGroups = new ArrayList<BaseAnnotation>();
		subscriptionStatusListener = new IEventListener()
		{
			@Override
			public void handleEvent(Event e)
			{
				Stage st = stage;
				setStage(null);
				setStage(st);
			}
		};
		mapSettingsChangedHandler = new IEventListener()
		{
			@Override
			public void handleEvent(Event e)
			{
				updateRoute();
			}
		};

		stageGpsLoadedHandler = new StageGpsLoadedHandler();
		routeEmptyHandler = new RouteEmptyHandler();
		routeLoadedHandler = new RouteLoadedHandler();
		routeUnloadedHandler = new RouteUnloadedHandler();
	}

	@Override
	public void setStage(Stage stage)
	{
		// Setting the same stage again does nothing, which is why the subscription listener passes
		// null first to force a rebuild.
		if (this.stage == stage) return;
		// Teardown uses this.stage before super.setStage replaces it, so listeners come off the
		// same stage and course they were added to.
		if (this.stage != null)
		{
			removeAllAnnotations();
			removePolylines();
			this.stage.removeEventListener("Stage_GpsLoaded", stageGpsLoadedHandler);
			this.stage.course.removeEventListener("Course_RouteEmpty", routeEmptyHandler);
			this.stage.course.removeEventListener("Course_RouteLoaded", routeLoadedHandler);
			this.stage.course.removeEventListener("Course_RouteUnloaded", routeUnloadedHandler);
			stopRouteTimer();
			removeImageView();
			followRiders = false;
			pendingZoomToCourse = false;
			optionsButton.setVisibility(INVISIBLE);
			Tracker.getInstance().removeEventListener("Tracker_SubscriptionPurchaseUpdated", subscriptionStatusListener);
		}

		super.setStage(stage);

		if (this.stage != null)
		{
			// The options button stays disabled and the map hidden until routeLoaded shows them.
			enableOptionsButton(false);
			mapView.setVisibility(INVISIBLE);

			if (this.stage.tour.userCanSeeRoutes)
			{
				if (mapsAreAllowed())
				{
					mapsHiddenLabel.setVisibility(INVISIBLE);
					// The message text is chosen now but stays hidden unless the last branch below
					// shows it.
					messageLabel.setText(this.stage.tour.getPropertyBoolean("hasRoutes") ? R.string.route_not_available : R.string.tour_does_not_have_routes);
					// Picks one of five states: route and map both ready, route known to be empty,
					// a hidden two-point route, route still loading, or a tour without routes.
					if ((this.stage.course.getRoute() != null) && (getMap() != null))
					{
						progressView.setVisibility(INVISIBLE);
						messageLabel.setVisibility(INVISIBLE);
						routeLoaded();
					}
					else if (this.stage.course.routeLoadedButEmpty)
					{
						routeTimerFired();
					}
					else if (bailBecauseWeHaveTwoPointRoute())
					{
						routeTimerFired();
					}
					else if (this.stage.tour.getPropertyBoolean("hasRoutes"))
					{
						progressView.setVisibility(VISIBLE);
						messageLabel.setVisibility(INVISIBLE);
						startRouteTimer();

						// If we have bounds, and the route is still loading,
						// show the map and zoom to course.
						if (!this.stage.course.bounds.isEmpty())
						{
							mapView.setVisibility(VISIBLE);
							// When no zoom happened, such as while the view is GONE, the map is
							// hidden again.
							if (!zoomToCourse(false))
							{
								mapView.setVisibility(INVISIBLE);
							}
						}
					}
					else
					{
						progressView.setVisibility(INVISIBLE);
						messageLabel.setVisibility(VISIBLE);
					}
					// Listeners are added in every maps-allowed branch, so a route that finishes
					// loading later still reaches routeLoaded.
					this.stage.addEventListener("Stage_GpsLoaded", stageGpsLoadedHandler);
					this.stage.course.addEventListener("Course_RouteEmpty", routeEmptyHandler);
					this.stage.course.addEventListener("Course_RouteLoaded", routeLoadedHandler);
					this.stage.course.addEventListener("Course_RouteUnloaded", routeUnloadedHandler);
				}
				else
				{
					mapsHiddenLabel.setVisibility(VISIBLE);
					progressView.setVisibility(INVISIBLE);
					messageLabel.setVisibility(INVISIBLE);
					// routeLoaded is still called here, and its own guards decide what is drawn.
					routeLoaded();
				}

				Tracker.getInstance().addEventListener("Tracker_MapSettingsChanged", mapSettingsChangedHandler);
			}
			else
			{
				mapsHiddenLabel.setVisibility(INVISIBLE);
				progressView.setVisibility(INVISIBLE);
				messageLabel.setVisibility(VISIBLE);
				messageLabel.setText(StringHelper.getEmptyTextForUnavailableRoutes());
			}

			Tracker.getInstance().addEventListener("Tracker_SubscriptionPurchaseUpdated", subscriptionStatusListener);
		}
	}

	/**
	 * Returns true only when the stage's route has exactly two points and the Tracker parameter
	 * hide_two_point_maps is true, which is its default when unset. updateLine, updateMarkers,
	 * gpsLoaded and animateRoute return early in that case.
	 */
	protected boolean bailBecauseWeHaveTwoPointRoute()
	{
		// 2 point routes aren't worth drawing; hide them unless the tour parameter says otherwise.

		if ((stage != null) && (stage.course.getRoute() != null) && stage.course.getRoute().length == 2)
		{
			Tracker tr = Tracker.getInstance();
			if (tr.getParamBooleanForKey("hide_two_point_maps", true))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	protected void routeTimerFired()
	{
		super.routeTimerFired();
	}

	/**
	 * Handler for Course_RouteEmpty, treated the same as the route timer running out.
	 */
	protected void routeEmpty()
	{
		routeTimerFired();
	}

	/**
	 * Returns early if the user can't see routes or the course route isn't loaded, and sends
	 * two-point routes to routeTimerFired. Otherwise it enables the options, stops the loading
	 * timer, draws line and markers, zooms to the course and places rider groups.
	 */
	@Override
	protected void routeLoaded()
	{
		if ((stage != null) && !stage.tour.userCanSeeRoutes)
		{
			return;
		}

		if ((stage != null) && !stage.course.routeIsLoaded())
		{
			return;
		}

		if (bailBecauseWeHaveTwoPointRoute())
		{
			routeTimerFired();
			return;
		}

		optionsButton.setVisibility(VISIBLE);
		enableOptionsButton(true);
		stopRouteTimer();

		progressView.setVisibility(INVISIBLE);
		messageLabel.setVisibility(INVISIBLE);
		mapView.setVisibility(VISIBLE);

		updateRoute();
		zoomToCourse(false); // will set followRiders to false
		gpsLoaded();
	}

	/**
	 * Redraws the route from start to finish over max(10, length / 5) seconds at ten ticks per
	 * second. Example: a 150-mile course takes 30 s, so percentEachTime is (0.1 / 30) * 100 ≈
	 * 0.333% and the draw passes 100% after about 300 ticks. A 30-mile course is clamped to 10 s
	 * at 1% per tick.
	 */
	public void animateRoute()
	{
		if ((stage == null) || (getMap() == null) || bailBecauseWeHaveTwoPointRoute())
		{
			return;
		}

		if (animating)
		{
			return;
		}

		animating = true;
		double seconds = stage.course.length / 5.;
		seconds = Math.max(10.0, seconds);
		haveDrawn10 = false;
		haveDrawn5 = false;
		haveDrawn3 = false;
		haveDrawn1 = false;
		percentEachTime = (.1f / seconds) * 100.0;
		// Starting at one step rather than zero means the first tick already draws a short piece.
		animationPercent = percentEachTime;

		// Everything is cleared so markers appear only as the drawn line reaches them.
		removeAllAnnotations();
		removePolylines();

		TaskUtils.ITask task = new TaskUtils.ITask()
		{
			@Override
			public void run()
			{

				// The timer cancels itself once animating has been cleared elsewhere.
				if (!animating)
				{
					animationTimer.cancel();
					animationTimer = null;
					return;
				}

				if (waitingForPopup)
				{
					return;
				}

				// Each tick removes and redraws all lines from 0 up to the new distance rather
				// than adding one piece.
				removePolylines();

				CoursePoint[] route = stage.course.getRoute();

				// Distance along the course reached on this tick, in the same units as
				// course.length.
				double draw = (stage.course.length * animationPercent) / 100.;

				int width = 5;
				if (hasMapLineColor())
				{
					width = 7;
				}

				if (userMapRouteColorIsSet())
					addPolyline(route, getUserMapRouteColor(), width, draw);
				else
					addPolyline(route, getMapRouteColor(), width, draw);

				drawSegments(width, draw);
				drawClimbs(width, draw);

				if (hasMapLineColor())
				{
					addPolyline(route, getMapLineColor(), 1, draw);
				}

				// A red piece over the last 0.1 of the drawn distance marks the head of the line.
				addPolyline(Color.RED, width, draw - .1, draw);

				// A marker is created the first time the drawn distance passes it, and
				// findCourseMarkerAnnotation keeps it from being added twice.
				for (int i = 0; i < stage.course.markers.size(); i++)
				{
					CourseMarker courseMarker = stage.course.markers.get(i);
					if (courseMarker.location.distance <= draw)
					{
						CourseMarkerAnnotation a = findCourseMarkerAnnotation(courseMarker);
						if (a == null)
						{
							a = new CourseMarkerAnnotation(courseMarker);
							addAnnotationToArray(a, courseMarkers);
							final CourseMarkerAnnotation cma = a;
							final AnnotMapObject amo = (AnnotMapObject) cma.mapObject;

							// The info window stays up for 1500 ms and pauses the animation until
							// the delayed task hides it.
							amo.marker.showInfoWindow();
							waitingForPopup = true;
							TaskUtils.ITask task = new TaskUtils.ITask()
							{
								@Override
								public void run()
								{
									amo.marker.hideInfoWindow();
									waitingForPopup = false;
								}
							};
							TaskUtils.runTaskInMainThread(task, 1500);

							// On the final tick the finish waits until the popup closes. A later
							// tick finds the marker already present and completes.
							if (animationPercent > 100.)
							{
								return;
							}
						}
					}
				}

				// Past 100% the timer stops, and the normal full route, markers and rider groups
				// replace the animation drawing.
				if (animationPercent > 100.)
				{
					animating = false;
					animationTimer.cancel();
					animationTimer = null;
					updateRoute();
					updateMarkers();
					gpsLoaded();
				}
				else
				{
					animationPercent += percentEachTime;
				}
			}
		};

		// Both the first delay and the interval are 100 ms; ten ticks per second match the 0.1 in
		// percentEachTime.
		long interval = (long) (1000 / 10.0);
		animationTimer = TaskUtils.runTaskInMainThread(task, interval, interval);
	}

	@Override
	protected void updateRoute()
	{
		updateLine();
		updateMarkers();
	}

	private void updateLine()
	{
		if (getMap() == null)
		{
			return;
		}

		if (bailBecauseWeHaveTwoPointRoute())
		{
			return;
		}

		// Old polylines are removed even when no stage is set, leaving an empty map.
		removePolylines();

		if (stage != null)
		{
			// Reset so the neutral-start marker appears only when this redraw found a neutral
			// section.
			neutralStart = null;
			neutralStartLine = null;

			CoursePoint[] route = stage.course.getRoute();
			if (route != null && route.length >= 2)
			{
				// The route is 7 wide when a 1-wide line in the map line colour is drawn over it,
				// and 5 otherwise.
				int width = 5;
				if (hasMapLineColor())
				{
					width = 7;
				}

				CoursePoint[] neutral = stage.course.neutral;
				if (neutral != null && neutral.length >= 2)
				{
					neutralStart = addPolyline(neutral, ResourceUtils.getColor(R.color.map_neutral_color), width);
					if (hasMapLineColor())
					{
						neutralStartLine = addPolyline(stage.course.neutral, getMapLineColor(), 1);
					}
				}

				// Polylines are added in this order: neutral section, route, segments, climbs,
				// then the thin line last.
				if (userMapRouteColorIsSet())
					addPolyline(route, getUserMapRouteColor(), width);
				else
					addPolyline(route, getMapRouteColor(), width);

				if (getDrawSegments())
					drawSegments(width);

				if (getDrawClimbs())
					drawClimbs(width);

				if (hasMapLineColor())
				{
					addPolyline(route, getMapLineColor(), 1);
				}
			}
		}
	}

	/**
	 * Overload with no distance limit.
	 */
	private void drawSegments(int width)
	{
		drawSegments(width, Double.MAX_VALUE);
	}

	/**
	 * Draws each segment with a positive segmentLength as one polyline in the segment colour, from
	 * its marker's distance to that distance plus the length.
	 */
	private void drawSegments(int width, double draw)
	{
		for (int i = 0; i < stage.course.segments.size(); i++)
		{
			CourseMarker courseMarker = stage.course.segments.get(i);
			double length = courseMarker.segmentLength;
			if (length > 0)
			{
				double start = courseMarker.location.distance;
				double end = start + length;
				if (start < end)
				{
					addPolyline(ResourceUtils.getColor(R.color.map_segment_color), width, start, end);
				}
			}
		}
	}

	private void drawClimbs(int width)
	{
		drawClimbs(width, Double.MAX_VALUE);
	}

	/**
	 * Colours each climb by grade in quarter-mile pieces from climbStartDistance to the marker's
	 * distance, clipped at draw. Example: a climb from 10.0 to 10.6 gives pieces 10.0–10.25,
	 * 10.25–10.5 and 10.5–10.6. With draw 10.3, the second becomes 10.25–10.3 and the third is
	 * skipped because its start is not below its end.
	 */
	private void drawClimbs(int width, double draw)
	{
		final double delta = .25; // Draw in 1/4 mile increments.
		// The Tracker setting picks between the two gradient colour scales in ProfileView.
		boolean useASOColors = Tracker.getInstance().getUseAsoGradientColors();

		for (int i = 0; i < stage.course.climbs.size(); i++)
		{
			CourseMarker climb = stage.course.climbs.get(i);
			double climbLength = climb.climbLength;
			if (climbLength > 0)
			{
				double position = climb.climbStartDistance;
				while (position < climb.location.distance)
				{
					double start = position;
					double end = position + delta;
					end = Math.min(end, climb.location.distance);
					end = Math.min(end, draw);
					if (start < end)
					{
						double grade = stage.course.gradeBetween(start, end);
						int color;
						if (useASOColors)
						{
							color = ProfileView.asoGradientColor(grade);
						}
						else
						{
							color = ProfileView.ttGradientColor(grade);
						}
						addPolyline(color, width, start, end);
					}
					position += delta;
				}
			}
		}
	}

	/**
	 * Builds a polyline for course distances start to end. It uses the interpolated point at
	 * start, every route point after start up to the last one before end, then the interpolated
	 * point at end. Example: if indexBeforeDistance gives 3 for start and 7 for end, route[4..7]
	 * fill the middle and the array holds 6 points.
	 */
	private void addPolyline(int color, int width, double start, double end)
	{
		CoursePoint[] route = stage.course.getRoute();
		CoursePoint startPt = stage.course.coursePointAtDistance(start);
		CoursePoint endPt = stage.course.coursePointAtDistance(end);

		// The first route point after the start distance.
		int startIndex = stage.course.indexBeforeDistance(start) + 1;

		// But points at indexBeforeDistance(endDistance) _will_ be included.

		int endIndex = stage.course.indexBeforeDistance(end);

		int len = endIndex - startIndex + 1;
		CoursePoint[] range = new CoursePoint[len + 2];
		range[0] = startPt;

		for (int i = 0; i < len; i++)
		{
			range[i + 1] = route[startIndex + i];
		}
		range[len + 1] = endPt;

		addPolyline(range, color, width);
	}

	/**
	 * Rebuilds every marker from scratch. removeAllAnnotations also clears the rider groups, which
	 * gpsLoaded adds back.
	 */
	private void updateMarkers()
	{
		if (bailBecauseWeHaveTwoPointRoute())
		{
			return;
		}

		removeAllAnnotations();

		if (stage == null)
		{
			return;
		}

		// A neutral start gets its own marker at the first neutral point, and the course start
		// marker below is swapped for an official-start one.
		if (neutralStart != null)
		{
			CourseMarker cm = new CourseMarker();
			cm.type = "neutral_start";
			cm.name = ResourceUtils.getResourceString(R.string.intermediate_neutral_start);
			cm.location = stage.course.neutral[0];
			BaseAnnotation a = new CourseMarkerAnnotation(cm);
			a.suppressDetails = true;
			addAnnotationToArray(a, courseMarkers);
		}

		for (int i = 0; i < stage.course.markers.size(); i++)
		{
			CourseMarker cm = stage.course.markers.get(i);
			// Segment markers are listed only while segments are drawn; every other marker is
			// always listed.
			if (!cm.isSegment() || getDrawSegments())
			{
				if ((neutralStart != null) && cm.isStart())
				{
					CourseMarker c = new CourseMarker();
					c.type = "start";
					c.name = ResourceUtils.getResourceString(R.string.intermediate_official_start);
					c.location = cm.location;
					BaseAnnotation an = new CourseMarkerAnnotation(c);
					an.suppressDetails = true;
					addAnnotationToArray(an, courseMarkers);
				}
				else
				{
					BaseAnnotation a = new CourseMarkerAnnotation(cm);
					addAnnotationToArray(a, courseMarkers);
				}
			}
		}

		// To-go markers are placed only on courses longer than 50 km. Course distances here are in
		// miles, so each km value is converted before it is compared or subtracted.
		if (getShowToGoMarkers())
		{
			if (stage.course.length > Conversions.kilometersToMiles(50))
			{
				addToGoMarkerAtKM("10k", 10);
				addToGoMarkerAtKM("3k", 3);
				addToGoMarkerAtKM("5k", 5);
				addToGoMarkerAtKM("1k", 1);
			}
		}
	}

	/**
	 * Adds a detail-free marker km kilometres before the finish. Example: on a 100-mile course,
	 * "10k" sits at 100 − 6.21 ≈ 93.79 miles.
	 */
	private void addToGoMarkerAtKM(String type, double km)
	{
		CourseMarker cm = new CourseMarker();
		cm.type = type;
		cm.location = stage.course.coursePointAtDistance(stage.course.length - Conversions.kilometersToMiles(km));
		BaseAnnotation a = new CourseMarkerAnnotation(cm);
		a.suppressDetails = true;
		addAnnotationToArray(a, courseMarkers);
	}

	/**
	 * Always clears followRiders. Returns false with nothing moved when there is no stage or the
	 * bounds are empty, and defers the zoom while the view is GONE.
	 */
	@Override
	protected boolean zoomToCourse(boolean animate)
	{
		followRiders = false;
		if (stage != null && !stage.course.bounds.isEmpty())
		{
			if (getVisibility() == View.GONE)
			{
				pendingZoomToCourse = true;
				return false;
			}
			return zoomToBounds(stage.course.bounds, animate);
		}
		return false;
	}

	/**
	 * Calls that don't change visibility are ignored, so a pending zoom runs only on a real change
	 * to VISIBLE.
	 */
	@Override
	public void setVisibility(int v)
	{
		int oldVis = super.getVisibility();
		if (v == oldVis)
			return;

		super.setVisibility(v);

		if (v == View.VISIBLE)
		{
			if (pendingZoomToCourse)
			{
				pendingZoomToCourse = false;

				// The deferred zoom runs 100 ms later on the main thread, without animation.
				TaskUtils.ITask task = new TaskUtils.ITask()
				{
					@Override
					public void run()
					{
						zoomToBounds(stage.course.bounds, false);
					}
				};
				TaskUtils.runTaskInMainThread(task, 100);
			}
		}
	}

	/**
	 * Points the camera at the rider groups of a live or replaying stage that isn't a time trial.
	 * followRiders is set before the map check, so later gpsLoaded calls keep following. With
	 * canDoBounds the camera fits every group plus the course points 0.25 ahead and behind it,
	 * padded by scale(100). Without it, only the centre of the groups is used and the zoom stays
	 * as it is.
	 */
	private void fitRiders(boolean canDoBounds)
	{
		if (stage == null)
			return;
		if (stage.isTimeTrial())
			return;
		if (!stage.getIsLive() && !stage.replayActive)
			return;

		followRiders = true;

		GoogleMap map = getMap();
		if (map == null)
			return;
		if (stage != null && stage.riderGroups.size() > 0)
		{
			if (canDoBounds)
			{
				LatLngBounds bounds = null;
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (RiderGroup rg : stage.riderGroups)
				{
					builder.include(new LatLng(rg.location.latitude, rg.location.longitude));
					GpsPoint west = stage.course.coursePointAtDistance(rg.location.distance + 0.25);
					builder.include(new LatLng(west.latitude, west.longitude));

					GpsPoint east = stage.course.coursePointAtDistance(rg.location.distance - 0.25);
					builder.include(new LatLng(east.latitude, east.longitude));
				}
				try
				{
					bounds = builder.build();

					map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) scale(100)));
				}
				catch (Exception exc)
				{
					// The camera can't be moved yet; ignore.
				}
			}
			else
			{
				GpsBounds gpsBounds = new GpsBounds();
				for (RiderGroup rg : stage.riderGroups)
				{
					gpsBounds.addGpsPoint(rg.location);

				}
				try
				{
					map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(gpsBounds.centerLatitude, gpsBounds.centerLongitude)));
				}
				catch (Exception exc)
				{
					// The camera can't be moved yet; ignore.
				}
			}
		}
	}

	@Override
	protected void resetListIndexes()
	{
		super.resetListIndexes();
		trackRidersIndex = -1;
		showSegmentsIndex = -1;
		drawClimbsIndex = -1;
		pauseLiveCoverageIndex = -1;
		showProfileIndex = -1;
		colorResetIndex = -1;
		colorPickerIndex = -1;
		animateRouteIndex = -1;
	}

	@Override
	protected View.OnClickListener getOptionsClickListener()
	{
		return new StageOnClickListener();
	}

	private void routeUnloaded()
	{
	}

	/**
	 * Tracking is offered only for a stage that isn't a time trial, is live or replaying, and has
	 * distance both covered and left to go.
	 */
	boolean canTrackRiders()
	{
		return (stage != null) && (stage.getIsLive() || stage.replayActive) && (stage.distanceCovered > 0) && (stage.distanceToGo > 0) && !stage.isTimeTrial();
	}

	/**
	 * Adds a list item and marks it disabled when enabled is false.
	 */
	private BaseArrayAdapterItem addItem(ArrayList<BaseArrayAdapterItem> items, String s, boolean enabled)
	{
		BaseArrayAdapterItem i = new BaseArrayAdapterItem(s);
		if (!enabled)
			i.isDisabled = true;
		items.add(i);
		return i;
	}


	/**
	 * Opens a colour picker whose OK button stores the chosen colour as the user route colour;
	 * cancel only dismisses it.
	 */
	private void handleColorPicker() {
		new ColorPickerDialog.Builder(getContext())
				.setTitle("ColorPicker Dialog")
				.setPreferenceName("MyColorPickerDialog")
				.setPositiveButton(ResourceUtils.getResourceString(R.string.alert_button_okay),
						new ColorEnvelopeListener() {
							@Override
							public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
								setUserMapRouteColor(envelope.getColor());
							}
						})
				.setNegativeButton(ResourceUtils.getResourceString(R.string.alert_button_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						})
				.attachAlphaSlideBar(true)
				.attachBrightnessSlideBar(true)
				.setBottomSpace(12) // set a bottom space between the last slidebar and buttons.
				.show();
	}

	private DialogInterface.OnClickListener stageListClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The list dialog is closed before any action runs.
			dialog.cancel();

			// Base class handlers see the tap first and return true when it was one of their
			// items.
			if (handleShowCourse(which))
			{
				return;
			}

			if (handleMapTypes(which))
			{
				return;
			}

			if (handleShowToGoMarkers(which))
			{
				return;
			}

			// The track item toggles: it either stops following or starts with a full bounds fit.
			if (which == trackRidersIndex)
			{
				if (followRiders)
				{
					followRiders = false;
				}
				else
				{
					fitRiders(true);
				}
			}
			else if (which == showSegmentsIndex)
			{
				setDrawSegments(!getDrawSegments());
			}
			else if (which == drawClimbsIndex)
			{
				setDrawClimbs(!getDrawClimbs());
			}
			else if (which == pauseLiveCoverageIndex)
			{
				ReplayStartFragment replay = new ReplayStartFragment();
				replay.setStage(stage);
				replay.popOnStart = true;
				getFragment().pushFragment(replay);
			}
			else if (which == colorPickerIndex)
			{
				handleColorPicker();
			}
			else if (which == colorResetIndex)
			{
				resetUserMapRouteColor();
			}
			else if (which == showProfileIndex)
			{
				dispatchEvent(ShowProfile);
			}
			else if (which == animateRouteIndex)
			{
				// Route animation is refused with an alert when the tour doesn't allow it.
				if (!Tracker.getInstance().tour.userCanSeeRouteAnimation)
				{
					Alert.showAlert(getContext(), StringHelper.getEmptyTextForUnavailableSubRequired());
					return;
				}
				animateRoute();
			}
		}
	};

	/**
	 * Syncs rider-group annotations with stage.riderGroups for live or replaying stages of type
	 * "stage". It adds groups that have a positive distance and no annotation. It removes
	 * annotations whose group has left the list or sits at distance 0, then repositions all
	 * annotations.
	 */
	private void gpsLoaded()
	{
		if (bailBecauseWeHaveTwoPointRoute())
		{
			return;
		}

		if (stage == null)
		{
			return;
		}

		if (!stage.type.equals("stage"))
		{
			return;
		}

		if (stage.isTimeTrial())
			return;

		// Refresh while live or replaying, and once more after the stage stops being live;
		// a stale stage keeps a static map.

		if (!stage.getIsLive() && !stage.replayActive && !lastGpsLoadedWasLive)
		{
			return;
		}

		// Recording liveness limits the extra refresh after a stage stops being live to one call:
		// the next call sees false and returns.
		lastGpsLoadedWasLive = stage.getIsLive();

		for (int i = 0; i < stage.riderGroups.size(); i++)
		{
			RiderGroup rg = stage.riderGroups.get(i);
			float dist = (float) rg.location.distance;
			RiderGroupAnnotation a = findRiderGroupAnnotation(rg);
			if (a == null && dist > 0)
			{
				a = new RiderGroupAnnotation(rg);
				addAnnotationToArray(a, riderGroups);
			}
		}

		// Removals are gathered first so riderGroups isn't changed while it is being walked.
		List<RiderGroupAnnotation> unusedRiderGroups = new ArrayList<RiderGroupAnnotation>();
		for (int i = 0; i < riderGroups.size(); i++)
		{
			RiderGroupAnnotation a = (RiderGroupAnnotation) riderGroups.get(i);
			RiderGroup rg = a.riderGroup;
			float dist = (float) rg.location.distance;
			if (!stage.riderGroups.contains(rg) || dist == 0)
			{
				unusedRiderGroups.add(a);
			}
		}

		for (int i = 0; i < unusedRiderGroups.size(); i++)
		{
			removeAnnotationFromArray(unusedRiderGroups.get(i), riderGroups);
		}

		positionAnnotations();

		// While following, only the centre moves and the current zoom is kept.
		if (followRiders)
		{
			fitRiders(false);
		}
	}

	/**
	 * Lookup compares by reference, so a new RiderGroup object for the same group gets a new
	 * annotation.
	 */
	private RiderGroupAnnotation findRiderGroupAnnotation(RiderGroup rg)
	{
		for (int i = 0; i < riderGroups.size(); i++)
		{
			RiderGroupAnnotation a = (RiderGroupAnnotation) riderGroups.get(i);
			if (a.riderGroup == rg)
				return a;
		}
		return null;
	}

	/**
	 * Also compares by reference, which animateRoute relies on to add each course marker once.
	 */
	private CourseMarkerAnnotation findCourseMarkerAnnotation(CourseMarker cm)
	{
		for (int i = 0; i < courseMarkers.size(); i++)
		{
			CourseMarkerAnnotation a = (CourseMarkerAnnotation) courseMarkers.get(i);
			if (a.courseMarker == cm)
				return a;
		}
		return null;
	}

	/**
	 * Also clears this class's rider-group list.
	 */
	@Override
	protected void removeAllAnnotations()
	{
		super.removeAllAnnotations();
		removeAllAnnotationsFromArray(riderGroups);
	}

	@Override
	protected GoogleMap.OnInfoWindowClickListener getInfoClickListener()
	{
		return new StageInfoClickListener();
	}


	/**
	 * Builds the options list on every tap and gives each index the position its item takes. Each
	 * "-" separator also takes a position, so i is advanced past it to keep indexes aligned with
	 * which.
	 */
	private class StageOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
			resetListIndexes();

			int i = 0;
			if (includeShowProfileOption)
			{
				showProfileIndex = i++;
				items.add(new BaseArrayAdapterItem(getMenuString(R.string.show_course_profile)));
				items.add(new BaseArrayAdapterItem("-"));
				i++; // skip the separator
			}

			if (includeTrackRiders)
			{
				// The stop item is always enabled; the start item is disabled unless
				// canTrackRiders is true.
				if (followRiders)
				{
					items.add(new BaseArrayAdapterItem(getMenuString(R.string.map_stop_track_riders)));
				}
				else
				{
					addItem(items, getMenuString(R.string.map_track_riders), canTrackRiders());
				}
				trackRidersIndex = i++;
			}

			// Base class helpers add their items at position i and return the next free position.
			i = addShowCourse(items, i);

			items.add(new BaseArrayAdapterItem(getMenuString(R.string.map_show_animation)));
			animateRouteIndex = i++;

			i = addMapTypes(items, i);

			i = addShowToGoMarkers(items, i);

			// Only one segment toggle is shown. It is labelled by the first of cobbles, gravel or
			// dirt the course has, and any other segment type uses the dirt wording.
			if (stage.course.hasSegmentsOfType("cobbles"))
			{
				items.add(new BaseArrayAdapterItem(getMenuString(getDrawSegments() ? R.string.hide_cobbles_segments : R.string.show_cobbles_segments)));
				showSegmentsIndex = i++;
			}
			else if (stage.course.hasSegmentsOfType("gravel"))
			{
				items.add(new BaseArrayAdapterItem(getMenuString(getDrawSegments() ? R.string.hide_gravel_segments : R.string.show_gravel_segments)));
				showSegmentsIndex = i++;
			}
			else if (stage.course.hasSegmentsOfType("dirt"))
			{
				items.add(new BaseArrayAdapterItem(getMenuString(getDrawSegments() ? R.string.hide_dirt_segments : R.string.show_dirt_segments)));
				showSegmentsIndex = i++;
			}
			else if (stage.course.segments.size() > 0)
			{
				items.add(new BaseArrayAdapterItem(getMenuString(getDrawSegments() ? R.string.hide_dirt_segments : R.string.show_dirt_segments)));
				showSegmentsIndex = i++;
			}

			items.add(new BaseArrayAdapterItem(getMenuString(getDrawClimbs() ? R.string.profile_hide_gradients : R.string.profile_show_gradients)));
			drawClimbsIndex = i++;

			if (StyleManager.instance.booleanForKeyWithDefault(StyleManager.IncludeSelectRouteColor, StyleManager.IncludeSelectRouteColor_Default))
			{
				items.add(new BaseArrayAdapterItem(getMenuString(R.string.map_options_route_color)));
				colorPickerIndex = i++;

				// The reset item appears only once a user colour has been set.
				if (userMapRouteColorIsSet())
				{
					items.add(new BaseArrayAdapterItem(getMenuString(R.string.map_options_reset_route_color)));
					colorResetIndex = i++;
				}
			}

			if (includePauseLiveCoverage && StyleManager.instance.booleanForKeyWithDefault(StyleManager.IncludePauseLiveCoverage, StyleManager.IncludePauseLiveCoverage_Default))
			{
				items.add(new BaseArrayAdapterItem("-"));
				i++; // skip the separator
				items.add(new BaseArrayAdapterItem(getMenuString(R.string.title_stage_data_replay)));
				pauseLiveCoverageIndex = i++;
			}

			Alert.showListDialog(getContext(), null, items, stageListClickListener);
		}
	}

	/**
	 * Course marker windows go to the base class handler first. A rider-group window opens a
	 * riders list for that group.
	 */
	private class StageInfoClickListener implements GoogleMap.OnInfoWindowClickListener
	{
		@Override
		public void onInfoWindowClick(Marker marker)
		{
			if (handleCourseMarkerInfoClick(marker))
			{
				return;
			}

			BaseAnnotation annotation = annotationFromMarker(marker);
			if (annotation != null)
			{
				if (annotation instanceof RiderGroupAnnotation)
				{
					RiderGroupAnnotation ra = (RiderGroupAnnotation) annotation;

					RidersFragment riders = new RidersWithJerseysFragment();
					riders.setData(ra.riderGroup.riders);

					getFragment().pushFragment(riders);
				}
			}
		}
	}

	/**
	 * Each handler just forwards its event; setStage adds and removes these same instances.
	 */
	private class StageGpsLoadedHandler implements IEventListener
	{
		@Override
		public void handleEvent(Event e)
		{
			gpsLoaded();
		}
	}

	private class RouteEmptyHandler implements IEventListener
	{
		@Override
		public void handleEvent(Event e)
		{
			routeEmpty();
		}
	}

	private class RouteLoadedHandler implements IEventListener
	{
		@Override
		public void handleEvent(Event e)
		{
			routeLoaded();
		}
	}

	private class RouteUnloadedHandler implements IEventListener
	{
		@Override
		public void handleEvent(Event e)
		{
			routeUnloaded();
		}
	}
}
