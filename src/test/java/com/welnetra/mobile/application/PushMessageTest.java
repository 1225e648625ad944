/*
 * Drives the two delivery routes of a push message through one running app: a RemoteMessage handed
 * straight to the messaging service's onMessageReceived while the activity is open, then an Intent
 * carrying the same three keys (message, tag, path) handed to the activity's onNewIntent. Each
 * route is checked by waiting for the activity its path names and for text that activity shows.
 * The app is started once for both routes and stopped in tearDown.
 */
package com.welnetra.mobile.application;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.firebase.messaging.RemoteMessage;
import com.torrerel.app.MainActivity;
import com.torrerel.app.RunningApp;
import com.welnetra.mobile.activities.RidersActivity;
import com.welnetra.mobile.activities.StagesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A push message: received while the app is open it shows as a toast (the params'
 * showForegroundNotificationsAsToast) whose tap opens its path; a notification tapped outside the
 * app opens its path at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PushMessageTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void pushMessagesOpenTheirPaths() throws Exception {
		app = RunningApp.start();

		RemoteMessage message = new RemoteMessage.Builder("racefeed@fcm.googleapis.com")
				.addData("tag", "tag_recap_available")
				.addData("message", "The recap of stage 1 is ready")
				.addData("path", "stages/1")
				.build();
		// setupService creates the service instance, so its onMessageReceived can be called
		// directly with the built message.
		Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
		app.waitFor("the toast", () -> app.shows("The recap of stage 1 is ready"));
		ViewGroup toast = app.activity.getToastView();
		// The tap is a single ACTION_DOWN at (10, 10) on the toast's first child, with down time
		// and event time both set to the current uptime; no ACTION_UP is sent, so the test relies
		// on the down event alone opening the path.
		long now = SystemClock.uptimeMillis();
		toast.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		app.waitFor("stage 1", () -> app.currentActivity() instanceof StagesActivity && app.shows("Time Checks"));
		assertTrue(app.shows("Individual time trial"));

		// The intent carries the same keys as the message data and reaches MainActivity through
		// onNewIntent on the running activity, not through a new activity start.
		Intent tapped = new Intent(app.activity, MainActivity.class);
		tapped.putExtra("message", "Start list published");
		tapped.putExtra("tag", "tag_race_added_to_app");
		tapped.putExtra("path", "riders");
		app.activity.onNewIntent(tapped);
		app.waitFor("the riders", () -> app.currentActivity() instanceof RidersActivity);
		assertTrue(app.shows("Riders by Name"));
	}
}
