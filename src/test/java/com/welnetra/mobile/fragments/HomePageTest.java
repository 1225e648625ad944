package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.activities.LiveTabActivity;
import com.welnetra.mobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * Home (path "home") for an unpaid user on the sample race, with MainActivity's Home flags: the
 * race calendar, the race data rows of today's stage, the featured rows and the news. Its rows
 * lead to their screens, to the browser, to the Live tab, and to the time machine's gate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
public class HomePageTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void homeShowsItsSectionsAndItsRowsLeadOn() throws Exception {
		app = RunningApp.start();
		app.openLink("home");
		app.waitFor("the news headlines", () -> app.shows("Dahl takes the lead in Valmont"));

		List<String> texts = app.visibleTexts();
		// The calendar: raceCountInHome 2 keeps the live race and the next one, and leaves the
		// finished Coast Classic to "Show All".
		int calendar = texts.indexOf("Race Calendar");
		assertEquals("Show All", texts.get(calendar + 1));
		assertEquals("Tour of the Three Valleys", texts.get(calendar + 2));
		assertEquals("LIVE", texts.get(calendar + 4));
		assertEquals("Lakes Grand Prix", texts.get(calendar + 5));
		assertFalse(app.shows("Coast Classic"));
		// The race data of today's stage, which has started: no start list, and no results row, as
		// the provisional results are not loaded without a purchase.
		int race = texts.indexOf("Tour of the Three Valleys • Valmont - Lac-Bleu");
		assertEquals(List.of("Course Description", "Course Map", "Course Profile", "Time Machine", "Featured",
				"Upgrades", "Buy Clara a Coffee", "World Bicycle Relief", "News"), texts.subList(race + 1, race + 10));
		assertEquals("Rojas and Hendriks in front on the road to Lac-Bleu", texts.get(race + 11));

		app.tap("Course Description");
		assertTrue(app.shows("The first road stage crosses two valleys."));
		back();

		app.tap("Upgrades");
		assertTrue(app.shows("Restore purchase"));
		back();

		app.tap("Time Machine");
		app.currentActivity().findViewById(R.id.replay_start_start_button).performClick();
		app.settle();
		AlertDialog gate = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(gate).getMessage().toString()
				.contains(RuntimeEnvironment.getApplication().getString(R.string.data_replay_requires_mega)));
		gate.dismiss();
		back();

		app.tap("World Bicycle Relief");
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.worldbicyclerelief.org", browser.getDataString());

		// The open race's calendar row leads to the Live tab.
		app.tap("Tour of the Three Valleys");
		assertTrue(app.currentActivity() instanceof LiveTabActivity);
	}

	private void back() {
		app.activity.findViewById(R.id.title_bar_view_left_side).performClick();
		app.settle();
	}
}
