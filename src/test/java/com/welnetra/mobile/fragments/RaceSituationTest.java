package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.views.ProfileView;
import com.welnetra.mobile.views.StageMapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The combined live view. For a paid user the road stage under way has no message, so the
 * first sub-tab is the race situation: the header with the race figures, the profile (the stored
 * choice is the profile) and the commentary, newest first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaceSituationTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void showsFiguresProfileAndNewestCommentary() throws Exception {
		RunningApp.settings().edit().putString("pro_yearly_purchased", "true").commit();
		app = RunningApp.start();
		app.openLink("live/situation");
		app.waitFor("the commentary", () -> app.shows("The gap is coming down"));

		assertEquals("Live", LiveScreen.tabLabels(app).get(0));
		assertTrue(app.shows("Hilly stage with the Col du Rocher"));
		assertTrue(app.shows("Race time"));
		assertNotNull(LiveScreen.shown(LiveScreen.root(app), ProfileView.class));
		assertNull(LiveScreen.shown(LiveScreen.root(app), StageMapView.class));

		List<String> texts = app.visibleTexts();
		int newest = texts.indexOf("The gap is coming down: 3:20 with 79 km to go.");
		int older = texts.indexOf("Rojas leads Hendriks over the Côte de Beauregard and takes the 4 mountain points.");
		assertTrue(newest >= 0 && older > newest);
		assertFalse(app.shows("needs a PRO or TEAM upgrade"));
	}
}
