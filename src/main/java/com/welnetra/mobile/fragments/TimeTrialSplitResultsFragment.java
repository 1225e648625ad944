/*
 * Lists the time-trial split results passed in through setData, using a SplitTimesAdapter. The
 * list refreshes when fantasy or favorite riders, favorite teams or the favorite-highlight setting
 * change. update casts the data to a list of TimeTrialResult and chooses the detail screen from
 * its first entry.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.TimeTrialResult;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.views.TimeTrialResultsListView;

import java.util.ArrayList;

public class TimeTrialSplitResultsFragment extends BaseListFragment {
	ArrayList<TimeTrialResult> results = null;
	
    public void onCreate(Bundle savedState) {
       super.onCreate(savedState);
       this.baseName = "TimeTrialResultsTableViewController";
       this.setEmptyText(R.string.timetrial_split_empty_text);

  	   // Tour events are registered only if a tour is already loaded when the fragment is created;
  	   // the highlight event below is always registered.
  	   if (Tracker.getInstance().tour != null) {
  		  this.addUpdateEvent(Tracker.getInstance().tour, "Tour_FantasyRidersChanged");
  		  this.addUpdateEvent(Tracker.getInstance().tour, "Tour_FavoriteRidersChanged");
  		  this.addUpdateEvent(Tracker.getInstance().tour, "Tour_FavoriteTeamsChanged");
  	   }
       this.addUpdateEvent(Tracker.getInstance(), "HighlightFavoriteRidersChanged");
       this.update();
    }

    public void setData(Object data) {
   	   super.setData(data);
   	   this.update();
    }

	protected void update() {
		if (this.getActivity() == null) return;

		// Before the fragment is created, or while no data is set, update does nothing. A later
		// setData builds the list.
		if (this.created && (this._data != null)) {
	    	 ArrayList<TimeTrialResult> results = (ArrayList<TimeTrialResult>)this._data;
	    	 TimeTrialResultsListView.SplitTimesAdapter adapter = new TimeTrialResultsListView.SplitTimesAdapter(this.getActivity(), results);
	         this.setListAdapter(adapter);

	         // The detail class is reset on each update: an empty list leaves it null, and the
	         // rider is checked before the team.
	         this.detailClass = null;
	         if (results.size() != 0){
	        	 if (results.get(0).rider != null) this.detailClass = RiderFragment.class;
	        	 else if (results.get(0).team != null) this.detailClass = RidersFragment.class;
	         }
		}
	}
 }
