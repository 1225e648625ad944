package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The live commentary of today's stage (plays/stage2plays.xml), with the distance to go
 * (given in miles) in km, and a rider's name that opens the rider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivePlaysTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void showsTheCommentaryWithRiderLinks() throws Exception {
		RunningApp.settings().edit().putString("pro_yearly_purchased", "true").commit();
		app = RunningApp.start();
		app.openLink("live/plays");
		app.waitFor("the commentary", () -> app.shows("Riders are signing on in Valmont"));

		assertTrue(app.shows("165.0 km to go"));
		assertTrue(app.shows("Intermediate sprint"));

		LiveScreen.tapLink(app, "Sam Whitfield leads the peloton", "Sam Whitfield");
		app.waitFor("the rider", () -> app.shows("Nordwind Cycling") && app.shows("Bib number"));
	}
}
