package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torrerel.app.RunningApp;
import com.torrerel.app.ShownDialogs;
import com.welnetra.mobile.application.BaseApplication;
import com.welnetra.mobile.util.UserDefaults;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * The notification prompt and options. This app names no tags to prompt for, so the first-run
 * prompt is configured here as an app would (BaseApplication.promptUserForNotificationsTags); the
 * options (More → Race Notifications) are the tags the app and the loaded tour offer, named by
 * their strings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class NotificationOptionsTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void promptAndOptionsChooseTheNotifications() throws Exception {
		BaseApplication.getInstance().promptUserForNotificationsTags.add("tag_race_added_to_app");
		BaseApplication.getInstance().promptUserForNotificationsDelay = 1;
		app = RunningApp.start();

		// an unpaid user may meet the upgrade alert too; the prompt is shown beside it
		String question = "Would you like notifications for New races added to the app?";
		app.waitFor("the prompt", () -> ShownDialogs.reading(question) != null);
		AlertDialog prompt = (AlertDialog) ShownDialogs.reading(question);
		assertEquals(question, shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle();
		// a tag turned on asks for the permission to post notifications
		ShadowActivity.PermissionsRequest request = ((ShadowActivity) Shadow.extract(app.activity)).getLastRequestedPermission();
		assertNotNull(request);
		assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));

		app.tapTab("More");
		app.tap("Race Notifications");
		assertTrue(app.shows("Choose which race updates are sent to this device as notifications."));
		assertTrue(app.checkBox("New races added to the app").isChecked());
		// offered by the tour: fantasy cycling, stage photos, videos and recaps
		assertTrue(app.shows("Fantasy registration open"));
		assertTrue(app.shows("Stage recap available"));
		assertFalse(app.checkBox("Stage photos available").isChecked());
		app.tap("Stage photos available");
		assertEquals("false", UserDefaults.getInstance().getString("notification_tag_tag_photos_available", "false"));

		// the choices are kept when the screen is left
		app.tapTab("More");
		assertEquals("true", UserDefaults.getInstance().getString("notification_tag_tag_photos_available", "false"));
		assertEquals("true", UserDefaults.getInstance().getString("notification_tag_tag_race_added_to_app", "false"));
	}
}
