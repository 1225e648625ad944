/*
 * Extends CoursePoint with the speed, timestamp and bearing of a group's live position.
 */
package com.welnetra.mobile.model;

public class GpsState extends CoursePoint
{
	// GPS point - no identity
	
	public double speed;
	public long	timestamp;
	public double bearing;
	
	public void copyGpsState(GpsState gpsPoint)
	{
		copyCoursePoint(gpsPoint); // Base
		
		speed = gpsPoint.speed;
		timestamp = gpsPoint.timestamp;
		bearing = gpsPoint.bearing;
	}
	
	/**
	 * Speed, timestamp and bearing stay 0, because only the CoursePoint part is copied.
	 */
	static public GpsState fromCoursePoint(CoursePoint point)
	{
		GpsState gpsState = new GpsState();
		gpsState.copyCoursePoint(point);
		return gpsState;
	}
}
