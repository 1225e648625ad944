package com.welnetra.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.torrerel.app.RunningApp;
import com.torrerel.app.ShownDialogs;
import com.welnetra.mobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Chromecast, with the stand-in receiver: the title bar's route button lists the device;
 * once the user picks it, a stage clip (for a PRO user) plays on the receiver with its URL and
 * title while the clip screen says it is casting, and a tap on it opens the cast controls with
 * that title; stopping the cast from the route button closes
 * the clip screen, back to the stage's videos.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CastTest {
	private static final String DEVICE = "Living Room TV";

	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void aClipPlaysOnThePickedDeviceUntilTheCastStops() throws Exception {
		RunningApp.settings().edit().putString("pro_yearly_purchased", "true").commit();
		app = RunningApp.start();
		MediaRouteButton button = app.activity.getMediaRouteButton();
		assertTrue(button.isShown());

		button.performClick();
		app.settle();
		Dialog chooser = ShownDialogs.reading(DEVICE);
		app.tap(chooser.getWindow().getDecorView(), DEVICE);
		CastSession session = CastContext.getSharedInstance(app.activity).getSessionManager().getCurrentCastSession();
		assertTrue(session.isConnected());

		app.openLink("stages/1/videos");
		app.waitFor("the stage's videos", () -> app.shows("Erik Dahl after the time trial"));
		app.tap("Stage 1 highlights");
		app.waitFor("the clip on the receiver", () -> app.shows("Casting to Chromecast"));
		MediaInfo cast = session.getRemoteMediaClient().getMediaStatus().getMediaInfo();
		assertTrue(cast.getContentId(), cast.getContentId().endsWith("/videos/stage1_highlights.mp4"));
		assertEquals("Stage 1 highlights: Dahl wins in Valmont", cast.getMetadata().getString(MediaMetadata.KEY_TITLE));
		assertFalse(app.shows("Erik Dahl after the time trial"));

		app.tapView(R.id.base_video_fragment_layout_cover);
		Intent controls = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ExpandedControlsActivity.class.getName(), controls.getComponent().getClassName());
		ExpandedControlsActivity expanded = Robolectric.buildActivity(ExpandedControlsActivity.class, controls).setup().get();
		assertTrue(ShownDialogs.texts(expanded.getWindow().getDecorView()).contains("Stage 1 highlights: Dahl wins in Valmont"));

		button.performClick();
		app.settle();
		ShownDialogs.press(DEVICE, "Stop casting");
		app.settle();
		assertFalse(session.isConnected());
		assertFalse(app.shows("Casting to Chromecast"));
		assertTrue(app.shows("Erik Dahl after the time trial"));
	}
}
