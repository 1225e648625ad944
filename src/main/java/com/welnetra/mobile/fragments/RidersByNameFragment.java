/*
 * Fills the rider list from the tour's ridersByName list each time a tour is set.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tour;

import java.util.ArrayList;

/**
 * The tour's riders in alphabetical order.
 */
public class RidersByNameFragment extends RidersFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "RidersByNameTableViewController";
		useTour(true);
	}

	@Override
	public void setTour(Tour tour) {
		super.setTour(tour);
		// Reads this.tour only after super.setTour has stored it. A null tour gives a new empty
		// list, so setRiders never gets null.
		setRiders(this.tour != null ? this.tour.ridersByName : new ArrayList<Rider>());
	}
}
