package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;

import com.torrerel.app.RunningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Stage wins by rider and by team past the purchase gate (a PRO user), and the abandons
 * (riders/rider_stage_wins, riders/team_stage_wins, riders/dnf), from the results so far: Erik
 * Dahl won stage 1 for Nordwind; Luka Novak crashed out of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StageWinsTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void stageWinsAndAbandonsAreListed() throws Exception {
		RunningApp.settings().edit().putString("pro_yearly_purchased", "true").commit();
		app = RunningApp.start();

		app.openLink("riders/rider_stage_wins");
		assertEquals(List.of("Stage Wins by Rider", "1", "Erik Dahl", "#12 • Nordwind Cycling", "21:58", "Home"),
				app.visibleTexts().subList(0, 6));
		app.tap("Erik Dahl");
		assertEquals(List.of("Erik Dahl", "Erik Dahl", "Team", "Nordwind Cycling"), app.visibleTexts().subList(0, 4));

		app.openLink("riders/team_stage_wins");
		assertEquals(List.of("Stage Wins by Team", "1", "Nordwind Cycling", "Netherlands • NRD", "Home"),
				app.visibleTexts().subList(0, 5));
		app.tap("Nordwind Cycling");
		assertEquals(List.of("Nordwind Cycling", "Nordwind Cycling", "Netherlands • NRD"), app.visibleTexts().subList(0, 3));

		app.openLink("riders/dnf");
		assertEquals(List.of("Abandons", "Valmont - Valmont", "Luka Novak", "Solano Pro Team • Crashed out", "Home"),
				app.visibleTexts().subList(0, 5));
	}
}
