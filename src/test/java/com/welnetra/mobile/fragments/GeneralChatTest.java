package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Past the TEAM upgrade: the chat tab registers a chat name with the stand-in chat API,
 * then enters the chat's web page (context "general") under that name and the id the API gave.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralChatTest {
	private static final String EMAIL = "ann@example.com";

	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void registerThenEnterTheChatPage() throws Exception {
		RunningApp.settings().edit().putString("team_yearly_purchased", "true").commit();
		app = RunningApp.start();

		app.openLink("chat");
		// Before registration only the register button is enabled.
		assertFalse(FantasyScreens.button(app, "Enter Chat Room").isEnabled());
		assertTrue(FantasyScreens.button(app, "Register for Chat").isEnabled());
		app.tap("Register for Chat");
		FantasyScreens.fillInDialog(app, new int[] {R.id.username, R.id.email}, new String[] {"Annette", EMAIL});
		assertEquals(app.activity.getString(R.string.chat_registration_success), FantasyScreens.alert(app));
		String user = FantasyScreens.api(app, "racefeed/fantasy/restore?email=" + EMAIL);
		// The API gave the user id 1, the id the chat address must carry below.
		assertTrue(user, user.contains("<user id=\"1\"><email>" + EMAIL + "</email><name>Annette</name>"));
		assertFalse(FantasyScreens.button(app, "Register for Chat").isEnabled());

		assertTrue(FantasyScreens.button(app, "Enter Chat Room").isEnabled());
		app.tap("Enter Chat Room");
		String url = FantasyScreens.loadedUrl(app);
		// Only the prefix is checked, as further query parameters follow the trailing ampersand.
		assertTrue(url, url.startsWith(app.server.getBaseUrl() + "chat/index.html?validated=true&context=general&user_name=Annette&user_id=1&"));
	}
}
