/*
 * Groups the current tour's riders into a searchable sectioned list, in the order gc, sprint, kom,
 * then riders whose type is empty. Each section is a header followed by one row per rider. update
 * builds the list only when a tour is set and its rosters carry types, and setTour reruns it.
 * onCreate also registers the tour's favorite and fantasy change events through addUpdateEvent.
 * Each section is filtered from ridersByName, so riders keep that list's order inside a section.
 * Rows carry RiderFragment.class and the rider, and search goes through Rider.includeInSearch.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringHelper;

import java.util.ArrayList;

public class RidersByTypeFragment extends BaseListFragment {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseName = "RidersByTypeFragment";
        setSearchBarEnabled(true);
        setSearchMagicImageAndText(R.drawable.goldstar, "favorites");
        setSearchHintText(getResourceString(R.string.search_hint_riders));
        setEmptyText(R.string.riders_by_specialty_empty_text);
        addUpdateEvent(Tracker.getInstance().tour, "Tour_FavoriteRidersChanged");
        addUpdateEvent(Tracker.getInstance().tour, "Tour_FantasyRidersChanged");
        useTour(true);
    }

    @Override
    protected void update() {
        // When the tour is missing or its rosters have no types, nothing is rebuilt and the
        // current adapter stays as it was.
        if (this.tour != null && this.tour.rostersHaveTypes()) {
            ArrayList<BaseArrayAdapterItem> items = new ArrayList<>();
            addTypeToArray("gc", items);
            addTypeToArray("sprint", items);
            addTypeToArray("kom", items);
            // The empty string collects riders with no type; a rider whose type matches none of
            // the four strings, ignoring case, appears in no section.
            addTypeToArray("", items);
            setListAdapter(new BaseArrayAdapter(RidersByTypeFragment.this.getActivity(), items));
        }
    }

    @Override
    public void setTour(Tour tour) {
        super.setTour(tour);
        update();
    }

    private void addTypeToArray(String type, ArrayList<BaseArrayAdapterItem> array) {
        ArrayList<Rider> riders = ridersOfType(type);
        // A type with no riders adds neither a header nor rows, so no empty sections appear.
        if (riders.size() > 0) {
            array.add(BaseArrayAdapterItem.segmentHeader(StringHelper.stringForRiderType(type), null));
            for (final Rider rider : riders) {
                BaseArrayAdapterItem item = new BaseArrayAdapterItem(rider.fullName, RiderArrayAdapter.getSubtitleForRider(rider, true, false), null, null, RiderArrayAdapter.getImageForRider(rider),  RiderFragment.class, rider, rider.fullName, new BaseArrayAdapterItem.IncludeItemInSearchHandler() {
                    @Override
                    public boolean includeItemInSearch(final BaseArrayAdapterItem item, final String searchText) {
                        return rider.includeInSearch(searchText);
                    }
                });
                item.backgroundColor = RiderArrayAdapter.getBackgroundColorForRider(rider, 0);
                array.add(item);
            }
        }
    }

    private ArrayList<Rider> ridersOfType(String type) {
        ArrayList<Rider> matched = new ArrayList<>();
        for (final Rider rider : this.tour.ridersByName) {
            if (rider.type.equalsIgnoreCase(type)) matched.add(rider);
        }
        return matched;
    }
}
