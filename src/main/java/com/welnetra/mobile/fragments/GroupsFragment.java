/*
 * Lists the rider groups of the current stage in a BaseListFragment. Selecting a group opens a
 * rider detail page. setStage moves three listeners from the old stage and its tour to the new
 * ones. Those listeners, the metric change hook and the subscription update event all call update,
 * which rebuilds the adapter and the empty-list text.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderGroupArrayAdapter;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.List;

public class GroupsFragment extends BaseListFragment {
	
	/**
	 * This flag is read once in onCreate, so changing it affects only fragments created
	 * afterwards.
	 */
	public static boolean ShowJerseys = true;

	private UserCanSeeLiveDataChangedHandler userCanSeeLiveDataChangedHandler = new UserCanSeeLiveDataChangedHandler();
	private StageGpsLoadedHandler stageGpsLoadedHandler = new StageGpsLoadedHandler();
	private StandingsLoadedHandler standingsLoadedHandler = new StandingsLoadedHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		baseName = "Groups";
		pageViewNameOverride = "Groups";
		pageName = Sponsor.Groups;
		// The detail page opened for a selected group is chosen by ShowJerseys.
		if (ShowJerseys) detailClass = RidersWithJerseysFragment.class; else detailClass = RidersFragment.class;
		this.addUpdateEvent(Tracker.getInstance(), "Tracker_SubscriptionPurchaseUpdated");
		// update returns early with no activity attached, so this call only has an effect if the
		// fragment is already attached.
		update();
	}

	@Override
	protected void metricChanged() {
		update();
	}
	
	@Override
	public void setStage(Stage s) {
		
		if (this.stage != null) {
			// The listeners come off the old stage and tour before super.setStage replaces
			// this.stage, because that reference is lost afterwards.
			this.stage.removeEventListener("Stage_GpsLoaded", stageGpsLoadedHandler);
			if (this.stage.tour != null) {
				this.stage.tour.removeEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
			}
			if (this.stage.tour != null) {
				this.stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
			}
		}
		
		super.setStage(s);
		
		if (stage != null) {
			stage.addEventListener("Stage_GpsLoaded", stageGpsLoadedHandler);
			if (this.stage.tour != null) {
				this.stage.tour.addEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
			}
			if (this.stage.tour != null) {
				this.stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
			}
			// Clicks are re-enabled whenever a stage is present. Setting a null stage leaves
			// disableClicks as it was.
			disableClicks = false;
		}
		
		update();
	}

	@Override
	protected void update() {
		// The adapter is built only after creation, but the empty text below is still set before
		// that.
		if (getActivity() == null) return;
		if (this.created) {
			if (stage != null && stage.tour != null && stage.tour.userCanSeeGps) {
				// The adapter receives a clone of riderGroups rather than the stage's own list
				// object. Without tour-level GPS access, an empty list is shown instead.
				setListAdapter(new RiderGroupArrayAdapter(getActivity(), (List) stage.riderGroups.clone()));
			} else {
				setListAdapter(new RiderGroupArrayAdapter(getActivity(), new ArrayList<>()));
			}
		}
		if (stage != null && stage.tour != null && !stage.tour.userCanSeeGps) {
			// The explanation text appears only when a tour is known and GPS is denied. A missing
			// stage or tour clears it.
			setEmptyText(StringHelper.getEmptyTextForUnavailableLiveCoverage(stage.tour));
		} else {
			setEmptyText("");
		}
	}
	
	private class UserCanSeeLiveDataChangedHandler implements IEventListener {
		
		@Override
		public void handleEvent(Event event) {
			update();
		}
	};
	
	private class StageGpsLoadedHandler implements IEventListener {

		@Override
		public void handleEvent(Event event) {
			update();
		}
	};

	private class StandingsLoadedHandler implements IEventListener {

		@Override
		public void handleEvent(Event event) {
			update();
		}
	};

}
