package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The live situation header and message. For an unpaid user today's live stage has a
 * message (live coverage needs an upgrade), so the first sub-tab is the info page: the header
 * with today's stage and the message, whose Upgrades link opens the upgrades page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveSituationTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void showsTheHeaderAndTheUpgradeMessage() throws Exception {
		app = RunningApp.start();
		app.openLink("live/situation");
		app.waitFor("the live message", () -> app.shows("Live coverage of the Tour of the Three Valleys needs a PRO or TEAM upgrade"));

		assertEquals("Info", LiveScreen.tabLabels(app).get(0));
		assertTrue(app.shows("Hilly stage with the Col du Rocher"));

		LiveScreen.tapLink(app, "needs a PRO or TEAM upgrade", "Upgrades");
		app.waitFor("the upgrades page", () -> app.currentActivity().getClass().getSimpleName().equals("MoreActivity"));
	}
}
