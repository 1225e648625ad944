package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.torrerel.app.RunningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A stage's schedule: the stage's schedule page shown in the app's web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StageScheduleTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void scheduleShowsTheStagesSchedulePage() throws Exception {
		app = RunningApp.start();

		app.openLink("stages/2/schedule");
		// The web view is found by searching the window's whole decor view.
		app.waitFor("the schedule", () -> RunningApp.shownWebView(app.activity.getWindow().getDecorView()) != null);
		assertEquals("Schedule", app.visibleTexts().get(0));
		String url = shadowOf(RunningApp.shownWebView(app.activity.getWindow().getDecorView())).getLastLoadedUrl();
		// The port is not fixed, so only the start and end of the URL are checked. The URL is the
		// failure message, so a mismatch prints it.
		assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/tours/1001/html/stage2schedule.html"));
	}
}
