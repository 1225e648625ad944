/*
 * Lists countries for the tour it uses: each time a non-null tour is set, that tour's riders
 * become the rider data.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.model.Tour;

public class CountriesFragment  extends BaseCountriesFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		useTour(true);
	}
	@Override
	public void setTour( Tour thisV )
	{
		super.setTour(thisV);
		if ( tour != null )
			setRidersToUse( tour.riders );
	}
}
