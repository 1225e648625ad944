package com.welnetra.mobile.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.torrerel.app.RunningApp;
import com.torrerel.app.ShownDialogs;
import com.welnetra.mobile.util.Appirator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Sharing and rating: More's "Share the App" hands the share sheet a text with the race and the
 * Play Store link; on the tenth launch, once its days have passed, the app asks (two minutes in)
 * for a rating (shortened here to three seconds), and "rate it now" opens the app's Play Store page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ShareAndRateTest {
	private static final String PLAY_PAGE = "https://play.google.com/store/apps/details?id=air.com.thetourtracker.cntt";

	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void shareSendsTheRaceAndTheRatingPromptOpensThePlayStore() throws Exception {
		// nine launches so far, the first more than the required days ago
		RunningApp.settings().edit().putString("appirator_launches", "9").putString("appirator_target_time", "1").commit();
		// the prompt waits two minutes of real time on a phone; here three seconds
		Appirator.minutesBeforeAsk = 0.05;
		app = RunningApp.start();

		app.openLink("more/share_the_app");
		assertTrue(app.shows("Tell your friends about the app."));
		shownShareButton().performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with:", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("I'm following the Tour of the Three Valleys live with this cycling app. Android: " + PLAY_PAGE));
		// no iPhone or web link is given, so none is named
		assertFalse(text, text.contains("iPhone:") || text.contains("Web:"));

		app.waitFor("the rating prompt", () -> ShownDialogs.reading("Enjoying the app? Would you like to rate it?") != null);
		Dialog prompt = ShownDialogs.reading("Enjoying the app? Would you like to rate it?");
		ListView choices = ((AlertDialog) prompt).getListView();
		assertEquals(4, choices.getAdapter().getCount());
		View rateNow = row(choices, "Yes, rate it now");
		choices.performItemClick(rateNow, choices.getPositionForView(rateNow), 0);
		app.settle();
		Intent rating = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rating.getAction());
		assertEquals("market://details?id=air.com.thetourtracker.cntt", rating.getDataString());
	}

	private ImageButton shownShareButton() {
		ImageButton button = imageButton(app.activity.getWindow().getDecorView());
		assertNotNull(button);
		return button;
	}

	private static ImageButton imageButton(View view) {
		if (!view.isShown())
			return null;
		if (view instanceof ImageButton)
			return (ImageButton) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ImageButton found = imageButton(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (ShownDialogs.texts(row).contains(text))
				return row;
		}
		throw new AssertionError("no row reads \"" + text + "\"");
	}
}
