package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The tour's riders in general classification order, each with the GC position as index and the
 * time or gap as value; riders out of the race come last. Redrawn when the standings load, since
 * the tour re-sorts its riders then.
 */
public class RidersByPositionFragment extends RidersFragment {

	private StandingsLoadedHandler standingsLoadedHandler = new StandingsLoadedHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "RidersByPositionTableViewController";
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
			// Asks for the standings when they are not loaded yet.
			this.tour.getStandings();
		}
		showRiders();
	}

	private void showRiders() {
		setRiders(this.tour != null ? this.tour.riders : new ArrayList<Rider>());
	}

	@Override
	protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> riders) {
		return new PositionRiderArrayAdapter(getActivity(), riders);
	}

	protected class PositionRiderArrayAdapter extends RiderArrayAdapter {
		public PositionRiderArrayAdapter(Context context, List<Rider> riders) {
			super(context, riders);
		}

		/**
		 * The GC position; none before the first classification and for riders out of the race.
		 */
		@Override
		public String getIndex(Rider rider) {
			return (rider.position > 0 && rider.position != Rider.Position_DNF) ? Long.toString(rider.position) : null;
		}
	}

	private class StandingsLoadedHandler implements IEventListener {
		@Override
		public void handleEvent(Event event) {
			showRiders();
		}
	}
}
