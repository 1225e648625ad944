package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Riders ranked by their total time in breakaways over the tour, from the tour standings: the
 * rank as index and the time in breaks as value. Redrawn when the standings load.
 */
public class RidersByTimeInBreaksFragment extends RidersFragment {

	private StandingsLoadedHandler standingsLoadedHandler = new StandingsLoadedHandler();
	/**
	 * The break results shown, in rank order; each row's value is looked up here.
	 */
	private ArrayList<Result> breakResults = new ArrayList<Result>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "RidersByTimeInBreaksTableViewController";
		useTour(true);
	}

	@Override
	public void setTour(Tour tour) {
		if (this.tour != null) {
			this.tour.removeEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
		}

		super.setTour(tour);

		if (this.tour != null) {
			this.tour.addEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
		}
		showRiders();
	}

	private void showRiders() {
		ArrayList<Result> results = new ArrayList<Result>();
		ArrayList<Rider> riders = new ArrayList<Rider>();
		if (this.tour != null) {
			// getStandings asks for the standings when they are not loaded yet.
			for (Result result : this.tour.getStandings().breakRiders) {
				if (result.rider != null) {
					results.add(result);
					riders.add(result.rider);
				}
			}
		}
		breakResults = results;
		setRiders(riders);
	}

	@Override
	protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> riders) {
		return new TimeInBreaksRiderArrayAdapter(getActivity(), riders);
	}

	protected class TimeInBreaksRiderArrayAdapter extends RiderArrayAdapter {
		public TimeInBreaksRiderArrayAdapter(Context context, List<Rider> riders) {
			super(context, riders);
		}

		@Override
		public String getIndex(Rider rider) {
			Result result = Result.findResultInResults(breakResults, rider);
			return (result != null && result.position > 0) ? Long.toString(result.position) : null;
		}

		/**
		 * Break results have no gap, so this is the time spent in breaks.
		 */
		@Override
		public String getValue(Rider rider) {
			Result result = Result.findResultInResults(breakResults, rider);
			return result != null ? StringUtils.formatTimeOrGap(result.value, result.gap) : null;
		}
	}

	private class StandingsLoadedHandler implements IEventListener {
		@Override
		public void handleEvent(Event event) {
			showRiders();
		}
	}
}
