package com.welnetra.mobile.model;

/**
 * A GPS point plus its distance along the stage route, in miles.
 */
public class CoursePoint extends GpsPoint
{
	public double distance;
	
	// Copy
	
	public void copyCoursePoint(CoursePoint coursePoint)
	{
		copyGpsPoint(coursePoint); // Base
		
		distance = coursePoint.distance;
	}
	
	// Reset
	
	@Override
	public void reset()
	{
		super.reset();
		distance = 0;
	}
}
