package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The UCI teams-and-riders database: the tour's uciTeamsID (1002) is loaded as a second tour and
 * shown by category in the UCI tab, which the user has turned on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class UciTeamsTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void uciTabListsTheSecondToursTeamsAndRiders() throws Exception {
		RunningApp.settings().edit().putString("show_tab_uci", "true").commit();
		app = RunningApp.start();

		app.tapTab("UCI");
		app.waitFor("the UCI categories", () -> app.shows("All Teams"));
		assertTrue(app.shows("WorldTeams"));
		assertTrue(app.shows("ProTeams"));
		assertTrue(app.shows("Continental Teams"));

		// the continental team is only in tour 1002
		app.tap("Continental Teams");
		app.tap("Riders by Name");
		app.waitFor("the continental riders", () -> app.shows("Claes"));
		assertTrue(app.shows("Holm"));
		assertTrue(app.shows("Keller"));
		assertFalse(app.shows("Dahl"));
	}
}
