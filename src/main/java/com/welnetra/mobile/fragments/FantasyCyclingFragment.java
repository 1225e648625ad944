/*
 * Builds the fantasy cycling menu for a tour, plus the nested screens that menu opens. Each menu
 * row is a BaseArrayAdapterItem that pairs a title and icon with the fragment class to open on
 * tap, and sometimes with data for that screen. The outer fragment's setTour detaches listeners
 * from the previous tour, calls super.setTour, attaches listeners to the new tour and then calls
 * update. update rebuilds every row from the tour's flags and Tracker parameters, and swaps a
 * row's destination for a message or subscription screen when the user may not see it. Most nested
 * classes are standings lists that differ only in which FantasyStandings list
 * getFantasyResultsToShow returns. The others are a season submenu, winner lists and fixed-message
 * screens.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.adapters.RiderArrayAdapter;
import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.FantasyStandings;
import com.welnetra.mobile.model.Result;
import com.welnetra.mobile.model.Rider;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Team;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.Alert;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The outer class is the top-level fantasy menu, and its nested static classes are the screens its
 * rows open. The paramsChanged listener and its two snapshot fields sit between the nested
 * classes, but they belong to this outer class.
 */
public class FantasyCyclingFragment extends BaseListFragmentTinted {

    /**
     * Rider list that differs from its parent only in the adapter it builds. That adapter has
     * showFantasyPoints switched on, so each row carries the rider's fantasy points.
     */
    public static class RidersFragmentShowingPoints extends RidersFragment
    {
        @Override
        protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> data) {
            RiderArrayAdapter adapter = new RiderArrayAdapter(getActivity(), data);
            adapter.showFantasyPoints = true;
            return adapter;
        }
    }

    /**
     * Lists the riders in the tour's fantasy team while that team is not yet registered. The main
     * menu opens this screen only when getTeamIsRegistered is false, and opens FantasyTeamFragment
     * otherwise.
     */
    public static class MyFantasyRidersFragment extends RidersFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            // This uses the same baseName as FantasyTeamFragment, so the two screens share
            // whatever the parent keys on that name.
            baseName = "FantasyTeamFragment";
            highlightFavorites=false;

            // Control layout
            setEmptyText(R.string.fantasy_team_coming_soon);

            // useTour(true) comes last, after the layout settings, so the empty text and flags are
            // already set by the time a tour reaches setTour.
            useTour(true);
        }

        @Override
        public void setTour(Tour _tour){
            // super.setTour runs first, so the tour field read on the next line is the new tour. A
            // null tour gives an empty list, which shows the coming-soon empty text instead of
            // stale riders.
            super.setTour(_tour);

            setRiders(tour != null?tour.fantasyTeam.riders:new ArrayList<Rider>());
        }

        @Override
        protected RiderArrayAdapter getRiderListAdapter(ArrayList<Rider> data) {
            return new NoValueRiderArrayAdapter(getActivity(), data);
        }

        /**
         * Adapter whose getValue returns an empty string for every rider, so no per-rider value is
         * shown next to the names of an unregistered team.
         */
        protected class NoValueRiderArrayAdapter extends RiderArrayAdapter
        {
            public NoValueRiderArrayAdapter(Context c, List<Rider> items) {
                super (c, items);
            }

            @Override
            public String getValue(Rider rider){
                return "";
            }
        }
    }

    /**
     * Team screen for a registered fantasy team. It turns on fantasy points and turns off
     * favourite highlighting after the parent's onCreate, so these values replace any defaults the
     * parent set.
     */
    public static class FantasyTeamFragment extends TeamFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);

            baseName = "FantasyTeamFragment";

            showFantasyPoints = true;
            highlightFavorites = false;
        }
    }

    /**
     * Fantasy league screen built from the teams the user marked as favourites. resetDataOnUpdate
     * is set here, and the list is rebuilt whenever the tour fires Tour_FavoriteTeamsChanged.
     */
    public static class FavoriteTeamsFragment extends FantasyStandingsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setEmptyText(R.string.favorite_fantasy_teams_coming_soon);

            baseName = "FantasyFavoritesStandingsFragment";
            highlightFavorites=false;
            resetDataOnUpdate = true;
        }

        @Override
        protected void update() {
            // The alert is shown only when the league holds exactly one team and that team is the
            // user's own. It is also gated by the showFantasyLeagueAlerts parameter, which
            // defaults to true when unset. The shared key haveShownMyFantasyLeagueAlert is passed
            // to showAlertOnce, which is the same key LeagueSeasonStandingsFragment passes.
            super.update();

            if (Tracker.getInstance().getParamBooleanForKey("showFantasyLeagueAlerts", true))
                if (results != null && results.size() == 1 && results.get(0).team.isMyFantasyTeam)
                    showAlertOnce(R.string.favorite_fantasy_teams_coming_soon, "haveShownMyFantasyLeagueAlert");
        }

        @Override
        public void setTour(Tour newTour) {
            // The listener is removed from the old tour and its results are cleared before
            // switching tours. Without this, a change in the old tour's favourites could call
            // standingsLoaded and repopulate the list for the wrong tour.
            if (tour != null) {
                tour.removeEventListener("Tour_FavoriteTeamsChanged", favoritesChangedListener);
                setResults(null);
            }

            super.setTour(newTour);

            if (tour != null)
                tour.addEventListener("Tour_FavoriteTeamsChanged", favoritesChangedListener);
        }

        /**
         * Re-runs standingsLoaded when the favourites change, which rebuilds the list through
         * getFantasyResultsToShow.
         */
        private IEventListener favoritesChangedListener = new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                standingsLoaded();
            }
        };

        @Override
        protected ArrayList<Result> getFantasyResultsToShow() {
            ArrayList<Result> resultsToShow = new ArrayList<>();

            if (tour != null) {
                // The returned standings are discarded here. Only the call's effect on the tour
                // matters before favoriteFantasyTeams is read.
                tour.getFantasyStandings();

                // Builds one points Result per favourite team, using that team's current
                // fantasyPoints as its value.
                for (Team team : tour.favoriteFantasyTeams) {
                    Result result = new Result();
                    result.team = team;
                    result.value = team.fantasyPoints;
                    result.type = Result.Type_Points;

                    resultsToShow.add(result);
                }

                // Sorts by value from highest to lowest. A comparator that returns 1 when a is
                // smaller puts larger values first. Equal values return 0, and Collections.sort is
                // stable, so tied teams keep the order of favoriteFantasyTeams.
                Collections.sort(resultsToShow, new Comparator<Result>() {
                    @Override
                    public int compare(Result a, Result b) {
                        return (a.value == b.value ? 0 : (
                                a.value < b.value ? 1 : -1
                        ));
                    }});

                // Positions are 1-based and follow the sorted order, with no sharing for ties. For
                // example, points 80, 120 and 120 sort to 120, 120, 80 and get positions 1, 2 and
                // 3.
                for (int i = 0; i < resultsToShow.size(); i++)
                    resultsToShow.get(i).position = i + 1;
            }

            return resultsToShow;
        }
    }

    /**
     * Season league standings taken directly from the seasonFavorites list of the tour's
     * standings. The one-team alert is the same as in FavoriteTeamsFragment.
     */
    public static class LeagueSeasonStandingsFragment extends FantasyStandingsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setEmptyText(R.string.favorite_fantasy_teams_coming_soon);

            highlightFavorites=false;
        }

        @Override
        protected void update() {
            super.update();

            if (Tracker.getInstance().getParamBooleanForKey("showFantasyLeagueAlerts", true))
                if (results != null && results.size() == 1 && results.get(0).team.isMyFantasyTeam)
                    showAlertOnce(R.string.favorite_fantasy_teams_coming_soon, "haveShownMyFantasyLeagueAlert");
        }

        @Override
        protected ArrayList<Result> getFantasyResultsToShow() {
            ArrayList<Result> resultsToShow = new ArrayList<>();

            if (tour != null) {
                FantasyStandings standings = tour.getFantasyStandings();
                // The returned list is the standings' own seasonFavorites object, not a copy. The
                // same holds for the other season standings fragments below.
                resultsToShow = standings.seasonFavorites;
            }

            return resultsToShow;
        }
    }

    /**
     * Season standings by average position. The empty text and the alert both fill $COUNT$ with
     * fantasySeasonAverageMinRaces, which is read from Tracker's current tour rather than from
     * this fragment's tour.
     */
    public static class SeasonPositionsFragment extends FantasyStandingsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            baseName = "SeasonPositionsFragment";
            
            setEmptyText(getResourceString(R.string.fantasy_season_average_position_alert,
                    "$COUNT$", Tracker.getInstance().tour.fantasySeasonAverageMinRaces));
        }

        @Override
        protected ArrayList<Result> getFantasyResultsToShow() {
            ArrayList<Result> resultsToShow = new ArrayList<>();

            if (tour != null) {
                FantasyStandings standings = tour.getFantasyStandings();
                resultsToShow = standings.seasonAveragePositions;
            }

            return resultsToShow;
        }

        @Override
        protected void update() {
            super.update();

            // When no average positions exist yet, a main-thread task is scheduled with a 3000L
            // delay. That task shows the alert only if positions have arrived by then, so an empty
            // screen never shows the alert on top of the empty text. When positions already exist,
            // the alert shows at once. In both branches the key
            // haveShownFantasySeasonPositionAlert is passed to showAlertOnce.
            if (tour == null || tour.getFantasyStandings().seasonAveragePositions.size() <= 0)
                TaskUtils.runTaskInMainThread(new TaskUtils.ITask() {
                    @Override
                    public void run() {
                        if (tour != null && tour.getFantasyStandings().seasonAveragePositions.size() > 0)
                            Alert.showAlertOnce(SeasonPositionsFragment.this.getContext(),
                                    getResourceString(R.string.fantasy_season_average_position_alert,
                                            "$COUNT$", Tracker.getInstance().tour.fantasySeasonAverageMinRaces),
                                    "haveShownFantasySeasonPositionAlert", false, null);
                    }}, 3000L);
            else
                Alert.showAlertOnce(getContext(),
                        getResourceString(R.string.fantasy_season_average_position_alert,
                                "$COUNT$", Tracker.getInstance().tour.fantasySeasonAverageMinRaces),
                        "haveShownFantasySeasonPositionAlert", false, null);
        }
    }

    /**
     * Season standings across all races, taken from the seasonStandings list. The season fragments
     * below follow the same pattern, each returning a different category list.
     */
    public static class SeasonStandingsFragment extends FantasyStandingsFragment {
        @Override
        protected ArrayList<Result> getFantasyResultsToShow() {
            ArrayList<Result> resultsToShow = new ArrayList<>();

            if (tour != null) {
                FantasyStandings standings = tour.getFantasyStandings();
                resultsToShow = standings.seasonStandings;
            }

            return resultsToShow;
        }
    }

    /**
     * Country breakdown of season standings. The data list it shows comes from the menu row that
     * opens it.
     */
    public static class SeasonStandingsByCountryFragment extends TeamResultsByCountryFragment {
        @Override
        public void onCreate(Bundle savedInstanceState){
            // preventDetailClass is set before super.onCreate, so the flag is already in place
            // while the parent's onCreate runs.
            preventDetailClass = true;

            super.onCreate(savedInstanceState);
        }
    }

    public static class GrandToursSeasonStandingsFragment extends FantasyStandingsFragment {
        @Override
        protected ArrayList<Result> getFantasyResultsToShow() {
            ArrayList<Result> resultsToShow = new ArrayList<>();

            if (tour != null) {
                FantasyStandings standings = tour.getFantasyStandings();
                resultsToShow = standings.grandToursStandings;
            }

            return resultsToShow;
        }
    }

    public static class WorldTourSeasonStandingsFragment extends FantasyStandingsFragment {
        @Override
        protected ArrayList<Result> getFantasyResultsToShow() {
            ArrayList<Result> resultsToShow = new ArrayList<>();

            if (tour != null) {
                FantasyStandings standings = tour.getFantasyStandings();
                resultsToShow = standings.worldTourStandings;
            }

            return resultsToShow;
        }
    }

    public static class SpringClassicsSeasonStandingsFragment extends FantasyStandingsFragment {
        @Override
        protected ArrayList<Result> getFantasyResultsToShow() {
            ArrayList<Result> resultsToShow = new ArrayList<>();

            if (tour != null) {
                FantasyStandings standings = tour.getFantasyStandings();
                resultsToShow = standings.springClassicsStandings;
            }

            return resultsToShow;
        }
    }

    public static class CobbledClassicsSeasonStandingsFragment extends FantasyStandingsFragment {
        @Override
        protected ArrayList<Result> getFantasyResultsToShow() {
            ArrayList<Result> resultsToShow = new ArrayList<>();

            if (tour != null) {
                FantasyStandings standings = tour.getFantasyStandings();
                resultsToShow = standings.cobbledClassicsStandings;
            }

            return resultsToShow;
        }
    }

    public static class MonumentsSeasonStandingsFragment extends FantasyStandingsFragment {
        @Override
        protected ArrayList<Result> getFantasyResultsToShow() {
            ArrayList<Result> resultsToShow = new ArrayList<>();

            if (tour != null) {
                FantasyStandings standings = tour.getFantasyStandings();
                resultsToShow = standings.monumentsStandings;
            }

            return resultsToShow;
        }
    }

    /**
     * Lists the winning team of each race in the season. Rows are rebuilt on each
     * Tour_FantasyStandingsLoaded event from the tour.
     */
    public static class FantasySeasonWinnersFragment extends BaseListFragment {
        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);

            baseName = "FantasySeasonWinnersFragment";

            useTour(true);
        }

        @Override
        public void setTour(Tour _tour){
            // The event is removed from the old tour before the switch and added to the new one
            // after it, so only the current tour's standings loads trigger update.
            if (tour != null)
                removeUpdateEvent(tour, "Tour_FantasyStandingsLoaded");

            super.setTour(_tour);

            if (tour != null) {
                addUpdateEvent(tour, "Tour_FantasyStandingsLoaded");

                update();
            }
        }

        @Override
        protected void update(){
            // Validate that we're ready to display
            if (getActivity() == null) return;
            // update can be called from setTour before the view exists, so it returns until the
            // activity is attached, created is set and a tour is present.
            if (!created) return;
            if (tour == null) return;

            ArrayList<BaseArrayAdapterItem> items = new ArrayList<>();

            FantasyStandings standings = tour.getFantasyStandings();

            // Each seasonWinners entry becomes one row showing team name, points, race name and
            // nationality flag. These rows have no detail class, so they open nothing.
            for (int i=0; i < standings.seasonWinners.size(); i++) {
                FantasyStandings.TourWinner winner = standings.seasonWinners.get(i);

                BaseArrayAdapterItem item = new BaseArrayAdapterItem(winner.team_name);
                item.value = StringUtils.formatPoints(winner.team_points, true, false);
                item.subtitle = winner.tour_name;
                item.image = ImageHelper.imageForNationality(winner.team_nationality);

                items.add(item);
            }

            setListAdapter(new BaseArrayAdapter(getActivity(), items));
        }
    }

    /**
     * Season submenu that offers one row per enabled standings category. Category rows appear only
     * when their fantasy_include_category_* parameter is true, and each of those parameters
     * defaults to false when unset.
     */
    public static class SeasonFantasyCyclingFragment extends BaseListFragmentTinted {
        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);

            baseName = "SeasonFantasyCyclingFragment";
            setTitle(R.string.fantasy_season_standings_title);

            useTour(true);
        }

        @Override
        public void setTour(Tour _tour){
            // Three update triggers are detached from the old tour and Tracker before the switch
            // and re-attached after it. They are standings loaded, live-data permission changes
            // and subscription purchase updates.
            if (tour != null) {
                removeUpdateEvent(tour, "Tour_UserCanSeeLiveDataChanged");
                removeUpdateEvent(tour, "Tour_FantasyStandingsLoaded");

                removeUpdateEvent(Tracker.getInstance(), "Tracker_SubscriptionPurchaseUpdated");
            }

            super.setTour(_tour);

            if (tour != null) {
                addUpdateEvent(tour, "Tour_FantasyStandingsLoaded");
                addUpdateEvent(tour, "Tour_UserCanSeeLiveDataChanged");

                addUpdateEvent(Tracker.getInstance(), "Tracker_SubscriptionPurchaseUpdated");

                update();
            }
        }

        @Override
        protected void update(){
            // Validate that we're ready to display
            if (getActivity() == null) return;
            if (!created) return;
            if (tour == null) return;

            // The permission is read once per rebuild, and every row's destination is fixed from
            // that value until the next update.
            boolean couldViewTeamsWhenLoaded = tour.userCanSeeFantasy;
            boolean userHasNoCountryCode =
                    Tracker.getInstance().getFantasyNationalityCode() == null
                            || Tracker.getInstance().getFantasyNationalityCode().length() == 0;

            // Calculate VC
            //
            Class VCClass = null;

            // Picks the screen shown in place of a locked row. It is the mega-subscription screen
            // only when the tour has mega subscriptions enabled and fantasy requires mega, and the
            // general subscription screen otherwise.
            if (tour.megaSubscriptionEnabled && tour.fantasyRequiresMega)
                VCClass = SubscriptionRequiredForMegaFantasyFragment.class;
            else
                VCClass = SubscriptionRequiredForFeatureFragment.class;

            ArrayList<BaseArrayAdapterItem> items = new ArrayList<>();

            // Add registered teams
            //
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_fantasy_league_title),
                    R.drawable.riders_by_favorite,
                    couldViewTeamsWhenLoaded ? LeagueSeasonStandingsFragment.class : VCClass,
                    null));
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_season_standings_all_races),
                    R.drawable.stage_standings,
                    couldViewTeamsWhenLoaded ? SeasonStandingsFragment.class : VCClass,
                    null));
            if (Tracker.getInstance().getParamBooleanForKey("fantasy_include_category_WorldTour", false))
                items.add(new BaseArrayAdapterItem(getResourceString(R.string.tours_world_tour),
                        R.drawable.stage_standings,
                        couldViewTeamsWhenLoaded ? WorldTourSeasonStandingsFragment.class : VCClass,
                        null));
            if (Tracker.getInstance().getParamBooleanForKey("fantasy_include_category_GrandTour", false))
                items.add(new BaseArrayAdapterItem(getResourceString(R.string.tours_grand_tours),
                        R.drawable.stage_standings,
                        couldViewTeamsWhenLoaded ? GrandToursSeasonStandingsFragment.class : VCClass,
                        null));
            if (Tracker.getInstance().getParamBooleanForKey("fantasy_include_category_SpringClassic", false))
                items.add(new BaseArrayAdapterItem(getResourceString(R.string.tours_spring_classics),
                        R.drawable.stage_standings,
                        couldViewTeamsWhenLoaded ? SpringClassicsSeasonStandingsFragment.class : VCClass,
                        null));
            if (Tracker.getInstance().getParamBooleanForKey("fantasy_include_category_CobbledClassic", false))
                items.add(new BaseArrayAdapterItem(getResourceString(R.string.tours_cobbled_classics),
                        R.drawable.stage_standings,
                        couldViewTeamsWhenLoaded ? CobbledClassicsSeasonStandingsFragment.class : VCClass,
                        null));
            if (Tracker.getInstance().getParamBooleanForKey("fantasy_include_category_Monument", false))
                items.add(new BaseArrayAdapterItem(getResourceString(R.string.tours_monuments),
                        R.drawable.stage_standings,
                        couldViewTeamsWhenLoaded ? MonumentsSeasonStandingsFragment.class : VCClass,
                        null));

            // Country rows need the user's fantasy nationality code. A null or empty code hides
            // every country row, including the category ones.
            if (!userHasNoCountryCode) {
                // Every country row opens the same SeasonStandingsByCountryFragment. The rows
                // differ only in the standings list passed as the row's data, so each row must
                // carry its own category list.
                items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_season_standings_all_races_by_country_title),
                        R.drawable.riders_by_country,
                        couldViewTeamsWhenLoaded ? SeasonStandingsByCountryFragment.class : VCClass,
                        tour.getFantasyStandings().seasonStandings));
                if (Tracker.getInstance().getParamBooleanForKey("fantasy_include_category_WorldTour", false))
                    items.add(new BaseArrayAdapterItem(getResourceString(R.string.tours_world_tour),
                            R.drawable.riders_by_country,
                            couldViewTeamsWhenLoaded ? SeasonStandingsByCountryFragment.class : VCClass,
                            tour.getFantasyStandings().worldTourStandings));
                if (Tracker.getInstance().getParamBooleanForKey("fantasy_include_category_GrandTour", false))
                    items.add(new BaseArrayAdapterItem(getResourceString(R.string.tours_grand_tours),
                            R.drawable.riders_by_country,
                            couldViewTeamsWhenLoaded ? SeasonStandingsByCountryFragment.class : VCClass,
                            tour.getFantasyStandings().grandToursStandings));
                if (Tracker.getInstance().getParamBooleanForKey("fantasy_include_category_SpringClassic", false))
                    items.add(new BaseArrayAdapterItem(getResourceString(R.string.tours_spring_classics),
                            R.drawable.riders_by_country,
                            couldViewTeamsWhenLoaded ? SeasonStandingsByCountryFragment.class : VCClass,
                            tour.getFantasyStandings().springClassicsStandings));
                if (Tracker.getInstance().getParamBooleanForKey("fantasy_include_category_CobbledClassic", false))
                    items.add(new BaseArrayAdapterItem(getResourceString(R.string.tours_cobbled_classics),
                            R.drawable.riders_by_country,
                            couldViewTeamsWhenLoaded ? SeasonStandingsByCountryFragment.class : VCClass,
                            tour.getFantasyStandings().cobbledClassicsStandings));
                if (Tracker.getInstance().getParamBooleanForKey("fantasy_include_category_Monument", false))
                    items.add(new BaseArrayAdapterItem(getResourceString(R.string.tours_monuments),
                            R.drawable.riders_by_country,
                            couldViewTeamsWhenLoaded ? SeasonStandingsByCountryFragment.class : VCClass,
                            tour.getFantasyStandings().monumentsStandings));
            }

            items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_season_average_position_title),
                    R.drawable.stage_standings,
                    couldViewTeamsWhenLoaded ? SeasonPositionsFragment.class : VCClass,
                    null));

            items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_race_winners_title),
                    R.drawable.stage_results,
                    couldViewTeamsWhenLoaded ? FantasySeasonWinnersFragment.class : VCClass,
                    null));

            setListAdapter(new BaseArrayAdapter(getActivity(), items));

            // The call's result is discarded. Only its effect on the tour is wanted after the rows
            // are set, as at the end of the outer update.
            tour.getFantasyStandings();
        }
    }

    /**
     * Shown instead of popular riders when the user can see fantasy but not fantasy points.
     */
    public static class PopularRidersHiddenFragment extends CenteredMessageFragment {
        @Override
        public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View v = super.onCreateContentView(inflater, container, savedInstanceState);

            setMessage(getString(R.string.popular_riders_hidden));

            return v;
        }
    }

    public static class RiderFantasyPointsHiddenFragment extends CenteredMessageFragment {
        @Override
        public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View v = super.onCreateContentView(inflater, container, savedInstanceState);

            setMessage(getString(R.string.rider_fantasy_points_hidden));

            return v;
        }
    }

    public static class TeamFantasyPointsHiddenFragment extends CenteredMessageFragment {
        @Override
        public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View v = super.onCreateContentView(inflater, container, savedInstanceState);

            setMessage(getString(R.string.team_fantasy_points_hidden));


            return v;
        }
    }

    /**
     * Menu with one total-points row followed by one row per started stage. The rows open the
     * rider points lists for the whole tour and for a single stage.
     */
    public static class TotalAndStagesRiderPointsFragment extends BaseListFragmentTinted {
        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);

            baseName = "TotalAndStagesRiderPointsFragment";

            useTour(true);
        }

        @Override
        public void setTour(Tour _tour){
            super.setTour(_tour);

            // Builds the menu as soon as a tour is set. This fragment registers no update events,
            // so later tour changes do not refresh it.
            if (tour != null)
                update();
        }



        @Override
        protected void update(){
            // Validate that we're ready to display
            if (getActivity() == null) return;
            if (!created) return;
            if (tour == null) return;

            // Every row's destination comes from two checks. When fantasy is not visible, the row
            // opens the subscription screen, even for mega tours, because VCClass is not used
            // here. When fantasy is visible but points are hidden, it opens the hidden-points
            // message. Otherwise it opens the points list.
            boolean canSeeFantasyPoints = tour.fantasyInfo.userCanSeeFantasyPoints();

            ArrayList<BaseArrayAdapterItem> items = new ArrayList<>();

            items.add(new BaseArrayAdapterItem(getResourceString(R.string.title_total_points),
                    R.drawable.riders_by_bib,
                    tour.userCanSeeFantasy ? (canSeeFantasyPoints ? FantasyStandingsFragment.TourRidersByFantasyPointsFragment.class : RiderFantasyPointsHiddenFragment.class) : SubscriptionRequiredForFeatureFragment.class,
                    null));

            Class internalClass = tour.userCanSeeFantasy ? (canSeeFantasyPoints ? FantasyStandingsFragment.StageFantasyPointsFragment.class : RiderFantasyPointsHiddenFragment.class) : SubscriptionRequiredForFeatureFragment.class;

            // The loop stops at the first stage that has not started, so any stage listed after it
            // is never shown, even if it has started.
            for (Stage stage : tour.stages) {
                if (!stage.hasStarted()) break;

                String title = StandingsFragment.getStageTitle(stage);
                String index = StandingsFragment.getStageIndex(stage);

                items.add(new BaseArrayAdapterItem(
                    title,
                        null,
                        null,
                        index,
                        null,
                        internalClass,
                        stage.getCancelled() ? null : stage,
                        StringHelper.localizedStageName(stage)));
            }

            setListAdapter(new BaseArrayAdapter(getActivity(), items));
        }
    }

    /**
     * Message screen for the best-team row while fantasy is visible but no best team is known yet.
     */
    public static class FantasyResultsComingSoonFragment extends CenteredMessageFragment {
        @Override
        public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View v = super.onCreateContentView(inflater, container, savedInstanceState);

            setMessage(getString(R.string.fantasy_standings_coming_soon));

            return v;
        }
    }

    public static class FantasyNotEnabledForThisRaceFragment extends CenteredMessageFragment {
        @Override
        public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View v = super.onCreateContentView(inflater, container, savedInstanceState);

            setMessage(getString(R.string.fantasy_not_enabled_for_race_message));

            return v;
        }
    }

    /**
     * Standings from the results list of the tour's standings, or an empty list when there is no
     * tour. The country row in the outer menu passes the same list.
     */
    public static class OfficialStandingsFragment extends FantasyStandingsFragment {
        @Override
        protected ArrayList<Result> getFantasyResultsToShow() {
            return tour != null ? tour.getFantasyStandings().results : new ArrayList<Result>();
        }
    }

    /**
     * Standings from unofficialResults, or an empty list when there is no tour.
     */
    public static class UnofficialStandingsFragment extends FantasyStandingsFragment {
        @Override
        protected ArrayList<Result> getFantasyResultsToShow() {
            return tour != null ? tour.getFantasyStandings().unofficialResults : new ArrayList<Result>();
        }
    }

    /**
     * Snapshot of tour.fantasyCyclingEnabled taken at the last update. paramsChanged compares
     * against it to decide whether the menu is stale.
     */
    private Boolean fantasyCyclingEnabledForTourWhenLoaded = false;
    /**
     * Snapshot of FantasyChatFragment.userCanEnter taken at the last update. It starts true and is
     * overwritten by each update.
     */
    private Boolean userCouldLoginToChatWhenLoaded = true;
    /**
     * Reacts to Tracker_ParamsChanged by rebuilding the menu only when fantasy enablement or chat
     * access differs from its snapshot. Parameter changes that affect neither snapshot are ignored
     * here and reach the menu only on the next update.
     */
    private IEventListener paramsChanged = new IEventListener() {
        @Override
        public void handleEvent(Event event) {
            if (tour != null && tour.fantasyCyclingEnabled != fantasyCyclingEnabledForTourWhenLoaded.booleanValue())
                update();
            else if (tour != null && userCouldLoginToChatWhenLoaded.booleanValue() != FantasyChatFragment.userCanEnter())
                update();
        }
    };

    /**
     * Lists each stage that has a fantasy stage winner, with the winning team and its points. Each
     * row opens FantasyStandingsFragment with that stage's winner list as data.
     */
    public static class StageWinnersStagesFragment extends BaseListFragment {
        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);

            baseName = "StageWinnersStagesFragment";

            // Control layout
            setEmptyText(R.string.fantasy_standings_coming_soon);

            useTour(true);
        }

        @Override
        public void setTour(Tour _tour){
            if (tour != null)
                removeUpdateEvent(tour, "Tour_FantasyStandingsLoaded");

            super.setTour(_tour);

            if (tour != null) {
                addUpdateEvent(tour, "Tour_FantasyStandingsLoaded");

                update();
            }
        }

        @Override
        protected void update(){
            // Validate that we're ready to display
            if (getActivity() == null) return;
            if (!created) return;
            if (tour == null) return;

            ArrayList<BaseArrayAdapterItem> items = new ArrayList<>();
            FantasyStandings standings = tour.getFantasyStandings();

            for (Stage stage : tour.stages) {
                Result winner = standings.stageWinnerForStage(stage);

                // Stages with no winner yet are skipped rather than shown empty, so the list can
                // be shorter than tour.stages.
                if (winner == null)
                    continue;

                ArrayList<Result> stageWinners = standings.stageWinnersForStage(stage);

                BaseArrayAdapterItem item = new BaseArrayAdapterItem(winner.team.name);
                item.index = StringHelper.oneLetterNameForStage(stage);
                item.subtitle = winner.team.nationality;
                item.value = StringUtils.formatPoints(winner.team.fantasyPoints, true, false);
                item.image = ImageHelper.imageForNationality(winner.team.nationalityCode);

                // The stage key number is turned into a string by concatenating it with an empty
                // string.
                item.navigationTag = "" + stage.getKeyNumber();
                item.detailClass = FantasyStandingsFragment.class;
                // A cancelled stage still lists its winner, but the row passes null instead of the
                // stage's winner list as detail data.
                item.detailData = stage.getCancelled() ? null : stageWinners;
                item.detailTitle = StringHelper.localizedStageName(stage);

                items.add(item);
            }

            setListAdapter(new BaseArrayAdapter(getActivity(), items));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        baseName = "FantasyCyclingFragment";
        // pageName is the fantasy sponsor page, and the title is set before the tour arrives.
        pageName = Sponsor.Fantasy;
        setTitle(R.string.main_page_title_fantasy);

        useTour(true);
    }

    @Override
    public void setTour(Tour _tour){
        // Six update triggers and the params listener are detached from the old tour and Tracker
        // before super.setTour changes the field. Otherwise those triggers on a replaced tour
        // would keep rebuilding this menu.
        if (tour != null) {
            // The final stage is checked for null on both sides, so a tour without one registers
            // and removes only the tour-level events.
            if (tour.getFinalStage() != null)
                removeUpdateEvent(tour.getFinalStage(), "Stage_ResultsLoaded");
            removeUpdateEvent(tour, "Tour_FantasyRegistrationChanged");
            removeUpdateEvent(tour, "Tour_FantasyTeamRegisteredChanged");
            removeUpdateEvent(tour, "Tour_UserCanSeeLiveDataChanged");
            removeUpdateEvent(tour, "Tour_FantasyStandingsLoaded");
            removeUpdateEvent(tour, "Tour_StandingsLoaded");

            removeUpdateEvent(Tracker.getInstance(), "Tracker_SubscriptionPurchaseUpdated");

            Tracker.getInstance().removeEventListener("Tracker_ParamsChanged", paramsChanged);
        }

        super.setTour(_tour);

        if (tour != null) {
            addUpdateEvent(tour, "Tour_StandingsLoaded");
            addUpdateEvent(tour, "Tour_FantasyStandingsLoaded");
            addUpdateEvent(tour, "Tour_FantasyRegistrationChanged");
            addUpdateEvent(tour, "Tour_FantasyTeamRegisteredChanged");
            addUpdateEvent(tour, "Tour_UserCanSeeLiveDataChanged");

            addUpdateEvent(Tracker.getInstance(), "Tracker_SubscriptionPurchaseUpdated");

            if (tour.getFinalStage() != null)
                addUpdateEvent(tour.getFinalStage(), "Stage_ResultsLoaded");

            // The result of getFantasyStandings is discarded. It is called on the new tour only
            // when the user's team is registered.
            if (tour.fantasyInfo.getTeamIsRegistered())
                tour.getFantasyStandings();

            // The snapshot is set before the listener is attached, so a params event arriving
            // before update has a current value to compare against.
            fantasyCyclingEnabledForTourWhenLoaded = tour.fantasyCyclingEnabled;

            Tracker.getInstance().addEventListener("Tracker_ParamsChanged", paramsChanged);

            update();
        }
    }

    /**
     * Season standings are on unless the fantasy_season_enabled parameter is false. Unlike the
     * category parameters, it defaults to true.
     */
    private boolean willHaveSeasonStandings() {
        return Tracker.getInstance().getParamBooleanForKey("fantasy_season_enabled", true);
    }

    @Override
    protected void update(){
        // Validate that we're ready to display
        if (getActivity() == null) return;
        if (!created) return;
        if (tour == null) return;

        // Both snapshots are refreshed on every rebuild, so paramsChanged compares against the
        // state the visible rows were built from.
        fantasyCyclingEnabledForTourWhenLoaded = tour.fantasyCyclingEnabled;
        userCouldLoginToChatWhenLoaded = FantasyChatFragment.userCanEnter();

        boolean canSeeFantasyPoints = tour.fantasyInfo.userCanSeeFantasyPoints();

        // A missing or empty nationality code hides both country-standings rows below.
        boolean userHasNoCountryCode =
                Tracker.getInstance().getFantasyNationalityCode() == null
                || Tracker.getInstance().getFantasyNationalityCode().length() == 0;

        // tour_ and tour refer to the same object for the whole method. Both names appear in the
        // row expressions below.
        Tour tour_ = this.tour;
        // Calculate VC
        //
        Class VCClass = null;

        if (tour_.megaSubscriptionEnabled && tour_.fantasyRequiresMega)
            VCClass = SubscriptionRequiredForMegaFantasyFragment.class;
        else
            VCClass = SubscriptionRequiredForFeatureFragment.class;

        // When fantasy is off for this race, this class replaces the destination of every fantasy
        // row. The exceptions are chat, season standings, scoring and terms, which never check it.
        Class FantasyCyclingEnabledClass = tour_.fantasyCyclingEnabled ? null : FantasyNotEnabledForThisRaceFragment.class;

        ArrayList<BaseArrayAdapterItem> items = new ArrayList<>();

        items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_introduction_title),
                R.drawable.stage_description,
                FantasyCyclingEnabledClass != null ? FantasyCyclingEnabledClass : FantasyIntroductionFragment.class,
                null));

        // The chat row appears only when FantasyChatFragment reports chat as available. It is
        // never gated by subscription or by fantasy being enabled.
        if (FantasyChatFragment.chatIsAvailable())
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_chat_title),
                    R.drawable.fantasy_chat,
                    FantasyChatFragment.class,
                    null));

        items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_my_fantasy_team_title),
                R.drawable.stage_riders,
                FantasyCyclingEnabledClass != null ? FantasyCyclingEnabledClass : (tour.userCanSeeFantasy ? (tour_.fantasyInfo.getTeamIsRegistered() ? FantasyTeamFragment.class : MyFantasyRidersFragment.class) : VCClass),
                tour_.fantasyTeam));

        items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_fantasy_league_title),
                R.drawable.riders_by_favorite,
                FantasyCyclingEnabledClass != null ? FantasyCyclingEnabledClass : (tour.userCanSeeFantasy ? FavoriteTeamsFragment.class : VCClass),
                null));

        items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_standings_title),
                    R.drawable.stage_standings,
                    FantasyCyclingEnabledClass != null ? FantasyCyclingEnabledClass : (tour.userCanSeeFantasy ? OfficialStandingsFragment.class : VCClass),
                    null));

        if (!userHasNoCountryCode)
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_standings_by_country_title),
                    R.drawable.riders_by_country,
                    FantasyCyclingEnabledClass != null ? FantasyCyclingEnabledClass : (tour.userCanSeeFantasy ? TeamResultsByCountryFragment.class : VCClass),
                    tour_.getFantasyStandings().results));

        // Stage winners are offered only for tours with more than one stage. A one-day race has no
        // per-stage winners to list.
        if (tour_.numStages > 1)
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_stage_winners_title),
                    R.drawable.stage_results,
                    FantasyCyclingEnabledClass != null ? FantasyCyclingEnabledClass : (tour.userCanSeeFantasy ? StageWinnersStagesFragment.class : VCClass),
                    null));

        items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_unofficial_standings_title),
                R.drawable.stage_standings,
                FantasyCyclingEnabledClass != null ? FantasyCyclingEnabledClass : (tour.userCanSeeFantasy ? UnofficialStandingsFragment.class : VCClass),
                null));

        // The unofficial country row needs both a nationality code and the
        // include_registered_by_country parameter, which defaults to false.
        if (!userHasNoCountryCode && Tracker.getInstance().getParamBooleanForKey("include_registered_by_country", false))
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_unofficial_standings_by_country_title),
                    R.drawable.riders_by_country,
                    FantasyCyclingEnabledClass != null ? FantasyCyclingEnabledClass : (tour.userCanSeeFantasy ? TeamResultsByCountryFragment.class : VCClass),
                    tour_.getFantasyStandings().unofficialResults));


        // Show the best team if the tour started after this time or a best team is already known
        long stageResultsIncludesFantasyPointsStartTime = Tracker.getInstance().getParamLongForKey("stageResultsIncludesFantasyPointsStartTimeUTC", Tracker.StageResultsIncludesFantasyPointsStartTimeUTC_Default);
        // The best-team row appears when the tour started after the configured cutoff time or when
        // a best team already exists. If fantasy is visible but no best team exists yet, the row
        // opens the coming-soon message instead of the team. For example, a tour that starts after
        // the cutoff with no best team shows the row, and tapping it gives
        // FantasyResultsComingSoonFragment.
        if (tour_.startTime > stageResultsIncludesFantasyPointsStartTime || tour_.bestFantasyTeam != null)
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_best_team),
                    R.drawable.stage_riders,
                    FantasyCyclingEnabledClass != null ? FantasyCyclingEnabledClass : (tour.userCanSeeFantasy ? (tour_.bestFantasyTeam != null ? FantasyStandingsFragment.TeamFragmentShowFantasyPoints.class : FantasyResultsComingSoonFragment.class) : VCClass),
                    tour_.bestFantasyTeam));
        items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_popular_riders_title),
                R.drawable.riders_by_favorite,
                FantasyCyclingEnabledClass != null ? FantasyCyclingEnabledClass : (tour.userCanSeeFantasy ? (canSeeFantasyPoints ? FantasyStandingsFragment.PopularRidersFragment.class : PopularRidersHiddenFragment.class) : VCClass),
                null));

        // The stage-by-stage breakdown uses the same cutoff-or-best-team test as the best-team row
        // and also needs more than one stage. When it applies, the row opens
        // TotalAndStagesRiderPointsFragment without checking userCanSeeFantasy here, because that
        // fragment makes its own access and points checks per row.
        boolean showStageByStageBreakdown = (tour_.startTime > stageResultsIncludesFantasyPointsStartTime || tour_.bestFantasyTeam != null) && tour_.numStages > 1;
        items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_tour_riders_standings_title),
                R.drawable.riders_by_bib,
                FantasyCyclingEnabledClass != null ? FantasyCyclingEnabledClass : (showStageByStageBreakdown ? TotalAndStagesRiderPointsFragment.class : (tour.userCanSeeFantasy ? (canSeeFantasyPoints ? FantasyStandingsFragment.TourRidersByFantasyPointsFragment.class : RiderFantasyPointsHiddenFragment.class) : VCClass)),
                null));
        items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_tour_teams_standings_title),
                R.drawable.stage_riders,
                FantasyCyclingEnabledClass != null ? FantasyCyclingEnabledClass : (tour.userCanSeeFantasy ? (canSeeFantasyPoints ? FantasyStandingsFragment.TourTeamsByFantasyPointsFragment.class : TeamFantasyPointsHiddenFragment.class) : VCClass),
                null));

        // The season row checks only userCanSeeFantasy. It ignores FantasyCyclingEnabledClass, so
        // it stays reachable when fantasy is off for this race.
        if (willHaveSeasonStandings())
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_season_standings_title),
                    R.drawable.stage_standings,
                    tour.userCanSeeFantasy ? SeasonFantasyCyclingFragment.class : VCClass,
                    null));

        // The scoring page is always listed and is open to every user. Its URL carries
        // accent_color_value and dark_mode_value placeholders in the query string.
        items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_scoring_title),
                R.drawable.stage_results,
                WebViewFragment.class,
                "bundle://extras/scoring.html?accent_color=accent_color_value&dark_mode=dark_mode_value"));

        // The terms row is added only when the fantasy_terms_url parameter is non-empty. An unset
        // parameter defaults to an empty string and hides the row.
        String termsUrl = Tracker.getInstance().getParamStringForKey("fantasy_terms_url", "");
        if (termsUrl.length() > 0) {
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.fantasy_terms_title),

                    R.drawable.stage_description,
                    WebViewFragment.class,
                    termsUrl));
        }

        setListAdapter(new BaseArrayAdapter(getActivity(), items));

        // The call's result is discarded. Only its effect on the tour is wanted once the rows are
        // in place.
        tour_.getFantasyStandings();
    }
}
