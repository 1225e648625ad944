package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The time machine and the live-coverage pause for an unpaid user: Home's "timemachine" row opens the start screen, and both its
 * start and its pause button meet the time machine's gate (the team upgrade) and change nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeMachineUnpaidTest {
	private static final String TEAM_ONLY = "The Time Machine is included with the TEAM upgrade.";

	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void theTeamUpgradeGatesTheTimeMachine() throws Exception {
		app = RunningApp.start();
		Tracker tracker = Tracker.getInstance();

		app.openLink("home/timemachine");
		app.waitFor("the time machine", () -> app.shows("Time of day / Kilometres to go:"));
		((EditText) app.shown(R.id.replay_start_distance)).setText("80");

		app.shown(R.id.replay_start_start_button).performClick();
		assertTrue(alertMessage().startsWith(TEAM_ONLY));
		app.shown(R.id.replay_pause_live_coverage_button).performClick();
		assertTrue(alertMessage().startsWith(TEAM_ONLY));

		app.settle();
		assertEquals(0, tracker.getReplayTime());
		assertEquals("home", app.activity.getTabHost().getCurrentTabTag());
	}

	private static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		String message = Shadows.shadowOf(alert).getMessage().toString();
		alert.dismiss();
		return message;
	}
}
