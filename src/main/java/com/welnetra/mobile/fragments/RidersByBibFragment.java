/*
 * Lists the current tour's riders in its ridersByBib order, or an empty list when there is no
 * tour. Its adapter shows each rider's bib without leading zeros as the index and the team name as
 * the subtitle.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tour;

import java.util.ArrayList;
import java.util.List;

public class RidersByBibFragment extends RidersFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "RidersByBibTableViewController";
		useTour(true);
	}

	public void setTour(Tour tour) {
		super.setTour(tour);
		// An empty list replaces the rows when the tour is null, so riders from an earlier tour
		// are not left on screen.
		setRiders(this.tour != null ? this.tour.ridersByBib : new ArrayList<Rider>());
	}
		
	protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> list) {
		return new BibRiderArrayAdapter(getActivity(), list);
	}

	protected class BibRiderArrayAdapter extends RiderArrayAdapter {
		public BibRiderArrayAdapter(Context context, List<Rider> riders) {
			super(context, riders);
		}

		public String getIndex(Rider rider) {
			return rider.bibWithoutZeros;
		}
		
		public String getSubtitle(Rider rider) {
			return rider.team.name;
		}

	}

}
