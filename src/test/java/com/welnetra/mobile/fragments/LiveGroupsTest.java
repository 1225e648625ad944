/*
 * Two checks of rider groups. One runs the app as a PRO purchaser on the live groups screen and
 * opens the break. The other builds a group of fourteen riders in memory and reads the summary
 * text RiderGroupArrayAdapter makes for it, with no app started.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.adapters.RiderGroupArrayAdapter;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.RiderGroup;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.util.ResourceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/**
 * The groups on the road from the GPS feed (live/gps.xml: a break of two, the peloton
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
		// The groups arrive from the feed after the screen opens, so both must be shown before the
		// counts are read.
		app.waitFor("the groups", () -> app.shows("Breakaway") && app.shows("Peloton"));

		assertTrue(app.shows("2 riders"));
		assertTrue(app.shows("+3:20"));

		app.tap("Breakaway");
		app.waitFor("the riders of the break", () -> app.shows("Tom Hendriks") && app.shows("Mateo Rojas"));
		// A rider outside the break must not be listed among its riders.
		assertFalse(app.shows("Erik Dahl"));
	}

	@Test
	public void aBigGroupCountsOnlyTheRidersStillRacingPastItsTenNames() {
		// This test starts no app, so the application context is handed to ResourceUtils directly.
		ResourceUtils.context = RuntimeEnvironment.getApplication();
		RiderGroup chasers = new RiderGroup("Chasers");
		for (int i = 1; i <= 14; i++) {
			Rider rider = new Rider();
			rider.bib = "" + i;
			rider.fullName = "Rider " + i;
			rider.team = new Team();
			rider.team.code = "TVC";
			// the last two have left the race
			rider.dnfReported = i > 12;
			chasers.riders.add(rider);
		}
		// Of fourteen riders, bibs 1 to 10 are listed one per line; of the four left over, 13 and
		// 14 have left the race, so the tail counts 2 riders.
		String text = new RiderGroupArrayAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>()).getRidersString(chasers);
		assertTrue(text, text.startsWith("#1 Rider 1 (TVC)\n"));
		assertTrue(text, text.endsWith("#10 Rider 10 (TVC)\n+ 2 riders"));
	}
}
