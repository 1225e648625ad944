/*
 * Lists riders by age using every rider of the current tour, and reloads that list whenever the
 * tour changes.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Tour;

public class RidersByAgeFragment extends BaseRidersByAgeFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useTour(true);
	}

	public void setTour(Tour tour) {
		super.setTour(tour);
		if (this.tour != null)
			setRidersToUse(this.tour.riders);
	}

}
