/*
 * Builds the help menu as a list of entries. Three bundled HTML pages open in a WebViewFragment,
 * and a support entry opens SupportFragment. A terms-of-service page is added only when includeTOS
 * is set. onCreate builds the list once, and subclasses can set includeTOS and call update again
 * to rebuild the adapter with the extra entry.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;

import java.util.ArrayList;

public class HelpFragment extends BaseListFragmentTinted {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		update();
	}

	/**
	 * Read only inside update, so changing it has no effect until update runs again.
	 */
	protected boolean includeTOS;
	protected void update() {
		// Without an attached activity there is no context for the adapter, so the list is left as
		// it was.
		if (getActivity() == null)
			return;

		ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.more_page_user_guide), 0, WebViewFragment.class, "bundle://extras/help.html?accent_color=accent_color_value&dark_mode=dark_mode_value"));
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.more_page_cycling_terms), 0, WebViewFragment.class, "bundle://extras/race_terms.html?accent_color=accent_color_value&dark_mode=dark_mode_value"));
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.more_page_jersey_competitions), 0, WebViewFragment.class, "bundle://extras/jerseys.html?accent_color=accent_color_value&dark_mode=dark_mode_value"));
		items.add(new BaseArrayAdapterItem(getResourceString(R.string.more_page_support), 0, SupportFragment.class, null));
		if (includeTOS)
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.more_page_terms_of_service), 0, WebViewFragment.class, "bundle://extras/tos.html?accent_color=accent_color_value&dark_mode=dark_mode_value"));

			// Each call installs a new adapter, replacing the entries from any earlier call.
			setListAdapter(new BaseArrayAdapter(getActivity(), items));
	}
}
