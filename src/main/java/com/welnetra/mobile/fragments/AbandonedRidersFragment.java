/*
 * Lists riders who did not finish the tour, grouped under one header per stage in stage order.
 * setTour moves the standings and live-data listeners from the old tour to the new one, registers
 * the favorite and fantasy rider change events through addUpdateEvent, then calls update. Both
 * handler classes only call update, so any of these events rebuilds the whole adapter. update also
 * chooses the empty text from whether the user may see live data.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class AbandonedRidersFragment extends BaseListFragment {
	public AbandonedRidersFragment()
	{
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		baseName = "DNF";

		setEmptyText(R.string.riders_empty_text);
		
		setSearchBarEnabled(true);
		setSearchMagicImageAndText(R.drawable.goldstar, "favorites");
		setSearchHintText(this.getResourceString(R.string.search_hint_riders));
		useTour(true);
	}
	
	@Override 
	public void setTour(Tour tour)
	{	
		// The listeners are detached while this.tour still points at the previous tour; after
		// super.setTour replaces it, the old tour could no longer be unsubscribed.
		if (this.tour != null)
		{
			this.tour.removeEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
			this.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
		}
		
		super.setTour(tour);

		if (this.tour != null)
		{	
			this.tour.addEventListener("Tour_StandingsLoaded", standingsLoadedHandler);
			this.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
			this.addUpdateEvent(this.tour, "Tour_FavoriteRidersChanged"); 
			this.addUpdateEvent(this.tour, "Tour_FantasyRidersChanged"); 
		}

		// Runs even when tour is null, so the empty text is still refreshed.
		this.update();
	}	
	
	@Override
	protected void update()
	{
		if (getActivity() == null) 
			return;
		
		// The adapter is rebuilt only when created is true and a tour is set; otherwise the
		// current adapter is left unchanged.
		if ((created == true) && (tour != null))
		{
			ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();

			// The outer loop is over stages and the inner loop over all DNF riders, so rows are
			// ordered by stage, then by order in tour.dnf. A rider whose dnfStageIndex matches no
			// stage index is never listed.
			for(Stage stage : tour.stages) {
				boolean segmentAdded = false;
				for (final Rider rider : tour.dnf) {				
					if (rider.dnfStageIndex == stage.index) {
						// The header is added on the first matching rider, so stages with no
						// abandonments get no header.
						if (segmentAdded == false) {
							segmentAdded = true;
							items.add(BaseArrayAdapterItem.segmentHeader(StringHelper.localizedStageName(stage), null));
						}
			
						BaseArrayAdapterItem item = new BaseArrayAdapterItem(rider.fullName,
								StringUtils.appendWithDot(rider.team.name, StringHelper.dnfReasonForRider(rider, true)),
								null,
								null,
								RiderArrayAdapter.getImageForRider(rider),
								RiderFragment.class,
								rider,
								rider.fullName,
								new BaseArrayAdapterItem.IncludeItemInSearchHandler() {	
									// Search matching is left to the rider's includeInSearch
									// rather than the row text.
									public boolean includeItemInSearch(BaseArrayAdapterItem item, String query) { 
										return rider.includeInSearch(query);
									}
								});
			
						item.backgroundColor = RiderArrayAdapter.getBackgroundColorForRider(rider, 0);
						
						items.add(item);
					}
				}
			}	

			setListAdapter(new BaseArrayAdapter(getActivity(), items));
		
		}

		// The empty text is set whether or not the list was rebuilt; unavailable-content text is
		// used when the tour hides live data.
		if ((tour != null) && (tour.userCanSeeLiveData() == false))
			setEmptyText(StringHelper.getEmptyTextForUnavailableContent(tour));
		else
			setEmptyText(R.string.riders_empty_text);
	}
	
	private class UserCanSeeLiveDataChangedHandler implements IEventListener {
		public void handleEvent(Event event) {
			update();
		}
	}

	class StandingsLoadedHandler implements IEventListener {
		public void handleEvent(Event event) {
			update();
		}
	}
	
	/**
	 * The handlers are held in fields so the same instances passed to addEventListener can later
	 * be passed to removeEventListener.
	 */
	private UserCanSeeLiveDataChangedHandler userCanSeeLiveDataChangedHandler = new UserCanSeeLiveDataChangedHandler();
	private StandingsLoadedHandler standingsLoadedHandler = new StandingsLoadedHandler();

}
