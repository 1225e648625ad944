/*
 * Builds the menu of time-trial views for one stage: the start list, one entry per intermediate
 * split, and the finish. The stage is set directly or through setData. One listener instance is
 * moved from the old stage to the new one so that result loads call update. update skips the
 * rebuild when neither the stage nor the split distances have changed since the last build.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.TimeTrialResults;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;

public class TimeTrialListFragment extends BaseRaceSituationFragment {

    /* Private Properties */

    private ResultsLoadedHandler resultsLoadedHandler = new ResultsLoadedHandler();
    private int previousCount = 0;
    private ArrayList<Object> previousSignature = null;

    /* Lifecycle methods. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.baseName = "Times";

        this.setDefaultTitle(R.string.main_page_title_live);

        this.update();
    }

    /* BaseRaceSituationFragment Methods */

    protected void metricChanged() {
        this.update();
    }

    /* Public Methods */

    @Override
    public void setData(Object object) {
        super.setData(object);

        this.setStage((Stage) object);
    }

    @Override
    public void setStage(Stage stage) {

        // The listener must come off the old stage before super.setStage replaces this.stage, or
        // it would stay attached to a stage this fragment no longer shows.
        if (this.stage != null) {
            this.stage.removeEventListener("Stage_TimeTrialResultsLoaded", this.resultsLoadedHandler);
        }

        super.setStage(stage);

        if (this.stage != null) {
            this.stage.addEventListener("Stage_TimeTrialResultsLoaded", this.resultsLoadedHandler);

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

        TimeTrialResults results = this.stage.getTimeTrialResults();

        // Start list, one row per split, and the finish.
        int count = results.splits.size() + 1 + 1;

        // The list is rebuilt only when the row count, the stage or a split distance changes.
        ArrayList<Object> signature = new ArrayList<Object>();
        signature.add(this.stage);
        for (int i = 0; i < results.splits.size(); ++i) {
            signature.add(results.splits.get(i).distance);
        }

        // previousSignature starts as null, so the first call with a stage always builds; later, 3
        // splits give count 5 and a signature of the stage plus 3 distances, and a match on both
        // skips the rebuild.
        if (count == this.previousCount && signature.equals(this.previousSignature)) {
            return;
        }

        this.previousCount = count;
        this.previousSignature = signature;

        // A positive timeTrialLastRidersCount, or its default, makes the split and finish entries
        // open the variant with leaders; the start list always opens the plain results view.
        boolean includeLastRiders = Tracker.getInstance().getParamIntForKey("timeTrialLastRidersCount", Tracker.TimeTrialLastRidersCount_Default) > 0;

        ArrayList<BaseArrayAdapterItem> data = new ArrayList<BaseArrayAdapterItem>();

        // The split index matters only for SPLIT_TIMES; the start list and the finish pass 0.
        data.add(new BaseArrayAdapterItem(this.getResourceString(R.string.title_timetrial_startlist), R.drawable.stage_riders, TimeTrialResultsFragment.class, new TimeTrialResultsFragment.Data(this.stage, TimeTrialResults.START_LIST, 0)));

        for (int i = 0; i < results.splits.size(); ++i) {
            String distance = StringUtils.formatDistance(results.splits.get(i).distance, true, false);

            // The title is the resource string with its $DISTANCE$ placeholder replaced by the
            // formatted split distance; index i tells the results view which split to show.
            data.add(new BaseArrayAdapterItem(this.getResourceString(R.string.title_timetrial_split_distance).replace("$DISTANCE$", distance), R.drawable.stage_splits, includeLastRiders ? TimeTrialResultsWithLeadersFragment.class : TimeTrialResultsFragment.class, new TimeTrialResultsFragment.Data(this.stage, TimeTrialResults.SPLIT_TIMES, i)));
        }

        data.add(new BaseArrayAdapterItem(this.getResourceString(R.string.title_timetrial_finish), R.drawable.stage_results, includeLastRiders ? TimeTrialResultsWithLeadersFragment.class : TimeTrialResultsFragment.class, new TimeTrialResultsFragment.Data(this.stage, TimeTrialResults.FINISH_TIMES, 0)));

        this.setListAdapter(new BaseArrayAdapter(
                this.getActivity(),
                data));
    }

    /* Private Classes*/

    private class ResultsLoadedHandler implements IEventListener {

        @Override
        public void handleEvent(Event event) {
            TimeTrialListFragment.this.update();
        }
    }
}
