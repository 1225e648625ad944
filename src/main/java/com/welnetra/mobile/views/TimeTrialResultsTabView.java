/*
 * Keeps one tab per time-trial list in step with the current stage. setStage moves the
 * results-loaded and metric-changed listeners to the new stage and calls update, and either event
 * calls update again through one shared listener. updateTabs works out how many tabs are needed
 * and compares that count and the metric flag with the values cached from the last build. Only
 * when one of them differs does it clear the old tabs and add new list views from
 * viewWithTypeAndSplitIndex, all bound to the same stage.
 */
package com.welnetra.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.model.IStageClient;
import com.welnetra.mobile.model.Stage;
import com.welnetra.mobile.model.TimeTrialResults;
import com.welnetra.mobile.model.Tracker;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.IEventListener;

/**
 * Tab strip of time-trial result lists for one stage: an optional start list, one tab per split,
 * then the finish. Tabs are rebuilt only when the stage, the tab count or the distance unit changes.
 */
public class TimeTrialResultsTabView extends TabView implements IStageClient
{
	protected Stage stage;
	/**
	 * Copied into each list view only when that view is created, so a change reaches only tabs
	 * built later. A value of 0 makes every list skip its recent-results section, because the list
	 * checks recentCount > 0.
	 */
	public int recentCount = 0;
	
	/**
	 * -1 can never match a real count, which is at least 1 because the finish tab is always added,
	 * so the first updateTabs always builds.
	 */
	private int previousTabCount = -1;
	private boolean previousMetric = false;
	
	public TimeTrialResultsTabView(Context context)
	{
		super(context);
		uppercaseLabels = false;
	}

	public TimeTrialResultsTabView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		uppercaseLabels = false;
	}
	
	public TimeTrialResultsTabView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		uppercaseLabels = false;
	}
	
	@Override
	public Stage getStage()
	{
		return stage;
	}
	
	@Override
	public void setStage(Stage stage)
	{
		// Unhooks the old stage and the Tracker before the adds below, so each setStage leaves the
		// listener attached only for the current stage.
		if (this.stage != null)
		{
			this.stage.removeEventListener("Stage_TimeTrialResultsLoaded", callUpdateListener);
			Tracker.getInstance().removeEventListener("Tracker_MetricChanged", callUpdateListener);
		}
		// A different stage clears the cache so its tabs are rebuilt even when the count matches.
		// Passing the same stage again keeps the cache.
		if (this.stage != stage)
			previousTabCount = -1;
		this.stage = stage;
		if (stage != null)
		{
			this.stage.addEventListener("Stage_TimeTrialResultsLoaded", callUpdateListener);
			Tracker.getInstance().addEventListener("Tracker_MetricChanged", callUpdateListener);
		}
		
		update();
	}
	
	@Override
	public void clearTabs()
	{
		for (View view : views.values())
		{
			((TimeTrialResultsListView) view).setStage(null);
		}	
		super.clearTabs();
	}
	
	@Override
	public void updateTabs()
	{
		// Nothing is built until the base view has set created, or while there is no stage.
		if (!created)
			return;
		if (this.stage == null)
			return;
		
		TimeTrialResults results = stage.getTimeTrialResults();
		
		// Stages with index above 1 get a start tab even without start times. For example, index 2
		// with no start times and 3 splits gives 1 + 4 = 5 tabs.
		boolean showStartTimes = results.hasStartTimes() || this.stage.index > 1;
		int startTabs = showStartTimes?1:0;
		// The +1 is the finish tab, which is always added.
		int resultTabs = results.splits.size() + 1;
		int newTabCount = startTabs + resultTabs;
		
		if (newTabCount == previousTabCount && Tracker.getInstance().getMetric() == previousMetric)
			return;
		
		previousTabCount = newTabCount;
		previousMetric = Tracker.getInstance().getMetric();
		
		// clearTabs first detaches every old list view from the stage, then lets the base class
		// drop the tabs.
		clearTabs();
		// With no start list and no splits only the finish tab exists, so the strip is hidden.
		showTabs(newTabCount > 1);
		
		if (showStartTimes)
		{
			addTab("start", R.string.tab_title_timetrial_startlist, viewWithTypeAndSplitIndex(TimeTrialResults.START_LIST, 0));
		}
		
		for (int i=0; i<results.splits.size(); i++)
		{
			String title;
			
			title = StringUtils.formatDistance(results.splits.get(i).distance, true, false);
			
			// Tags run split0, split1 and so on, in the order of results.splits.
			addTab("split"+i, title, viewWithTypeAndSplitIndex(TimeTrialResults.SPLIT_TIMES, i));
		}
		
		addTab("finish", R.string.tab_title_timetrial_finish, viewWithTypeAndSplitIndex(TimeTrialResults.FINISH_TIMES, 0));
		
		// Once the stage has results the finish tab is selected; otherwise the selection the base
		// view picks is kept.
		if (stage.hasResults())
		{
			setCurrentTabByTag("finish");
		}
	}

	/**
	 * The stage is set last, after type and splitIndex, because the list's update reads both and
	 * does nothing while type is null.
	 */
	private TimeTrialResultsListView viewWithTypeAndSplitIndex(String type, int splitIndex)
	{
		TimeTrialResultsWithLeadersListView view = new TimeTrialResultsWithLeadersListView(getContext());
		view.setFragment(fragment);
		view.recentCount = recentCount;
		
		view.type = type;
		view.splitIndex = splitIndex;
		
		view.setStage(stage);
		
		return view;
	}
	
	/**
	 * Event Listeners
	 */
	private CallUpdateListener callUpdateListener = new CallUpdateListener();
	/**
	 * One instance serves both event names and both sources, which lets setStage remove it by the
	 * same reference.
	 */
	private class CallUpdateListener implements IEventListener
	{
		@Override
		public void handleEvent(Event e)
		{
			update();
		}
	}

}
