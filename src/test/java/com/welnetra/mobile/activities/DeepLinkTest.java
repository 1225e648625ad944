/*
 * Starts the app on the sample data, then opens three deep links in turn through
 * RunningApp.openLink, which hands each to MainActivity.onNewIntent and settles. A plain path
 * opens stage 2 in the loaded tour, and a link naming tour 1001 opens its riders screen. A link
 * naming tour 1003 raises a prompt, and pressing its positive button loads that tour before its
 * details screen opens.
 */
package com.welnetra.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.model.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Deep links …/app/<path> and …/app/tour/<id>/<path>: a path opens its screen in the loaded tour;
 * another tour of the list is loaded after the user agrees, then its path opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class DeepLinkTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void linksOpenTheirScreens() throws Exception {
		app = RunningApp.start();

		app.openLink("stages/2");
		// The wait checks both the activity and a section label, so it ends only once the stage
		// page shows its content.
		app.waitFor("stage 2", () -> app.currentActivity() instanceof StagesActivity && app.shows("Climbs and Sprints"));
		assertTrue(app.shows("Hilly stage with the Col du Rocher"));

		app.openLink("tour/1001/riders");
		app.waitFor("the riders", () -> app.currentActivity() instanceof RidersActivity);
		assertTrue(app.shows("Riders by Name"));

		app.openLink("tour/1003/details");
		// openLink has already settled, so the latest alert dialog is the one this link raised.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Load Coast Classic?", shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The null check on tour keeps the condition from throwing while the new tour is still
		// loading.
		app.waitFor("the Coast Classic", () -> Tracker.getInstance().tour != null && Tracker.getInstance().tour.tour_id == 1003
				&& app.currentActivity() instanceof RaceDetailsActivity);
		assertTrue(app.shows("Coast Classic"));
	}
}
