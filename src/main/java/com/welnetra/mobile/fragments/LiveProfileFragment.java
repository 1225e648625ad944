/*
 * ProfileFragment variant for the live section. The constructor sets the Live title and turns off
 * onlyReportPageViewOnce. It also sets a profile height of 0.33 and enables both the
 * pause-coverage and rider-tracking options. useTodaysStageOrFirst stays on from onCreate until
 * onDestroy.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;

public class LiveProfileFragment extends ProfileFragment{
  
  public LiveProfileFragment() {
    setDefaultTitle(R.string.main_page_title_live);
    
    onlyReportPageViewOnce = false;
    setProfilePercentHeight(0.33f);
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
