/*
 * Builds the menu of rider and team lists for the current tour, where each entry opens either the
 * list itself or a subscription-required screen. Setting a tour moves the tour and tracker event
 * registrations from the old tour to the new one and then rebuilds the menu at once. update adds
 * the entries in a fixed order and drops those that the tour's features, stage count or style keys
 * rule out. It picks each entry's target class from the tour's permission flags. Nothing is built
 * until both an activity and a tour exist.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StyleManager;

import java.util.ArrayList;

public class TeamsListFragment extends BaseListFragmentTinted {

    /* Lifecycle methods. */

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.baseName = "Riders";
        this.pageViewNameOverride = "Riders";
        this.pageName = Sponsor.Teams;

        this.setDefaultTitle(R.string.main_page_title_riders);

        this.useTour(true);
    }

    /* Public Methods */

    public void setTour(Tour tour) {

        // Registrations must be removed while this.tour still refers to the old tour; after
        // super.setTour it holds the new one, so removing them later would miss the old tour.
        if (this.tour != null) {
            this.removeUpdateEvent(this.tour, "Tour_StandingsLoaded");
            this.removeUpdateEvent(this.tour, "Tour_UserCanSeeLiveDataChanged");
            this.removeUpdateEvent(Tracker.getInstance(), "Tracker_SubscriptionPurchaseUpdated");
        }

        super.setTour(tour);

        // A null tour gets no registrations and no rebuild, so the list keeps whatever adapter it
        // last had.
        if (this.tour != null) {
            this.addUpdateEvent(this.tour, "Tour_StandingsLoaded");
            this.addUpdateEvent(this.tour, "Tour_UserCanSeeLiveDataChanged");
            this.addUpdateEvent(Tracker.getInstance(), "Tracker_SubscriptionPurchaseUpdated");

            this.update();
        }
    }

    /* Protected methods. */

    protected void update() {
        if (this.getActivity() == null) {
            return;
        }

        if (this.tour == null) {
            return;
        }

        // Entries appear in the order they are added: team views first, then favorites, then the
        // per-rider views.
        ArrayList<BaseArrayAdapterItem> data = new ArrayList<BaseArrayAdapterItem>();

        // Roster-based entries open their list when userCanSeeRiders is set and the roster
        // subscription screen otherwise; the same test is repeated for favorites, name, bib,
        // country, age and specialty.
        data.add(new BaseArrayAdapterItem(this.getResourceString(R.string.title_riders_teams), R.drawable.riders_by_team, this.tour.userCanSeeRiders ? TeamsFragment.class : SubscriptionRequiredForRostersFragment.class, null, "teams"));

        // The break-time entries need both the tour feature and the style key, which counts as
        // true when unset; the same test guards the rider version further down.
        if (this.tour.hasFeature("hasBreakRiders") && StyleManager.instance.booleanForKeyWithDefault("ShowBreakAwayRidersInRiders", true)) {
            // && binds tighter than ?:, so the target is the real list only when both the results
            // and break-time flags are set; otherwise, with timeInBreaksRequiresMega false and a
            // basic subscription enabled it is SubscriptionRequiredForBasicDataFragment, and with
            // no basic subscription it is SubscriptionRequiredForDataFragment.
            data.add(new BaseArrayAdapterItem(this.getResourceString(R.string.title_riders_teams_by_time_in_breaks), R.drawable.stage_splits, this.tour.userCanSeeResults && this.tour.userCanSeeTimeInBreaks ? TeamsByTimeInBreaksFragment.class : this.tour.timeInBreaksRequiresMega ? SubscriptionRequiredForMegaDataFragment.class : (Tracker.getInstance().basicSubscriptionEnabled() ? SubscriptionRequiredForBasicDataFragment.class : SubscriptionRequiredForDataFragment.class), null, "teams_in_breaks"));
        }

        // Stage-win lists are offered only for tours with more than one stage, so a one-stage tour
        // (numStages 1) shows neither the team nor the rider version.
        if (this.tour.numStages > 1) {
            data.add(new BaseArrayAdapterItem(this.getResourceString(R.string.title_stage_wins_by_team), R.drawable.riders_by_position, this.tour.userCanSeeResults && this.tour.userCanSeeStageWins ? TeamsByStageWinsFragment.class : this.tour.stageWinsRequiresMega ? SubscriptionRequiredForMegaDataFragment.class : (Tracker.getInstance().basicSubscriptionEnabled() ? SubscriptionRequiredForBasicDataFragment.class : SubscriptionRequiredForDataFragment.class), null, "team_stage_wins"));
        }

        data.add(new BaseArrayAdapterItem(this.getResourceString(R.string.title_riders_favorites), R.drawable.riders_by_favorite, this.tour.userCanSeeRiders ? FavoriteRidersFragment.class : SubscriptionRequiredForRostersFragment.class, null, "favorites"));

        if (this.tour.hasFeature("hasBreakRiders") && StyleManager.instance.booleanForKeyWithDefault("ShowBreakAwayRidersInRiders", true)) {
            data.add(new BaseArrayAdapterItem(this.getResourceString(R.string.title_riders_by_time_in_breaks), R.drawable.stage_splits, this.tour.userCanSeeResults && this.tour.userCanSeeTimeInBreaks ? RidersByTimeInBreaksFragment.class : this.tour.timeInBreaksRequiresMega ? SubscriptionRequiredForMegaDataFragment.class : (Tracker.getInstance().basicSubscriptionEnabled() ? SubscriptionRequiredForBasicDataFragment.class : SubscriptionRequiredForDataFragment.class), null, "riders_in_breaks"));
        }

        if (this.tour.numStages > 1) {
            data.add(new BaseArrayAdapterItem(this.getResourceString(R.string.title_stage_wins_by_rider), R.drawable.riders_by_position, this.tour.userCanSeeResults && this.tour.userCanSeeStageWins ? RidersByStageWinsFragment.class : this.tour.stageWinsRequiresMega ? SubscriptionRequiredForMegaDataFragment.class : (Tracker.getInstance().basicSubscriptionEnabled() ? SubscriptionRequiredForBasicDataFragment.class : SubscriptionRequiredForDataFragment.class), null, "rider_stage_wins"));
        }

        // The position entry needs the results feature and the showRidersByPosition style key;
        // unlike the roster entries, it falls back to the results subscription screen.
        if (this.tour.hasFeature("hasResults") && StyleManager.instance.booleanForKeyWithDefault("showRidersByPosition", true)) {
            data.add(new BaseArrayAdapterItem(this.getResourceString(R.string.title_riders_by_position), R.drawable.riders_by_position, this.tour.userCanSeeResults ? RidersByPositionFragment.class : SubscriptionRequiredForResultsFragment.class, null, "position"));
        }

        data.add(new BaseArrayAdapterItem(this.getResourceString(R.string.title_riders_by_name), R.drawable.riders_by_name, this.tour.userCanSeeRiders ? RidersByNameFragment.class : SubscriptionRequiredForRostersFragment.class, null, "name"));
        data.add(new BaseArrayAdapterItem(this.getResourceString(R.string.title_riders_by_bib), R.drawable.riders_by_bib, this.tour.userCanSeeRiders ? RidersByBibFragment.class : SubscriptionRequiredForRostersFragment.class, null, "bib"));

        if (StyleManager.instance.booleanForKeyWithDefault("showRidersByCountry", true)){
            data.add(new BaseArrayAdapterItem(this.getResourceString(R.string.title_riders_by_country), R.drawable.riders_by_country, this.tour.userCanSeeRiders ? CountriesFragment.class : SubscriptionRequiredForRostersFragment.class, null, "country"));
        }

        data.add(new BaseArrayAdapterItem(this.getResourceString(R.string.title_riders_by_age), R.drawable.riders_by_age, this.tour.userCanSeeRiders ? RidersByAgeFragment.class : SubscriptionRequiredForRostersFragment.class, null, "age"));

        if (this.tour.rostersHaveTypes()) {
            data.add(new BaseArrayAdapterItem(this.getResourceString(R.string.title_riders_by_specialty), R.drawable.riders_by_type, this.tour.userCanSeeRiders ? RidersByTypeFragment.class : SubscriptionRequiredForRostersFragment.class, null, "type"));
        }

        // The abandons list depends on the results feature alone, with no style key.
        if (this.tour.hasFeature("hasResults")) {
            data.add(new BaseArrayAdapterItem(this.getResourceString(R.string.title_riders_abandons), R.drawable.riders_by_dnf, this.tour.userCanSeeResults ? AbandonedRidersFragment.class : SubscriptionRequiredForResultsFragment.class, null, "dnf"));
        }

        // A new adapter replaces the old one on every call, so no entry carries over from a
        // previous build.
        this.setListAdapter(new BaseArrayAdapter(
                this.getActivity(),
                data));
    }
}
