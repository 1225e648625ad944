package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

/**
 * Past the TEAM upgrade: the rider stars pick a team of four within the type limits
 * (sample params: two GC riders, one sprinter, one climber), the team is registered with the
 * stand-in fantasy API, unregistered (the button the app offers on an emulator) and restored
 * from the team the API holds for the e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class FantasyTeamTest {
	private static final String EMAIL = "ann@example.com";

	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void pickRegisterUnregisterAndRestoreATeam() throws Exception {
		RunningApp.settings().edit().putString("team_yearly_purchased", "true").commit();
		app = RunningApp.start();
		// The unregister button is only offered on an emulator; purchases were set up before.
		ShadowBuild.setModel("sdk_gphone64");
		Tour tour = Tracker.getInstance().tour;

		app.openLink("riders");
		app.tap("Teams");
		app.tap("Solano Pro Team");
		star("Diego Ortiz");
		assertTrue(app.shows("Diego Ortiz added to your fantasy team. Riders still needed: 3."));
		FantasyScreens.back(app);
		star("Mateo Rojas");
		assertTrue(app.shows(app.activity.getString(R.string.fantasy_sorry_rider_type)));
		FantasyScreens.back(app);
		FantasyScreens.back(app);
		app.tap("Nordwind Cycling");
		for (String rider : new String[] {"Jonas Vermeer", "Erik Dahl", "Sam Whitfield"}) {
			star(rider);
			FantasyScreens.back(app);
		}
		assertEquals(4, tour.fantasyTeam.riders.size());

		app.openLink("fantasy");
		app.tap("My Fantasy Team");
		for (String rider : new String[] {"Diego Ortiz", "Jonas Vermeer", "Erik Dahl", "Sam Whitfield"})
			assertTrue(rider, app.shows(rider));
		FantasyScreens.back(app);

		app.tap("How to Play");
		app.tap("Register My Team");
		FantasyScreens.fillInDialog(app, new int[] {R.id.teamname, R.id.email}, new String[] {"Grimpeurs", EMAIL});
		assertEquals(app.activity.getString(R.string.fantasy_success), FantasyScreens.alert(app));
		String registered = FantasyScreens.api(app, "racefeed/fantasy/restoreteam?tour_id=1001&email=" + EMAIL);
		assertTrue(registered, registered.contains("<name>Grimpeurs</name>") && registered.contains("<riderBibs>21,11,12,13</riderBibs>"));
		assertFalse(FantasyScreens.button(app, "Register My Team").isEnabled());
		FantasyScreens.back(app);
		app.tap("My Fantasy Team");
		assertTrue(app.shows("Grimpeurs"));
		FantasyScreens.back(app);

		app.tap("How to Play");
		FantasyScreens.button(app, "Unregister My Team").performClick();
		app.settle();
		assertFalse(tour.fantasyInfo.getTeamIsRegistered());
		assertTrue(FantasyScreens.api(app, "racefeed/fantasy/restoreteam?tour_id=1001&email=" + EMAIL).contains("<result>team_does_not_exist</result>"));

		// The same player registers another team on another device, then restores it here.
		FantasyScreens.api(app, "racefeed/fantasy/registerteam?tour_id=1001&email=" + EMAIL + "&name=Echappee&riderbibs=1,3,22,12&returnTeamXML=true");
		assertTrue(FantasyScreens.button(app, "Restore My Team").isEnabled());
		app.tap("Restore My Team");
		FantasyScreens.fillInDialog(app, new int[] {R.id.email}, new String[] {EMAIL});
		assertEquals(app.activity.getString(R.string.fantasy_restore_success), FantasyScreens.alert(app));
		FantasyScreens.back(app);
		app.tap("My Fantasy Team");
		assertTrue(app.shows("Echappee"));
		assertTrue(app.shows("Lucas Martel"));
		assertEquals("[1, 3, 22, 12]", bibs(tour));
	}

	private static String bibs(Tour tour) {
		List<String> bibs = new ArrayList<>();
		for (Rider rider : tour.fantasyTeam.riders)
			bibs.add(rider.bib);
		return bibs.toString();
	}

	private void star(String rider) {
		app.tap(rider);
		app.tapView(R.id.rider_item_fantasy);
	}
}
