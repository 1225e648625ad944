/*
 * Starts the app with the live video pass marked bought and a country code of AQ, then checks the
 * Live tab's sub-tab labels and that the play path launches no activity. With the pass bought, the
 * country code is what differs from LiveVideoTest, which uses FR and gets the Video tab.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.torrerel.app.RunningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The live video's geo check: a phone whose country the params block (video_blocked_countries) gets no
 * live video tab, and live/video/play starts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveVideoGatesTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void aBlockedCountryGetsNoVideo() throws Exception {
		RunningApp.settings().edit().putString("live_video_pass_purchased", "true").putString("countryCode", "AQ").commit();
		app = RunningApp.start();
		app.openLink("live");
		// Waiting until "Commentary" is listed means the tab bar is filled, so the missing "Video"
		// below is not just an empty list.
		app.waitFor("the live tabs", () -> LiveScreen.tabLabels(app).contains("Commentary"));
		assertFalse(LiveScreen.tabLabels(app).contains("Video"));

		app.openLink("live/video/play");
		// Null here means the play path queued no started activity at all.
		assertNull(LiveScreen.startedActivity());
	}
}
