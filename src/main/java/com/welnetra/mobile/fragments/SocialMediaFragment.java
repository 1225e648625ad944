/*
 * Web view screen for a social page. The URL is read from the tracker's parameters under
 * "social_url", with the configured social URL passed as the second argument. hasURL lets callers
 * check for a non-empty URL, and onCreate loads the page only when one exists.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tracker;

public class SocialMediaFragment extends WebViewFragment {
	
	public static boolean hasURL() {
		return getDefaultURL().length() > 0;
	}
	
	private static String getDefaultURL() {
		return Tracker.getInstance().getParamStringForKey("social_url", Tracker.getInstance().config.socialURL);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.live_tab_title_social);
		
		String defaultURL = getDefaultURL();
		if (defaultURL.length() > 0) {
			setData(defaultURL);
		}
	}
	
}
