/*
 * Carries one group parsed from a GPS gap report, read later when rider groups are built. Both
 * constructors give zeroed numbers and an empty, non-null bibs array; they differ only in the
 * name.
 */
package com.welnetra.mobile.model;

public class GpsReportGroup
{
	public	String	name;

	public double distance;
	public double distanceToGo;
	public double latitude;
	public double longitude;
	public double elevation;
	public double speed;
	
	public long gap;
	public String[] bibs;
	
	public long timestamp;
	public long reportedRiderCount;
	public boolean numRidersUnknown;
	
	public GpsReportGroup()
	{
		name = "";
		bibs = new String[0];
		distance = distanceToGo = latitude = longitude = elevation = speed = 0;
		gap = timestamp = reportedRiderCount = 0;
		numRidersUnknown = false;
	}
	
	public GpsReportGroup(String n)
	{
		name = n;
		bibs = new String[0];
		distance = distanceToGo = latitude = longitude = elevation = speed = 0;
		gap = timestamp = reportedRiderCount = 0;
		numRidersUnknown = false;
	}
}
