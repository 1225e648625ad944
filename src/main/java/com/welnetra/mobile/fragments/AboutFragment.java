/*
 * Builds a fixed list of three links (tour tracker, terms of service, privacy policy), each
 * opening WebViewFragment on a bundled HTML page whose query string carries accent_color_value and
 * dark_mode_value placeholders. update runs once from onCreate.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;

import java.util.ArrayList;

public class AboutFragment extends BaseListFragmentTinted {
	public AboutFragment()
	{
		super();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		update();
	}
	
	protected void update() {
		// Nothing is built while the fragment has no activity, since the adapter needs one.
		if (this.getActivity() == null)
			return;
			
		ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
		
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.more_page_tour_tracker), 0, WebViewFragment.class, "bundle://extras/welnetra.html?accent_color=accent_color_value&dark_mode=dark_mode_value"));
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.more_page_terms_of_service), 0, WebViewFragment.class, "bundle://extras/tos.html?accent_color=accent_color_value&dark_mode=dark_mode_value"));
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.more_page_privacy_policy), 0, WebViewFragment.class, "bundle://extras/privacy.html?accent_color=accent_color_value&dark_mode=dark_mode_value"));
		
		this.setListAdapter(new BaseArrayAdapter(getActivity(), items));
	}
}
