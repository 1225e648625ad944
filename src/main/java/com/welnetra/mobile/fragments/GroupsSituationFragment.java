/*
 * Shows the current stage's rider groups in a BaseListView inside a situation page, with
 * RidersWithJerseysFragment as the detail page. setStage swaps three event listeners from the old
 * stage and its tour to the new ones. Each listener calls update. update first runs the base class
 * update and then rebuilds the list adapter and empty text once the list view exists.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.adapters.RiderGroupArrayAdapter;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.BaseListView;

import java.util.ArrayList;
import java.util.List;

public class GroupsSituationFragment extends BaseSituationFragment {

	private BaseListView groups;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = Sponsor.Situation;
	}
	
	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Unlike GroupsFragment, this detail class is fixed and does not depend on ShowJerseys.
		groups = new BaseListView(getContext());
		groups.setFragment(this);
		groups.detailClass = RidersWithJerseysFragment.class;
		return groups;
		
	}
	
	@Override
	public void setStage(Stage s) {
		
		if (stage != null) {
			// These listeners must be removed while stage still refers to the old stage, before
			// super.setStage changes it.
			stage.removeEventListener("Stage_GpsLoaded", stageGpsLoadedHandler);
			if (stage.tour != null) {
				stage.tour.removeEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
			}
			if (stage.tour != null) {
				stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
			}
		}
		
		super.setStage(s);
		
		if (stage != null) {
			stage.addEventListener("Stage_GpsLoaded", stageGpsLoadedHandler);
			if (stage.tour != null) {
				stage.tour.addEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
			}
			if (stage.tour != null) {
				stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
			}
		}
		
		// This call is harmless before onCreateContentView, because update stops once it finds
		// groups is null.
		update();
	}

	@Override
	protected void update() {
		// The base class update always runs, even when the list view does not yet exist.
		super.update();
		if (groups == null) return;
		if (stage != null && stage.tour != null && stage.tour.userCanSeeGps) {
			// Users with GPS access get a clone of the stage's groups; everyone else gets an empty
			// list.
			groups.setListAdapter(new RiderGroupArrayAdapter(getActivity(), (List) stage.riderGroups.clone()));
		} else {
			groups.setListAdapter(new RiderGroupArrayAdapter(getActivity(), new ArrayList<>()));
		}
		if (stage != null && stage.tour != null && !stage.tour.userCanSeeGps) {
			// GroupsFragment uses the live coverage helper for this text, while this page uses the
			// general unavailable-content helper.
			groups.setEmptyText(StringHelper.getEmptyTextForUnavailableContent(stage.tour));
		} else {
			groups.setEmptyText("");
		}
	}
	
	/**
	 * These handler fields are initialised when the object is constructed, so they exist before
	 * setStage can use them.
	 */
	private UserCanSeeLiveDataChangedHandler userCanSeeLiveDataChangedHandler = new UserCanSeeLiveDataChangedHandler();
	
	private class UserCanSeeLiveDataChangedHandler implements IEventListener {
		
		@Override
		public void handleEvent(Event event) {
			update();
		}
	};
	
	private StageGpsLoadedHandler stageGpsLoadedHandler = new StageGpsLoadedHandler();
	
	private class StageGpsLoadedHandler implements IEventListener {

		@Override
		public void handleEvent(Event event) {
			update();
		}
	};

	private StandingsLoadedHandler standingsLoadedHandler = new StandingsLoadedHandler();
	
	private class StandingsLoadedHandler implements IEventListener {

		@Override
		public void handleEvent(Event event) {
			update();
		}
	};

}
