/*
 * Shows one news item: setData takes an AtomItem and hands its linkWithQueryString to the base web
 * view, or null when the item is null.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.AtomItem;

public class AtomWebViewFragment extends WebViewFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "News Item";
		pageName = "News Item";
		setTitle(R.string.main_page_title_news);
	}
	
	@Override
	public void setData(Object data) {
		AtomItem item = (AtomItem)data;
		String url = item != null ? item.linkWithQueryString : null;
		super.setData(url);
	}

}
