package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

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
 * The start list (Home "teams") of a race that has not started, the Lakes Grand Prix: its teams
 * in the order of their first bib, each with its riders; a team's header opens the team, a rider
 * row the rider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StartListTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void startListGroupsRidersByTeam() throws Exception {
		app = RunningApp.start();
		app.openLink("tour/1004/home/teams");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitFor("the Lakes Grand Prix's start list", () -> Tracker.getInstance().tour != null && Tracker.getInstance().tour.tour_id == 1004
				&& app.shows("Mateo Rojas"));

		assertEquals(List.of("Start List", "Alpina Racing", "France • ALP", "1", "Lucas Martel", "France", "2", "Marco Bellini", "Italy",
				"Solano Pro Team", "Spain • SOL", "11", "Diego Ortiz", "Spain", "12", "Mateo Rojas", "Colombia"),
				app.visibleTexts().subList(0, 17));

		app.tap("Solano Pro Team");
		assertEquals(List.of("Solano Pro Team", "Solano Pro Team", "Spain • SOL"), app.visibleTexts().subList(0, 3));
		app.tapView(R.id.title_bar_view_left_side);
		app.tap("Mateo Rojas");
		assertEquals(List.of("Mateo Rojas", "Mateo Rojas", "Team", "Solano Pro Team", "Speciality", "Climber"),
				app.visibleTexts().subList(0, 6));
	}
}
