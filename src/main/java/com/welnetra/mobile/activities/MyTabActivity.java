package com.welnetra.mobile.activities;

import android.app.LocalActivityManager;
import android.os.Bundle;
import android.widget.TabWidget;

import androidx.fragment.app.FragmentActivity;

import com.welnetra.mobile.views.MyTabHost;

/**
 * A tab activity whose tab host is a MyTabHost, so the tabs hold activities started by Intent. It
 * is a FragmentActivity, as the title bar's MediaRouteButton needs for its Cast dialogs, and runs
 * the tabs' activities through its own local activity manager, as the framework's TabActivity
 * does. The host comes from the content view set by the subclass: it must contain a MyTabHost with
 * the id android:id/tabhost. Until that content view is set, getTabHost and getTabWidget return
 * null.
 */
@SuppressWarnings("deprecation")
public class MyTabActivity extends FragmentActivity {

	private static final String STATES_KEY = "android:states";

	private final LocalActivityManager localActivityManager = new LocalActivityManager(this, true);
	private MyTabHost tabHost = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localActivityManager.dispatchCreate(savedInstanceState != null ? savedInstanceState.getBundle(STATES_KEY) : null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		localActivityManager.dispatchResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle states = localActivityManager.saveInstanceState();
		if (states != null) {
			outState.putBundle(STATES_KEY, states);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		localActivityManager.dispatchPause(isFinishing());
	}

	@Override
	protected void onStop() {
		super.onStop();
		localActivityManager.dispatchStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		localActivityManager.dispatchDestroy(isFinishing());
	}

	/**
	 * Finds the host in the new content view and sets it up with the local activity manager.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		tabHost = (MyTabHost) findViewById(android.R.id.tabhost);
		if (tabHost != null) {
			tabHost.setup(localActivityManager);
		}
	}

	public MyTabHost getTabHost() {
		return tabHost;
	}

	public TabWidget getTabWidget() {
		return (tabHost != null) ? tabHost.getTabWidget() : null;
	}
}
