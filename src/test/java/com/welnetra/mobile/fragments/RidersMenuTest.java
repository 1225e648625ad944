/*
 * Opens the Riders menu for an unpaid user and checks its rows in order by position in the visible
 * texts. It then opens the position list and goes back, so the later tap finds the menu rows
 * again. Finally it reaches the stage-wins gate both by tapping a row and by a direct link.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The Riders tab's menu (path "riders") for an unpaid user: every row of the sample race, each
 * opening its list (riders/position here); the stage-wins rows lead to the upgrade notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class RidersMenuTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void ridersMenuListsItsRowsAndGatesStageWins() throws Exception {
		app = RunningApp.start();
		app.openLink("riders");
		List<String> texts = app.visibleTexts();
		// Fourteen texts make the title plus thirteen rows in this order.
		assertEquals(List.of("Riders", "Teams", "Teams by Time in Breakaways", "Stage Wins by Team", "Favourite Riders",
				"Riders by Time in Breakaways", "Stage Wins by Rider", "Riders by Position", "Riders by Name",
				"Riders by Bib Number", "Riders by Country", "Riders by Age", "Riders by Speciality", "Abandons"),
				texts.subList(0, 14));

		app.tap("Riders by Position");
		texts = app.visibleTexts();
		// Each row is position, name, "#bib • team", then time. The leader shows total time
		// (21:58) and the others show a gap.
		assertEquals(List.of("Riders by Position", "1", "Erik Dahl", "#12 • Nordwind Cycling", "21:58", "2", "Lucas Martel"),
				texts.subList(0, 7));
		// the rider who abandoned comes last
		int novak = texts.indexOf("Luka Novak");
		// The four texts before Novak are Hendriks's row in 8th at +0:57. Novak has no position
		// number and shows DNF where the time would be.
		assertEquals(List.of("8", "Tom Hendriks", "#3 • Alpina Racing", "+0:57", "Luka Novak", "#23 • Solano Pro Team", "DNF"),
				texts.subList(novak - 4, novak + 3));
		app.tapView(R.id.title_bar_view_left_side);

		app.tap("Stage Wins by Rider");
		assertTrue(app.shows("This information needs a BASIC/PRO/TEAM upgrade."));
		// The team stage-wins list, opened straight by link, meets the same gate.
		app.openLink("riders/team_stage_wins");
		assertTrue(app.shows("This information needs a BASIC/PRO/TEAM upgrade."));
	}
}
