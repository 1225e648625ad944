/*
 * Builds the navigation lists for UCI teams and riders from the tracker's UciTeams data. The
 * top-level list either offers one entry per team category plus an all-teams entry, each opening
 * UciCategoryFragment with a CategoryData pair, or, when at most one category has several teams,
 * shows a single category's entries directly. UciCategoryFragment turns a CategoryData into five
 * entries, and each entry hands either the teams list or the riders list to a nested fragment
 * through setData. Three of the nested fragments add a Tracker_UciTeamsLoaded listener in onCreate
 * and remove it in onDestroy, while UciTeamsFragment registers that event through addUpdateEvent.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.model.UciTeams;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class UciTeamsListFragment extends BaseListFragmentTinted {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseName = "UCI Teams & Riders";
        pageViewNameOverride = "UCI Teams & Riders";
        setDefaultTitle(R.string.more_page_uci_teams_and_riders);

        setEmptyText(R.string.riders_empty_text);

        addUpdateEvent(Tracker.getInstance(), "Tracker_UciTeamsLoaded");

        // update also runs at once, so the list is built immediately if the teams are already
        // loaded.
        update();
    }

    @Override
    protected void update() {
        if (getActivity() == null) {
            return;
        }

        // When uciTeamHasAllCategories is true (its default), every category entry is listed even
        // if that category has no teams.
        boolean showAll = Tracker.getInstance().getParamBooleanForKey("uciTeamHasAllCategories", true);
        UciTeams uciTeams = Tracker.getInstance().getUciTeams();

        // With showAll off and no teams at all, the list is left as it was.
        if (!showAll && uciTeams.allTeams.size() <= 0) {
            return;
        }

        // A category counts only when it has more than one team. For example, with 10 world tour
        // teams, 1 pro tour team and 0 continental teams the count is 1, so there is no category
        // menu and the world tour entries are shown directly.
        int categoryCount = 0;
        categoryCount += uciTeams.worldTourTeams.size() > 1 ? 1 : 0;
        categoryCount += uciTeams.proTourTeams.size() > 1 ? 1 : 0;
        categoryCount += uciTeams.continentalTeams.size() > 1 ? 1 : 0;

        if (showAll || categoryCount > 1) {
            ArrayList<BaseArrayAdapterItem> adapter = new ArrayList<BaseArrayAdapterItem>();

            // Inside the menu, a category needs only one team to get an entry, a lower bar than
            // the count above. With 5, 3 and 1 teams the count is 2, and all three categories
            // appear plus All.
            if (showAll || uciTeams.worldTourTeams.size() > 0) {
                adapter.add(new BaseArrayAdapterItem(
                        getResourceString(R.string.title_worldtour_teams),
                        R.drawable.riders_by_team,
                        UciCategoryFragment.class,
                        new CategoryData(uciTeams.worldTourTeams, uciTeams.worldTourRiders)));
            }

            if (showAll || uciTeams.proTourTeams.size() > 0) {
                adapter.add(new BaseArrayAdapterItem(
                        getResourceString(R.string.title_protour_teams),
                        R.drawable.riders_by_team,
                        UciCategoryFragment.class,
                        new CategoryData(uciTeams.proTourTeams, uciTeams.proTourRiders)));
            }

            if (showAll || uciTeams.continentalTeams.size() > 0) {
                adapter.add(new BaseArrayAdapterItem(
                        getResourceString(R.string.title_continental_teams),
                        R.drawable.riders_by_team,
                        UciCategoryFragment.class,
                        new CategoryData(uciTeams.continentalTeams, uciTeams.continentalRiders)));
            }

            // The all-teams entry is added whenever this branch runs, regardless of showAll.
            adapter.add(new BaseArrayAdapterItem(
                    getResourceString(R.string.title_all_teams),
                    R.drawable.riders_by_team,
                    UciCategoryFragment.class,
                    new CategoryData(uciTeams.allTeams, uciTeams.allRiders)));

            setListAdapter(new BaseArrayAdapter(getActivity(), adapter));
        } else if (uciTeams.worldTourTeams.size() > 0) {
            setListAdapter(new BaseArrayAdapter(getActivity(), UciCategoryFragment.getCategoryItems(
                    new CategoryData(uciTeams.worldTourTeams, uciTeams.worldTourRiders))));
        } else if (uciTeams.proTourRiders.size() > 0) {
            setListAdapter(new BaseArrayAdapter(getActivity(), UciCategoryFragment.getCategoryItems(
                    new CategoryData(uciTeams.proTourTeams, uciTeams.proTourRiders))));
        } else if (uciTeams.continentalRiders.size() > 0) {
            setListAdapter(new BaseArrayAdapter(getActivity(), UciCategoryFragment.getCategoryItems(
                    new CategoryData(uciTeams.continentalTeams, uciTeams.continentalRiders))));
        }
    }

    /**
     * Lists the five ways to browse one category's teams and riders. It is built from the
     * CategoryData passed in setData.
     */
    public static class UciCategoryFragment extends BaseListFragmentTinted {

        CategoryData categoryData;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            baseName = "UCI Teams & Riders";
            pageViewNameOverride = "UCI Teams & Riders";

            update();
        }

        @Override
        public void setData(Object data) {
            // The cast expects a CategoryData. If setData arrives before an activity is attached,
            // the update call in onCreate builds the list later.
            categoryData = (CategoryData)data;
            update();
        }

        @Override
        protected void update() {
            if (getActivity() == null) {
                return;
            }
            if (categoryData == null) {
                return;
            }

            ArrayList<BaseArrayAdapterItem> items = getCategoryItems(categoryData);
            setListAdapter(new BaseArrayAdapter(getActivity(), items));
        }

        /**
         * This method is static so that the parent list can show a single category's entries
         * without opening this fragment. The first two entries pass categoryData.teams and the
         * last three pass categoryData.riders.
         */
        public static ArrayList<BaseArrayAdapterItem> getCategoryItems(CategoryData categoryData) {
            ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();

            items.add(new BaseArrayAdapterItem(ResourceUtils.getResourceString(R.string.title_riders_teams),
                    R.drawable.riders_by_team, UciTeamsFragment.class, categoryData.teams));
            items.add(new BaseArrayAdapterItem(ResourceUtils.getResourceString(R.string.title_teams_by_country),
                    R.drawable.riders_by_country, UciTeamsCountriesFragment.class, categoryData.teams));
            items.add(new BaseArrayAdapterItem(ResourceUtils.getResourceString(R.string.title_riders_by_name),
                    R.drawable.riders_by_name, RidersFragment.class, categoryData.riders));
            items.add(new BaseArrayAdapterItem(ResourceUtils.getResourceString(R.string.title_riders_by_country),
                    R.drawable.riders_by_country, UciCountriesFragment.class, categoryData.riders));
            items.add(new BaseArrayAdapterItem(ResourceUtils.getResourceString(R.string.title_riders_by_age),
                    R.drawable.riders_by_bib, UciRidersByAgeFragment.class, categoryData.riders));

            return items;
        }
    }

    /**
     * Shows riders by age for the riders list given through setData, and reloads the age list when
     * the tracker finishes loading UCI teams.
     */
    public static class UciRidersByAgeFragment extends BaseRidersByAgeFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Tracker.getInstance().addEventListener("Tracker_UciTeamsLoaded", uciLoaded);
        }

        @Override
        public void onDestroy() {
            // The listener is removed here so that the tracker no longer calls updateAgesList once
            // the fragment is destroyed.
            Tracker.getInstance().removeEventListener("Tracker_UciTeamsLoaded", uciLoaded);
            super.onDestroy();
        }

        @Override
        public void setData(Object data) {
            // The cast checks only for ArrayList at runtime, so other data types throw
            // ClassCastException here.
            ArrayList<Rider> riders = (ArrayList<Rider>)data;
            setRidersToUse(riders);
        }

        private IEventListener uciLoaded = new IEventListener() {
            public void handleEvent(Event event) {
                updateAgesList();
            }
        };
    }

    /**
     * Groups the supplied teams by country and refreshes that grouping on Tracker_UciTeamsLoaded.
     */
    public static class UciTeamsCountriesFragment extends BaseTeamsCountriesFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Tracker.getInstance().addEventListener("Tracker_UciTeamsLoaded", uciLoaded);
        }

        @Override
        public void onDestroy() {
            Tracker.getInstance().removeEventListener("Tracker_UciTeamsLoaded", uciLoaded);
            super.onDestroy();
        }

        @Override
        public void setData(Object data) {
            setTeamsToUse((ArrayList<Team>)data);
        }

        @Override
        protected Class getDetailClass() {
            return UciTeamsFragment.class;
        }

        private IEventListener uciLoaded = new IEventListener() {
            public void handleEvent(Event event) {
                updateCountriesList();
            }
        };
    }

    public static class UciTeamsFragment extends BaseTeamsFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addUpdateEvent(Tracker.getInstance(), "Tracker_UciTeamsLoaded");

            // useJerseys is cleared before the first update so that the initial build already uses
            // the setting.
            useJerseys = false;
            update();
        }

        @Override
        public void setData(Object data) {
            setTeamsToUse((ArrayList<Team>)data);
        }
    }

    /**
     * Groups the supplied riders by country and refreshes that list on Tracker_UciTeamsLoaded.
     */
    public static class UciCountriesFragment extends BaseCountriesFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Tracker.getInstance().addEventListener("Tracker_UciTeamsLoaded", uciLoaded);
        }

        @Override
        public void onDestroy() {
            Tracker.getInstance().removeEventListener("Tracker_UciTeamsLoaded", uciLoaded);
            super.onDestroy();
        }

        @Override
        public void setData(Object data) {
            ArrayList<Rider> riders = (ArrayList<Rider>)data;
            setRidersToUse(riders);
        }

        private IEventListener uciLoaded = new IEventListener() {
            public void handleEvent(Event event) {
                updateCountriesList();
            }
        };
    }

    /**
     * Pairs a category's teams with its riders. It travels as the data of a BaseArrayAdapterItem
     * into UciCategoryFragment.setData.
     */
    private class CategoryData {
        CategoryData(ArrayList<Team> teams, ArrayList<Rider> riders) {
            this.teams = teams;
            this.riders = riders;
        }

        ArrayList<Team> teams;
        ArrayList<Rider> riders;
    }

    /**
     * Whether this list is offered depends only on the tracker's supportsUciTeams.
     */
    public static boolean makeAvailableInMoreTab() {
        return Tracker.getInstance().supportsUciTeams();
    }
}
