/*
 * Builds a menu of four browsers for descriptions, maps, profiles and standings, each a nested
 * subclass of a stage fragment that its row opens. Every subclass turns on the stage navigation
 * bar and passes true to useTodaysStageOrFirst in onCreate. The map and profile browsers also
 * switch off the pause-live-coverage and track-riders options. update clears the rows before
 * adding them again, so repeated calls never duplicate them.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClientUtils;
import com.welnetra.mobile.model.Stage;

public class DataBrowserFragment extends BaseListFragmentTinted {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    baseName = "DataBrowser";
    pageViewNameOverride = "Data Browser";

    setDefaultTitle("Data Browser");

    update();
  }

  @Override
  protected void update() {
    if (getActivity() == null)
      return;

    removeAllItems();

    addItem(R.string.title_course_descriptions, null, null, R.drawable.stage_description, DescriptionBrowser.class,
        null, null);
    addItem(R.string.title_course_maps, null, null, R.drawable.stage_map, MapBrowser.class, null, null);
    addItem(R.string.title_course_profiles, null, null, R.drawable.stage_profile, ProfileBrowser.class, null, null);
    addItem(R.string.tour_standings, null, null, R.drawable.stage_standings, StandingsBrowser.class, null, null);

    doneAddingItems();
  }

  public static class DescriptionBrowser extends StageDescriptionFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      showStageNavigationBar(true);

      useTodaysStageOrFirst(true);
    }
  }

  public static class ProfileBrowser extends ProfileFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setIncludePauseLiveCoverage(false);
      setIncludeTrackRiders(false);

      showStageNavigationBar(true);

      useTodaysStageOrFirst(true);
    }
  }

  public static class MapBrowser extends StageMapFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setIncludePauseLiveCoverage(false);
      setIncludeTrackRiders(false);

      showStageNavigationBar(true);

      IStageClientUtils.useTodaysStageOrFirst(this, true);
    }

    public void onDestroy() {
      // Passes false on destroy, undoing the true passed in onCreate, before the base class tears
      // down.
      IStageClientUtils.useTodaysStageOrFirst(this, false);

      super.onDestroy();
    }
  }

  public static class StandingsBrowser extends ResultsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      showStageNavigationBar(true);
      useTodaysStageOrFirst(true);
    }

    /**
     * Moves the Stage_StandingsLoaded update event from the old stage to the new one, so only the
     * stage on screen refreshes this list. It then shows the GC leaders from that stage's current
     * standings.
     */
    @Override
    public void setStage(Stage thisV) {
      if (stage != null)
        removeUpdateEvent(stage, "Stage_StandingsLoaded");

      super.setStage(thisV);

      if (stage != null) {
        addUpdateEvent(stage, "Stage_StandingsLoaded");

        setResults(stage.getStandings().gcLeaders);
      }
    }
  }

}
