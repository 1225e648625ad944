package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * The teams list (riders/teams) and a team's page for an unpaid user: country and code, bike and
 * components, its riders with their place; the jersey opens the big jersey, a rider his page; the
 * favourite star asks for an upgrade.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TeamsTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void teamsListAndTeamPage() throws Exception {
		app = RunningApp.start();
		app.openLink("riders/teams");
		assertEquals(List.of("Teams", "Alpina Racing", "France • ALP", "Nordwind Cycling", "Netherlands • NRD", "Solano Pro Team", "Spain • SOL"),
				app.visibleTexts().subList(0, 7));

		app.tap("Nordwind Cycling");
		assertEquals(List.of("Nordwind Cycling", "Nordwind Cycling", "Netherlands • NRD", "Bike: Fjord • Components: Rotor Drive",
				"Jonas Vermeer", "#11 • Netherlands", "+0:29", "Erik Dahl", "#12 • Norway", "21:58", "Sam Whitfield", "#13 • United Kingdom", "+0:38"),
				app.visibleTexts().subList(0, 13));

		app.tapView(R.id.team_item_star);
		AlertDialog gate = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(gate).getMessage().toString().startsWith("This content needs an upgrade."));
		gate.dismiss();
		assertEquals(0, Tracker.getInstance().tour.favoriteTeams.size());

		app.tapView(R.id.team_item_jersey);
		// the big jersey under the team's name, in place of the team's page
		assertEquals("Nordwind Cycling", app.visibleTexts().get(0));
		assertFalse(app.shows("Bike: Fjord"));
		app.tapView(R.id.title_bar_view_left_side);

		app.tap("Erik Dahl");
		assertEquals(List.of("Erik Dahl", "Erik Dahl", "Team", "Nordwind Cycling"), app.visibleTexts().subList(0, 4));
	}
}
