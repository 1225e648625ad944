package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.model.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * A stage's time in breakaways, past the purchase gate (a PRO user): a stage still on the road has
 * no results yet; a finished stage lists its breakaway riders with their time in the break.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class BreakTimesTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void breakTimesListTheBreakawayRiders() throws Exception {
		// a PRO user: the purchase as the store marks it
		RunningApp.settings().edit().putString("pro_yearly_purchased", "true").commit();
		app = RunningApp.start();

		app.openLink("stages/2/breaktimes");
		assertEquals(Arrays.asList("Time in Breakaways", "There are no results yet."), app.visibleTexts().subList(0, 2));

		app.openLink("tour/1003/details/breaktimes");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitFor("the Coast Classic's break times", () -> Tracker.getInstance().tour != null && Tracker.getInstance().tour.tour_id == 1003
				&& app.shows("Sam Whitfield"));
		assertEquals(Arrays.asList("Time in Breakaways", "1", "Sam Whitfield", "#11 • Nordwind Cycling", "2:37:00"),
				app.visibleTexts().subList(0, 5));
	}
}
