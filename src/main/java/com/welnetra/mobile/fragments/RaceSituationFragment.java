/*
 * A race situation screen that shows a stage's plays list next to either a profile or a map for
 * road races, or time trial result tabs for time trials. The content view is inflated once and
 * reused when the fragment's view is rebuilt. The profile and the map each raise an event that
 * switches between them through setShowMap, and the choice is saved in UserDefaults. The time
 * trial tab count and selected tab are saved when the view is destroyed and restored by update for
 * the same stage. The map's resume, pause and destroy calls follow the fragment's own.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.util.UserDefaults;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.views.PlaysListView;
import com.welnetra.mobile.views.ProfileView;
import com.welnetra.mobile.views.StageMapView;
import com.welnetra.mobile.views.TimeTrialResultsTabView;

public class RaceSituationFragment extends BaseSituationFragment {
    /**
     * UserDefaults key under which the map-or-profile choice is saved.
     */
    private static String ShowMapKey = "last_show_map";

    private View contentView;
    private boolean showMap = false;

    /**
     * A value of -1 in these fields means no time trial tab state is waiting to be restored.
     */
    private int pendingNumTabs = -1;
    private int pendingCurrentTab = -1;
    private long pendingStageID = -1;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When a view already exists, it is detached from its old parent and returned again, so
        // the child views and their listeners set up below keep their state.
        if (contentView != null) {
            if (contentView.getParent() != null)
                ((ViewGroup)contentView.getParent()).removeView(contentView);
            return contentView;
        }

        contentView = inflater.inflate(R.layout.profile_plays_layout, container, false);

        getTimes().setFragment(this);
        getTimes().recentCount = 1;

        getPlays().setFragment(this);
        getPlays().setReverseOrder(true);

        getProfile().setFragment(this);
        getProfile().setRiderGroupsShortLabelsOnly(true);
        getProfile().setProfilePercentHeight(0.6f);
        getProfile().setRestoreTrackingForLastStageShown(false);
        getProfile().includePauseLiveCoverage = true;
        getProfile().includeShowMapOption = true;
        getProfile().addEventListener(ProfileView.ShowMap, new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                setShowMap(true);
            }
        });

        getMap().setFragment(this);
        getMap().includePauseLiveCoverage = true;
        getMap().includeShowProfileOption = true;
        getMap().addEventListener(StageMapView.ShowProfile, new IEventListener() {
            @Override
            public void handleEvent(Event event) {
                setShowMap(false);
            }
        });

        // Restores the last saved choice, with false (the profile) as the default. This method
        // does not call update, so the views reflect the choice on the next update.
        showMap = UserDefaults.getInstance().getBoolean(ShowMapKey, false);

        return contentView;
    }

    public void onDestroyView() {
        if (getTimes() != null && getTimes().getStage() != null) {
            // Saves the tab state only when the results view has a stage, so update can select the
            // same tab again later.
            pendingNumTabs = getTimes().getNumTabs();
            pendingCurrentTab = getTimes().getCurrentTab();
            pendingStageID = getTimes().getStage().stage_id;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getMap() != null)
            getMap().onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getMap() != null)
            getMap().onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getMap() != null)
            getMap().onDestroy();
    }


    public void setShowMap(Boolean newValue) {
        // Returns early when the value is unchanged, which avoids a preferences write and an
        // update.
        if (showMap == newValue)
            return;

        showMap = newValue;
        UserDefaults.getInstance().setBoolean(ShowMapKey, showMap);
        update();
    }

    protected void update() {
        super.update();

        if (getPlays() != null) {
            getPlays().setStage(stage);
        }

        if (getProfile() != null) {
            // The profile and the map get the stage only for road races, and showMap decides which
            // of the two is visible. For example, a road race with showMap set to true shows the
            // map and hides the profile. The plays list gets the stage in every case.
            getProfile().setStage(stage != null && stage.isRoadRace() ? stage : null);
            getProfile().setVisibility(!showMap && stage != null && stage.isRoadRace() ? View.VISIBLE : View.GONE);
        }

        if (getMap() != null) {
            getMap().setStage(stage != null && stage.isRoadRace() ? stage : null);
            getMap().setVisibility(showMap && stage != null && stage.isRoadRace() ? View.VISIBLE : View.GONE);
        }

        if (getTimes() != null) {
            getTimes().setStage(stage != null && stage.isTimeTrial() ? stage : null);
            getTimes().setVisibility(stage != null && stage.isTimeTrial() ? View.VISIBLE : View.GONE);

            // Restores the saved tab only when the stage id and tab count both match. For example,
            // if stage 7 was left with 3 tabs and tab 2 selected, tab 2 is selected again, and
            // then the fields are reset so later updates do not force it back.
            if (stage != null && pendingStageID == stage.stage_id && pendingNumTabs == getTimes().getNumTabs() && pendingCurrentTab >= 0) {
                getTimes().setCurrentTab(pendingCurrentTab);

                pendingStageID = -1;
                pendingNumTabs = -1;
                pendingCurrentTab = -1;
            }
        }
    }

    /**
     * These lookups search contentView on each call and return null before it is inflated, and the
     * callers above check for that null.
     */
    private PlaysListView getPlays() {
        return contentView != null ? (PlaysListView)contentView.findViewById(R.id.profile_plays_plays) : null;
    }

    private ProfileView getProfile() {
        return contentView != null ? (ProfileView)contentView.findViewById(R.id.profile_plays_profile) : null;
    }

    private StageMapView getMap() {
        return contentView != null ? (StageMapView)contentView.findViewById(R.id.profile_plays_map) : null;
    }

    private TimeTrialResultsTabView getTimes() {
        return contentView != null ? (TimeTrialResultsTabView)contentView.findViewById(R.id.profile_plays_times) : null;
    }
}
