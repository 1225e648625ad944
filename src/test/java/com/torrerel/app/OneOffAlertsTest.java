package com.torrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.welnetra.mobile.model.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The one-off alerts of the app's start, each turned on by its param in the race's params: the
 * new-features question (Yes opens What's New), the Time Machine teaser, the Home page notice, the
 * race-list question, the server's message (alert_android) and info alert (info_alert_android,
 * whose OK shows its page); each shows once. The no-live-data notice stays off for a race with live
 * coverage. With show_updates_stopped_alert and show_updates_started_alert, the tracker's report that
 * live updates stopped shows a toast, and once that has faded the report that they started again
 * shows the next one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class OneOffAlertsTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void eachAlertItsParamTurnsOnShowsOnce() throws Exception {
		SampleParams.serveWith("alertUserAboutNewFeatures", "true", "alertUserAboutTimeMachine", "true",
				"alert_user_about_home_page", "true", "alert_user_about_no_live_data", "true",
				"showCalendarPromptAtFirstLaunch", "true", "alert_android", "Stage 2 starts an hour late.",
				"info_alert_android", "message|The route of stage 3 has changed.|url|{{server}}/social/index.html",
				"show_updates_stopped_alert", "true", "show_updates_started_alert", "true");
		app = RunningApp.start();
		app.waitFor("the start's alerts", () -> ShownDialogs.reading("race calendar") != null);
		app.settle();

		assertEquals(1, ShownDialogs.countReading("Welcome to Tour Tracker"));
		assertEquals(1, ShownDialogs.countReading("With the Time Machine you can replay any stage"));
		assertEquals(1, ShownDialogs.countReading("The Home page brings together today's stage"));
		assertEquals(1, ShownDialogs.countReading("Would you like to choose a race from the race calendar?"));
		assertEquals(1, ShownDialogs.countReading("Stage 2 starts an hour late."));
		assertEquals(1, ShownDialogs.countReading("The route of stage 3 has changed."));
		assertEquals(0, ShownDialogs.countReading("There is no live coverage"));

		ShownDialogs.press("The route of stage 3 has changed.", "OK");
		app.settle();
		Dialog page = ShownDialogs.reading("Close");
		assertNotNull(page);
		assertEquals(app.server.getBaseUrl().replaceAll("/$", "") + "/social/index.html",
				shadowOf(RunningApp.shownWebView(page.getWindow().getDecorView())).getLastLoadedUrl());

		ShownDialogs.press("Welcome to Tour Tracker", "Yes");
		app.waitFor("What's New", () -> app.shows("What's New"));
		assertTrue(app.currentActivity().getClass().getSimpleName().equals("MoreActivity"));

		Tracker.getInstance().dispatchEvent(Tracker.UpdatesHaveStopped);
		app.waitFor("the stopped toast", () -> app.shows("Live updates are paused."));
		app.waitFor("the toast to fade", () -> !app.shows("Live updates are paused."));
		Tracker.getInstance().dispatchEvent(Tracker.UpdatesHaveStarted);
		app.waitFor("the started toast", () -> app.shows("Live updates resumed."));
	}
}
