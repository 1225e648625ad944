package com.welnetra.mobile.model;

import java.util.ArrayList;

/**
 * One timed GPS snapshot of a stage: its rider groups, the lead group first. groups is never
 * null.
 */
public class GpsReport
{
	public long stage_id;
	public long timestamp;
	public ArrayList<GpsReportGroup> groups;
	
	public GpsReport()
	{
		groups = new ArrayList<GpsReportGroup>();
	}
	
	/**
	 * A null groups list is replaced by an empty one.
	 */
	public GpsReport(long stageId, long timestamp, ArrayList<GpsReportGroup> groups)
	{
		this.stage_id = stageId;
		this.timestamp = timestamp;
		this.groups = (groups != null) ? groups : new ArrayList<GpsReportGroup>();
	}
	
	/**
	 * The position of the report: the distance of its first group, or 0 without groups.
	 */
	public double distance()
	{
		return (groups.size() > 0) ? groups.get(0).distance : 0;
	}
}
