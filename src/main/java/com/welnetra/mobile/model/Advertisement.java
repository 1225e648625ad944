package com.welnetra.mobile.model;

import android.graphics.drawable.Drawable;

import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.xml.KeyValueDictionary;

/**
 * An image advert or a preroll video, described by an info string whose keys are the field names
 * below, e.g. "imageURL|https://...|clickURL|https://...|loadExternal|true". The image is filled in
 * once it has been loaded.
 */
public class Advertisement
{
	public String imageURL;
	public String videoURL;
	public String clickURL;
	public boolean loadExternal;		// open clickURL in the external browser
	public String title;
	public String reportURL;			// pinged when the advert is shown
	public String completeURL;			// pinged when a preroll video has played to its end
	public String infoKey;				// the params key the advert was built from, if any
	public Drawable image;
	
	/**
	 * Never null; an empty or unreadable info string gives an advert with no URLs.
	 */
	public static Advertisement fromInfoString(String info)
	{
		Advertisement advertisement = new Advertisement();
		advertisement.updateFromInfoString(info);
		return advertisement;
	}
	
	/**
	 * Every described field is replaced, so a key missing from the new info string clears it. The
	 * image and infoKey are kept.
	 */
	public void updateFromInfoString(String info)
	{
		KeyValueDictionary dictionary = StringUtils.dictionaryFromInfoString(info);
		imageURL = dictionary.valueForKey("imageURL");
		videoURL = dictionary.valueForKey("videoURL");
		clickURL = dictionary.valueForKey("clickURL");
		loadExternal = dictionary.booleanForKeyWithDefault("loadExternal", false);
		title = dictionary.valueForKey("title");
		reportURL = dictionary.valueForKey("reportURL");
		completeURL = dictionary.valueForKey("completeURL");
	}
	
	/**
	 * The inverse of fromInfoString: fields that are null are left out.
	 */
	public String toInfoString()
	{
		String info = "";
		info = appendToInfoString(info, "imageURL", imageURL);
		info = appendToInfoString(info, "videoURL", videoURL);
		info = appendToInfoString(info, "clickURL", clickURL);
		info = appendToInfoString(info, "loadExternal", loadExternal ? "true" : null);
		info = appendToInfoString(info, "title", title);
		info = appendToInfoString(info, "reportURL", reportURL);
		info = appendToInfoString(info, "completeURL", completeURL);
		return info;
	}
	
	private static String appendToInfoString(String info, String key, String value)
	{
		if (value == null)
			return info;
		return StringUtils.appendWithSeparator(info, key + "|" + value, "|");
	}
	
	/**
	 * Two adverts are the same when they describe the same thing; their loaded images are not
	 * compared.
	 */
	public boolean isSameAs(Advertisement other)
	{
		return other != null && toInfoString().equals(other.toInfoString());
	}
}
