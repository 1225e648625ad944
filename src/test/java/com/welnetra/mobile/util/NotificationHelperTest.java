package com.welnetra.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The notification options: which tags are offered, under which names, and what a choice stores.
 * (The offered tags are static, so each test looks its options up by tag.)
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
	private static NotificationHelper.Option option(String tag) {
		for (NotificationHelper.Option option : NotificationHelper.getNotificationOptions())
			if (option.tag.equals(tag))
				return option;
		return null;
	}

	@Test
	public void optionsAreNamedByTheirStringsAndStoredWhenSaved() {
		NotificationHelper.setIncludeTagInOptions("tag_photos_available", true);
		NotificationHelper.setIncludeTagInOptions("tag_recap_available", true);
		NotificationHelper.setIncludeTagInOptions("tag_recap_available", false);
		NotificationHelper.setIncludeTagInOptions("tag_sprint_results", true);

		assertNull(option("tag_recap_available"));
		assertEquals("Stage photos available", option("tag_photos_available").name);
		// a tag without a string of its name shows the tag itself
		assertEquals("tag_sprint_results", option("tag_sprint_results").name);
		assertFalse(option("tag_photos_available").enabled);
		assertFalse(NotificationHelper.havePromptedUserForNotifications());

		// a choice changes only the list until the list is saved
		ArrayList<NotificationHelper.Option> options = NotificationHelper.getNotificationOptions();
		NotificationHelper.setTagEnabled(options, "tag_photos_available", true);
		assertFalse(option("tag_photos_available").enabled);
		NotificationHelper.setNotificationOptions(options);
		assertTrue(option("tag_photos_available").enabled);
		assertFalse(option("tag_sprint_results").enabled);
		assertTrue(NotificationHelper.havePromptedUserForNotifications());
		assertEquals("true", UserDefaults.getInstance().getString("notification_tag_tag_photos_available", ""));
	}

	@Test
	public void answeringThePromptTurnsItsTagsOn() {
		NotificationHelper.setIncludeTagInOptions("tag_race_added_to_app", true);
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("tag_race_added_to_app");
		NotificationHelper.promptUserForDefaultNotifications(tags);
		assertTrue(NotificationHelper.havePromptedUserForNotifications());
		assertTrue(option("tag_race_added_to_app").enabled);
		assertEquals("New races added to the app", option("tag_race_added_to_app").name);
	}
}
