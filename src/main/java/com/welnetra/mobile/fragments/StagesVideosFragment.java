/*
 * Lists the current tour's stages with a count of replay videos for each, and a tapped row opens
 * MyVideosFragment for that stage. setTour moves a Stage_VideosLoaded subscription from every
 * stage of the old tour to every stage of the new one, then refreshes. update keeps the existing
 * adapter while the same tour id is shown; otherwise it builds a new adapter over the list
 * returned by cloning tour.stages.
 */
package com.welnetra.mobile.fragments;

import android.content.Context;
import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tour;
import com.welnetra.mobile.util.ResourceUtils;
import com.welnetra.mobile.util.StringHelper;

import java.util.List;

public class StagesVideosFragment extends BaseListFragment {

    /**
     * Id of the tour the current adapter was built for; 0 before any tour has been shown.
     */
    long last_tour_id = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = "Videos";
        pageViewNameOverride = "Videos";
        detailClass = MyVideosFragment.class;
        setDefaultTitle(R.string.main_page_title_videos);

        useTour(true);
    }

    public static class MyVideosFragment extends VideosFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so the flag is already in place while the base class
            // initialises.
            showVideosWithReplay = true;
            super.onCreate(savedInstanceState);
        }

        public void setStage(Stage value)
        {
            super.setStage(value);
            if (value != null)
            {
                // The title comes from the stage's localized name; a null stage leaves the title
                // unchanged.
                setTitle(StringHelper.localizedStageName(value));
            }
        }
    }

    @Override
    public void setTour(Tour value) {
        // Unsubscribes from every stage of the old tour before the field is replaced, so events
        // from its stages stop triggering updates.
        if (tour != null) {
            for (Stage stage : tour.stages) {
                removeUpdateEvent(stage, "Stage_VideosLoaded");
            }
        }

        super.setTour(value);

        if (tour != null) {
            for (Stage stage : tour.stages) {
                addUpdateEvent(stage, "Stage_VideosLoaded");
            }
        }

        update();
    }

    @Override
    protected void update() {
        if (getActivity() == null) {
            return;
        }

        if (tour != null) {

            // An adapter for the same tour id is refreshed in place; a new tour, or no adapter
            // yet, gets a new adapter. For example, switching from tour 5 to tour 7 builds a new
            // one.
            if (getListAdapter() != null && tour.tour_id == last_tour_id) {
                refreshListUsingSameAdapter();
            } else {
                setListAdapter(new StageArrayAdapter(getActivity(), (List<Stage>)tour.stages.clone()));
            }
            last_tour_id = tour.tour_id;
        }
    }

    private class StageArrayAdapter extends BaseArrayAdapter<Stage> {

        public StageArrayAdapter(Context context, List<Stage> items) {
            super(context, items);
        }

        public String getNavigationTag(Stage item) {
            return "" + item.getKeyNumber();
        }

        public String getTitle(Stage item) {
            return StringHelper.localizedStageNameOrDescription(item);
        }

        public String getIndex(Stage item) {
            // With a prologue, index 0 shows the prologue letter and the others show their index
            // as is; without one, numbering starts at 1. For example, index 3 shows "3" with a
            // prologue and "4" without one.
            if (item.tour.hasPrologue()) {
                return item.index == 0 ? ResourceUtils.getResourceString(R.string.stage_list_prologue_letter) : Integer.toString(item.index);
            }
            return Integer.toString(item.index + 1);
        }

        public String getSubtitle(Stage item) {
            int count = item.getVideosWithReplay().size();
            // Zero uses the plural string with "0", one uses the singular string, and any other
            // count fills $COUNT$; for example, 4 gives the plural text with "4".
            return count == 0
                    ? ResourceUtils.getResourceString(R.string.subtitle_n_videos, "$COUNT$", "0")
                    : count == 1 ? ResourceUtils.getResourceString(R.string.subtitle_1_video)
                    : ResourceUtils.getResourceString(R.string.subtitle_n_videos, "$COUNT$", "" + count);
        }
    }
}
