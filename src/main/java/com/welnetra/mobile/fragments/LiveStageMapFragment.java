/*
 * StageMapFragment variant for the live section. The constructor sets the Live title, turns off
 * onlyReportPageViewOnce, and enables the pause-coverage and rider-tracking options.
 * useTodaysStageOrFirst is on from onCreate and is switched off in onDestroy before the base
 * teardown.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;

public class LiveStageMapFragment extends StageMapFragment{
  
  public LiveStageMapFragment() {
    setDefaultTitle(R.string.main_page_title_live);
    
    onlyReportPageViewOnce = false;
    setIncludePauseLiveCoverage(true);
    setIncludeTrackRiders(true);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    useTodaysStageOrFirst(true);
  }

  @Override
  public void onDestroy() {
    useTodaysStageOrFirst(false);
    super.onDestroy();
  }
  
}
