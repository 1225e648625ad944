/*
 * Menu of live views for one stage: times, stats, commentary, profile, map and video. Each entry
 * carries the stage as data for its target fragment. onCreate turns on useTodaysStageOrFirst, and
 * every setStage call rebuilds the list.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;

import java.util.ArrayList;

public class LiveListFragment extends BaseListFragmentTinted  {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        useTodaysStageOrFirst(true);
    }

    public void setStage(Stage stage) {
        super.setStage(stage);

        update();
    }

    protected void update() {
        // onCreate does not call update, so a stage set before the activity is attached is not
        // shown until the next setStage call.
        if (getActivity() == null)
            return;

        // With a null stage the previous adapter is kept.
        if (stage != null) {
            ArrayList<BaseArrayAdapterItem> items = new ArrayList<BaseArrayAdapterItem>();
            // The times and stats entries share the stage_description icon.
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.live_tab_title_times), R.drawable.stage_description, TimeTrialListFragment.class, stage));
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.live_tab_title_stats), R.drawable.stage_description, GroupsFragment.class, stage));
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.live_tab_title_commentary), R.drawable.stage_plays, PlaysFragment.class, stage));
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.live_tab_title_profile), R.drawable.stage_profile, ProfileFragment.class, stage));
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.live_tab_title_map), R.drawable.stage_map, StageMapFragment.class, stage));
            items.add(new BaseArrayAdapterItem(getResourceString(R.string.live_tab_title_video), R.drawable.stage_videos, LiveVideoFragment.class, stage));
            setListAdapter(new BaseArrayAdapter(getActivity(), items));
        }
    }
}
