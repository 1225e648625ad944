/*
 * Collects the lists a time trial view shows for one stage: start list, riders on course, finish
 * times, splits and finish times reordered by time of day, plus a version. Views ask for a list by
 * one of the type constants, and split lists also take a split index.
 */
package com.welnetra.mobile.model;

import java.util.ArrayList;

public class TimeTrialResults 
{
	static public String START_LIST = "startList";
	static public String ON_COURSE = "onCourse";
	static public String FINISH_TIMES = "finishTimes";
	static public String RECENT_FINISH_TIMES = "recentFinishTimes";
	static public String SPLIT_TIMES = "splitTimes";
	static public String RECENT_SPLIT_TIMES = "recentSplitTimes";

	public Stage stage;
	public long version;
	public ArrayList<TimeTrialResult> finishTimes = new ArrayList<TimeTrialResult> ();
	public ArrayList<TimeTrialResult> startList = new ArrayList<TimeTrialResult> ();
	public ArrayList<TimeTrialResult> onCourse = new ArrayList<TimeTrialResult> ();
	public ArrayList<TimeTrialSplit> splits = new ArrayList<TimeTrialSplit> ();
	// if time of day times are available
	public ArrayList<TimeTrialResult> recentFinishTimes = new ArrayList<TimeTrialResult> ();
	
	public TimeTrialResults(Stage stage)
	{
		this.stage = stage;
	}

	public void clearData()
	{
		finishTimes.clear();
		startList.clear();
		onCourse.clear();
		splits.clear();
		recentFinishTimes.clear();
		version = 0;		
	}
	
	public void useDataFrom(TimeTrialResults otherData)
	{
		// Clears first, then takes the other object's entries; the lists are new, but the result
		// objects in them are shared.
		clearData();
		finishTimes.addAll(otherData.finishTimes);
		startList.addAll(otherData.startList);
		onCourse.addAll(otherData.onCourse);
		splits.addAll(otherData.splits);
		recentFinishTimes.addAll(otherData.recentFinishTimes);
		version = otherData.version;
	}	

	public boolean hasRiders()
	{
		if (finishTimes.size()>0) return true;
		if (startList.size()>0) return true;
		if (onCourse.size()>0) return true;
		for (TimeTrialSplit split: splits)
		{
			if (split.results.size()>0) return true;
		}
		return false;
	}
	
	/**
	 * Only the first entry of each list is checked, and a start time of zero means unknown.
	 */
	public boolean hasStartTimes()
	{
		if (startList.size()>0)
		{
			TimeTrialResult firstRider = startList.get(0);
			if (firstRider.startTime>0) return true;
		}

		if (onCourse.size()>0)
		{
			TimeTrialResult firstRider = onCourse.get(0);
			if (firstRider.startTime>0) return true;
		}
		
		if (finishTimes.size()>0)
		{
			TimeTrialResult firstRider = finishTimes.get(0);
			if (firstRider.startTime>0) return true;
		}
		
		for (int i=0;i<splits.size();i++)
		{
			TimeTrialSplit split = splits.get(i);
			if (split.results.size()>0)
			{
				TimeTrialResult firstRider = split.results.get(0);
				if (firstRider.startTime>0) return true;
			}
		}		
		return false;
	}	
	
	public ArrayList<TimeTrialResult> getDataForType(String type)
	{
		// An unknown type gets a fresh empty list, so anything added to it is not kept.
		if (type.equals(START_LIST)) return startList;
		else if (type.equals(ON_COURSE)) return onCourse;
		else if (type.equals(FINISH_TIMES)) return finishTimes;	
		else if (type.equals(RECENT_FINISH_TIMES)) return recentFinishTimes;
		else return new ArrayList<TimeTrialResult>();
	}
	
	public ArrayList<TimeTrialResult> getDataForTypeAndIndex(String type, int splitIndex)
	{
		if (type.equals(SPLIT_TIMES))
		{
			// A negative index makes get throw, which is caught, so indexes out of range on either
			// side yield an empty list.
			try
			{
				if (splitIndex<splits.size()) return splits.get(splitIndex).results;
			}
			catch (Exception error) {}
			return new ArrayList<TimeTrialResult>();			
		}
		else if (type.equals(RECENT_SPLIT_TIMES))
		{
			try
			{
				if (splitIndex<splits.size()) return splits.get(splitIndex).recentResults;
			}
			catch (Exception error) {}
			return new ArrayList<TimeTrialResult>();			
		}		
		return getDataForType(type);
	}
	
	/**
	 * Counts start-list entries whose known start time is strictly before timeOfDay; entries with
	 * start time zero never count. With starts 100 and 200, a time of 200 gives 1.
	 */
	public long startedCount(long timeOfDay)
	{
		long count = 0;
		for (int r=0; r<startList.size(); r++)
		{
			TimeTrialResult result = startList.get(r);
			if (result.startTime>0 && timeOfDay>result.startTime)
			{
				count++;
			}
		}
		return count;
	}	
}
