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
 * The gates an unpaid user meets on the Live tab: no groups and no commentary
 * without live coverage, the live video to buy (Play starts no video), the live videos
 * list behind an upgrade.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveUnpaidTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void meetsTheGates() throws Exception {
		app = RunningApp.start();
		app.openLink("live/groups");
		app.waitFor("the groups gate", () -> app.shows("Live coverage needs a PRO/TEAM upgrade"));
		assertFalse(app.shows("Breakaway"));

		app.openLink("live/plays");
		app.waitFor("the commentary gate", () -> app.shows("Live coverage needs a PRO/TEAM upgrade"));
		assertFalse(app.shows("Riders are signing on"));

		app.openLink("live/video");
		app.waitFor("the video to buy", () -> app.shows("Tap to buy live video"));
		app.openLink("live/video/play");
		assertNull(LiveScreen.startedActivity());
		app.settle();
		assertFalse(app.shows("Tap to start live video"));

		app.openLink("live/videos");
		app.waitFor("the videos gate", () -> app.shows("This content needs an upgrade"));
		assertFalse(app.shows("Rojas and Hendriks go clear"));
	}
}
