/*
 * Shows a results list for the current tour, taken from GC leaders or, when there are none, from
 * provisional stage winners. Whenever a tour is set, the same listener is moved from the old tour
 * to the new one for three tour events, and the list is rebuilt at once and again on each of those
 * events.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class SimpleStandingsFragment extends BaseResultsFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		useTour(true);
	}
	
	
	/**
	 * One instance is shared by all three events and kept in a field, because removal needs the
	 * same instance that was added.
	 */
	private IEventListener somethingChangedListener = new UpdateListener();

	
	
	private class UpdateListener implements IEventListener {
		@Override
		public void handleEvent(Event event) {
			updateResults();
		}		
	}
	
	@Override
	public void setTour(Tour tour) {
		// Must detach from the old tour before super.setTour replaces this.tour, otherwise the old
		// tour would keep calling updateResults; the old results are cleared as well.
		if (this.tour != null) {
			this.tour.removeEventListener("Tour_StandingsLoaded", somethingChangedListener);
			this.tour.removeEventListener("Tour_ProvisionalResultsLoaded", somethingChangedListener);
			this.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", somethingChangedListener);
			setResults(null);
		}
		
		super.setTour(tour);
		
		if (this.tour != null) {
			this.tour.addEventListener("Tour_StandingsLoaded", somethingChangedListener);
			this.tour.addEventListener("Tour_ProvisionalResultsLoaded", somethingChangedListener);
			this.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", somethingChangedListener);
			// Rebuilt straight away so standings that are already loaded show without waiting for
			// one of the events.
			updateResults();
		}
	}
	
	// Shows GC leaders when available, otherwise the provisional stage winners
	private void updateResults() {
		ArrayList competitors;
		// userCanSeeResults gates both sources, so when it is false an empty list is shown even if
		// data is loaded. For example, no GC leaders but three stage winners gives those three
		// winners, and a null tour gives an empty list.
		if ((tour != null) && (tour.userCanSeeResults) && (tour.getStandings().gcLeaders.size() > 0))
			competitors = tour.getStandings().gcLeaders;
		else if ((tour != null) && (tour.userCanSeeResults) && (tour.getProvisionalResults().stageWinners.size() > 0))
			competitors = tour.getProvisionalResults().stageWinners;
		else
			competitors = new ArrayList<>();
		// Always receives a list here, possibly empty, unlike the null passed when a tour is
		// detached.
		setResults(competitors);
	}
}
