/*
 * Opens the Live tab's social feed by link, waits until its web view exists and has been given a
 * URL, then compares that URL with the test server's address.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.torrerel.app.RunningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The social feed on the Live tab loads the params' social_url.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialMediaTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void loadsTheSocialPage() throws Exception {
		app = RunningApp.start();
		app.openLink("live/social");
		// Both conditions are needed: shown may return null before the view is built, and the URL
		// stays null until the page has been asked to load.
		app.waitFor("the social page", () -> LiveScreen.shown(LiveScreen.root(app), WebView.class) != null
				&& shadowOf(LiveScreen.shown(LiveScreen.root(app), WebView.class)).getLastLoadedUrl() != null);

		WebView page = LiveScreen.shown(LiveScreen.root(app), WebView.class);
		assertEquals(app.server.getBaseUrl().replaceAll("/$", "") + "/social/index.html", shadowOf(page).getLastLoadedUrl());
	}
}
