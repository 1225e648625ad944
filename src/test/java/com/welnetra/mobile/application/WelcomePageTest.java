/*
 * Checks the welcome flow in two halves joined by the started intent. The running app is expected
 * to start WebViewActivity with the welcome URL and no upgrade notice yet, and that intent is then
 * used to build the welcome activity separately with Robolectric. Once Continue finishes it and it
 * is torn down, the test waits for the notice as the sign that the app went on.
 */
package com.welnetra.mobile.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.torrerel.app.RunningApp;
import com.torrerel.app.SampleParams;
import com.torrerel.app.ShownDialogs;
import com.welnetra.mobile.activities.WebViewActivity;
import com.welnetra.mobile.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The welcome page (param welcome_url): once the race has loaded it opens over the tabs with a
 * Continue button, and what the app does after its start (adverts, the upgrade notice) waits until
 * the user continues.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomePageTest {
	private static final String NOTICE = "Live coverage needs an upgrade.";

	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void welcomePageOpensFirstAndTheAppGoesOnAfterContinue() throws Exception {
		SampleParams.serveWith("welcome_url", "bundle://extras/new.html");
		app = RunningApp.start();
		app.settle();

		// getNextStartedActivity yields the next recorded started intent or null, hence the
		// assertNotNull before its component is read.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("bundle://extras/new.html", intent.getStringExtra(WebViewActivity.URL));
		// The notice must be absent before Continue, since its appearance afterwards is the proof
		// that the app went on.
		assertNull(ShownDialogs.reading(NOTICE));

		ActivityController<WebViewActivity> welcome = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		WebView page = welcome.get().findViewById(R.id.webview_activity_webview);
		assertTrue(shadowOf(page).getLastLoadedUrl().matches("file:.*/extras/new\\.html"));
		TextView continueButton = welcome.get().findViewById(R.id.webview_activity_done_text);
		assertEquals("Continue", continueButton.getText().toString());

		continueButton.performClick();
		assertTrue(welcome.get().isFinishing());
		// Takes the finished welcome activity through pause, stop and destroy before the wait, as
		// a finished activity would go on a device.
		welcome.pause().stop().destroy();
		app.waitFor("the app to go on", () -> ShownDialogs.reading(NOTICE) != null);
	}
}
