/*
 * Main navigation list for the current tour. onCreate calls useTour(true), and each setTour call
 * rebuilds the list. Once a tour is present, update titles the screen with the tour's name and
 * lists five sections: live, standings, stages, riders and more. Each section has its own drawer
 * icon and target fragment class.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Tour;

import java.util.ArrayList;

public class HomeListFragment extends BaseListFragmentTinted {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		useTour(true);
	}

	@Override
	public void setTour(Tour tour) {
		super.setTour(tour);
		
		update();
	}
	
	protected void update() {
		if (getActivity() == null)
			return;
		
		// With a null tour nothing is rebuilt, so any adapter from an earlier tour stays on screen
		// and the title is not changed.
		if (tour != null) {
			setTitle(tour.name);
	
			ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.main_page_title_live), R.drawable.drawer_live, LiveListFragment.class));
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.main_page_title_standings), R.drawable.drawer_standings, TourStandingsFragment.class));
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.main_page_title_stages), R.drawable.drawer_stages, StageListFragment.class));
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.main_page_title_riders), R.drawable.drawer_riders, TeamsListFragment.class));
			items.add(new BaseArrayAdapterItem(getResourceString(R.string.main_page_title_more), R.drawable.drawer_more, MoreFragment.class));
			setListAdapter(new BaseArrayAdapter(getActivity(), items));
		}
	}
}
