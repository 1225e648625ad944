/*
 * Hosts a single TabView inside a FrameLayout. The TabView is created once when the fragment is
 * created and survives view recreation. Each new content view re-parents it into a fresh host.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welnetra.mobile.views.TabView;

public class TabViewFragment extends BaseFragment {

	private TabView tabView;
	private FrameLayout host;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		// Built here rather than in onCreateContentView, so the same TabView and its state outlive
		// any recreation of the content view.
		tabView = new TabView(getActivity());
		tabView.setFragment(this);
		
		update();
	}
	
	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An Android View can have only one parent. The old host is emptied first, because adding
		// the TabView while it is still attached would throw an IllegalStateException.
		if(host != null) {
			host.removeAllViews();
			host = null;
		}

		host = new FrameLayout(getActivity());
		host.addView(tabView);
		
		return host;
	}
	
	@Override
	protected void update() {
		// Delegates entirely to the TabView. onCreate calls this once right after building it.
		tabView.update();
	}
}
