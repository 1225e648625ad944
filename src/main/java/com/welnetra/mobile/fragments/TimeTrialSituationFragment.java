/*
 * Hosts a TimeTrialResultsTabView in a situation screen and shows a stage in it only when the
 * stage is a time trial. When the view is torn down, onDestroyView saves the shown stage's id, the
 * tab count and the selected tab. update puts that tab back once the same stage shows the same
 * number of tabs, and then clears the saved values.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.views.TimeTrialResultsTabView;

public class TimeTrialSituationFragment extends BaseSituationFragment {
	private TimeTrialResultsTabView tabView;
	private int pendingCurrentTab = -1;
	private int pendingNumTabs = -1;
	private long pendingStageID = -1;

	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		tabView = new TimeTrialResultsTabView(this.getContext());
		// The tab view shows up to three recent results here.
		tabView.recentCount = 3;
	    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,  FrameLayout.LayoutParams.MATCH_PARENT);
	    tabView.setLayoutParams(layoutParams);
		tabView.setFragment(this);
        return tabView;
    }
	
    public void onDestroyView() {
      if (this.tabView != null) {
	    // State is saved only while a stage is shown, so a view with no stage leaves nothing to
	    // restore.
	    if (this.tabView.getStage() != null) {
		    this.pendingNumTabs = this.tabView.getNumTabs();
		    this.pendingCurrentTab = this.tabView.getCurrentTab();
		    this.pendingStageID = this.tabView.getStage().stage_id;
	    }
      }
      super.onDestroyView();
	}

	@Override
	protected void update() {
		super.update();
	    if (this.tabView != null) {
		    // Any stage that is not a time trial is passed as null, so the tab view shows no
		    // stage.
		    this.tabView.setStage((this.stage != null) && this.stage.isTimeTrial() ? this.stage : null);

		    // The tab is restored only for the same stage and the same tab count, so an index from
		    // a different tab layout is never applied. The values are then reset to -1 so the
		    // restore happens once.
		    if ((this.stage != null) && (this.pendingStageID == this.stage.stage_id) && (this.pendingNumTabs == this.tabView.getNumTabs()) && (this.pendingCurrentTab >= 0)) {
			    this.tabView.setCurrentTab(this.pendingCurrentTab);
			    this.pendingStageID = -1;
			    this.pendingCurrentTab = -1;
			    this.pendingNumTabs = -1;
		    }
	    }
	}
}
