/*
 * Drives the fantasy screens of a running app end to end, as a TEAM purchaser already registered
 * for tour 1001 as team 3. Each screen is reached with RunningApp taps, checked with
 * FantasyScreens.showsInOrder, and left with FantasyScreens.back, so the number of backs after
 * each block must match how deep its taps went. The one test shares a single app, so every step
 * starts on the screen the step before it left open.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Past the TEAM upgrade, for a player whose registered team is "Lanterne Rouge" (team 3 in
 * the sample standings): the race's fantasy standings, league, stage winners, best team and rider
 * and team statistics from results/fantasyCategories.xml, and the season standings, league,
 * average positions and race winners from the season file.
 */
@RunWith(RobolectricTestRunner.class)
public class FantasyStandingsTest {
	/**
	 * Held in a field so tearDown can stop the app even when an assertion fails midway; it stays
	 * null if start throws.
	 */
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void standingsLeaguesSeasonAndStatistics() throws Exception {
		// The settings are committed before RunningApp.start so the app reads them at launch; the
		// tour_1001 keys give the registered team id 3 and the name the league screens look for.
		RunningApp.settings().edit()
				.putString("team_yearly_purchased", "true")
				.putString("fantasy_team_registered_tour_1001", "true")
				.putString("fantasy_registered_team_id_tour_1001", "3")
				.putString("fantasy_registered_team_name_tour_1001", "Lanterne Rouge")
				.putString("last_fantasy_hash", "b72e05")
				.commit();
		app = RunningApp.start();

		app.openLink("fantasy");
		app.tap("Fantasy Standings");
		// showsInOrder only needs each text to appear after the previous match, so other texts may
		// sit between them; here it fixes the ranking 90, 89, 75.
		assertTrue(FantasyScreens.showsInOrder(app, "Col Chasers", "90 pts", "Lanterne Rouge", "89 pts", "Valmont Velo", "75 pts"));
		FantasyScreens.back(app);

		app.tap("My Fantasy League");
		// The league screen opens with an alert; alert returns its message and dismisses it, and a
		// null result would mean no alert appeared.
		assertNotNull(FantasyScreens.alert(app));
		assertTrue(FantasyScreens.showsInOrder(app, "1", "Lanterne Rouge", "89 pts"));
		// The league lists only the registered team, so the leader of the full standings must be
		// absent.
		assertFalse(app.shows("Col Chasers"));
		FantasyScreens.back(app);

		app.tap("Stage Winners");
		app.tap("Col Chasers");
		assertTrue(FantasyScreens.showsInOrder(app, "Valmont - Valmont", "Col Chasers", "Lanterne Rouge", "Valmont Velo"));
		// Two backs: one leaves the stage's page, the other the stage winners list.
		FantasyScreens.back(app);
		FantasyScreens.back(app);

		// Scrolls the list to the Season Standings row so that it and the statistic rows tapped
		// next are on screen.
		FantasyScreens.scrollTo(app, "Season Standings");
		app.tap("Best Possible Team");
		assertTrue(FantasyScreens.showsInOrder(app, "Best possible team", "105 pts", "Erik Dahl", "36 pts"));
		FantasyScreens.back(app);
		app.tap("Most Popular Riders");
		assertTrue(FantasyScreens.showsInOrder(app, "Erik Dahl", "2 teams"));
		FantasyScreens.back(app);
		app.tap("Riders by Fantasy Points");
		app.tap("Total Points");
		assertTrue(FantasyScreens.showsInOrder(app, "Erik Dahl", "36 pts", "Lucas Martel", "25 pts", "Diego Ortiz", "24 pts"));
		FantasyScreens.back(app);
		// Two backs: one leaves Total Points, the other the rider category chooser.
		FantasyScreens.back(app);
		app.tap("Teams by Fantasy Points");
		assertTrue(FantasyScreens.showsInOrder(app, "Nordwind Cycling", "70 pts", "Alpina Racing", "57 pts", "Solano Pro Team", "38 pts"));
		FantasyScreens.back(app);

		app.tap("Season Standings");
		app.tap("All Races");
		assertTrue(FantasyScreens.showsInOrder(app, "Col Chasers", "412 pts", "Lanterne Rouge", "398 pts", "Valmont Velo", "231 pts"));
		FantasyScreens.back(app);
		app.tap("My Fantasy League");
		assertTrue(FantasyScreens.showsInOrder(app, "Lanterne Rouge", "398 pts"));
		assertFalse(app.shows("Col Chasers"));
		FantasyScreens.back(app);
		// Ranked by average position only after three races (sample param): Valmont Velo has two.
		app.tap("Average Position");
		assertNotNull(FantasyScreens.alert(app));
		assertTrue(FantasyScreens.showsInOrder(app, "Col Chasers", "1st", "Lanterne Rouge", "2nd"));
		assertFalse(app.shows("Valmont Velo"));
		FantasyScreens.back(app);
		app.tap("Race Winners");
		// Each race winner is followed by its race and points, in the order the screen lists them.
		assertTrue(FantasyScreens.showsInOrder(app, "Lanterne Rouge", "Harbour Classic", "160 pts", "Col Chasers", "Valley Spring Race", "172 pts"));
	}
}
