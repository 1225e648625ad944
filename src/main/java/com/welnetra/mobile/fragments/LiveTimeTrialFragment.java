/*
 * TimeTrialListFragment variant for the live section. It uses the Situation sponsor page and the
 * page-view name Times, with the Live title. useTodaysStageOrFirst is on from onCreate until
 * onDestroy.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Sponsor;

public class LiveTimeTrialFragment extends TimeTrialListFragment{
  
  public LiveTimeTrialFragment() {
    setDefaultTitle(R.string.main_page_title_live);
    pageName = Sponsor.Situation;
    pageViewNameOverride = "Times";
    
    onlyReportPageViewOnce = false;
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
  
  /**
   * Sets ignoreStageMessage and hideHeader before super.onCreate, so both are already in place
   * while the parent's creation runs.
   */
  public static class LiveTimeTrialFragmentAlwaysShowTimes extends LiveTimeTrialFragment {
    public void onCreate(Bundle savedInstanceState) {
      ignoreStageMessage = true;
      hideHeader = true;
      super.onCreate(savedInstanceState);
    }
  }
}
