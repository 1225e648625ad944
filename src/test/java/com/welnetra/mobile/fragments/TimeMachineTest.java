package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The time machine, for a paid (team) user: a replay started from the stage's
 * "timemachine" row at a distance to go, the replay bar's controls, a climb's data replay, the
 * path timemachine/time/<ms>, and a time-trial bib; the Live tab follows the replayed time.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeMachineTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void replaysTheStageFromWhereTheUserChooses() throws Exception {
		RunningApp.settings().edit().putString("team_yearly_purchased", "true").commit();
		app = RunningApp.start();
		Tracker tracker = Tracker.getInstance();
		Stage stage = tracker.tour.todaysStage;

		// The stage's row: a live road stage offers its whole length to go.
		app.openLink("stages/2/timemachine");
		app.waitFor("the stage's time machine", () -> app.shows("Time of day / Kilometres to go:"));
		assertEquals("180.0", app.text(R.id.replay_start_distance));

		// The replay data (the GPS history built from the break infos) is ready before the user
		// starts; until then the button answers that the replay is not yet available.
		app.waitFor("the replay data", stage::getReplayAvailable);
		// 80 km to go is 100 km raced: the break passed there at 13:48 (interpolated between the
		// 13:30 and 13:50 reports), 2:18 after the 11:30 start. Paused at once so the replay clock
		// stands still while the test looks.
		((EditText) app.shown(R.id.replay_start_distance)).setText("80");
		app.shown(R.id.replay_start_start_button).performClick();
		app.shown(R.id.replay_bar_pause).performClick();
		app.settle();
		assertEquals("live", app.activity.getTabHost().getCurrentTabTag());
		assertEquals("Time Machine: ", app.text(R.id.replay_bar_message));
		assertEquals("80.0 km", app.text(R.id.replay_bar_data));
		assertTrue(app.shows("Race time 2:18 • 100.0 / 80.0 km"));
		assertNotNull(app.shown(R.id.replay_bar_play));
		assertNull(app.shown(R.id.replay_bar_pause));

		// Back a minute and forward again.
		long time = tracker.getReplayTime();
		press(R.id.replay_bar_backward);
		assertEquals(time - 60000, tracker.getReplayTime());
		assertEquals("80.6 km", app.text(R.id.replay_bar_data));
		press(R.id.replay_bar_forward);
		assertEquals(time, tracker.getReplayTime());

		// The message cycles from distance to go to distance raced.
		app.shown(R.id.replay_bar_message).performClick();
		assertEquals("100.0 km", app.text(R.id.replay_bar_data));
		app.shown(R.id.replay_bar_message).performClick();
		app.shown(R.id.replay_bar_message).performClick();
		app.shown(R.id.replay_bar_message).performClick();

		// The distance-to-go dialog behind the bar's figure.
		app.shown(R.id.replay_bar_data).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.distance_to_go)).setText("120");
		dialog.findViewById(R.id.okayButton).performClick();
		app.settle();
		assertEquals("120.0 km", app.text(R.id.replay_bar_data));
		assertTrue(app.shows("60.0 / 120.0 km"));

		// With the skip-buttons setting, forward and back change the speed instead.
		tracker.setTimeMachineVCR(true);
		press(R.id.replay_bar_forward);
		assertEquals("Time Machine 2x: ", app.text(R.id.replay_bar_message));
		press(R.id.replay_bar_backward);
		press(R.id.replay_bar_backward);
		assertEquals("Time Machine -1x: ", app.text(R.id.replay_bar_message));
		tracker.setTimeMachineVCR(false);
		assertEquals("Time Machine: ", app.text(R.id.replay_bar_message));

		// A climb's data replay starts a kilometre before the climb: Côte de Beauregard is at
		// 88 km, so 93 km to go.
		app.openLink("stages/2");
		app.tap("Climbs and Sprints");
		app.tap("Beauregard");
		tapRow("Time Machine");
		assertTrue(app.shows("Kilometres to go:"));
		assertEquals("93.0", app.text(R.id.replay_start_distance));
		app.shown(R.id.replay_start_start_button).performClick();
		app.settle();
		assertEquals("live", app.activity.getTabHost().getCurrentTabTag());
		assertEquals("93.0 km", app.text(R.id.replay_bar_data));

		// The path with a time: an hour after the start.
		long hourIn = stage.startTime + 3600000;
		app.openLink("timemachine/time/" + hourIn);
		assertEquals(hourIn, tracker.getReplayTime());
		assertTrue(app.shows("Race time 1:00"));

		// Play and pause.
		app.shown(R.id.replay_bar_play).performClick();
		assertFalse(tracker.getReplayPaused());
		assertNotNull(app.shown(R.id.replay_bar_pause));
		app.shown(R.id.replay_bar_pause).performClick();
		assertTrue(tracker.getReplayPaused());

		// The time trial's row takes a bib: bib 12 started at 13:16 yesterday.
		Stage timeTrial = tracker.tour.getStageByNumber("1");
		app.openLink("stages/1");
		app.waitFor("the time trial's start list", () -> timeTrial.getTimeTrialResults().hasStartTimes());
		tapRow("Time Machine");
		assertTrue(app.shows("Time of day / Bib number:"));
		((EditText) app.shown(R.id.replay_start_distance)).setText("12");
		app.shown(R.id.replay_start_start_button).performClick();
		app.settle();
		assertEquals(timeTrial.startTime + 16 * 60000, tracker.getReplayTime());
		assertEquals(timeTrial, tracker.tour.todaysStage);

		// Stop: back to live, the bar goes.
		app.shown(R.id.replay_bar_stop).performClick();
		app.settle();
		assertEquals(0, tracker.getReplayTime());
		assertNull(app.shown(R.id.replay_bar_data));
		assertEquals(stage, tracker.tour.todaysStage);
	}

	/** Taps the shown list row holding exactly this text (the replay bar also reads "Time Machine"). */
	private void tapRow(String text) {
		AdapterView<?> list = (AdapterView<?>) shownOfClass(app.activity.getWindow().getDecorView(), AdapterView.class);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (holds(row, text)) {
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				app.settle();
				return;
			}
		}
		throw new AssertionError("no row reads " + text);
	}

	private static boolean holds(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (holds(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	private static View shownOfClass(View view, Class<?> type) {
		if (!view.isShown())
			return null;
		if (type.isInstance(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = shownOfClass(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private void press(int id) {
		View view = app.shown(id);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}
}
