package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.torrerel.app.RunningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * The More menu built from the extra-tabs key-values (src/main/assets/data/extra_tabs_android.xml):
 * its entries in index order, titled from their strings or their keys, a class entry opening its
 * screen and a page entry opening its page, also by the path more/<x>.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MoreMenuTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void moreListsItsEntriesAndOpensThem() throws Exception {
		app = RunningApp.start();

		app.tapTab("More");
		app.waitFor("the More menu", () -> app.shows("Share the App"));
		List<String> entries = Arrays.asList("About the App", "Race Preview", "Upgrades", "UCI Teams and Riders",
				"Tour Route Map", "Tour Videos", "Cycling News", "Data Browser", "Race Notifications", "Settings",
				"User Guide", "About the Time Machine", "What's New", "Support", "Share the App");
		List<String> texts = app.visibleTexts();
		int from = texts.indexOf("About the App");
		assertEquals(entries, texts.subList(from, from + entries.size()));

		// class:…AboutFragment, whose rows open bundled pages
		app.tap("About the App");
		assertTrue(app.shows("Terms of Service"));
		app.tap("Privacy Policy");
		assertTrue(shownUrl().startsWith("file:"));
		assertTrue(shownUrl().contains("extras/privacy.html"));

		// a page target, reached by its path
		app.openLink("more/new_app_features");
		assertTrue(app.shows("What's New"));
		assertTrue(shownUrl().endsWith("extras/new.html"));
	}

	private String shownUrl() {
		WebView web = RunningApp.shownWebView(app.activity.getWindow().getDecorView());
		return web == null ? "" : String.valueOf(shadowOf(web).getLastLoadedUrl());
	}
}
