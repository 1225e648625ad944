/*
 * RiderGroup is a named cluster of riders on the course, such as the peloton, a break or a chase,
 * together with its GPS location, remaining distance, gaps and grade, and it extends
 * EventDispatcher to announce unloading. The display name comes from the group name's value or
 * prefix: once in the constructor, and again in getFancyName, which adds a solo-break case. clone
 * and takeDataFrom copy the state into a group with its own rider list and GpsState, but the Rider
 * objects themselves are shared. Membership helpers keep the list free of duplicates, and sorting
 * reuses Rider's comparators.
 */
package com.welnetra.mobile.model;

import com.welnetra.mobile.library.R;
import com.welnetra.mobile.util.StringUtils;
import com.welnetra.mobile.util.event.EventDispatcher;

import java.util.ArrayList;
import java.util.Collections;

public class RiderGroup extends EventDispatcher {
	public String name; 		     			// {peloton, break, chase}
	public ArrayList<Rider> riders;
	/**
	 * The timestamp, distance and speed accessors below read and write this object, so they follow
	 * whichever GpsState takeDataFrom installs.
	 */
	public GpsState location = new GpsState();    			// includes distance along route
	public double    distanceToGo;
	public long      timeGap;
	public double    distanceGap;
	public double    grade;
	public boolean isLeadGroup;           // the leading group on the course
	public long		reportedRiderCount;
	public boolean   numRidersUnknown; 		// if true, then reportedRiderCount is not usable
	public String fancyName;

	public final static String Peloton = "peloton";
	public final static String Break = "break";
	
	public final static String Unloading = "RiderGroup_Unloading";

	/**
	 * groupName must be non-null. Any name starting with "chase" gets the chase label, and
	 * unrecognised names get the generic riders label.
	 */
	public RiderGroup(String groupName) {
		riders = new ArrayList<>();
		name = groupName;
		if (groupName.equals(Peloton))
			fancyName = StringUtils.getResourceString(R.string.rider_group_peloton);
		else if (groupName.equals(Break))
			fancyName = StringUtils.getResourceString(R.string.rider_group_break);
		else if (groupName.startsWith("chase"))
			fancyName = StringUtils.getResourceString(R.string.rider_group_chase);
		else if (groupName.startsWith("attardes"))
			fancyName = StringUtils.getResourceString(R.string.rider_group_attardes);
		else
			fancyName = StringUtils.getResourceString(R.string.rider_group_riders);
	}
	
	@Override
	public RiderGroup clone() {
		// Builds through the constructor so fancyName is computed from the name, then copies the
		// remaining state; listeners are not copied.
		RiderGroup group = new RiderGroup(name);
		group.takeDataFrom(this);
		return group;
	}

	// dispatch this event so that all objects managing riders within this group respond, then empty the group
	void unloading() {
		// Dispatching first lets listeners still see the riders before the list is emptied.
		dispatchEvent(Unloading); 
		removeAllRiders();
	}
	
	public void takeDataFrom(RiderGroup otherGroup) {
		name = otherGroup.name;

		riders.clear();
		// Only the references are copied: both groups hold the same Rider objects in separate
		// lists.
		riders.addAll(otherGroup.riders);
		
		// A fresh GpsState keeps later position updates on this group from changing the source
		// group's location.
		location = new GpsState();
		location.copyGpsState(otherGroup.location);
		
		distanceToGo = otherGroup.distanceToGo;     
		timeGap = otherGroup.timeGap;            
		distanceGap = otherGroup.distanceGap;        
		grade = otherGroup.grade;              
		isLeadGroup = otherGroup.isLeadGroup;          
		reportedRiderCount = otherGroup.reportedRiderCount;
		numRidersUnknown = otherGroup.numRidersUnknown;
	}
	
	public String getFancyName() {
		if (name.equals(Peloton))
			return StringUtils.getResourceString(R.string.rider_group_peloton);
		// Checked before the general break case, so a break reporting exactly one rider gets the
		// solo label.
		if (name.equals(Break) && reportedRiderCount == 1)
			return StringUtils.getResourceString(R.string.rider_group_solo_break);
		if (name.equals(Break))
			return StringUtils.getResourceString(R.string.rider_group_break);
		if (name.startsWith("chase"))
			return StringUtils.getResourceString(R.string.rider_group_chase);
		if (name.startsWith("attardes"))
			return StringUtils.getResourceString(R.string.rider_group_attardes);
		return StringUtils.getResourceString(R.string.rider_group_riders);
	}
	      
	public long getTimestamp() { 	   return location.timestamp; 	}
	public void setTimestamp(long timestamp) {   location.timestamp = timestamp; }
	public double getDistance() { return location.distance; }
	public void setDistance(double _distance) {   location.distance = _distance; }
	public double getSpeed() { return location.speed; }
	
	public void removeAllRiders() {
		// Removes the first element through removeRider on each pass until the list is empty.
		while (riders.size() > 0)
			removeRider(riders.get(0));
	}
	
	public void addRider(Rider rider) {
		// The duplicate check scans the whole list on each add.
		if (riders.contains(rider))
			return;
		riders.add(rider);
	}
	
	public void removeRider(Rider rider) {
		if (riders.contains(rider))
			riders.remove(rider);
	}
	
	public boolean isPeloton() {
	    return name.equals(Peloton);
	}
	
	public boolean isBreak() {
	    return name.equals(Break);
	}
	
	public boolean isChase() {
	    // Any name other than peloton or break counts as a chase, including "attardes" groups and
	    // unrecognised names.
	    return !isPeloton() && !isBreak();
	}
	
	public boolean includesLeader() {
	    // Position 1 is the overall leader; the other includes methods run the same scan on their
	    // own classification.
	    for ( Rider rider : riders)
	      if (rider.position == 1)
	        return true;
	    return false;
	}
	
	public boolean includesSprintLeader() {
	    for ( Rider rider : riders )
	      if (rider.sprintPosition == 1)
	        return true;
	    return false;
	}
	
	public boolean includesPointsLeader() {
	    for ( Rider rider : riders )
	      if (rider.pointsPosition == 1)
	        return true;
	    return false;
	}
	
	public boolean includesKomLeader() {
	    for ( Rider rider : riders )
	      if (rider.komPosition == 1)
	        return true;
	    return false;
	}
	
	public boolean includesYoungLeader() {
	    for ( Rider rider : riders )
	      if (rider.youngPosition == 1)
	        return true;
	    return false;
	}
	
	public void sortRidersForDisplay(Boolean sortByBibWithinEachGroup) {
		// Collections.sort is stable, so for non-peloton groups the second sort replaces position
		// order with bib order. A null argument throws when it is unboxed.
		Collections.sort(riders, new Rider.RiderPositionCompare());
		if (sortByBibWithinEachGroup && !isPeloton())
			Collections.sort(riders, new Rider.RiderBibCompare());
	}
	
	// move the next teammate of each rider directly after that rider
	private static void findBuddiesForRiders(ArrayList<Rider> riders) {
	    // Only the first later teammate, matched by team reference (so two null teams also match),
	    // moves to i + 1. Example: [A1, B1, A2] becomes [A1, A2, B1], and on the next pass A2
	    // finds no later teammate.
	    for (int i = 0; i < riders.size(); i++)
	    {
	    	Rider rider = riders.get(i);
	    	for (int j = i + 1; j < riders.size(); j++)
	    	{
	    		Rider buddyRider = riders.get(j);
	    		if (rider.team == buddyRider.team) {
	    			riders.remove(buddyRider);
	    			riders.add(i + 1, buddyRider);
	    			break;
	    		}
	    	}
	    }
	}


}
