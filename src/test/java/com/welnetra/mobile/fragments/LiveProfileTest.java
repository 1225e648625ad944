package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.HorizontalScrollView;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.views.ProfileView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The stage profile with its climbs. The Col du Rocher (km 148 of 180) is the only mark
 * between 70 % and 90 % of the profile's width; touching it opens its details from the stage
 * file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveProfileTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void aClimbOpensItsDetails() throws Exception {
		app = RunningApp.start();
		app.openLink("live/profile");
		app.waitFor("the profile", () -> LiveScreen.shown(LiveScreen.root(app), ProfileView.class) != null);
		app.settle();

		ProfileView profile = LiveScreen.shown(LiveScreen.root(app), ProfileView.class);
		HorizontalScrollView scroll = LiveScreen.shown(profile, HorizontalScrollView.class);
		View drawn = scroll.getChildAt(0);
		LiveScreen.touchWithin(app, drawn, 0.70f, 0.90f);

		app.waitFor("the climb's details", () -> app.shows("Col du Rocher"));
		assertTrue(app.shows("11.5 km"));
		assertTrue(app.shows("794 m"));
		assertTrue(app.shows("6.9 %"));
	}
}
