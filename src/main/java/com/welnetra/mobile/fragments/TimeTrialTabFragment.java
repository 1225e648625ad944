/*
 * A top-level live-times tab that shows today's stage, or the first stage, in a
 * TimeTrialResultsTabView. The tab view is refreshed when the stage is set or a subscription
 * purchase changes. The selected tab survives a rebuilt view: onCreateContentView saves the old
 * tab view's state before replacing it, and update restores it when the stage and tab count still
 * match.
 */
package com.welnetra.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.views.TimeTrialResultsTabView;

public class TimeTrialTabFragment extends BaseFragment {
	private TimeTrialResultsTabView tabView;
	private int pendingCurrentTab = -1;
	private int pendingNumTabs = -1;
	private long pendingStageID = -1;

	public void onCreate(Bundle savedState) {
	   super.onCreate(savedState);
       this.baseName = "Times";
	   this.setDefaultTitle(R.string.main_page_title_live);
	   // Turned on here and off in onDestroy, so the fragment follows today's stage only while it
	   // exists.
	   this.useTodaysStageOrFirst(true);
       this.addUpdateEvent(Tracker.getInstance(), "Tracker_SubscriptionPurchaseUpdated");
       this.update();
	}
	
	@Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // The tabView field still holds the previous view when the content view is rebuilt, so its
	    // state is read before the field is overwritten. On the first creation it is null and
	    // nothing is saved.
	    if ((this.tabView != null) && (this.tabView.getStage() != null)) {
		    this.pendingStageID = this.tabView.getStage().stage_id;
		    this.pendingNumTabs = this.tabView.getNumTabs();
		    this.pendingCurrentTab = this.tabView.getCurrentTab();
	    }
		tabView = new TimeTrialResultsTabView(this.getContext());
		tabView.recentCount = 3;
	    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,  FrameLayout.LayoutParams.MATCH_PARENT);
	    tabView.setLayoutParams(layoutParams);
		tabView.setFragment(this);
		// Calling update before returning gives the new view its stage and restores the saved tab
		// right away.
		this.update();
        return tabView;
    }
	
	public void onDestroy() {
	  this.useTodaysStageOrFirst(false);
	  super.onDestroy();
	}

    public void setStage(Stage stage) {
   	   super.setStage(stage);
   	   this.update();
    }

	public void update() {
        if (this.tabView != null) {
		  // Unlike the situation screen, this passes the stage without checking that it is a time
		  // trial.
		  this.tabView.setStage(this.stage);

		  // Same rule as elsewhere: restore only for the same stage id and tab count, then clear
		  // the values so the tab is set only once.
		  if ((this.stage != null) && (this.pendingStageID == this.stage.stage_id) && (this.pendingNumTabs == this.tabView.getNumTabs()) && (this.pendingCurrentTab >= 0)) {
			  this.tabView.setCurrentTab(this.pendingCurrentTab);
			  this.pendingStageID = -1;
			  this.pendingCurrentTab = -1;
			  this.pendingNumTabs = -1;
		  }
        }
	}
}
