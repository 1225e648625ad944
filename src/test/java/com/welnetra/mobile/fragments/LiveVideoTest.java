/*
 * Marks the live video pass bought with the country FR, opens the video sub-tab, then follows the
 * play path and reads the intent the app started rather than running a player. Only the intent's
 * target class and its two extras are checked.
 */
package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.activities.FullScreenVideoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The live video. With the live video bought (the params' video_productid_android) and a
 * country the params don't block, Play (live/video/play) opens the stream (video_url_android_hls)
 * full screen, titled with today's stage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveVideoTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void playOpensTheStreamFullScreen() throws Exception {
		RunningApp.settings().edit().putString("live_video_pass_purchased", "true").putString("countryCode", "FR").commit();
		app = RunningApp.start();
		app.openLink("live/video");
		// An unpaid user is shown "Tap to buy live video" here instead (see LiveUnpaidTest), so
		// this prompt shows that the bought pass took effect.
		app.waitFor("the video tab", () -> app.shows("Tap to start live video"));
		assertTrue(LiveScreen.tabLabels(app).contains("Video"));

		app.openLink("live/video/play");
		// Robolectric hands back the next activity the app started, which is the one the play link
		// just produced.
		Intent started = LiveScreen.startedActivity();
		assertEquals(FullScreenVideoActivity.class.getName(), LiveScreen.className(started));
		// The expected stream address is the local test server's base URL with one trailing slash
		// removed, so appending "/video/live.m3u8" gives no double slash.
		assertEquals(app.server.getBaseUrl().replaceAll("/$", "") + "/video/live.m3u8", started.getStringExtra(FullScreenVideoActivity.VideoURL));
		// The title extra is today's stage as its start and finish towns joined by " - ".
		assertEquals("Valmont - Lac-Bleu", started.getStringExtra(FullScreenVideoActivity.LiveStageName));
	}
}
