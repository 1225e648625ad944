/*
 * A standings screen bound to the current tour. setTour moves one listener from the old tour to
 * the new one. That listener calls update when standings, provisional results or virtual standings
 * load, when live-data access changes, or when the Tracker's virtual-standings setting changes.
 * The new tour's current standings are set at once, without waiting for an event.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

public class TourStandingsFragment extends StandingsFragment {
	private TourStandingsLoadedEventListener tourListener;
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
       this.pageViewNameOverride = "Standings";
	   this.pageName = Sponsor.Standings;
	   this.setDefaultTitle(R.string.main_page_title_standings);
       this.useTour(true);
	}
	   
    public void setTour(Tour val) {
       // This must run before super.setTour replaces this.tour, or the old tour's listeners could
       // no longer be removed. Clearing the standings keeps the old tour's data off the screen.
       if (this.tour != null) {
          if (this.tourListener != null) {
        	  this.tour.removeEventListener("Tour_StandingsLoaded", this.tourListener);
        	  this.tour.removeEventListener("Tour_ProvisionalResultsLoaded", this.tourListener);
        	  this.tour.removeEventListener("Tour_VirtualStandingsLoaded", this.tourListener);
        	  this.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", this.tourListener);

        	  Tracker.getInstance().removeEventListener("Tracker_ShowVirtualStandingsChanged", this.tourListener);
          }
          
          this.tourListener = null;
	      this.setStandings(null);
      }
      super.setTour(val);
      if (this.tour != null) {
         // The listener was set to null above, so a fresh one is made for each new tour and
         // registered on the same five events that were removed.
         if (this.tourListener == null) this.tourListener = new TourStandingsLoadedEventListener();
         
         this.tour.addEventListener("Tour_StandingsLoaded", this.tourListener);
         this.tour.addEventListener("Tour_ProvisionalResultsLoaded", this.tourListener);
         this.tour.addEventListener("Tour_VirtualStandingsLoaded", this.tourListener);
         this.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", this.tourListener);

         Tracker.getInstance().addEventListener("Tracker_ShowVirtualStandingsChanged", this.tourListener);
         this.setStandings(this.tour.getStandings());
      }
   }

   /**
    * Every subscribed event simply rebuilds the screen through the fragment's update.
    */
   private class TourStandingsLoadedEventListener implements IEventListener {
	  public void handleEvent(Event event) {
         TourStandingsFragment.this.update();
      }
   }
}
