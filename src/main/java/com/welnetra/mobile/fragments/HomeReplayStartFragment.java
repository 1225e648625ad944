/*
 * Replay start screen variant that sets allowPauseOfNextStage and popOnStart before calling
 * super.onCreate, so both are already set while the base creation runs.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;

public class HomeReplayStartFragment extends ReplayStartFragment{

  public void onCreate(Bundle savedInstanceState) {
    allowPauseOfNextStage = true;
    popOnStart = true;
    super.onCreate(savedInstanceState);
  }

}
