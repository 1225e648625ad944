/*
 * Requests a stage's time trial document and builds a TimeTrialResults from it, with start list,
 * riders on course, finish times and splits, then dispatches it with the stage on the main thread.
 * Requests carry the Stage as data, which loadFromXMLWithData casts back. Each entry is resolved
 * against the tour by bib, or by team code in a team time trial, and entries that resolve to
 * nothing are dropped.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.ArrayList;
import java.util.Iterator;

public class TimeTrialResultsLoader extends BaseLoader
{
	public static final String TimeTrialResultsLoaded = "TimeTrialResultsLoader_TimeTrialResultsLoaded";		
	
	@Override
	public void reset()
	{
		super.reset();
	}

	public void loadTimeTrialResults(Stage stage)
	{
		if (template!=null && template.length()>0)
		{				
			String timeTrialUrl = getURL(stage);
			int retryForever = XMLLoader.RetryForever;
			// Retries without limit, passing both delay and maxDelay to the base loader.
			loadString(timeTrialUrl, stage, retryForever, delay, maxDelay);
		}		
	}

	@Override
	protected void loadFromXMLWithData(XML document, Object data) 
	{
		XML resultsXML = document.getChild("results");					
		Stage stage = (Stage)data;
		TimeTrialResults timeTrialResults = new TimeTrialResults(stage);
		timeTrialResults.version = resultsXML.getAttributeLong("version", 0);
		
		loadResults(timeTrialResults.startList, stage, resultsXML, "startList", 0);
		loadResults(timeTrialResults.onCourse, stage, resultsXML, "ridersOnCourse", 0);
		// Only finish times get the course length and so an average speed; start list and
		// on-course entries pass 0 and keep speed 0.
		loadResults(timeTrialResults.finishTimes, stage, resultsXML, "riders", stage.course.length);
		
		XML splitsXML = resultsXML.getChild("splits");
		if (splitsXML!=null)
		{
			ArrayList<XML> splitsXMLs = splitsXML.getChildren("split");
			TimeTrialSplit split;
			for (XML splitXML: splitsXMLs)
			{
				split = new TimeTrialSplit();
				split.distance = splitXML.getAttributeDouble("distance", 0);
				loadResults(split.results, stage, splitXML, "riders", split.distance);
				// only when start times are known
				if (split.results.size()>0 && split.results.get(0).startTime>0)
				{
					split.recentResults.addAll(split.results);
					TimeTrialResult.sortByTimeOfDay(split.recentResults);
				}
				timeTrialResults.splits.add(split);
			}
		}
				
		if (timeTrialResults.finishTimes.size()>0 && timeTrialResults.finishTimes.get(0).startTime>0)
		{
			// only when start times are known
			timeTrialResults.recentFinishTimes.addAll(timeTrialResults.finishTimes);
			TimeTrialResult.sortByTimeOfDay(timeTrialResults.recentFinishTimes);			
		}
		
		dispatchEventOnMainThread(new StageEvent(stage, TimeTrialResultsLoaded, timeTrialResults));
	}	
	
	private void loadResults(ArrayList<TimeTrialResult> results, Stage stage, XML data, String key, double distance)
	{
		XML resultsXML = data.getChild(key);
		if (resultsXML!=null)
		{
			Iterator<XML> resultIterator = resultsXML.getChildrenIterator("rider");		
			XML resultXML;		
			TimeTrialResult result;
			TimeTrialResult leader = null;
			long position = 1;
			while (resultIterator.hasNext())
			{
				resultXML = resultIterator.next();		
				result = loadResultForStage(stage, results, resultXML);
				if (result!=null)
				{
					long totalTime = result.totalTime;
					// Entries without a positive time keep the position and gap read from the
					// document. Timed entries are renumbered in document order, and their gap is
					// measured from the first timed entry.
					if (totalTime > 0)
					{
						if (leader==null) leader = result;
						result.position = position++;
						
						// For example, a leader at 3,600,000 ms and this entry at 3,612,000 ms
						// give a gap of 12,000 ms.
						result.timeGap = totalTime - leader.totalTime;
						
						// Times are in milliseconds, so speed is distance per hour: a distance of
						// 40 over 3,600,000 ms gives 40.
						double hours = (double)totalTime / ( 60.0 * 60.0 * 1000.0 );
						if (distance>0 && totalTime>0)
						{
							result.averageSpeed = distance / hours;
						}						
					}				
				}			
			}
		}
	}	
	
	private TimeTrialResult loadResultForStage(Stage stage, ArrayList<TimeTrialResult> results, XML data)
	{
		TimeTrialResult result = null;
		String bibOrCode;
		
		// A team time trial reads teamCode and resolves a Team; other stages read bib and resolve
		// a Rider.
		if (stage.isTeamTimeTrial())
		{
			bibOrCode = data.getChildString("teamCode", "");
			if (bibOrCode.length()>0)
			{
				Team team = tour.getTeamByCode(bibOrCode);					
				if (team!=null)
				{
					result = new TimeTrialResult();
					result.team = team;
				}
			}			
		}
		else
		{
			bibOrCode = data.getChildString("bib", "");
			if (bibOrCode.length()>0)
			{
				Rider rider = tour.getRiderByBib(bibOrCode);
				if (rider!=null) 
				{
					result = new TimeTrialResult();
					result.rider = rider;
				}
			}			
		}
		
		if (result!=null)
		{
			result.position = data.getChildLong("position", 0);
			result.totalTime = data.getChildLong("time", 0);
			result.timeGap = data.getChildLong("gap", 0);
			result.startTime = data.getChildLong("startTime", 0);
			// The entry is appended here, so loadResults only adjusts position, gap and speed
			// afterwards.
			results.add(result);
		}			
		return result;
	}	
	
	
}
