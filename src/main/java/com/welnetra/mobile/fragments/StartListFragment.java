/*
 * Builds a searchable start list grouped by team: a header row for each team, followed by one row
 * for each of its riders, showing bib, nationality flag and a background colour. The list is
 * rebuilt when the tour changes and when the tour reports changes to favourite or fantasy riders.
 * Teams are copied and, when rosters carry bibs, ordered by their first rider's bib number. Search
 * filtering on rider rows goes through a per-row handler that asks the Rider itself.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;

public class StartListFragment extends BaseListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "StartList";
        setSearchBarEnabled(true);
        setEmptyText(R.string.teams_empty_text);
        setSearchMagicImageAndText(R.drawable.goldstar, "favorites");
        setSearchHintText(getResourceString(R.string.search_hint_riders));
        useTour(true);
    }

    @Override
    public void setTour(Tour value) {
        if (tour != null) {
            // Drops the subscriptions made for the previous tour so its events no longer rebuild
            // this list.
            removeUpdateEvents();
        }

        super.setTour(value);
        if (tour != null) {
            addUpdateEvent(tour, "Tour_FavoriteRidersChanged");
            addUpdateEvent(tour, "Tour_FantasyRidersChanged");
        }

        update();
    }

    @Override
    protected void update() {
        if (getActivity() == null) {
            return;
        }

        // update can be reached from setTour before onCreate has finished, so nothing is built
        // until the created flag is set.
        if (!created) {
            return;
        }

        if (tour == null) {
            return;
        }

        ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();

        // With no teams the method returns before setListAdapter, so whatever adapter was set
        // before stays.
        if (tour.teams.size() == 0) {
            return;
        }

        // Sorting a copy leaves the order of tour.teams untouched for other users of the tour.
        ArrayList<Team> teams = new ArrayList<>();
        teams.addAll(tour.teams);
        if (tour.rostersHaveBibs()) {
            teams.sort(new Comparator<Team>() {
                @Override
                public int compare(Team t1, Team t2) {
                    // Only the first rider of each team is compared. For example, a team whose
                    // first bib is 11 comes before one whose first bib is 21.
                    return t1.riders.get(0).bibInt < t2.riders.get(0).bibInt ? -1 : 1;
                }
            });
        }
        for (Team team: teams) {
            // The header subtitle joins the team's nationality and code, and tapping the header
            // opens TeamFragment for the team.
            BaseArrayAdapterItem segment = BaseArrayAdapterItem.segmentHeader(team.name, StringUtils.appendWithDot(team.nationality, team.code));
            segment.detailClass = TeamFragment.class;
            segment.detailData = team;
            segment.image = ImageHelper.imageForTeam(team);
            items.add(segment);
            for (Rider rider : team.riders) {
                BaseArrayAdapterItem item = new BaseArrayAdapterItem(rider.fullName, rider.nationality, "", ImageHelper.imageForNationality(rider.nationalityCode));
                // A rider with an empty bib shows "-" in the index column.
                item.index = rider.bib.length() > 0 ? rider.bib : "-";
                item.detailClass = RiderFragment.class;
                item.detailData = rider;
                item.backgroundColor = RiderArrayAdapter.getBackgroundColorForRider(rider, 0);
                // The check reads the row's detailData rather than the captured rider, and a row
                // whose data is not a Rider is never matched.
                item.includeItemInSearchHandler = new BaseArrayAdapterItem.IncludeItemInSearchHandler() {
                    @Override
                    public boolean includeItemInSearch(BaseArrayAdapterItem item, String term) {
                        boolean includeItem = false;
                        Object data = item.detailData;
                        if (data instanceof Rider) {
                            Rider rider = (Rider)data;
                            includeItem = rider.includeInSearch(term);
                        }
                        return includeItem;
                    }
                };

                items.add(item);
            }
        }
        setListAdapter(new BaseArrayAdapter(getActivity(), items));
    }
}
