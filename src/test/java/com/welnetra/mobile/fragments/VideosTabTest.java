package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.activities.FullScreenVideoActivity;
import com.welnetra.mobile.activities.VideosActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * The Videos tab, all videos and tour videos, past the purchase gate (a PRO user): the tab counts
 * each stage's videos and a stage opens them; all videos lists every stage's videos under the
 * stage's name, and a video plays full screen; tour videos lists the race's own videos.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class VideosTabTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void videosTabAndAllVideosListTheStagesVideos() throws Exception {
		// a PRO user: the purchase as the store marks it
		RunningApp.settings().edit().putString("pro_yearly_purchased", "true").commit();
		app = RunningApp.start();

		app.openLink("videos");
		app.waitFor("the videos tab", () -> app.currentActivity() instanceof VideosActivity && app.shows("3 videos"));
		List<String> texts = app.visibleTexts();
		int from = texts.indexOf("Individual time trial");
		assertEquals(Arrays.asList("Individual time trial", "3 videos", "2", "Hilly stage with the Col du Rocher", "1 video",
				"3", "Mountain stage, summit finish", "0 videos"), texts.subList(from, from + 8));
		app.tap("Hilly stage with the Col du Rocher");
		assertEquals(Arrays.asList("Valmont - Lac-Bleu", "Rojas and Hendriks go clear in the first hour", "36 sec"),
				app.visibleTexts().subList(0, 3));

		app.openLink("more");
		app.waitFor("the More menu", () -> app.shows("All Videos"));
		app.tap("All Videos");
		assertEquals(Arrays.asList("All Videos", "Valmont - Valmont", "Stage 1 highlights: Dahl wins in Valmont", "2 min 34 sec",
				"Erik Dahl after the time trial", "48 sec", "Valmont - Lac-Bleu", "Rojas and Hendriks go clear in the first hour", "36 sec"),
				app.visibleTexts().subList(0, 9));
		app.tap("Rojas and Hendriks");
		Intent clip = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FullScreenVideoActivity.class.getName(), clip.getComponent().getClassName());
		assertTrue(clip.getStringExtra(FullScreenVideoActivity.VideoURL).endsWith("/videos/stage2_break.mp4"));

		app.tapTab("More");
		app.tap("Tour Videos");
		assertEquals(Arrays.asList("Tour Videos", "Race preview: three days, three valleys", "1 min 35 sec",
				"Stage 1 highlights: Dahl wins in Valmont", "2 min 34 sec"), app.visibleTexts().subList(0, 5));
	}
}
