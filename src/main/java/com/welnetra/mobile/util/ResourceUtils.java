package com.welnetra.mobile.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.welnetra.mobile.library.R;

/**
 * Static access to the app's resources through the context set at startup
 * (BaseApplication.setContext).
 *
 * Strings: a delegate may override any string by its resource name (the server's
 * "string_<name>" params, see MainTabsActivity.localizedStringForKey), and when
 * welneTraReplacement is set, the default app name "Tour Tracker" in a string becomes that text.
 */
public class ResourceUtils
{
	public interface Delegate
	{
		/**
		 * The text to use instead of the string resource with this name, or null.
		 */
		String localizedStringForKey(String key);
	}
	
	public static Context context;
	public static Delegate delegate;
	// The app name shown in place of "Tour Tracker" in strings; null leaves strings unchanged.
	public static String welneTraReplacement;
	
	private static final String APP_NAME_TOKEN = "Tour Tracker";
	private static final String STRING_PREFIX = "R.string.";
	
	//<res>Strings</res>
	
	/**
	 * "" when there is no such string.
	 */
	public static String getResourceString(int resId)
	{
		return getResourceString(resId, "");
	}
	
	/**
	 * For a non-string resource (a colour, for instance) the value's text form, e.g. "#ff000000".
	 */
	public static String getResourceString(int resId, String defaultValue)
	{
		if (context == null || resId == 0)
			return defaultValue;
		Resources resources = context.getResources();
		String s = null;
		try
		{
			s = overrideForKey(resources.getResourceEntryName(resId));
			if (s == null)
			{
				TypedValue value = new TypedValue();
				resources.getValue(resId, value, true);
				if (value.type == TypedValue.TYPE_STRING)
					s = resources.getString(resId);
				else
				{
					CharSequence text = value.coerceToString();
					s = (text != null) ? text.toString() : null;
				}
			}
		}
		catch (Exception e)
		{
			s = null;
		}
		if (s == null)
			return defaultValue;
		return replaceAppName(s);
	}
	
	public static String getResourceString(int resId, String key, String replacement)
	{
		return getResourceString(resId).replace(key, String.valueOf(replacement));
	}
	
	public static String getResourceString(int resId, String key, long replacement)
	{
		return getResourceString(resId).replace(key, Long.toString(replacement));
	}
	
	public static String getResourceString(int resId, String[] keys, String[] replacements)
	{
		String s = getResourceString(resId);
		for (int i = 0; i < keys.length && i < replacements.length; i++)
			s = s.replace(keys[i], String.valueOf(replacements[i]));
		return s;
	}
	
	/**
	 * By resource name, with or without an "R.string." prefix; "" when there is no such string.
	 */
	public static String getResourceString(String name)
	{
		if (name == null)
			return "";
		if (name.startsWith(STRING_PREFIX))
			name = name.substring(STRING_PREFIX.length());
		String s = overrideForKey(name);
		if (s != null)
			return replaceAppName(s);
		int id = getIdentifier(name, "string");
		if (id == 0)
			return "";
		return getResourceString(id);
	}
	
	private static String overrideForKey(String key)
	{
		if (delegate == null || key == null)
			return null;
		return delegate.localizedStringForKey(key);
	}
	
	private static String replaceAppName(String s)
	{
		if (welneTraReplacement == null || welneTraReplacement.length() == 0)
			return s;
		return s.replace(APP_NAME_TOKEN, welneTraReplacement);
	}
	
	//<res>Drawables, colours, bitmaps</res>
	
	/**
	 * null when there is no such drawable.
	 */
	public static Drawable getResourceDrawable(int resId)
	{
		if (context == null || resId == 0)
			return null;
		try
		{
			return ContextCompat.getDrawable(context, resId);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * By drawable name, e.g. "flag_fra"; null when there is no such drawable.
	 */
	public static Drawable getResourceDrawable(String name)
	{
		int id = getDrawableResourceIdentifier(name);
		if (id == 0)
			return null;
		return getResourceDrawable(id);
	}
	
	/**
	 * The R.drawable id for a name, 0 when there is none.
	 */
	public static int getDrawableResourceIdentifier(String name)
	{
		return getIdentifier(name, "drawable");
	}
	
	public static int getColor(int colorResId)
	{
		return ContextCompat.getColor(context, colorResId);
	}
	
	public static float getDensity()
	{
		return context.getResources().getDisplayMetrics().density;
	}
	
	public static Bitmap decodeResource(int resId)
	{
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}
	
	/**
	 * Looks in the library's resource package first, then in the app's.
	 */
	private static int getIdentifier(String name, String type)
	{
		if (context == null || name == null || name.length() == 0)
			return 0;
		Resources resources = context.getResources();
		int id = resources.getIdentifier(name, type, R.class.getPackage().getName());
		if (id == 0)
			id = resources.getIdentifier(name, type, context.getPackageName());
		return id;
	}
}
