/*
 * Starts the app as a PRO purchaser and checks that starring a rider and a team records them both
 * in the Tracker's tour and on screen, and that the search bar's button then cuts a list down to
 * the favourite. The steps share one app, so the favourites added early are what the later
 * assertions count.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Favourite riders and teams past the purchase gate (a PRO user): the star of a rider's and of a
 * team's page marks them; riders/favorites lists the favourite rider, and the favourites button of
 * a list's search keeps only him.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class FavouritesTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void starsMarkFavourites() throws Exception {
		RunningApp.settings().edit().putString("pro_yearly_purchased", "true").commit();
		app = RunningApp.start();

		app.openLink("riders/favorites");
		// Only the first two shown texts are compared, so whatever lies below the empty-state
		// message does not matter.
		assertEquals(List.of("Favourite Riders", "You have no favourite riders yet. Open a rider and tap the star to add them."),
				app.visibleTexts().subList(0, 2));

		app.openLink("riders/name");
		app.tap("Erik Dahl");
		app.tapView(R.id.rider_item_star);
		assertTrue(app.shows("Erik Dahl added to your favourites."));

		app.openLink("riders/teams");
		app.tap("Alpina Racing");
		app.tapView(R.id.team_item_star);
		assertTrue(app.shows("Alpina Racing added to your favourites."));
		// The starred team is checked in the model by its code, not only through the confirmation
		// text.
		assertEquals("ALP", Tracker.getInstance().tour.favoriteTeams.get(0).code);

		app.openLink("riders/favorites");
		assertEquals(List.of("Favourite Riders", "Erik Dahl", "#12 • Nordwind Cycling", "21:58"), app.visibleTexts().subList(0, 4));
		// The model holds exactly the one rider that was starred.
		assertEquals(1, Tracker.getInstance().tour.favoriteRiders.size());

		app.openLink("riders/bib");
		app.tapView(R.id.title_bar_view_layout_search_image);
		// The search bar's button keeps only the favourite, so the first seven texts run from the
		// title and Cancel through his one row to Home.
		app.tapView(R.id.search_bar_view_magic_button);
		assertEquals(List.of("Riders by Bib Number", "Cancel", "12", "Erik Dahl", "Nordwind Cycling", "21:58", "Home"),
				app.visibleTexts().subList(0, 7));
	}
}
