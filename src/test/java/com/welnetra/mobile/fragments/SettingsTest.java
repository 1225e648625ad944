package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.torrerel.app.RunningApp;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.UserDefaults;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Settings from the More menu: the version, a setting that takes effect as it is ticked, the more
 * settings and the preferred language (offered by the params' includeLanguagesMenu).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SettingsTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void settingsShowAndChangeTheAppsChoices() throws Exception {
		app = RunningApp.start();

		app.tapTab("More");
		app.tap("Settings");
		assertTrue(app.shows("App version"));
		assertTrue(app.shows("1.0 (1)"));
		boolean metric = Tracker.getInstance().getMetric();
		assertEquals(metric, app.checkBox("Use metric units").isChecked());
		app.tap("Use metric units");
		assertEquals(!metric, app.checkBox("Use metric units").isChecked());
		assertEquals(!metric, Tracker.getInstance().getMetric());
		assertEquals(!metric, UserDefaults.getInstance().getBoolean("metric", metric));

		app.tap("More Settings");
		assertTrue(app.shows("Time Machine skip buttons"));
		assertTrue(app.shows("Sort rider groups by team"));
		assertTrue(app.shows("Show race numbers in results"));

		app.tapTab("More");
		app.tap("Settings");
		app.tap("Preferred Language");
		assertTrue(app.shows("Portuguese"));
		assertFalse(app.checkBox("Italian").isChecked());
		app.tap("Italian");
		assertEquals("it", Tracker.getInstance().getUserSelectedLanguage());
		// the choice reloads the race and keeps the More tab where it was
		app.settle();
		app.waitFor("the languages after the reload", () -> Tracker.getInstance().tour != null && app.shows("Portuguese")
				&& app.checkBox("Italian").isChecked());
		assertFalse(app.checkBox("English").isChecked());
	}
}
