package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 6: the groups on the road from the GPS feed (live/gps.xml: a break of two, the peloton
 * 3:20 behind); a group opens its riders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveGroupsTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void listsTheGroupsAndOpensTheBreak() throws Exception {
		RunningApp.settings().edit().putString("pro_yearly_purchased", "true").commit();
		app = RunningApp.start();
		app.openLink("live/groups");
		app.waitFor("the groups", () -> app.shows("Breakaway") && app.shows("Peloton"));

		assertTrue(app.shows("2 riders"));
		assertTrue(app.shows("+3:20"));

		app.tap("Breakaway");
		app.waitFor("the riders of the break", () -> app.shows("Tom Hendriks") && app.shows("Mateo Rojas"));
		assertFalse(app.shows("Erik Dahl"));
	}
}
