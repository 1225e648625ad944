/*
 * Shows the tour's favorite riders with favorites highlighted, refreshing through update()
 * whenever the tour fires "Tour_FavoriteRidersChanged". Each setTour moves the listener from the
 * old tour to the new one and resets the list, which is empty when there is no tour.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class FavoriteRidersFragment extends RidersFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseName = "FavoriteRidersTableViewController";
		highlightFavorites = true;
		setEmptyText(R.string.favorites_empty_text);
		useTour(true);
	}
	
	@Override
	public void setTour(Tour tour) {
		if (this.tour != null) this.tour.removeEventListener("Tour_FavoriteRidersChanged", favoriteRidersChanged);
		super.setTour(tour);
		if (this.tour != null) this.tour.addEventListener("Tour_FavoriteRidersChanged", favoriteRidersChanged);
		setRiders((this.tour != null) ? this.tour.favoriteRiders : new ArrayList<Rider>());
	}
	
	/**
	 * Kept in a field so the same instance can be removed from the old tour.
	 */
	private FavoriteRidersChangedHandler favoriteRidersChanged = new FavoriteRidersChangedHandler();
	class FavoriteRidersChangedHandler implements IEventListener {
		public void handleEvent(Event ev) {update();}
	}
}
