package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.UserDefaults;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Pausing live coverage to avoid spoilers, for a paid (team) user: the "pause live race
 * on start" setting holds the running stage at its start when the app opens; once the user stops
 * that, the Live profile's option "Time Machine" leads to the pause button, which holds the race
 * where it is now.
 */
@RunWith(RobolectricTestRunner.class)
public class PauseLiveCoverageTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void pausesTheLiveStage() throws Exception {
		RunningApp.settings().edit()
				.putString("team_yearly_purchased", "true")
				.putString("pauseLiveStageOnLoad", "true")
				.commit();
		app = RunningApp.start();
		Tracker tracker = Tracker.getInstance();
		Stage stage = tracker.tour.todaysStage;
		app.waitFor("the paused start", () -> tracker.getReplayActive());
		app.settle();

		// Opened paused at the stage's start, on the Live tab, the whole stage to go.
		assertEquals(stage.startTime, tracker.getReplayTime());
		assertTrue(tracker.getReplayPaused());
		assertEquals("live", app.activity.getTabHost().getCurrentTabTag());
		assertEquals("180.0 km", app.text(R.id.replay_bar_data));
		assertNotNull(app.shown(R.id.replay_bar_play));
		assertTrue(app.shows("Stage starts at"));

		// Stopping it goes live and is remembered, so this stage is not paused again.
		app.shown(R.id.replay_bar_stop).performClick();
		app.settle();
		assertEquals(0, tracker.getReplayTime());
		assertTrue(UserDefaults.getInstance().getBoolean("UserStoppedPauseLiveCoverageAtStart_" + stage.stage_id, false));

		// The profile's options end with "Time Machine", which offers the pause button.
		app.tap("Profile");
		app.waitFor("the profile's options", () -> withDescription(app.activity.getWindow().getDecorView(), "Profile options") != null);
		withDescription(app.activity.getWindow().getDecorView(), "Profile options").performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		int last = items.getCount() - 1;
		assertEquals("Time Machine", items.getItem(last).toString());
		Shadows.shadowOf(menu).clickOnItem(last);
		app.settle();
		assertTrue(app.shows("Pause live race on start"));

		// The stage is under way, so it is paused at once where it is now and the screen closes.
		long before = System.currentTimeMillis();
		app.shown(R.id.replay_pause_live_coverage_button).performClick();
		app.settle();
		assertTrue(tracker.getReplayPaused());
		assertTrue(tracker.getReplayTime() >= before && tracker.getReplayTime() <= System.currentTimeMillis());
		assertNull(app.shown(R.id.replay_pause_live_coverage_button));
		assertNotNull(app.shown(R.id.replay_bar_play));
	}

	private static View withDescription(View view, String description) {
		if (!view.isShown())
			return null;
		if (description.equals(String.valueOf(view.getContentDescription())))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withDescription(((ViewGroup) view).getChildAt(i), description);
				if (found != null)
					return found;
			}
		return null;
	}
}
