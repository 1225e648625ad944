/*
 * Starts the app with the Tour Map tab switched on, opens the overview, statistics and tour map by
 * link, and checks their visible texts in order and the map's route lines; tearDown stops the app
 * whatever the test's outcome.
 */
package com.welnetra.mobile.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.activities.TourMapActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * The tour overview, first row of the Stages tab: the race preview, the race statistics worked out
 * from the stages, teams and riders, and the tour's route map, also shown by the Tour Map tab
 * (turned on in the user's settings): every stage's route drawn on the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TourOverviewTest {
	private RunningApp app;

	@After
	public void tearDown() {
		// Null when start threw, leaving nothing to stop.
		if (app != null)
			app.stop();
	}

	@Test
	public void overviewShowsPreviewStatisticsAndRouteMap() throws Exception {
		// commit stores the setting synchronously, before the app starts.
		RunningApp.settings().edit().putString("show_tab_tour_map", "true").commit();
		app = RunningApp.start();

		app.openLink("stages/preview");
		app.waitFor("the overview", () -> app.shows("Race Statistics"));
		List<String> texts = app.visibleTexts();
		assertEquals(Arrays.asList("Race Overview", "Race Preview", "Race Statistics", "Race Route", "Course Descriptions", "Course Maps",
				"Course Profiles"), texts.subList(0, 7));
		app.tap("Race Preview");
		assertTrue(app.visibleTexts().get(1).startsWith("Three days, three valleys: a short time trial in Valmont"));

		app.openLink("stages/preview/statistics");
		texts = app.visibleTexts();
		assertEquals("Race Statistics", texts.get(0));
		// Seven label and value pairs, taken as the 14 texts from "Stages" on; with 18.0 and 180.0
		// km in a 363.0 km total, the third stage is 165.0 km.
		assertEquals(Arrays.asList("Stages", "3", "Hilly stages", "1", "Mountain stages", "1", "Time trials", "1", "Shortest stage", "18.0 km",
				"Longest stage", "180.0 km", "Total distance", "363.0 km"), texts.subList(texts.indexOf("Stages"), texts.indexOf("Stages") + 14));
		assertEquals("5", texts.get(texts.indexOf("Categorised climbs") + 1));
		assertEquals("9", texts.get(texts.indexOf("Riders") + 1));

		app.openLink("tour_map");
		// Waits until the tour map activity is current, a shown TourMapView has its map, and some
		// route is drawn; the exact count is checked below.
		app.waitFor("the tour map", () -> app.currentActivity() instanceof TourMapActivity && mapView() != null
				&& mapView().getMap() != null && !mapView().polylines.isEmpty());
		assertEquals("Race Map", app.visibleTexts().get(0));
		assertEquals(View.VISIBLE, mapView().mapView.getVisibility());
		// one route line per stage
		assertEquals(3, mapView().polylines.size());
	}

	private TourMapView mapView() {
		return find(app.activity.getWindow().getDecorView());
	}

	private static TourMapView find(View view) {
		// isShown also needs every ancestor visible, so a map view in a hidden tab is passed over;
		// the search is depth first and returns the first match.
		if (view instanceof TourMapView && view.isShown())
			return (TourMapView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TourMapView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
