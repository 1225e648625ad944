/*
 * Opens the Stages tab and checks each stage row by position from stage 1's name, then opens a
 * stage to check its menu. After that it switches to a one-stage race through a link and a
 * confirmation dialog. It waits until the tracker holds race 1003 before checking that the Details
 * tab shows the stage menu in place of Stages.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.activities.RaceDetailsActivity;
import com.welnetra.mobile.activities.StagesActivity;
import com.welnetra.mobile.model.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/**
 * The Stages tab lists the race overview and each stage (date and length); a stage opens its menu
 * of what the stage holds. A one-stage race has a Details tab with that menu instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StageListTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void stagesListTheStagesAndEachStageItsMenu() throws Exception {
		app = RunningApp.start();

		app.openLink("stages");
		// Waiting for both the activity and the text prevents reading texts left over from the
		// previous screen.
		app.waitFor("the stage list", () -> app.currentActivity() instanceof StagesActivity && app.shows("Race Overview"));
		List<String> texts = app.visibleTexts();
		// Rows are located from stage 1's name. The overview sits three texts earlier, and each
		// stage takes three texts (name, date with length, and one unchecked), so stages sit at
		// from, from + 3 and from + 6.
		int from = texts.indexOf("Individual time trial");
		assertEquals("Race Overview", texts.get(from - 3));
		// endsWith is used because the date before the length isn't checked.
		assertTrue(texts.get(from + 1).endsWith(" • 18.0 kilometers"));
		assertEquals("Hilly stage with the Col du Rocher", texts.get(from + 3));
		assertTrue(texts.get(from + 4).endsWith(" • 180.0 kilometers"));
		assertEquals("Mountain stage, summit finish", texts.get(from + 6));
		assertTrue(texts.get(from + 7).endsWith(" • 165.0 kilometers"));

		app.tap("Hilly stage with the Col du Rocher");
		List<String> menu = Arrays.asList("Description", "Profile", "Map", "Climbs and Sprints", "Schedule", "Time Machine",
				"Results", "Stage Recap", "Interviews", "Commentary", "Videos", "Photos", "Time in Breakaways");
		texts = app.visibleTexts();
		assertEquals("Hilly stage with the Col du Rocher", texts.get(0));
		from = texts.indexOf("Description");
		// All thirteen entries must stand together in this order.
		assertEquals(menu, texts.subList(from, from + menu.size()));

		// a one-stage race: its Details tab holds the stage's menu
		app.openLink("tour/1003/details");
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The link to race 1003 brings up a dialog. Its positive button is clicked, and the wait
		// then checks that the tracker's race became 1003.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitFor("the Coast Classic's details", () -> Tracker.getInstance().tour != null && Tracker.getInstance().tour.tour_id == 1003
				&& app.currentActivity() instanceof RaceDetailsActivity && app.shows("Time in Breakaways"));
		texts = app.visibleTexts();
		assertEquals("Coast Classic", texts.get(0));
		assertTrue(texts.containsAll(Arrays.asList("Description", "Results", "Time in Breakaways")));
		// The one-stage race has no Climbs and Sprints entry, and its tab bar shows Details
		// instead of Stages.
		assertFalse(texts.contains("Climbs and Sprints"));
		assertTrue(texts.contains("Details"));
		assertFalse(texts.contains("Stages"));
	}
}
