/*
 * Shows a web chat page whose URL is built from a Data record and the Tracker's settings. Data can
 * arrive through setData or setChatData before or after onCreate; both paths call tryToLoad, which
 * acts only once the data is present and the fragment is created, so whichever happens last
 * triggers the load. The page either joins a named room or falls back to the current tour and
 * stage, and the title is set to match.
 */
package com.welnetra.mobile.fragments;

import android.net.Uri;
import android.os.Bundle;

import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ColorHelper;

public class BaseChatFragment extends WebViewFragment
{
	/**
	 * The constructor takes countryCode before room, unlike the field order, so arguments must
	 * follow the parameter list.
	 */
	public static class Data
	{
		long userId;
		String userName;
		String room;
		String countryCode;
        String context;

		public Data (long userId, String userName, String countryCode, String room, String context)
		{
			this.userId = userId;
			this.userName = userName;
			this.room = room;
			this.countryCode = countryCode;
            this.context = context;
		}
	}

	private Data data;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // We do this here (as well as below), because we might have received the data before the fragment was ready
        tryToLoad ();
    }

    @Override
	public void setData (Object dataIn)
	{
		// Objects of any other type are ignored, leaving previously set data in place.
		if (dataIn instanceof Data)
			setChatData ((Data) dataIn);
	}

	public void setChatData (Data dataIn)
	{
		data = dataIn;
		tryToLoad ();
	}

	private void tryToLoad ()
	{
		if (data == null)
			return;
		if (! created)
			return;

		Tracker tracker = Tracker.getInstance ();

		// userName, context and room must be non-null because their length is read; an empty user
		// name means no URL is set at all.
		if (data.userName.length () > 0)
		{
			String url;

			// If the fantasy_chat_url parameter is missing, the empty default yields a URL that
			// begins with ?validated=true.
			url = tracker.getParamStringForKey("fantasy_chat_url", "") + "?validated=true";

            if (data.context.length() > 0)
                url += "&context=" + Uri.encode(data.context);
			url += "&user_name=" + Uri.encode(data.userName);
			url += "&user_id=" + data.userId;
			// Country code, language and app name are appended without Uri.encode, unlike the
			// name, context and room.
			url += "&sender_country_id=" + data.countryCode;
			url += "&sender_language_id=" + tracker.getLanguage();

            if (ColorHelper.isBlackMode())
                url += "&dark_mode=true";

            if (tracker.getAppName().length() > 0)
                url += "&app_id=" + tracker.getAppName();

			// room given?
			if (data.room.length() > 0)
			{
				// A room such as "Lobby A" becomes room_id=Lobby%20A while the title shows the raw
				// name; no tour or stage ids are sent.
				url += "&room_id=" + Uri.encode(data.room);
				setTitle(data.room);
			}
			else
			{
				url += "&tour_id=" + tracker.tour.tour_id;
				Stage todaysStage = tracker.tour.todaysStage;
				// With no stage for today, stage_id=0 is sent rather than leaving the parameter
				// out.
				url += "&stage_id=" + (todaysStage != null ? todaysStage.stage_id : 0L);

                // The language is added a second time, as language_id, only when no fantasy
                // nationality code is set.
                if (Tracker.getInstance().getFantasyNationalityCode() == null)
                    url += "&language_id=" + tracker.getLanguage();

                if (tracker.getParamBooleanForKey("fantasy_chat_add_country_code", false))
                {
                    // add country code
                    url += "&country_id=" + data.countryCode;
                }
				setTitle(tracker.tour.name);
			}

			setURL(url);
		}
	}
}
