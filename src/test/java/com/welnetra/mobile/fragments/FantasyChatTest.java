package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * With a registered fantasy team, the hub's chat row opens the chat's web page for the
 * race (param fantasy_chat_url, the sample chat page) under the team's name and id, or for a
 * private room of ten characters or more.
 */
@RunWith(RobolectricTestRunner.class)
public class FantasyChatTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void registeredTeamEntersTheChatPage() throws Exception {
		RunningApp.settings().edit()
				.putString("team_yearly_purchased", "true")
				.putString("fantasy_team_registered_tour_1001", "true")
				.putString("fantasy_registered_team_id_tour_1001", "1001")
				.putString("fantasy_registered_team_name_tour_1001", "Grimpeurs")
				.commit();
		app = RunningApp.start();
		String page = app.server.getBaseUrl() + "chat/index.html?validated=true&context=fantasy&user_name=Grimpeurs&user_id=1001&";

		app.openLink("fantasy");
		app.tap("Fantasy Chat");
		assertTrue(FantasyScreens.button(app, "Enter Chat Room").isEnabled());
		app.tap("Enter Chat Room");
		String url = FantasyScreens.loadedUrl(app);
		assertTrue(url, url.startsWith(page));
		assertTrue(url, url.contains("&tour_id=1001&stage_id=" + Tracker.getInstance().tour.todaysStage.stage_id));
		assertTrue(app.shows("Tour of the Three Valleys"));
		FantasyScreens.back(app);

		app.tap("Join a Private Room");
		FantasyScreens.fillInDialog(app, new int[] {R.id.name}, new String[] {"friends"});
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		FantasyScreens.fillInDialog(app, new int[] {R.id.name}, new String[] {"valley-friends"});
		url = FantasyScreens.loadedUrl(app);
		assertTrue(url, url.startsWith(page) && url.endsWith("&room_id=valley-friends"));
		assertTrue(app.shows("valley-friends"));
	}
}
