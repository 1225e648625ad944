/*
 * Shows the tour's stages as a list whose rows open StageDetailsFragment. setStage and setTour
 * both end in update, which either builds generic rows headed by a race overview row or uses
 * StageArrayAdapter over a clone of the stage list, depending on a tracker parameter.
 * StageArrayAdapter supplies the title, subtitle, index letter, image and highlight for a stage,
 * and createItemFromStage reuses those methods so both modes render stages the same way. onResume
 * scrolls toward today's stage once each time today's stage changes.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.ImageHelper;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.TaskUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * List of all stages
 */
public class StageListFragment extends BaseListFragmentTinted {

    /**
     * Id of the today's stage that was last scrolled to; starting at 0 lets the first resume
     * scroll unless that stage's id is itself 0.
     */
    private long last_stage_id = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "Stages";
        pageViewNameOverride = "Stages";
        detailClass = StageDetailsFragment.class;
        setDefaultTitle(R.string.main_page_title_stages);
        useTodaysStageOrFirst(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Tour t = tour;
        if (t == null) {
            return;
        }
        Stage todaysStage = t.todaysStage;
        if (todaysStage == null) {
            return;
        }

        // Scrolling only when today's stage changes keeps the user's scroll position on later
        // resumes. The target is three rows past today's stage, clamped to the last stage: index 4
        // of 21 stages aims at 7, index 19 aims at 20.
        if (todaysStage.stage_id != last_stage_id) {
            last_stage_id = todaysStage.stage_id;
            ensureVisible((int) Math.min(todaysStage.index + 3, t.numStages - 1L));
        }
    }
    
    /**
     * Lets ensureVisible be rerun on the main thread after a delay while the ListView is not yet
     * laid out.
     */
    private class EnsureVisibleTask implements TaskUtils.ITask {

        int pos;


        EnsureVisibleTask(int pos) {
            this.pos = pos;
        }


        @Override
        public void run() {
            ensureVisible(pos);
        }
    }

    public void ensureVisible(int pos) {

        ListView lv = getListView();
        if (lv == null) {
            return;
        }

        int first = lv.getFirstVisiblePosition();
        int last = lv.getLastVisiblePosition();

        // The retry repeats every 100 ms until the ListView reports a last visible position.
        if (last == -1) { // ListView has not been laid out yet, try again shortly
            TaskUtils.runTaskInMainThread(new EnsureVisibleTask(pos), 100L);
            return;
        }

        // Scrolling one row beyond the target keeps it off the very edge: with rows 0 to 5 visible
        // and pos 7, the list scrolls to 8; a pos already visible causes no scroll.
        if (pos < first) {
            lv.smoothScrollToPosition(pos - 1);
        }
        else if (pos > last) {
            lv.smoothScrollToPosition(pos + 1);
        }
    }

    @Override
    public void setStage(Stage stage) {
        super.setStage(stage);
        // The tour is taken from the stage, so a null stage also clears the tour, and setTour then
        // rebuilds the list.
        setTour(stage != null ? stage.tour : null);
    }

    @Override
    public void setTour(Tour tour) {
        super.setTour(tour);
        update();
    }

    private class StageArrayAdapter extends BaseArrayAdapter<Stage> {

        @Override
        public int getBackgroundColor(Stage item) {
            Tour tour = StageListFragment.this.tour;
            // Today's stage is compared by reference and highlighted; every other stage gets 0.
            if (tour != null && tour.todaysStage == item) {
                return ResourceUtils.getColor(R.color.base_item_selected);
            }
            return 0;
        }

        public StageArrayAdapter(Context context, List<Stage> items) {
            super(context, items);
            imageTintColorResource = R.color.stage_item_image_tint;
            viewResource = R.layout.multiline_title_item_layout;
        }

        @Override
        public String getNavigationTag(Stage item) {
            return "" + item.getKeyNumber();
        }

        @Override
        public String getTitle(Stage item) {
            return StringHelper.localizedStageNameOrDescription(item);
        }

        @Override
        public String getSubtitle(Stage item) {
            // The subtitle is the start date, with the time only when the tracker shows start
            // times, followed by the course length after a dot when the length is non-zero.
            String result = StringUtils.formatDate(item.startTime, Tracker.getInstance().getShowStartTimes() ? R.string.formatter_day_month_date_time_timezone : R.string.formatter_day_month_date_timezone);
            double courseLen = item.course.length;
            if (courseLen != 0) {
                // separate length from date string with a dot
                result = StringUtils.appendWithDot(result, StringUtils.formatDistance(courseLen, true, true));
            }
            return result;
        }

        @Override
        public String getIndex(Stage item) {
            return StringHelper.oneLetterNameForStage(item);
        }

        @Override
        public int getImageResourceId(Stage item) {
            return ImageHelper.imageForStageTerrain(item);
        }
    }


    @Override
    protected void update() {

        if (getActivity() == null) {
            return;
        }
        // only if ready
        if (tour == null) {
            return;
        }

        // The parameter defaults to true, so the overview row plus generic stage rows is the
        // default layout.
        if (Tracker.getInstance().getParamBooleanForKey("include_tour_overview_in_stages", true)) {
            ArrayList<BaseArrayAdapterItem> list = new ArrayList<BaseArrayAdapterItem>();
            BaseArrayAdapterItem item = new BaseArrayAdapterItem();
            item.title = getResourceString(R.string.title_race_overview);
            item.subtitle = getResourceString(R.string.race_overview_subtitle);
            item.imageResourceId = R.drawable.stage_description;
            item.detailClass = TourOverviewFragment.class;
            item.navigationTag = "preview";
            list.add(item);
            for (Stage st : tour.stages) {
                item = createItemFromStage(st);
                list.add(item);
            }
            BaseArrayAdapter<BaseArrayAdapterItem> stageAdapter = new BaseArrayAdapter<BaseArrayAdapterItem>(getActivity(), list);
            stageAdapter.imageTintColorResource = R.color.stage_item_image_tint;

            setListAdapter(stageAdapter);
        }
        else {
            setListAdapter(new StageArrayAdapter(getActivity(), (List<Stage>) tour.stages.clone()));
        }
    }

    private BaseArrayAdapterItem createItemFromStage(Stage stage) {
        // This adapter holds no items and serves only for its formatting methods, so a stage row
        // looks the same in both list modes.
        StageArrayAdapter adapter = new StageArrayAdapter(getActivity(), new ArrayList<Stage>());
        BaseArrayAdapterItem access = new BaseArrayAdapterItem();
        access.viewResource = R.layout.multiline_title_item_layout;
        access.title = adapter.getTitle(stage);
        access.subtitle = adapter.getSubtitle(stage);
        access.index = adapter.getIndex(stage);
        access.imageResourceId = adapter.getImageResourceId(stage);
        access.useImageTint = true;
        access.detailData = stage;
        // The highlight is fixed when the row is built; it changes only after update runs again.
        access.backgroundColor = adapter.getBackgroundColor(stage);
        access.navigationTag = adapter.getNavigationTag(stage);
        access.detailClass = detailClass;
        access.detailData = stage;
        return access;
    }

}
