/*
 * Polls a GPS gap feed and turns each new XML report into today's rider groups, which it announces
 * as a GpsLoaded StageEvent. start() issues the inherited string load built from template and
 * subscribes to Tour_StandingsLoaded on tour. reset() and stop() remove that listener, so it only
 * exists after start() has run. loadFromXMLWithData drops any document whose timestamp is not
 * newer than lastTimestamp and passes the rest to a main-thread LoadTask. That task parses the
 * document with convertXmlToGpsReport and builds groups with riderGroupsFromGpsReport. When
 * standings arrive, riders who stopped racing are pruned from today's groups and the groups are
 * announced again.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.util.TaskUtils;
import com.welnetra.mobile.util.event.Event;
import com.welnetra.mobile.util.event.EventDispatcher;
import com.welnetra.mobile.util.event.IEventListener;
import com.welnetra.mobile.util.xml.XML;
import com.welnetra.mobile.util.xml.XMLLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class GpsLoader extends BaseLoader implements IEventListener
{
	/**
	 * Event type for every group update this loader dispatches; the StageEvent carries today's
	 * Stage and an ArrayList of RiderGroup.
	 */
	public static final String GpsLoaded = "GpsLoader_Gpsloaded";
	
	//
	
	private long lastTimestamp;
	
	//
	
	public void start()
	{	
		// Setup
		
		if (template != null && template.length() > 0) {
			// With a null or empty template no load is issued, but the standings listener below is
			// still registered. The load passes XMLLoader.RetryForever and the inherited delay.
			String cmd = stringFromTemplate(template);
			loadString(cmd, null, XMLLoader.RetryForever, delay);			
		}

		// Events
		
		tour.addEventListener("Tour_StandingsLoaded", this);
	}
	
	@Override
	public void reset()
	{
		// Copies tour to a local and null-checks it, so reset() can run when no tour was set; the
		// listener added in start() is dropped before the base reset runs.
		EventDispatcher tourDispatcher = tour;
		if (tourDispatcher != null)
			tourDispatcher.removeEventListener("Tour_StandingsLoaded", this);
		
		// Base
		
		super.reset();
	}
	
	public void stop()
	{
		// Stopping is only a reset; there is no separate teardown.
		reset();
	}
	
	@Override
	public void handleEvent(Event e)
	{
		// Only Tour_StandingsLoaded is handled; any other event type is ignored.
		if (e.type.equals("Tour_StandingsLoaded")) {
			standingsLoaded();
		}
	}
	
	void standingsLoaded()
	{
		// Only worry about today's stage; drop riders no longer racing from its groups
		
		Stage stage = tour.todaysStage;
		// Nothing is pruned or announced when there is no stage today, during a replay, or on a
		// time trial.
		if (stage == null || stage.replayActive || stage.isTimeTrial())
			return;

		for (RiderGroup g : stage.riderGroups) {
			// Riders are collected first and removed after the loop, because removing from
			// g.riders inside its own for-each would throw ConcurrentModificationException.
			ArrayList<Rider> dropped = new ArrayList<Rider>();
			for (Rider r : g.riders) {
				if (!r.isStillRacing()) {
					dropped.add(r);
				}
			}
			g.riders.removeAll(dropped);
		}
		
		// Inform others of gps data
		
		ArrayList<RiderGroup> grpCopy = new ArrayList<RiderGroup>();
		// Listeners get a new list holding the same RiderGroup objects, so later adds or removes
		// on stage.riderGroups do not change the list they were given.
		grpCopy.addAll(stage.riderGroups);
		dispatchEventOnMainThread(new StageEvent(stage, GpsLoaded, grpCopy));
	}
	
	@Override
	protected void loadFromXMLWithData(XML doc, Object data) throws Exception
	{
		// Find the data element
		
		XML xml = doc.getChild("data");
		// Documents without a data child are ignored and leave lastTimestamp unchanged.
		if (xml == null)
			return;
		
		// Already loaded?
		
		long timestamp = xml.getAttributeLong("timestamp", 0);
		// A zero or missing timestamp always passes; otherwise only a strictly newer document
		// does. With lastTimestamp 1000, a document stamped 1000 is skipped and one stamped 1001
		// is processed.
		if (timestamp > 0 && timestamp <= this.lastTimestamp) {
			return;
		}
		// Stored before the main-thread task runs, so a repeat of this timestamp is rejected even
		// while this one is still queued. A missing timestamp stores 0, so the next document with
		// any positive timestamp is accepted.
		this.lastTimestamp = timestamp;
		
		// Process in main thread
		
		TaskUtils.runTaskInMainThread(new LoadTask(xml));
	}
	
	/**
	 * Carries the data element to the main thread, where run() does the parsing and dispatch.
	 */
	private class LoadTask implements TaskUtils.ITask
	{
		XML xml;
		
		LoadTask(XML xml_)
		{
			xml = xml_;
		}
		
		@Override
		public void run()
		{
			loadFromXMLWithDataInMainThread(xml);
		}
	}
	
	/**
	 * Called from LoadTask.run on the main thread. It checks the tour and today's stage, and
	 * discards a report for another stage before parsing.
	 */
	protected void loadFromXMLWithDataInMainThread(XML xml)
	{	
		// Only worry about today's stage
		
		if (tour == null)
			return;
		Stage stage = tour.todaysStage;
		if (stage == null || stage.isTimeTrial())
			return;
		stage = tour.todaysStage;
		
		// Gps data header
		
		long stage_id = xml.getAttributeLong("stage_id", 0);
		// A stage_id of 0 or absent means the report applies to whatever stage is today's; any
		// other id must match it exactly.
		if (stage_id > 0 && stage_id != stage.stage_id) {
			return;
		}
		
		// Compute groups
		
		GpsReport gpsReport = convertXmlToGpsReport(xml);
		// A null report, from a stage mismatch or a missing or empty gaps section, dispatches
		// nothing.
		if (gpsReport != null) {
			ArrayList<RiderGroup> groups = riderGroupsFromGpsReport(stage, gpsReport);

			// Inform others of gps data
			
			dispatchEventOnMainThread(new StageEvent(stage, GpsLoader.GpsLoaded, groups));
		}
	}
	
	/**
	 * Builds a GpsReport from the data element's gaps/group children. It returns null when there
	 * is no tour or stage today, when the stage_id does not match, or when no group elements
	 * exist.
	 */
	protected GpsReport convertXmlToGpsReport(XML xml)
	{
		if (tour == null)
			return	null;
		Stage stage = tour.todaysStage;
		if (stage == null)
			return	null;

		// Stage
		
		long stage_id = xml.getAttributeLong("stage_id", 0);
		if (stage_id > 0 && stage_id != stage.stage_id) {
			return null;
		}
		
		// Find the gaps area
		
		XML groupsXML = xml.getChild("gaps");
		if (groupsXML == null)
			return null;
		
		// Find all groups
		
		ArrayList<XML> groupList = groupsXML.getChildren("group");
		if (groupList == null || groupList.size() == 0)
			return null;
		
		// Parse groups
		
		GpsReport report = new GpsReport(stage.stage_id, xml.getAttributeLong("timestamp", 0), null);
		
		// Groups whose name attribute is missing or empty are skipped, so the report may hold
		// fewer groups than the XML does, or none at all.
		for (XML groupXML : groupList) {
			// Group name
			
			String groupName = groupXML.getAttributeString("name", null);
			if (groupName == null || groupName.length() == 0)
				continue;
			
			// Data (kilometers to miles, meters to feet)
			
			GpsReportGroup group = new GpsReportGroup(groupName);
			// Distance, distanceToGo and speed share the 0.621371192237 factor and elevation uses
			// 3.2808399; for example, 10 km becomes 6.214 miles and 100 m becomes 328.08 feet.
			group.distance = 0.621371192237 * groupXML.getAttributeDouble("distance", 0);
			group.distanceToGo = 0.621371192237 * groupXML.getAttributeDouble("distanceToGo", 0);
			group.latitude = groupXML.getAttributeDouble("latitude", 0);
			group.longitude = groupXML.getAttributeDouble("longitude", 0);
			group.elevation = 3.2808399 * groupXML.getAttributeDouble("elevation", 0);
			group.speed = 0.621371192237 * groupXML.getAttributeDouble("speed", 0);
			try {
				// The gap becomes milliseconds. A missing gap arrives as an empty string and
				// parses to 0, and a non-numeric field throws NumberFormatException, which also
				// gives 0.
				group.gap = parseTimeString(groupXML.getAttributeString("gap", ""));
			} catch (NumberFormatException ex) {
				group.gap = 0;
			}
			group.timestamp = groupXML.getAttributeLong("timestamp", 0);
			group.reportedRiderCount = groupXML.getAttributeLong("nbriders", 0);
			group.numRidersUnknown = groupXML.getAttributeBoolean("numRidersUnknown", false);
			
			// Riders bib numbers
			
			Iterator<XML> iter = groupXML.getChildrenIterator("gaps-rider");
			// Bibs are joined into one comma string and split again. With no gaps-rider children,
			// "".split(",") gives a one-element array holding an empty string, not an empty array.
			String bibList = "";
			while (iter.hasNext()) {
				XML riderXML = iter.next();
				String bib = riderXML.getAttributeString("number", "");
				if (bibList.length() == 0)
					bibList = bib;
				else
					bibList += "," + bib;
			}
			
			group.bibs = bibList.split(",");
			
			// Keep
			
			report.groups.add(group);
		}
		
		return	report;
	}
	
	/**
	 * Turns a report into RiderGroups in report order. The first named group is the lead,
	 * distances are forced to decrease down the list, and gaps and course-derived values are
	 * filled in. Riders are placed by bib, and any still-racing rider not claimed by another group
	 * goes to the peloton. An empty list comes back for a null stage, a mismatched nonzero
	 * stage_id, or a report with no named groups.
	 */
	public static ArrayList<RiderGroup> riderGroupsFromGpsReport(Stage stage, GpsReport gpsReport)
	{
		ArrayList<RiderGroup> returnGroups = new ArrayList<RiderGroup>();
		
		// Stage must be good and match gps data
		
		if (stage == null) {
			return returnGroups;
		}
		if (gpsReport.stage_id > 0 && gpsReport.stage_id != stage.stage_id) {	
			return returnGroups;
		}
		
		// Tour riders
		
		ArrayList<Rider> riders = stage.tour.riders;
		
		// Unassigned riders
		
		ArrayList<Rider> unassignedRiders = new ArrayList<Rider>();
		// Starts with every still-racing tour rider. Each rider matched by bib is removed, and
		// whoever remains goes into the peloton.
		for (Rider r : riders) {
			if (r.isStillRacing())
				unassignedRiders.add(r);
		}
		
		// Convert report groups into stage groups
		
		RiderGroup leadGroup = null;
		RiderGroup lastGroup = null;
		RiderGroup peloton = null;
		boolean haveUnknowns = false;
		
		for (GpsReportGroup reportGroup : gpsReport.groups) {
			// Name and IDs
			
			String name = reportGroup.name;
			if (name == null || name.length() <= 0)
				continue;
			
			// Group
			
			RiderGroup group = new RiderGroup(name);
			// Only the first group with a name becomes the lead, and isLeadGroup is true for that
			// group alone.
			if (leadGroup == null) {
				leadGroup = group;
			}
			group.isLeadGroup = (group == leadGroup);
			
			// Position
			
			GpsState position = group.location;
			position.latitude = reportGroup.latitude;
			position.longitude = reportGroup.longitude;
			position.distance = reportGroup.distance;			
			position.speed = reportGroup.speed;
			position.timestamp = reportGroup.timestamp;
			position.elevation = reportGroup.elevation;
			
			// Force sanity if we had a previous reported group
			
			boolean forcedGroupBehindPrevious = false;
			// Groups must come in course order, so a group reported level with or ahead of the
			// previous one is placed just behind it. For example, a previous group at 50.0 and
			// this one at 50.2 gives 49.999. A previous distance of 0 turns the check off.
			if (lastGroup != null && lastGroup.location.distance > 0 && position.distance >= lastGroup.location.distance) {
				position.distance = lastGroup.location.distance - .001;
				forcedGroupBehindPrevious = true;
			}
			
			// Compute distance gap and distanceToGo gap
			
			if (stage.course.length > 0) {
				// Force distance
				
				if (position.distance == 0) {
					// A group with no distance gets no gap or grade and the full course length to
					// go; its bearing is still looked up at distance 0.
					group.distanceGap = 0;
					group.distanceToGo = Math.max(0, stage.course.length - position.distance);
					group.grade = 0;
					position.bearing = stage.course.bearingAtDistance(group.location.distance);
				}
				else {
				    // Compute gap to lead group based on our computed distances - assume peloton
					
					group.distanceGap = (forcedGroupBehindPrevious == false && group != leadGroup) ? (leadGroup.location.distance - position.distance) : 0;
				    // Clamped at zero, so a group past the finish, for example at 125 on a 120
				    // course, has 0 to go. The gap above is the lead's distance minus this
				    // group's, and it is 0 for the lead or a nudged group.
				    group.distanceToGo = Math.max(0, stage.course.length - position.distance);
				    group.grade = stage.course.gradeAtDistance(group.location.distance);
				    position.bearing = stage.course.bearingAtDistance(group.location.distance);
				}
			}
			else {
				// No stage course - use report data and compute distance gap
				
				position.distance = reportGroup.distance;
				// Without a course length the report's own distanceToGo is used, and grade and
				// bearing are not assigned in this branch. Gap example: a lead at 80 and this
				// group at 78.5 gives 1.5.
				group.distanceToGo = reportGroup.distanceToGo;
				group.distanceGap = (forcedGroupBehindPrevious == false && group != leadGroup) ? (leadGroup.location.distance - position.distance) : 0;
			}
			
			// Time data
			
			group.timeGap = (group == leadGroup ? 0 : reportGroup.gap);
			
			// Elevation - might need to fill this in
			
			if (position.elevation == 0)
				position.elevation = stage.course.elevationAtDistance(group.location.distance);
			
			// Assign riders

			if (group.isPeloton()) {
				// A group for which isPeloton() is true does not take riders from its bibs; it is
				// remembered and filled after the loop with everyone left unassigned.
				peloton = group;
			}
			else if (reportGroup.bibs != null) {
				for (String bib : reportGroup.bibs) {
					// Find and unassign rider
					
					Rider r = Tour.getRiderByBib(bib, riders);
					// Unknown bibs and riders no longer racing are skipped. A matched rider is
					// removed from unassignedRiders so the peloton fill does not add them again.
					if (r != null && r.isStillRacing()) {
						unassignedRiders.remove(r);
						group.addRider(r);
					}
				}
				
			}
			
			// Reported rider count and numRidersUnknown
			
			group.reportedRiderCount = Math.max(reportGroup.reportedRiderCount, group.riders.size());
			// The count above keeps the larger of the reported number and the riders actually
			// placed. The assignment here copies the report's flag into the group and also tests
			// it; one unknown group anywhere marks the peloton unknown after the loop.
			if (group.numRidersUnknown = reportGroup.numRidersUnknown) {
				haveUnknowns = true;
			}
			
			// Next
			
			returnGroups.add(group);
			lastGroup = group;
		}
		
		// Assign remaining to pack
		
		if (peloton != null) {
			// The peloton's count is replaced by the number of riders it actually holds, and the
			// report's nbriders for it is ignored.
			peloton.removeAllRiders();
			for (Rider r : unassignedRiders)
				peloton.addRider(r);
			
			peloton.reportedRiderCount = peloton.riders.size();
			if (haveUnknowns) {
				peloton.numRidersUnknown = true;
			}
		}
		
		// Sort tour riders by position
		
		for (RiderGroup g : returnGroups) {
			// Sorts the tour's own riders list in place with RiderPositionCompare, so anyone
			// holding stage.tour.riders sees the new order. Nothing is sorted when no groups were
			// built.
			Collections.sort(riders, new Rider.RiderPositionCompare());
		}
		
		return returnGroups;
	}
	
	/**
	 * Parses "h:m:s" into milliseconds. For example, "1:02:03.5" is 3600 + 120 + 3 = 3723 s,
	 * returned as 3723000, because fractional seconds are truncated. Any other token count returns
	 * 0, and non-numeric parts throw NumberFormatException.
	 */
	static long parseTimeString(String t)
	{
		String[] tokens = t.split(":");
		if (tokens.length != 3)
			return 0;
		
		long seconds = (60*60*Long.parseLong(tokens[0])) +
					 (60*Long.parseLong(tokens[1])) +
					 (long)Double.parseDouble(tokens[2]);
		
		return seconds * 1000;
	}
}
