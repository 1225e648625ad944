/*
 * Results tab for a one-day tour that shows the current tour's standings. It refreshes whenever
 * the tour reports new standings, provisional or virtual results, or a change in live-data access,
 * and whenever Tracker toggles virtual standings. setTour moves its single listener from tour to
 * tour.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

public class OneDayTourStandingsFragment extends StandingsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageViewNameOverride = "Results";
        pageName = Sponsor.Results;
        setDefaultTitle(R.string.main_page_title_results);
        useTour(true);
    }

    private TourStandingsLoadedEventListener tourListener;

    @Override
    public void setTour(Tour tour) {
        // The old tour's four subscriptions and the Tracker one are removed, and the standings
        // cleared, so a replaced tour's events stop calling update and the Tracker listener is
        // never registered twice.
        if (this.tour != null) {
            if (tourListener != null) {
                this.tour.removeEventListener("Tour_StandingsLoaded", tourListener);
                this.tour.removeEventListener("Tour_ProvisionalResultsLoaded", tourListener);
                this.tour.removeEventListener("Tour_VirtualStandingsLoaded", tourListener);
                this.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", tourListener);
                Tracker.getInstance().removeEventListener("Tracker_ShowVirtualStandingsChanged", tourListener);
            }
            this.tourListener = null;
            setStandings(null);
        }

        super.setTour(tour);

        if (this.tour != null) {
            // The listener was set to null above whenever a previous tour existed, so a new one is
            // made here. this.tour is read after super.setTour, so it is the tour the base class
            // now holds.
            if (tourListener == null) {
                tourListener = new TourStandingsLoadedEventListener();
            }
            this.tour.addEventListener("Tour_StandingsLoaded", tourListener);
            this.tour.addEventListener("Tour_ProvisionalResultsLoaded", tourListener);
            this.tour.addEventListener("Tour_VirtualStandingsLoaded", tourListener);
            this.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", tourListener);
            Tracker.getInstance().addEventListener("Tracker_ShowVirtualStandingsChanged", tourListener);

            setStandings(this.tour.getStandings());
        }
    }

    private class TourStandingsLoadedEventListener implements IEventListener
    {
        public void handleEvent(Event event)
        {
            // All five events share this handler, which redraws without checking the event type.
            update();
        }
    }


}
