/*
 * Holds one rider's or team's time trial entry, with static helpers that order entries by finish
 * time of day and look one up by bib or team code.
 */
package com.welnetra.mobile.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TimeTrialResult
{
	public long position;
	public double averageSpeed;
	public long startTime;
	public long totalTime;
	public long timeGap;
	public Rider rider;
	public Team team;
	
	@Override
	public TimeTrialResult clone()
	{
		// The copy is shallow: rider and team are shared with the original.
		TimeTrialResult clone = new TimeTrialResult();
		clone.averageSpeed = averageSpeed;
		clone.position = position;
		clone.rider = rider;
		clone.team = team;
		clone.totalTime = totalTime;
		clone.timeGap = timeGap;
		clone.startTime = startTime;
		return clone;
	}

	public static void sortByTimeOfDay(ArrayList<TimeTrialResult> results)
	{
		Collections.sort(results, new Comparator<TimeTrialResult>() {
			@Override
			public int compare(TimeTrialResult lhs, TimeTrialResult rhs) {
				// Finish time of day is start plus elapsed time, and the latest finishers sort
				// first; for example 1000+500=1500 comes before 900+300=1200.
				long lhsTime = lhs.startTime + lhs.totalTime;
				long rhsTime = rhs.startTime + rhs.totalTime;
				return (lhsTime < rhsTime) ? 1 : (lhsTime > rhsTime) ? -1 : 0;
			}
		});		
	}
	
	public static TimeTrialResult findResultByRider(ArrayList<TimeTrialResult> results, Rider rider)
	{
		return findResultByBibOrCode(results, rider.bib);
	}
	
	public static int HIDE_STARTER_FUDGE_SECONDS = 30;
	public static TimeTrialResult findResultByBibOrCode(ArrayList<TimeTrialResult> results, String bibOrCode)
	{
		// Returns the first entry whose rider bib or team code equals the key, ignoring case, or
		// null if none does.
		for (TimeTrialResult result: results)
		{
			if (result.rider!=null && result.rider.bib.equalsIgnoreCase(bibOrCode))
			{
				return result;
			}
			if (result.team!=null && result.team.code.equalsIgnoreCase(bibOrCode))
			{
				return result;
			}
		}
		return null;
	}
}
