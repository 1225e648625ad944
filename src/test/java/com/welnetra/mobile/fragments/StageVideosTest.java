/*
 * Marks the user as PRO in the settings and opens stage 1's videos, checking the clip titles and
 * their lengths. It then checks that tapping a clip, and opening the replay link, each start
 * FullScreenVideoActivity with the right extras. Last, it builds that activity from the replay
 * intent and searches its views for the VideoView to check the path it was given.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.activities.FullScreenVideoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * A stage's videos and its highlights replay, past the purchase gate (a PRO user): the stage's
 * clips with their lengths; a clip, and the replay row of the stage's menu, play full screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StageVideosTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void videosAndReplayPlayFullScreen() throws Exception {
		// a PRO user: the purchase as the store marks it
		RunningApp.settings().edit().putString("pro_yearly_purchased", "true").commit();
		// The PRO flag is committed to the settings before the app starts.
		app = RunningApp.start();

		app.openLink("stages/1/videos");
		app.waitFor("the stage's videos", () -> app.shows("Erik Dahl after the time trial"));
		// Each clip is two texts, its title and then its length.
		assertEquals(Arrays.asList("Videos", "Stage 1 highlights: Dahl wins in Valmont", "2 min 34 sec", "Erik Dahl after the time trial", "48 sec"),
				app.visibleTexts().subList(0, 5));
		app.tap("Stage 1 highlights");
		// getNextStartedActivity takes the intent off the queue, so the later replay check reads
		// the next one started.
		Intent clip = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FullScreenVideoActivity.class.getName(), clip.getComponent().getClassName());
		assertTrue(clip.getStringExtra(FullScreenVideoActivity.VideoURL).endsWith("/videos/stage1_highlights.mp4"));
		// The extras hold strings, so they are compared with "false" and "true".
		assertEquals("false", clip.getStringExtra(FullScreenVideoActivity.IsReplay));

		app.openLink("stages/1");
		// The stage page's replay row must be shown before the replay link is opened.
		app.waitFor("the replay row", () -> app.shows("Full Replay"));
		app.openLink("stages/1/replay");
		Intent replay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("Stage 1 replay: the whole time trial", replay.getStringExtra(FullScreenVideoActivity.Title));
		assertEquals("true", replay.getStringExtra(FullScreenVideoActivity.IsReplay));
		// Started activities are not launched here, so the player is built from the replay intent.
		// setup takes it through create, start and resume.
		FullScreenVideoActivity player = Robolectric.buildActivity(FullScreenVideoActivity.class, replay).setup().get();
		// Pending work runs so the player has set its video path before it is read.
		app.settle();
		String path = shadowOf(videoView(player.getWindow().getDecorView())).getVideoPath();
		assertTrue(path, path.startsWith("http://127.0.0.1:") && path.endsWith("/videos/stage1_replay.mp4"));
	}

	/**
	 * Searches depth first and returns the first VideoView found, or null when the tree has none.
	 */
	private static VideoView videoView(View view) {
		if (view instanceof VideoView)
			return (VideoView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				VideoView found = videoView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
