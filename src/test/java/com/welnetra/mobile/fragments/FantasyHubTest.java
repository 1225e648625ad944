package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The fantasy tab as an unpaid user meets it. Fantasy needs the TEAM (mega) upgrade, so the
 * hub lists its rows but a locked row opens the mega placeholder; the rider's fantasy star, the
 * fantasy chat (no registered team) and the chat tab (TEAM upgrade) stay shut as well.
 */
@RunWith(RobolectricTestRunner.class)
public class FantasyHubTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void unpaidUserMeetsTheTeamUpgradeGate() throws Exception {
		app = RunningApp.start();
		String needsUpgrade = app.activity.getString(R.string.fantasy_requires_mega);

		app.openLink("fantasy");
		for (String row : new String[] {"How to Play", "Fantasy Chat", "My Fantasy Team", "My Fantasy League", "Fantasy Standings"})
			assertTrue(row, app.shows(row));
		app.tap("Fantasy Standings");
		assertTrue(app.shows(needsUpgrade));
		assertFalse(app.shows("Col Chasers"));

		FantasyScreens.back(app);
		app.tap("Fantasy Chat");
		assertFalse(FantasyScreens.button(app, "Enter Chat Room").isEnabled());

		app.openLink("riders");
		app.tap("Teams");
		app.tap("Nordwind Cycling");
		app.tap("Erik Dahl");
		app.tapView(R.id.rider_item_fantasy);
		assertTrue(app.shows(needsUpgrade));
		assertEquals(0, Tracker.getInstance().tour.fantasyTeam.riders.size());

		app.openLink("chat");
		assertFalse(FantasyScreens.button(app, "Register for Chat").isEnabled());
		assertFalse(FantasyScreens.button(app, "Enter Chat Room").isEnabled());
	}
}
