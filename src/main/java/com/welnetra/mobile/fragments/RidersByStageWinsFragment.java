/*
 * Lists the current tour's riders in the tour's stage-wins order, with each row's index showing
 * that rider's stage win count. setTour passes the tour's ridersByStageWins list to the inherited
 * setRiders. The overridden adapter factory then makes the inherited update build a
 * StageWinsRiderArrayAdapter instead of the plain one.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tour;

import java.util.ArrayList;
import java.util.List;

public class RidersByStageWinsFragment extends RidersFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "RidersByBibTableViewController";
        useTour(true);
    }

    @Override
    public void setTour(Tour tour) {
        super.setTour(tour);
        // With no tour an empty list is passed, so the list is rebuilt empty rather than still
        // showing an earlier tour's riders.
        setRiders(this.tour != null ? this.tour.ridersByStageWins : new ArrayList<Rider>());
    }

    @Override
    protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> riders) {
        return new StageWinsRiderArrayAdapter(this.getActivity(), riders);
    }

    protected class StageWinsRiderArrayAdapter extends RiderArrayAdapter {
        public StageWinsRiderArrayAdapter(Context context, List<Rider> objects) {
            super(context, objects);
        }

        @Override
        public String getIndex(Rider rider) {
            // Joining to an empty string turns the win count into its text, e.g. 3 wins shows as
            // "3".
            return "" + rider.stageWins;
        }
    }
}
