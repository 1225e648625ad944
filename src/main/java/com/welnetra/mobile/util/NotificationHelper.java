package com.welnetra.mobile.util;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.parse.ParsePush;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.event.EventDispatcher;

import java.util.ArrayList;

/**
 * Push notification tags. Each tag is a Firebase Messaging topic (a Parse channel when
 * useFirebaseNotifications is off); the user turns tags on and off in the notification options.
 *
 * Which tags are offered is set by the app (setIncludeTagInOptions), which tags are on is kept in
 * UserDefaults ("notification_tag_<tag>"). While notifications are suspended the topics are
 * unsubscribed, and they are subscribed again afterwards. An option's name is the string
 * resource named like the tag (e.g. R.string.tag_video_starting), or the tag itself.
 */
public class NotificationHelper
{
	public static class Option
	{
		public String name;
		public boolean enabled;
		public String tag;
	}
	
	public static Context context;
	public static boolean useFirebaseNotifications = true;
	public static boolean addTestingTag = false;
	public static boolean addAdminTag = false;
	// Sends "NotificationAdded" when a tag is turned on.
	public static EventDispatcher eventDispatcher = new EventDispatcher();
	
	private static final String NOTIFICATION_ADDED = "NotificationAdded";
	private static final String TESTING_TAG = "tag_testing";
	private static final String ADMIN_TAG = "tag_admin";
	private static final String TAG_KEY_PREFIX = "notification_tag_";
	private static final String SUSPENDED_KEY = "notificationsSuspended";
	private static final String PROMPTED_KEY = "notificationTagsChosen";
	private static final String TOKEN_KEY = "notificationToken";
	
	// Tags offered in the options, in the order they were first included.
	private static ArrayList<String> includedTags = new ArrayList<String>();
	
	/**
	 * Subscribes the topics of the tags that are on (unless suspended).
	 */
	public static void initialize()
	{
		if (addTestingTag)
			setIncludeTagInOptions(TESTING_TAG, true);
		if (addAdminTag)
			setIncludeTagInOptions(ADMIN_TAG, true);
		if (getNotificationsSuspended())
			return;
		for (String tag : enabledTags())
			subscribe(tag, true);
	}
	
	public static void onNewToken(String token)
	{
		UserDefaults.getInstance().setString(TOKEN_KEY, token);
		initialize();
	}
	
	public static synchronized void setIncludeTagInOptions(String tag, boolean include)
	{
		if (include)
		{
			if (!includedTags.contains(tag))
				includedTags.add(tag);
		}
		else
			includedTags.remove(tag);
	}
	
	/**
	 * A new list of the offered tags with their current state; edit it with setTagEnabled and
	 * store it with setNotificationOptions.
	 */
	public static synchronized ArrayList<Option> getNotificationOptions()
	{
		ArrayList<Option> options = new ArrayList<Option>();
		for (String tag : includedTags)
		{
			Option option = new Option();
			option.tag = tag;
			option.enabled = isTagEnabled(tag);
			int titleId = titleForTag(tag);
			option.name = (titleId > 0) ? ResourceUtils.getResourceString(titleId) : tag;
			options.add(option);
		}
		return options;
	}
	
	/**
	 * Stores the options and subscribes or unsubscribes the tags that changed.
	 */
	public static void setNotificationOptions(ArrayList<Option> options)
	{
		if (options == null)
			return;
		UserDefaults.getInstance().setBoolean(PROMPTED_KEY, true);
		for (Option option : options)
			setTagStored(option.tag, option.enabled);
	}
	
	/**
	 * Changes only the given list.
	 */
	public static void setTagEnabled(ArrayList<Option> options, String tag, boolean enabled)
	{
		if (options == null)
			return;
		for (Option option : options)
		{
			if (option.tag.equals(tag))
				option.enabled = enabled;
		}
	}
	
	/**
	 * True once the user has chosen tags, in the options or by answering the prompt.
	 */
	public static boolean havePromptedUserForNotifications()
	{
		return UserDefaults.getInstance().getBoolean(PROMPTED_KEY, false);
	}
	
	/**
	 * Turns the given tags on.
	 */
	public static void promptUserForDefaultNotifications(ArrayList<String> tags)
	{
		UserDefaults.getInstance().setBoolean(PROMPTED_KEY, true);
		for (String tag : tags)
			setTagStored(tag, true);
	}
	
	/**
	 * The string resource named like the tag, 0 when there is none.
	 */
	public static int titleForTag(String tag)
	{
		if (context == null || tag == null || tag.length() == 0)
			return 0;
		int id = context.getResources().getIdentifier(tag, "string", R.class.getPackage().getName());
		if (id == 0)
			id = context.getResources().getIdentifier(tag, "string", context.getPackageName());
		return id;
	}
	
	/**
	 * The analytics category of a tag: the tag without its "tag_" prefix, "" for none.
	 */
	public static String notificationTagToCategory(String tag)
	{
		if (tag == null)
			return "";
		if (tag.startsWith("tag_"))
			return tag.substring("tag_".length());
		return tag;
	}
	
	public static void setNotificationsSuspended(boolean suspended)
	{
		if (suspended == getNotificationsSuspended())
			return;
		UserDefaults.getInstance().setBoolean(SUSPENDED_KEY, suspended);
		for (String tag : enabledTags())
			subscribe(tag, !suspended);
	}
	
	private static boolean getNotificationsSuspended()
	{
		return UserDefaults.getInstance().getBoolean(SUSPENDED_KEY, false);
	}
	
	private static boolean isTagEnabled(String tag)
	{
		return UserDefaults.getInstance().getBoolean(TAG_KEY_PREFIX + tag, false);
	}
	
	private static synchronized ArrayList<String> enabledTags()
	{
		ArrayList<String> tags = new ArrayList<String>();
		for (String tag : includedTags)
		{
			if (isTagEnabled(tag))
				tags.add(tag);
		}
		return tags;
	}
	
	private static void setTagStored(String tag, boolean enabled)
	{
		if (tag == null || enabled == isTagEnabled(tag))
			return;
		UserDefaults.getInstance().setBoolean(TAG_KEY_PREFIX + tag, enabled);
		if (!getNotificationsSuspended())
			subscribe(tag, enabled);
		if (enabled)
			eventDispatcher.dispatchEventOnMainThread(NOTIFICATION_ADDED);
	}
	
	private static void subscribe(String tag, boolean subscribe)
	{
		try
		{
			if (useFirebaseNotifications)
			{
				if (subscribe)
					FirebaseMessaging.getInstance().subscribeToTopic(tag);
				else
					FirebaseMessaging.getInstance().unsubscribeFromTopic(tag);
			}
			else
			{
				if (subscribe)
					ParsePush.subscribeInBackground(tag);
				else
					ParsePush.unsubscribeInBackground(tag);
			}
		}
		catch (Exception e)
		{
			// No push service set up (no Firebase app or Parse client): the choice stays stored and
			// is applied at the next initialize.
			LogUtils.log("NotificationHelper could not change " + tag + ": " + e.getMessage());
		}
	}
}
