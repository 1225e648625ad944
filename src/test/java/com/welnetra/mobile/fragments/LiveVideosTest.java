/*
 * Marks a PRO purchase, opens the live videos list, checks that a clip's row and its duration are
 * shown, then taps the row and checks the started activity's target class and clip address. The
 * list's rows come from the data server, so the expected address is built from the server's base
 * URL.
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
 * The live videos list (param showVideosInLiveTabs) holds today's stage videos
 * (videos/stage2videos.xml); a row plays its clip full screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveVideosTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void listsTodaysVideosAndPlaysOne() throws Exception {
		// Without a purchase this list is gated behind "This content needs an upgrade", as
		// LiveUnpaidTest shows.
		RunningApp.settings().edit().putString("pro_yearly_purchased", "true").commit();
		app = RunningApp.start();
		app.openLink("live/videos");
		// The wait uses the full title so the list is known to be loaded before the tap below,
		// which names only the title's start.
		app.waitFor("today's videos", () -> app.shows("Rojas and Hendriks go clear in the first hour"));
		// The clip's length, shown in seconds.
		assertTrue(app.shows("36 sec"));

		app.tap("Rojas and Hendriks go clear");
		Intent started = LiveScreen.startedActivity();
		assertEquals(FullScreenVideoActivity.class.getName(), LiveScreen.className(started));
		// The base URL loses one trailing slash before the clip's path is appended, matching the
		// address the row hands to the player.
		assertEquals(app.server.getBaseUrl().replaceAll("/$", "") + "/videos/stage2_break.mp4", started.getStringExtra(FullScreenVideoActivity.VideoURL));
	}
}
