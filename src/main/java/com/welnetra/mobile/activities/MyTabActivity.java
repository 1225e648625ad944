package com.welnetra.mobile.activities;

import android.app.TabActivity;
import android.widget.TabWidget;

import com.welnetra.mobile.views.MyTabHost;

/**
 * TabActivity whose tab host is a MyTabHost, so the tabs hold activities started by Intent. The
 * host comes from the content view set by the subclass: it must contain a MyTabHost with the id
 * android:id/tabhost. Until that content view is set, getTabHost and getTabWidget return null;
 * unlike TabActivity.getTabHost, they never put a default tab layout in its place.
 */
@SuppressWarnings("deprecation")
public class MyTabActivity extends TabActivity {

	private MyTabHost tabHost = null;

	/**
	 * TabActivity finds the host in the new content view and sets it up with the local activity
	 * manager; the same host is kept here with its own type.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		tabHost = (MyTabHost) findViewById(android.R.id.tabhost);
	}

	@Override
	public MyTabHost getTabHost() {
		return tabHost;
	}

	@Override
	public TabWidget getTabWidget() {
		return (tabHost != null) ? tabHost.getTabWidget() : null;
	}
}
