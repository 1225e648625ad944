/*
 * VideosFragment variant for the live section that reports page views under the name Course Map.
 * It calls the static IStageClientUtils.useTodaysStageOrFirst with itself, turning it on in
 * onCreate and off in onDestroy before the base teardown.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClientUtils;

public class LiveVideosFragment extends VideosFragment{
  
  public LiveVideosFragment() {
    onlyReportPageViewOnce = false;
    setDefaultTitle(R.string.main_page_title_live);
    pageViewNameOverride = "Course Map";
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    IStageClientUtils.useTodaysStageOrFirst(this, true);
  }

  @Override
  public void onDestroy() {
    IStageClientUtils.useTodaysStageOrFirst(this, false);
    super.onDestroy();
  }

}
