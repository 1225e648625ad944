/*
 * Shows one table of time-trial results for a stage, chosen by a type and, for splits, a split
 * index. Callers pass a Data bundle through setData, which stores the type and index, moves the
 * listeners to the new stage and rebuilds. Load, permission and standings events from the stage
 * and its tour call update, alongside favorite and fantasy events registered at creation. update
 * fetches the rows and builds the adapter through overridable hooks. It then picks the detail
 * screen from the first row.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.TimeTrialResult;
import com.welnetra.mobile.model.TimeTrialResults;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.TimeTrialResultsListView;

import java.util.ArrayList;

public class TimeTrialResultsFragment extends BaseListFragment {

    /**
     * Bundle handed to setData, holding the stage, the result type constant and the split index.
     */
    public static class Data {
        Stage stage;
        String type;
        int splitIndex;

        public Data(Stage stage, String type, int splitIndex) {
            this.stage = stage;
            this.type = type;
            this.splitIndex = splitIndex;
        }
    }

    /* Protected Properties */

    protected String type = TimeTrialResults.FINISH_TIMES;
    protected int splitIndex;

    /* Private Properties */

    private Tour tourWeWereListeningTo = null;

    private UserCanSeeLiveDataChangedHandler userCanSeeLiveDataChangedHandler = new UserCanSeeLiveDataChangedHandler();
    private StandingsLoadedHandler standingsLoadedHandler = new StandingsLoadedHandler();
    private ResultsLoadedHandler resultsLoadedHandler = new ResultsLoadedHandler();
    private ResultsUnloadedHandler resultsUnloadedHandler = new ResultsUnloadedHandler();

    /* Lifecycle methods. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.baseName = "TimeTrialResultsTableViewController";

        this.setEmptyText(R.string.timetrial_times_empty_text);

        // These registrations use the tracker's tour at creation time, not the stage's tour, and
        // are skipped when that tour is null.
        if (Tracker.getInstance().tour != null) {
            this.addUpdateEvent(Tracker.getInstance().tour, "Tour_FantasyRidersChanged");
            this.addUpdateEvent(Tracker.getInstance().tour, "Tour_FavoriteRidersChanged");
            this.addUpdateEvent(Tracker.getInstance().tour, "Tour_FavoriteTeamsChanged");
        }

        this.addUpdateEvent(Tracker.getInstance(), "HighlightFavoriteRidersChanged");

        this.update();
    }

    /* Public Methods */

    @Override
    public void setData(Object object) {
        super.setData(object);

        Data data = (Data) object;
        // A null Data sets type to null, which makes update return without building anything.
        this.type = data != null ? data.type : null;
        this.splitIndex = data != null ? data.splitIndex : 0;
        this.setStage(data != null ? data.stage : null);
        this.update();
    }

    @Override
    public void setStage(Stage stage) {

        // Everything attached to the old stage and its tours is detached before super.setStage
        // replaces this.stage.
        if (this.stage != null) {

            this.stage.removeEventListener("Stage_TimeTrialResultsLoaded", this.resultsLoadedHandler);
            this.stage.removeEventListener("Stage_TimeTrialResultsUnloaded", this.resultsUnloadedHandler);

            if (this.stage.tour != null) {
                this.stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", this.userCanSeeLiveDataChangedHandler);
            }

            // The standings listener is removed from the recorded tour rather than from
            // stage.tour, so it comes off the tour it was actually added to.
            if (this.tourWeWereListeningTo != null) {
                this.tourWeWereListeningTo.removeEventListener("Tour_StandingsLoaded", this.standingsLoadedHandler);
                this.tourWeWereListeningTo = null;
            }
        }

        super.setStage(stage);

        if (this.stage != null) {
            this.stage.addEventListener("Stage_TimeTrialResultsLoaded", this.resultsLoadedHandler);
            this.stage.addEventListener("Stage_TimeTrialResultsUnloaded", this.resultsUnloadedHandler);

            if (this.stage.tour != null) {
                this.stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", this.userCanSeeLiveDataChangedHandler);
            }

            // Records the tour that receives the standings listener, possibly null, so the next
            // stage change can detach it.
            this.tourWeWereListeningTo = this.stage.tour;

            if (this.tourWeWereListeningTo != null) {
                this.tourWeWereListeningTo.addEventListener("Tour_StandingsLoaded", this.standingsLoadedHandler);
            }

            this.update();
        }
    }

    /* Protected Methods */

    protected void update() {
        if (this.getActivity() == null) {
            return;
        }

        if (!this.created) {
            return;
        }

        if (this.stage == null) {
            return;
        }

        if (this.type == null) {
            return;
        }

        /* Data */

        TimeTrialResults timeTrialResults = this.stage.getTimeTrialResults();
        // Rows come from the stage's results for the current type and split index, for example
        // SPLIT_TIMES with index 1 for the second split.
        ArrayList<TimeTrialResult> data = timeTrialResults.getDataForTypeAndIndex(this.type, this.splitIndex);

        this.setListAdapter(this.getListAdapterForType(this.type, data));

        Class detailClass = null;
        // The detail screen follows the first row: a row with a rider opens RiderFragment, and one
        // with only a team opens RidersFragment. An empty list, or a row with neither, leaves no
        // detail screen.
        if (data.size() != 0) {
            detailClass = data.get(0).rider != null ? RiderFragment.class : (data.get(0).team != null ? RidersFragment.class : null);
        }
        this.detailClass = detailClass;

        // The empty-state text is recomputed on every update because it depends on the stage, the
        // type and the loaded results.
        this.setEmptyText(this.getEmptyTextForType(this.stage, this.type, timeTrialResults));
    }

    /* Protected Methods */

    protected String getEmptyTextForType(Stage stage, String type, TimeTrialResults timeTrialResults) {
        // This method and getListAdapterForType are protected, so a subclass can replace the empty
        // text or the adapter; by default they delegate to TimeTrialResultsListView's static
        // helpers.
        return TimeTrialResultsListView.sGetEmptyTextForType(stage, type, timeTrialResults);
    }

    protected ListAdapter getListAdapterForType(String type, ArrayList<TimeTrialResult> data) {
        return TimeTrialResultsListView.sGetListAdapterForType(this.getActivity(), type, data);
    }

    /* Private Classes */

    private class UserCanSeeLiveDataChangedHandler implements IEventListener {

        /**
         * Each of the three updating handlers just reruns update, which rereads everything from
         * the stage.
         */
        @Override
        public void handleEvent(Event event) {
            TimeTrialResultsFragment.this.update();
        }
    }

    private class StandingsLoadedHandler implements IEventListener {

        @Override
        public void handleEvent(Event event) {
            TimeTrialResultsFragment.this.update();
        }
    }

    private class ResultsLoadedHandler implements IEventListener {

        @Override
        public void handleEvent(Event event) {
            TimeTrialResultsFragment.this.update();
        }
    }

    private class ResultsUnloadedHandler implements IEventListener {

        @Override
        public void handleEvent(Event event) {
        }
    }
}
