/*
 * Opens the standings path of tour 1003, accepts the alert that opening raises, and waits until
 * the tracker holds that tour and the results list shows. It then checks the screen's activity,
 * that there is no stages entry, the first rows of the results list, and the first rows of the
 * general classification.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.activities.OneDayStandingsActivity;
import com.welnetra.mobile.model.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * The standings of a one-day race with intermediate jerseys (the Coast Classic): the path
 * "standings" leads to its Results tab (one_day_standings), which lists each classification's
 * winner from its standings and opens the classification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class OneDayStandingsTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void oneDayRaceShowsItsResultsTab() throws Exception {
		app = RunningApp.start();
		app.openLink("tour/1003/standings");
		// The latest alert is taken to be the one this link raised; pressing its positive button
		// lets the tour switch go ahead.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Both checks are needed: the text alone does not show which tour is loaded, and the tour
		// alone does not show that the list is drawn.
		app.waitFor("the Coast Classic's results", () -> Tracker.getInstance().tour != null && Tracker.getInstance().tour.tour_id == 1003
				&& app.shows("Sprint classification"));

		assertEquals(OneDayStandingsActivity.class, app.currentActivity().getClass());
		assertFalse(app.shows("Stages"));
		List<String> texts = app.visibleTexts();
		// The list starts with the tab label, then each classification's name followed by its
		// winner's name.
		assertEquals(List.of("Results", "General classification", "Tom Hendriks", "Sprint classification", "Sam Whitfield"),
				texts.subList(0, 5));

		app.tap("General classification");
		// Each row reads rank, rider, "#bib • team", then a time; the second rider, on the same
		// time, shows "s.t." instead of a gap.
		assertEquals(List.of("General classification", "1", "Tom Hendriks", "#1 • Alpina Racing", "4:52:10", "2", "Sam Whitfield",
				"#11 • Nordwind Cycling", "s.t."), app.visibleTexts().subList(0, 9));
	}
}
