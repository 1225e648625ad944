/*
 * Lists a stage's interview reports. When the stage's tour does not allow the user to see
 * interviews, it shows an empty list with an availability message instead. A Stage arrives through
 * setData or setStage. setStage moves three listeners from the old stage to the new one: reports
 * loaded, reports unloaded, and the tour's live-data permission change. Loaded events and
 * permission-change events call update to rebuild the adapter.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Report;
import com.welnetra.mobile.model.Sponsor;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

import java.util.ArrayList;
import java.util.List;

public class InterviewsFragment extends BaseListFragmentTinted {

    /**
     * The handlers live in fields so that the same instances can later be removed from the old
     * stage and tour.
     */
    private UserCanSeeLiveDataChangedHandler userCanSeeLiveDataChangedHandler = new UserCanSeeLiveDataChangedHandler();
    private UnloadedHandler unloadedHandler = new UnloadedHandler();
    private LoadedHandler loadedHandler = new LoadedHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "ReportsViewController";
        detailClass = ReportFragment.class;
        pageName = Sponsor.Reports;

        setEmptyText(R.string.interviews_empty_text);

        update();
    }

    public void setData(Object data) {
        super.setData(data);

        setStage((Stage)data);
    }

    @Override
    public void setStage(Stage stage) {
        // Detach from the previous stage first; otherwise its events would keep calling update on
        // this fragment after the stage is replaced.
        if (this.stage != null) {
            this.stage.removeEventListener("Stage_ReportsLoaded", loadedHandler);
            this.stage.removeEventListener("Stage_ReportsUnloaded", unloadedHandler);
            if (this.stage.tour != null)
                this.stage.tour.removeEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
        }

        super.setStage(stage);

        // A null stage leaves no listeners attached and triggers no rebuild.
        if (this.stage != null) {
            this.stage.addEventListener("Stage_ReportsLoaded", loadedHandler);
            this.stage.addEventListener("Stage_ReportsUnloaded", unloadedHandler);
            if (this.stage.tour != null)
                this.stage.tour.addEventListener("Tour_UserCanSeeLiveDataChanged", userCanSeeLiveDataChangedHandler);
            update();
        }
    }

    @Override
    protected void update() {
        if (getActivity() == null)
            return;

        // Both a stage and the created flag are required. onCreate calls update itself, so a stage
        // set before creation is shown at that point.
        if (stage != null && created) {
            if (stage.tour.userCanSeeInterviews) {
                setListAdapter(new ReportArrayAdapter(getActivity(), stage.getInterviews()));

                setEmptyText(R.string.interviews_empty_text);
            } else {
                // The empty list still replaces any earlier adapter, so interviews shown before
                // access was withdrawn disappear.
                setListAdapter(new ReportArrayAdapter(getActivity(), new ArrayList<Report>()));

                setEmptyText(StringHelper.getEmptyTextForUnavailableContent(stage.tour));
            }
        }
    }

    private class ReportArrayAdapter extends BaseArrayAdapter<Report> {
        public ReportArrayAdapter(Context context, List<Report> stages) {
            super(context, stages);
        }

        public String getTitle(Report item) {
            return item.title;
        }

        /**
         * Every report uses the same icon, whatever its content.
         */
        public int getImageResourceId(Report item) {
            return R.drawable.stage_interviews;
        }
    }

    private class LoadedHandler implements IEventListener {
        public void handleEvent(Event event) {
            update();
        }
    }

    /**
     * Unload events are listened for but change nothing on screen.
     */
    private class UnloadedHandler implements IEventListener {
        public void handleEvent(Event event) {
            // nop
        }
    }

    private class UserCanSeeLiveDataChangedHandler implements IEventListener {
        public void handleEvent(Event event) {
            update();
        }
    }
}
