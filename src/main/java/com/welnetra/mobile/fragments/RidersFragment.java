/*
 * Shows a supplied list of riders through a RiderArrayAdapter, with a favorites search and
 * RiderFragment set as the detail class. Riders arrive either through setRiders or through
 * setData. setData unpacks a Team, a RiderGroup, a Result or TimeTrialResult that has a team, or a
 * raw ArrayList, and takes the title from the team or group name. Each arrival calls update, which
 * builds a fresh adapter from a copy of the list. Subclasses change the rows by overriding
 * getRiderListAdapter.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.RiderGroup;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.TimeTrialResult;
import com.welnetra.mobile.model.Tracker;

import java.util.ArrayList;

public class RidersFragment extends BaseListFragment {
    public Boolean highlightFavorites = true;
    private ArrayList<Rider> ridersProvided;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "RidersTableViewController";
        setEmptyText(R.string.riders_empty_text);
        detailClass = RiderFragment.class;

        setSearchBarEnabled(true);
        setSearchMagicImageAndText(R.drawable.goldstar, "favorites");
        setSearchHintText(getResourceString(R.string.search_hint_riders));

        Tracker tracker = Tracker.getInstance();

        // Tour events are registered only if a tour exists when the fragment is created; a tour
        // that appears later gets no registration here.
        if (tracker.tour != null) {
            addUpdateEvent(tracker.tour, "Tour_FantasyRidersChanged");
            addUpdateEvent(tracker.tour, "Tour_FavoriteRidersChanged");
        }

        addUpdateEvent(Tracker.getInstance(), "HighlightFavoriteRidersChanged");
        update();
    }


    @Override
    public void setData(Object data) {
        super.setData(data);
        if (Team.class.isInstance(_data)) {
            setRiders(((Team)_data).riders);
            setTitle(((Team)_data).name);
        }
        else if(RiderGroup.class.isInstance(_data)) {
            setRiders(((RiderGroup)_data).riders);
            setTitle(((RiderGroup)_data).fancyName);
        }
        else if(Result.class.isInstance(_data) && ((Result)_data).team != null) {
            setRiders(((Result)_data).team.riders);
            setTitle(((Result)_data).team.name);
        }
        else if(TimeTrialResult.class.isInstance(_data) && ((TimeTrialResult)_data).team != null) {
            setRiders(((TimeTrialResult)_data).team.riders);
            setTitle(((TimeTrialResult)_data).team.name);
        }
        else if(ArrayList.class.isInstance(_data)) {
            setRiders((ArrayList<Rider>)_data);
        }
    }

    public void setRiders(ArrayList<Rider> riders) {
        this.ridersProvided = riders;
        update();
    }

    @Override
    protected void update() {
        // Without an activity there is no context for the adapter, so the rebuild is skipped.
        if (this.getActivity() == null) return;
        if (created && this.ridersProvided != null) {
            // The shallow clone gives the adapter its own list, so changes the adapter makes to
            // that list don't reach ridersProvided, while the Rider objects themselves are shared.
            RiderArrayAdapter adapter = getRiderListAdapter((ArrayList<Rider>) this.ridersProvided.clone());
            // Copied on every rebuild, so a change to highlightFavorites takes effect at the next
            // update.
            adapter.highlightFavorites = this.highlightFavorites;
            setListAdapter(adapter);
        }
    }

    protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> ridersProvided) {
        return new RiderArrayAdapter(this.getActivity(), ridersProvided);
    }
}
