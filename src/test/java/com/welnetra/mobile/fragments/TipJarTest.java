package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;
import com.torrerel.app.ShownDialogs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tip jar: Home's featured "Buy Clara a Coffee" opens the tip and super tip (the config's tip
 * products); tapping one goes to the billing client, which reaches no store here, so the app says
 * purchases are not available.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TipJarTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void tipJarOffersBothTipsAndTheStoreSellsNone() throws Exception {
		app = RunningApp.start();
		ShownDialogs.dismissAll();

		app.openLink("home");
		app.waitFor("Home's featured rows", () -> app.shows("Buy Clara a Coffee"));
		app.tap("Buy Clara a Coffee");
		app.waitFor("the tip jar", () -> app.shows("Super tip"));
		assertTrue(app.visibleTexts().contains("Tip"));

		app.tap("Super tip");
		assertNotNull(ShownDialogs.reading("Purchases are not available on this device."));
	}
}
